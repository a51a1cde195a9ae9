/*
 * Tree node with no fields or overrides beyond the two constructors.
 */
package com.tordetix.gtl.compiler;

public class GTLFunctionStat extends SimpleNode {
	public GTLFunctionStat(int id) {
		super(id);
	}
	public GTLFunctionStat(GTLParser p, int id) {
		super(p, id);
	}
}
