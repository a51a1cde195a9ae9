/*
 * SimpleNode subclass with no state; constructors only forward to SimpleNode.
 */
package com.tordetix.gtl.compiler;

public class GTLSwitchDefault extends SimpleNode {
	public GTLSwitchDefault(int id) {
		super(id);
	}

	public GTLSwitchDefault(GTLParser p, int id) {
		super(p, id);
	}
}
