/*
 * Tree node that owns a fresh, untyped operators Vector per instance and prints inherited text.
 */
package com.tordetix.gtl.compiler;

import java.util.Vector;

public class GTLExpr0 extends SimpleNode {
	public GTLExpr0(int id) {
		super(id);
	}
	public GTLExpr0(GTLParser p, int id) {
		super(p, id);
	}
	public Vector operators = new Vector();
	public String toString() {
		return super.toString();
	}
}
