/*
 * SimpleNode subclass holding a string value, which toString appends after the base text as base +
 * ": " + value.
 */
package com.tordetix.gtl.compiler;

public class GTLVersion extends SimpleNode {
	public String value;
	
	public GTLVersion(int id) {
		super(id);
	}

	public GTLVersion(GTLParser p, int id) {
		super(p, id);
	}
	
	public String toString() {
		return super.toString()+": "+value;
	}
}
