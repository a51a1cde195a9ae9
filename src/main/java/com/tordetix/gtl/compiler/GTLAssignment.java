/*
 * Parse tree node for an assignment, with its operator stored as an int.
 */
package com.tordetix.gtl.compiler;

public class GTLAssignment extends SimpleNode {
	public int operator;
	
	public GTLAssignment(int id) {
		super(id);
	}

	public GTLAssignment(GTLParser p, int id) {
		super(p, id);
	}
}
