/*
 * Tree node holding a type code, type name and variable token.
 */
package com.tordetix.gtl.compiler;

public class GTLDataDef extends SimpleNode {
	public GTLDataDef(int id) {
		super(id);
	}
	public GTLDataDef(GTLParser p, int id) {
		super(p, id);
	}
	public String dataTypeName;
	public int dataType;
	public Token variable;
	public String toString() {
		// dataType must be a valid tokenImage index, and variable must be non-null here.
		return super.toString()+": "+GTLParserConstants.tokenImage[dataType]+" "+variable.image;
	}
}
