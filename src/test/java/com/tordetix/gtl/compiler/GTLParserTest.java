/*
 * Checks the parser output that the code generators depend on: token kind numbers, and the fields
 * set on declaration, statement and expression nodes. Nodes are reached by paths of child indexes
 * through the tree. The last check confirms that a syntax error reports the line of the offending
 * token.
 */
package com.tordetix.gtl.compiler;

import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

class GTLParserTest {

    /**
     * The header parses to five child nodes, so the first declaration is child 5, or child 6 when
     * LIBRARY comes first.
     */
    private static final String HEAD = "VERSION 4; ID 1; ATTRIBUTE 100; NAME \"n\"; DESCRIPTION \"d\";\n";

    private static GTLProg parse(String src) throws ParseException {
        return new GTLParser(new StringReader(src)).Prog();
    }

    /**
     * Follows child indexes in order; for example, child(n, 5, 0) is the first child of n's sixth
     * child.
     */
    private static Node child(Node n, int... path) {
        for (int i : path)
            n = n.jjtGetChild(i);
        return n;
    }

    // the code generators test these kinds by number
    @Test
    void tokenKindsMatchTheGenerators() {
        String src = "boolean String void LIBRARY new 12 0x1F \"a\\\"b\" x1 ( : = > < == <= >= != + - * / % "
                + "&& || & | << >> += -= *= /= %= &= |= ++ -- <<= >>= free instanceof @f //c\n /* c */";
        // Both numeric literals share kind 42, and the trailing 0 marks end of input. The two
        // comments produce no tokens of their own.
        int[] kinds = {8, 13, 20, 21, 41, 42, 42, 45, 46, 49, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70,
                71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 0};
        GTLParser p = new GTLParser(new StringReader(src));
        for (int k : kinds)
            assertEquals(k, p.getNextToken().kind);
        // The block comment stays attached to the end-of-file token as its special token.
        assertEquals("/* c */", p.getToken(0).specialToken.image);
    }

    @Test
    void declarationsCarryTheFieldsTheGeneratorsRead() throws Exception {
        GTLProg prog = parse("LIBRARY;\n" + HEAD
                + "STRUCT P : Q (7) { int x; }\n"
                + "DATA { P[] ps = new P[3]; int[] a = new int[]{1, 2}; }\n"
                + "FUNCTION P[] f(P p, int[] b) { }\n"
                + "CALLBACK FUNCTION g() { }\n"
                + "FUNCTION void h() { }");
        assertTrue(child(prog, 0) instanceof GTLLibrary);
        assertEquals("4", ((GTLVersion) child(prog, 1)).value);
        assertEquals("100", ((GTLAttribute) child(prog, 3)).value);
        assertEquals("\"n\"", ((GTLTaskName) child(prog, 4)).value);
        GTLStructDef st = (GTLStructDef) child(prog, 6);
        // The struct names a parent, Q, and gives an explicit type ID, 7, in parentheses.
        assertEquals("P Q 7 STRUCT", st.name + " " + st.parentName + " " + st.typeID + " " + st.startToken.image);

        GTLDataDef ps = (GTLDataDef) child(prog, 7, 0);
        // A struct-typed variable has dataType -1 and carries the struct name in dataTypeName; its
        // brackets become a GTLDimensionDef child.
        assertEquals("-1 P ps", ps.dataType + " " + ps.dataTypeName + " " + ps.variable.image);
        assertTrue(child(ps, 0) instanceof GTLDimensionDef);
        GTLNewStat n1 = (GTLNewStat) child(ps, 1, 0, 0, 0, 0, 0);
        assertEquals("-1 P new", n1.dataType + " " + n1.dataTypeName + " " + n1.startToken.image);
        assertTrue(child(n1, 0) instanceof GTLExpression);
        GTLNewStat n2 = (GTLNewStat) child(prog, 7, 1, 1, 0, 0, 0, 0, 0);
        // For an int array, dataType is 11 and no name is stored. The new node's first child holds
        // the two initializer values.
        assertEquals(11, n2.dataType);
        assertNull(n2.dataTypeName);
        assertEquals(2, child(n2, 0).jjtGetNumChildren());

        GTLFunctionDef f = (GTLFunctionDef) child(prog, 8);
        // Child 0 is the return type's dimension, so the parameters p and b are children 1 and 2.
        assertEquals("-1 P f false", f.returnType + " " + f.returnTypeName + " " + f.name.image + " " + f.isCallback);
        assertTrue(child(f, 0) instanceof GTLDimensionDef);
        GTLParamDef b = (GTLParamDef) child(f, 2);
        assertEquals("11 b", b.dataType + " " + b.variable.image);
        GTLFunctionDef g = (GTLFunctionDef) child(prog, 9);
        // A CALLBACK function without a return type gets 0, while void gives 20, the void token's
        // kind.
        assertEquals("0 true", g.returnType + " " + g.isCallback);
        assertEquals(20, ((GTLFunctionDef) child(prog, 10)).returnType);
    }

