/*
 * SimpleNode subclass adding a public startToken; constructors only forward to SimpleNode.
 */
package com.tordetix.gtl.compiler;

public class GTLWhileStat extends SimpleNode {
	public Token startToken;
	
	public GTLWhileStat(int id) {
		super(id);
	}

	public GTLWhileStat(GTLParser p, int id) {
		super(p, id);
	}
}
