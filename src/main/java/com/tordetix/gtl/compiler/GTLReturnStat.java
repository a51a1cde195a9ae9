/*
 * Parse tree node for a return statement, with its starting token.
 */
package com.tordetix.gtl.compiler;

public class GTLReturnStat extends SimpleNode {
	public Token startToken;
	
	public GTLReturnStat(int id) {
		super(id);
	}

	public GTLReturnStat(GTLParser p, int id) {
		super(p, id);
	}
}
