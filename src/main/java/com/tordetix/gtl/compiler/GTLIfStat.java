/*
 * Tree node holding a start token, otherwise behaving as its base class.
 */
package com.tordetix.gtl.compiler;

public class GTLIfStat extends SimpleNode {
	public GTLIfStat(int id) {
		super(id);
	}
	public GTLIfStat(GTLParser p, int id) {
		super(p, id);
	}
	public Token startToken;
}