    @Test
    void statementsAndExpressionsCarryTheFieldsTheGeneratorsRead() throws Exception {
        GTLProg prog = parse(HEAD + "FUNCTION void f() {\n"
                + "for (int i = 0; i < 2; i++) a[i].b.c %= -1;\n"
                + "for (; x; x--) @fp(x instanceof P, 1 + 2 * 3 || y, \"s\");\n"
                + "switch (x) { case -1: break; default: continue; }\n"
                + "return (x);\n}");
        Node body = child(prog, 5, 0);
        GTLForStat for1 = (GTLForStat) child(body, 0, 0);
        // The first loop has all four parts: declaration, condition, update and body. The second
        // lacks an initializer and has three.
        assertEquals(4, for1.jjtGetNumChildren());
        assertEquals("for", for1.startToken.image);
        assertTrue(child(for1, 0) instanceof GTLDataDef);
        // Operator fields hold token kinds; from the kinds list above, 84 is ++ and 81 is %=.
        assertEquals(84, ((GTLAssignment) child(for1, 2)).operator);
        GTLAssignment mod = (GTLAssignment) child(for1, 3, 0);
        assertEquals(81, mod.operator);
        assertEquals(4, mod.jjtGetNumChildren());
        // c, the last reference in the assignment target, is child 2, and the value is child 3.
        assertEquals("c", ((GTLVarRef) child(mod, 2)).variable.image);
        GTLExpr3 minus = (GTLExpr3) child(mod, 3, 0, 0, 0, 0);
        // -1 is kept as one constant token rather than a minus applied to 1.
        assertTrue(minus.isConstant);
        assertEquals("-1", minus.token.image);

        GTLForStat for2 = (GTLForStat) child(body, 1, 0);
        assertEquals(3, for2.jjtGetNumChildren());
        GTLFunctionCall call = (GTLFunctionCall) child(for2, 2, 0, 0);
        assertEquals("@fp", call.funcName.image);
        GTLExpr3 inst = (GTLExpr3) child(call, 0, 0, 0, 0, 0);
        assertTrue(inst.isIdentifier);
        assertEquals("P", inst.className);
        assertEquals("P", inst.token.image);
        GTLExpression or = (GTLExpression) child(call, 1);
        // The operators nest by precedence: || (72) is on top, + (66) is below it, and * (68) is
        // below that, as in 1 + 2 * 3 || y.
        assertEquals(72, ((Token) or.operators.get(0)).kind);
        assertEquals(66, ((Token) ((GTLExpr1) child(or, 0, 0)).operators.get(0)).kind);
        assertEquals(68, ((Token) ((GTLExpr2) child(or, 0, 0, 1)).operators.get(0)).kind);
        // Kind 45 is the string-literal kind from the list above.
        assertEquals(45, ((GTLExpr3) child(call, 2, 0, 0, 0, 0)).token.kind);

        GTLSwitchStat sw = (GTLSwitchStat) child(body, 2, 0);
        // The case condition keeps the signed text; child 0 of the switch is the expression being
        // tested.
        assertEquals("-1", ((GTLSwitchCase) child(sw, 1)).condition);
        assertEquals("break", ((GTLBreak) child(sw, 1, 0, 0)).startToken.image);
        assertTrue(child(sw, 2) instanceof GTLSwitchDefault);
        assertEquals("continue", ((GTLContinue) child(sw, 2, 0, 0)).startToken.image);
        GTLReturnStat ret = (GTLReturnStat) child(body, 3, 0);
        assertEquals(6, ret.startToken.beginLine);
        // The parentheses around x produce a node marked as an expression.
        assertTrue(((GTLExpr3) child(ret, 0, 0, 0, 0, 0)).isExpression);

        ParseException e = assertThrows(ParseException.class, () -> parse(HEAD + "FUNCTION f() {\n x = ;\n}"));
        assertEquals(3, e.currentToken.next.beginLine);
    }
}
