/*
 * Checks GTLProgGenerator's static helpers: walking instruction lengths and rewriting jumps over a
 * hand-built bytecode array, and translating number and string constants.
 */
package com.tordetix.gtl.codegen;

import com.tordetix.gtl.decompiler.GTLDeCompiler;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class GTLProgGeneratorTest {
    /** Table and lookup switches are walked over whole, so bytes 33..35 in their tables are no jumps. */
    @Test
    public void walksSwitchTablesAndMakesJumpsAbsolute() {
        byte[] code = {
            44, 0, 6, 0, 0, 0, 1, 0, 0, 0, 3, 0, 33, 33, 0, 0, 33,   // TSWITCH 1..3
            45, 0, 0, 0, 2, 1, 33, 0, 0, 34, 0, 33,                  // LSWITCH 2 one-byte keys
            53, 1,
            35, 0, 6,                                                // JNE +6
            33, -1, -3,                                              // JMP -3
            37};
        // The table switch spans 17 bytes and the lookup switch 12, so the walk lands on 17 and
        // then 29.
        assertEquals(17, GTLProgGenerator.getNextEIP(code, 0));
        assertEquals(29, GTLProgGenerator.getNextEIP(code, 17));
        assertEquals(1, GTLProgGenerator.getNextEIP(new byte[] {15}, 0));
        byte[] expected = code.clone();
        // Only the two real jumps are rewritten as big-endian absolute targets: JNE at 31 with +6
        // becomes 37, and JMP at 34 with -3 becomes 31.
        expected[32] = 0;
        expected[33] = 37;
        expected[35] = 0;
        expected[36] = 31;
        GTLProgGenerator.adjustJump(code);
        assertArrayEquals(expected, code);
    }

    @Test
    public void translatesConstants() {
        // A sign combines with a hex prefix, and an eight-digit hex constant wraps to a negative
        // int.
        assertEquals(-16, GTLProgGenerator.translateNumberConstant("-0x10"));
        assertEquals(-1, GTLProgGenerator.translateNumberConstant("0xFFFFFFFF"));
        assertEquals(-42, GTLProgGenerator.translateNumberConstant("-42"));
        String s = "a\\b\"c\td\ne\rf";
        // A round trip through reverseConv and back must keep the backslash, quote, tab, newline
        // and return intact.
        assertEquals(s, GTLProgGenerator.translateStringConstant("\"" + GTLDeCompiler.reverseConv(s) + "\""));
    }
}
