/*
 * Tree node for an operand whose kind is marked by boolean flags; toString picks its label from
 * the flags.
 */
package com.tordetix.gtl.compiler;

public class GTLExpr3 extends SimpleNode {
	public GTLExpr3(int id) {
		super(id);
	}
	public GTLExpr3(GTLParser p, int id) {
		super(p, id);
	}
	public String className;
	public boolean isConstant;
	public boolean isIdentifier;
	public boolean isFunctionCall;
	public boolean isExpression;
	public boolean isNewStat;
	public Token token;
	public String toString() {
		// Flags are tested as constant, function call, expression, new, identifier, so the
		// earliest set flag wins; only the constant case needs token non-null.
		if (isConstant) {
			return super.toString()+": "+token.image;
		} else if (isFunctionCall) {
			return super.toString()+": FunctionCall";
		} else if (isExpression) {
			return super.toString()+": Expression";
		} else if (isNewStat) {
			return super.toString()+": New";
		} else if (isIdentifier) {
			// A null className prints the bare label; otherwise an instanceof suffix is appended.
			if (className == null)
				return super.toString();
			else
				return super.toString()+" instanceof "+className;
		} else
			return super.toString();
	}
}
