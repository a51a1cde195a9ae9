/*
 * Tree node storing one token; its toString override adds nothing to the inherited text.
 */
package com.tordetix.gtl.compiler;

public class GTLFreeStat extends SimpleNode {
	public GTLFreeStat(int id) {
		super(id);
	}
	public GTLFreeStat(GTLParser p, int id) {
		super(p, id);
	}
	public Token token;
	public String toString() {
		return super.toString();
	}
}
