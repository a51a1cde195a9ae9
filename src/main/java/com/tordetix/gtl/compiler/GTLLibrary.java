/*
 * Tree node adding nothing beyond constructors that pass the id upward.
 */
package com.tordetix.gtl.compiler;

public class GTLLibrary extends SimpleNode {
	public GTLLibrary(int id) {
		super(id);
	}
	public GTLLibrary(GTLParser p, int id) {
		super(p, id);
	}
}
