/*
 * Tree node with a return type code and name, a callback flag and a name token.
 */
package com.tordetix.gtl.compiler;

public class GTLFunctionDef extends SimpleNode {
	public GTLFunctionDef(int id) {
		super(id);
	}
	public GTLFunctionDef(GTLParser p, int id) {
		super(p, id);
	}
	public String returnTypeName;
	public int returnType;
	public boolean isCallback;
	public Token name;
	public String toString() {
		// name must be set before printing, or this throws NullPointerException.
		return super.toString()+": "+name.image;
	}
}
