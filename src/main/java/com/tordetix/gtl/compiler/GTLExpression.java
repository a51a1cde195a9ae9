/*
 * Tree node, like the numbered expression nodes, with its own operators Vector per instance and
 * inherited toString.
 */
package com.tordetix.gtl.compiler;

import java.util.Vector;

public class GTLExpression extends SimpleNode {
	public GTLExpression(int id) {
		super(id);
	}
	public GTLExpression(GTLParser p, int id) {
		super(p, id);
	}
	public Vector operators = new Vector();
	public String toString() {
		return super.toString();
	}
}
