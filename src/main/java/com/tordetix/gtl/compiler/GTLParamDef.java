/*
 * Tree node shaped like the data definition node: type code, type name and variable token.
 */
package com.tordetix.gtl.compiler;

public class GTLParamDef extends SimpleNode {
	public GTLParamDef(int id) {
		super(id);
	}
	public GTLParamDef(GTLParser p, int id) {
		super(p, id);
	}
	public String dataTypeName;
	public int dataType;
	public Token variable;
	public String toString() {
		// Prints the type's tokenImage entry and the variable text, so both must be valid.
		return super.toString()+": "+GTLParserConstants.tokenImage[dataType]+" "+variable.image;
	}
}
