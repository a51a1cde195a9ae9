/*
 * Parse tree node holding a program attribute as a string value.
 */
package com.tordetix.gtl.compiler;

public class GTLAttribute extends SimpleNode {
	public String value;
	
	public GTLAttribute(int id) {
		super(id);
	}

	public GTLAttribute(GTLParser p, int id) {
		super(p, id);
	}
}
