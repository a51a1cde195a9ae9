/*
 * SimpleNode subclass holding a string value, which toString appends after the base text as base +
 * ": " + value.
 */
package com.tordetix.gtl.compiler;

public class GTLTaskName extends SimpleNode {
	public String value;
	
	public GTLTaskName(int id) {
		super(id);
	}

	public GTLTaskName(GTLParser p, int id) {
		super(p, id);
	}
	
	public String toString() {
		return super.toString()+": "+value;
	}
}
