/*
 * SimpleNode subclass holding a token; toString appends its image, so variable must be set before
 * toString is called.
 */
package com.tordetix.gtl.compiler;

public class GTLVarRef extends SimpleNode {
	public Token variable;
	
	public GTLVarRef(int id) {
		super(id);
	}

	public GTLVarRef(GTLParser p, int id) {
		super(p, id);
	}
	
	public String toString() {
		return super.toString()+": "+variable.image;
	}
}
