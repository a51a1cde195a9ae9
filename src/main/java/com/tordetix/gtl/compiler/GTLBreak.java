/*
 * Parse tree node for a break statement, with its starting token.
 */
package com.tordetix.gtl.compiler;

public class GTLBreak extends SimpleNode {
	public Token startToken;
	
	public GTLBreak(int id) {
		super(id);
	}

	public GTLBreak(GTLParser p, int id) {
		super(p, id);
	}
}
