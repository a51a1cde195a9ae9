/*
 * Checks GTLPreProcessor on GBK files and in-memory text: includes, object-like and function-like
 * macros, line continuation, and mapping output lines back to their file and line. It also covers
 * KeyWordsState matching and J2ME Polish conditions handed to a Preprocessor. The expected strings
 * are exact, so the blank lines left by directives and comments matter.
 */
package com.tordetix.gtl.preprocess;

import de.enough.polish.preprocess.Preprocessor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

class GTLPreProcessorTest {

    @TempDir
    File dir;

    /**
     * Writes the text, encoded as GBK, into the per-test temporary directory and returns the file
     * so it can be compared with getFileOfLine.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(dir.getAbsoluteFile(), name);
        Files.write(f.toPath(), text.getBytes("GBK"));
        return f;
    }

    @Test
    void includesDefinesAndMapsLinesBack() throws Exception {
        File inc = write("inc.gtl", "#define TWICE(x) ((x)*2)\nint inc;\n");
        File main = write("main.gtl", "#include \"inc.gtl\"\n#include \"inc.gtl\"\n"
                + "#define SIZE 4\n#define SUM(a, b) \\\n a + b\nint v = SUM(SIZE, TWICE(1)); // SIZE\n");
        GTLPreProcessor pp = new GTLPreProcessor(null, false);
        String[] out = pp.process(main).split("\n", -1);

        assertEquals(7, out.length); // 6 lines and the last newline
        assertEquals("int inc;", out[1]);
        assertEquals("", out[4]);
        // SIZE becomes 4 and TWICE(1) becomes ((1)*2) inside SUM's arguments; the trailing comment
        // is cut, leaving its space, and the SIZE in it stays.
        assertEquals("int v = 4 + ((1)*2); ", out[5]);
        assertEquals("int v = SUM(SIZE, TWICE(1)); // SIZE", pp.getSourceCode(true)[5]);
        assertEquals(inc, pp.getFileOfLine(2));
        assertEquals(2, pp.getLineOfLine(2));
        assertEquals(main, pp.getFileOfLine(6));
        assertEquals(6, pp.getLineOfLine(6));

        HashMap<String, Integer> lines = new HashMap<String, Integer>();
        HashMap<String, String> texts = new HashMap<String, String>();
        // Three macros are expected; lines holds each definition's output line, and SUM's text is
        // its continued body without the leading space.
        pp.getMacros(lines, texts);
        assertEquals(3, lines.size());
        assertEquals("a + b", texts.get("SUM"));
        assertEquals(inc, pp.getFileOfLine(lines.get("TWICE")));
        assertEquals(4, pp.getLineOfLine(lines.get("SUM")));
    }

    @Test
    void processInMemoryDropsIncludes() throws Exception {
        String out = new GTLPreProcessor(null, false)
                .processInMemory("#include \"none.gtl\"\n#define N 3\nint a = N; /* N */\n");
        // Neither the missing include nor the define raises an error; both become empty lines, and
        // N inside the block comment is not replaced.
        assertEquals("\nint a = 3; \n", out);
    }

    @Test
    void macroParametersAreSubstitutedOnceAndMayBeEmpty() throws Exception {
        GTLPreProcessor pp = new GTLPreProcessor(null, false);
        // Trace: a=b and b=1 turn b - a into 1 - b; rescanning the substituted b would have given
        // 1 - 1.
        assertEquals("\nint x = 1 - b;\n", pp.processInMemory("#define SWAP(a, b) b - a\nint x = SWAP(b, 1);\n"));
        assertEquals("\nint y = 0;\n", pp.processInMemory("#define ZERO() 0\nint y = ZERO();\n"));
    }

    @Test
    void overlappingMacroNamesAndKeywordsAreAllFound() throws Exception {
        String out = new GTLPreProcessor(null, false).processInMemory(
                "#define MAX 10\n#define MAXI 20\n#define AXI MAX\nMAXI+MAX*AXI MAXIMUM AXIS\n");
        // MAXI wins over its prefix MAX, AXI becomes MAX and then 10, and MAXIMUM and AXIS are
        // left alone.
        assertEquals("20+10*10 MAXIMUM AXIS", out.split("\n")[3]);

        KeyWordsState state = new KeyWordsState();
        for (String s : new String[] {"he", "she", "hers"}) {
            state.addString(s);
        }
        // match maps each start index to the longest keyword there: in "ushers she", index 2
        // starts both he and hers.
        state.init(state);
        HashMap<Integer, Integer> expected = new HashMap<Integer, Integer>();
        expected.put(1, 3); // she
        expected.put(2, 4); // hers, longer than he at the same start
        expected.put(7, 3); // she
        expected.put(8, 2); // he, inside she
        assertEquals(expected, state.match("ushers she"));
    }

    @Test
    void polishConditionsCommentOutBranchesNotTaken() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ScreenSize", "176x208");
        GTLPreProcessor pp = new GTLPreProcessor(new Preprocessor("GenericMidp2", "Generic/midp2", params), false);
        String out = pp.processInMemory("//#if ScreenSize == 176x208\nint a;\n//#if Missing\nint b;\n"
                + "//#else\nint c;\n//#endif\n//#else\nint d;\n//#endif\n//#if ScreenSize == 128x128\nint e;\n//#endif\n");
        assertEquals("\nint a;\n\n\n\nint c;\n\n\n\n\n\n\n\n", out);
    }
}
