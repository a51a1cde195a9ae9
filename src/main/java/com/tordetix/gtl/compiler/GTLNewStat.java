/*
 * Tree node with a type code, type name and start token.
 */
package com.tordetix.gtl.compiler;

public class GTLNewStat extends SimpleNode {
	public GTLNewStat(int id) {
		super(id);
	}
	public GTLNewStat(GTLParser p, int id) {
		super(p, id);
	}
	public String dataTypeName;
	public int dataType;
	public Token startToken;
	public String toString() {
		// Only dataType is printed, as its tokenImage entry, so it must be a valid index.
		return super.toString()+": "+GTLParserConstants.tokenImage[dataType];
	}
}
