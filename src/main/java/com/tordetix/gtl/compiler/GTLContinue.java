/*
 * Parse tree node for a continue statement, with its starting token.
 */
package com.tordetix.gtl.compiler;

public class GTLContinue extends SimpleNode {
	public Token startToken;
	
	public GTLContinue(int id) {
		super(id);
	}

	public GTLContinue(GTLParser p, int id) {
		super(p, id);
	}
}
