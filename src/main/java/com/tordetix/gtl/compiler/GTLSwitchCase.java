/*
 * Parse-tree node for a switch case. Its condition field holds the case constant's text, such as
 * "-1".
 */
package com.tordetix.gtl.compiler;

public class GTLSwitchCase extends SimpleNode {
	public String condition;
	
	public GTLSwitchCase(int id) {
		super(id);
	}

	public GTLSwitchCase(GTLParser p, int id) {
		super(p, id);
	}
}
