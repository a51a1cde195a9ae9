/*
 * Checks how the system-function table is loaded. With no functions.properties in the working
 * folder, loadSystemFunctions fills the shared systemFunctions map from the bundled table. A file
 * placed there replaces that table entirely. The test writes such a file, then deletes it and
 * reloads, so later tests see the bundled table again.
 */
package com.tordetix.gtl.codegen;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class SystemFunctionTableTest {

    private static GTLFunctionCallGenerator.FunctionPrototype get(String name) {
        return GTLFunctionCallGenerator.systemFunctions.get(name);
    }

    @Test
    void loadsBundledTableOrOneInTheWorkingFolder() throws Exception {
        // loadSystemFunctions looks for "functions.properties" relative to the working folder
        File local = new File(System.getProperty("user.dir"), "functions.properties");
        // The test is skipped rather than failed when a real file is already there, because it
        // would overwrite and delete that file.
        assumeFalse(local.exists());
        GTLFunctionCallGenerator.loadSystemFunctions();
        assertEquals(92, GTLFunctionCallGenerator.systemFunctions.size());
        // id, return type and parameter types in push order
        HashMap<String, int[]> expected = new HashMap<String, int[]>();
        expected.put("IntToStr", new int[] {0x027, 11, 3});
        expected.put("String_AppendInt", new int[] {0x026, 11, 11, 3});
        expected.put("DrawString", new int[] {0x012, -1, 11, 3, 3, 3});
        expected.put("Vector_Insert", new int[] {0x097, -1, 9, 4, 3});
        expected.put("Stream_ToByteArray", new int[] {0x05e, 17, 7});
        expected.put("Length", new int[] {0x0c2, 3, 4});
        for (String name : expected.keySet()) {
            int[] e = expected.get(name);
            GTLFunctionCallGenerator.FunctionPrototype f = get(name);
            assertEquals(e[0], f.id, name);
            assertEquals(e[1], f.returnType, name);
            assertArrayEquals(java.util.Arrays.copyOfRange(e, 2, e.length), f.paramTypes, name);
        }

        try {
            // Written in GBK. The "#" line directly above an entry becomes that entry's comments.
            Files.write(local.toPath(), "# doubles\n0x200=int Twice(int a)\n".getBytes("GBK"));
            GTLFunctionCallGenerator.loadSystemFunctions();
            // Only one entry remains, because a local file replaces the bundled table rather than
            // adding to it.
            assertEquals(1, GTLFunctionCallGenerator.systemFunctions.size());
            assertEquals(0x200, get("Twice").id);
            assertEquals("# doubles", get("Twice").comments);
        } finally {
            // Deleting the file before reloading restores the bundled table; the final assertion
            // confirms this.
            local.delete();
            GTLFunctionCallGenerator.loadSystemFunctions();
        }
        assertEquals(0x027, get("IntToStr").id);
    }
}
