/*
 * Parse tree node for a function call, keeping the token that names the function.
 */
package com.tordetix.gtl.compiler;

public class GTLFunctionCall extends SimpleNode {
	public Token funcName;
	
	public GTLFunctionCall(int id) {
		super(id);
	}

	public GTLFunctionCall(GTLParser p, int id) {
		super(p, id);
	}
}
