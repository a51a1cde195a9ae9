/*
 * Tree node holding a string value; toString appends it, printing null when unset.
 */
package com.tordetix.gtl.compiler;

public class GTLID extends SimpleNode {
	public GTLID(int id) {
		super(id);
	}
	public GTLID(GTLParser p, int id) {
		super(p, id);
	}
	public String value;
	public String toString() {
		return super.toString()+": "+value;
	}
}
