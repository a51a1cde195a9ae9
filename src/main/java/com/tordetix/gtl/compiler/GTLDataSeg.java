/*
 * Tree node that carries one token and prints only the inherited label.
 */
package com.tordetix.gtl.compiler;

public class GTLDataSeg extends SimpleNode {
	public GTLDataSeg(int id) {
		super(id);
	}
	public GTLDataSeg(GTLParser p, int id) {
		super(p, id);
	}
	public Token token;
	public String toString() {
		return super.toString();
	}
}
