/*
 * SimpleNode subclass holding a string value, which toString appends after the base text as base +
 * ": " + value.
 */
package com.tordetix.gtl.compiler;

public class GTLTaskDesc extends SimpleNode {
	public String value;
	
	public GTLTaskDesc(int id) {
		super(id);
	}

	public GTLTaskDesc(GTLParser p, int id) {
		super(p, id);
	}
	
	public String toString() {
		return super.toString()+": "+value;
	}
}
