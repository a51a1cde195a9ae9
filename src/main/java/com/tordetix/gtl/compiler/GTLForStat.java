/*
 * Tree node that stores a start token and inherits toString unchanged.
 */
package com.tordetix.gtl.compiler;

public class GTLForStat extends SimpleNode {
	public GTLForStat(int id) {
		super(id);
	}
	public GTLForStat(GTLParser p, int id) {
		super(p, id);
	}
	public Token startToken;
}
