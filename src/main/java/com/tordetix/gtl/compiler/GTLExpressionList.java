/*
 * Tree node with only the two constructors; it adds no state.
 */
package com.tordetix.gtl.compiler;

public class GTLExpressionList extends SimpleNode {
	public GTLExpressionList(int id) {
		super(id);
	}
	public GTLExpressionList(GTLParser p, int id) {
		super(p, id);
	}
}
