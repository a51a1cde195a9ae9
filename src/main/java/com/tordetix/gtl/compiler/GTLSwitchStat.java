/*
 * SimpleNode subclass adding a public startToken; constructors only forward to SimpleNode.
 */
package com.tordetix.gtl.compiler;

public class GTLSwitchStat extends SimpleNode {
	public Token startToken;
	
	public GTLSwitchStat(int id) {
		super(id);
	}

	public GTLSwitchStat(GTLParser p, int id) {
		super(p, id);
	}
}
