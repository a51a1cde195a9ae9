/*
 * Parses a program with one function that uses a compound %= assignment, and checks the exact
 * bytecode generated for it.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.compiler.GTLParser;

import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

class GTLAssignmentGeneratorTest {

    @Test
    void remainderAssignmentAppliesMod() throws Exception {
        String src = "VERSION 1; ID 1; ATTRIBUTE 100; NAME \"t\"; DESCRIPTION \"d\";\n"
                + "FUNCTION init() { int i; i %= 3; }";
        GTLProgGenerator gen = new GTLProgGenerator(new GTLProgGenerator[0]);
        // The tree from the parser goes straight to the generator, and the result is read back
        // from getETF without writing any file.
        gen.generate(new GTLParser(new StringReader(src)).Prog());
        // load i, push 3, MOD, save i, return
        assertArrayEquals(new byte[] {27, 0, 0, 0, 0, 53, 3, 5, 28, 0, 0, 0, 0, 37},
                gen.getETF().functions[0].bytecode);
    }
}
