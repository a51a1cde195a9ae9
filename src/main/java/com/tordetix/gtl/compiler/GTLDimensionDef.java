/*
 * Tree node with no fields of its own; toString returns inherited text.
 */
package com.tordetix.gtl.compiler;

public class GTLDimensionDef extends SimpleNode {
	public GTLDimensionDef(int id) {
		super(id);
	}
	public GTLDimensionDef(GTLParser p, int id) {
		super(p, id);
	}
	public String toString() {
		return super.toString();
	}
}
