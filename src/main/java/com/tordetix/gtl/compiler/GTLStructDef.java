/*
 * Parse tree node for a struct definition: its name, parent name, type ID text and starting token.
 */
package com.tordetix.gtl.compiler;

public class GTLStructDef extends SimpleNode {
	public String name;
	public String parentName;
	public String typeID;
	public Token startToken;
	
	public GTLStructDef(int id) {
		super(id);
	}

	public GTLStructDef(GTLParser p, int id) {
		super(p, id);
	}
}
