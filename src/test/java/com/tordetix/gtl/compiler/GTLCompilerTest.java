/*
 * End-to-end tests of GTLCompiler. Sources are written into a temporary folder and compiled to
 * .etf, plus .etd when debug info is requested. The output is then loaded back through ETFFile,
 * and in one test it is run in GTVM with its printed output captured. The public static helpers
 * let other tests build the same inputs. The checks cover output files and tables, library calls,
 * error locations in included and top-level files, and the return-value rules below version 4.
 */
package com.tordetix.gtl.compiler;

import com.tordetix.gtl.codegen.CodeGenException;
import com.tordetix.gtl.etf.ETFFile;
import com.tordetix.gtl.gtvm.GTVM;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import static org.junit.jupiter.api.Assertions.*;

public class GTLCompilerTest {
    /**
     * JUnit supplies a fresh folder for each test, so sources and outputs do not carry over
     * between tests.
     */
    @TempDir
    File dir;

    public static String head(int version) {
        return "VERSION " + version + ";\nID 7;\nATTRIBUTE 256;\nNAME \"Demo\";\nDESCRIPTION \"d\";\n";
    }

    /** The program of job 1; line 18 (0-based) is "int i;". */
    public static String program(int version) {
        return head(version) + String.join("\n",
            "// shapes",
            "STRUCT Shape { int x; int y; }",
            "STRUCT Circle : Shape { int r; }",
            "DATA {",
            "  int count = 0;",
            "  int[] table;",
            "  String title;",
            "  Shape shape;",
            "}",
            "FUNCTION int add(int a, int b) {",
            "  return a + b;",
            "}",
            "FUNCTION void init() {",
            "  int i;",
            "  int sum = 0;",
            "  table = new int[]{1, 2, 3};",
            "  int[] buf = new int[5];",
            "  title = \"n=\" + add(2, 3);",
            "  Print(title);",
            "  for (i = 0; i < 5; i++) { buf[i] = i * 2; }",
            "  i = 0;",
            "  while (i < 5) {",
            "    i++;",
            "    if (i == 2) continue;",
            "    sum += buf[i - 1];",
            "  }",
            "  PrintInt(sum);",
            "  switch (sum) {",
            "    case 1: PrintInt(100); break;",
            "    case 18: PrintInt(1800); break;",
            "    default: PrintInt(-1);",
            "  }",
            "  switch (i) { case 4: PrintInt(4); case 5: PrintInt(5); case 6: PrintInt(6); break; }",
            "  Circle c = new Circle;",
            "  c.r = 4;",
            "  c.x = 3;",
            "  shape = c;",
            "  if (shape instanceof Circle) PrintInt(c.r + c.x); else PrintInt(0);",
            "  count += table[2];",
            "  PrintInt(count);",
            "}", "");
    }

    public static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    public static File compile(File gtl, boolean debugInfo) throws Exception {
        return new GTLCompiler(null, "GenericMidp2", "Generic/midp2", new HashMap())
                .compile(gtl, debugInfo, new HashSet(), new HashMap());
    }

    public static ETFFile load(File etf) throws Exception {
        try (FileInputStream in = new FileInputStream(etf)) {
            return ETFFile.load(in);
        }
    }

    private CodeGenException compileError(String name, String text) throws Exception {
        File f = write(dir, name, text);
        // assertThrows returns the exception, so callers can check its file, line and message.
        return assertThrows(CodeGenException.class, () -> compile(f, false));
    }

    @Test
    public void compilesFullProgram() throws Exception {
        File etfFile = compile(write(dir, "prog.gtl", program(4)), true);
        // The output sits beside the source with the same base name, and debug info adds a .etd
        // next to it.
        assertEquals(new File(dir, "prog.etf"), etfFile);
        assertTrue(new File(dir, "prog.etd").exists());
        ETFFile etf = load(etfFile);
        assertEquals(5, etf.functions.length);
        // Function 0 is init, which has four locals (i, sum, buf and c). Function 4 is add, with
        // two int parameters.
        for (int i = 1; i < 4; i++) {
            assertArrayEquals(new byte[] {37}, etf.functions[i].bytecode);
        }
        assertTrue(etf.functions[0].bytecode.length > 100);
        assertArrayEquals(new byte[] {3, 3}, etf.functions[4].paramTypes);
        assertEquals(3, etf.functions[4].returnType);
        assertEquals(4, etf.functions[0].localVariables);
        // "n=" is the program's only string literal, so it is the single string-table entry.
        assertEquals(Arrays.asList("n="), Arrays.asList(etf.stringTable));
        // One heap slot for each DATA variable, in declaration order: count, table, title and
        // shape.
        assertEquals(4, etf.heapSize);
        assertArrayEquals(new byte[] {3, 19, 11, 15}, etf.heapDataType);
        assertEquals(256, etf.taskAttr);
        assertEquals("Demo", etf.taskName);
        assertEquals(2, etf.structs.length);
        // Shape gets type ID 1 and Circle gets 2. Circle's member list is one longer than Shape's,
        // matching its extra field r.
        assertEquals(1, etf.structs[0].typeID);
        assertArrayEquals(new byte[] {3, 3, 3}, etf.structs[0].memberTypes);
        assertEquals(2, etf.structs[1].typeID);
        assertArrayEquals(new byte[] {3, 3, 3, 3}, etf.structs[1].memberTypes);
        assertEquals(0, etf.libraries.length);
    }

    /** Jumps, continue, both switch forms, struct type IDs and string concatenation at run time. */
    @Test
    public void compiledProgramRunsInVM() throws Exception {
        File etf = compile(write(dir, "prog.gtl", program(1)), false);
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a buffer while GTVM runs, and restored in finally even if the
        // VM throws.
        System.setOut(new PrintStream(buf, true));
        try {
            GTVM.main(new String[] {etf.getPath()});
        } finally {
            System.setOut(old);
        }
        // Trace: add(2,3) prints "n=5". buf holds 0,2,4,6,8, and the while loop skips i==2, so sum
        // = buf[0]+buf[2]+buf[3]+buf[4] = 0+4+6+8 = 18, and case 18 prints 1800. i ends at 5, so
        // case 5 falls through to print 5 and 6. c.r+c.x gives 7, and count becomes table[2] = 3.
        assertEquals("n=5 18 1800 5 6 7 3", buf.toString().trim().replaceAll("\\s+", " "));
    }

    @Test
    public void callsLibraryFunction() throws Exception {
        // The library is only written here. Compiling main.gtl, which names it with #library, also
        // produces mathlib.etf.
        write(dir, "mathlib.gtl", "LIBRARY;\n" + head(1).replace("Demo", "MathLib")
                + "FUNCTION twice(int v) { return v * 2; }\n");
        File etf = compile(write(dir, "main.gtl", "#library \"mathlib.gtl\"\n" + head(1)
                + "FUNCTION init() { PrintInt(twice(21)); }\n"), false);
        ETFFile main = load(etf);
        // The library is recorded by its NAME, MathLib, not by its file name.
        assertArrayEquals(new String[] {"MathLib"}, main.libraries);
        byte[] code = main.functions[0].bytecode;
        // 53, 21 pushes the argument 21; the four bytes after it are the call into the library and
        // are checked exactly.
        assertArrayEquals(new byte[] {53, 21, 36, 1, 1, 0}, Arrays.copyOf(code, 6));
        ETFFile lib = load(new File(dir, "mathlib.etf"));
        assertEquals(1, lib.fileVersion);
        assertEquals(1, lib.functions.length);
    }

    @Test
    public void errorsNameOriginalFileAndLine() throws Exception {
        write(dir, "inc.gtl", "// helper\nFUNCTION helper() {\n  PrintInt(y);\n}\n");
        CodeGenException e = compileError("a.gtl", head(1) + "#include \"inc.gtl\"\nFUNCTION init() { }\n");
        assertEquals("inc.gtl", e.getFile().getName());
        assertEquals(3, e.getErrorLine());
        assertTrue(e.getMessage().startsWith("Line 3: Symbol not found"), e.getMessage());

        e = compileError("b.gtl", head(1) + "FUNCTION init() {\n  int x = 1\n}\n");
        assertEquals("b.gtl", e.getFile().getName());
        assertEquals(8, e.getErrorLine());
        assertTrue(e.getMessage().startsWith("Line 8: Syntax error"), e.getMessage());

        e = compileError("c.gtl", head(1) + "FUNCTION f(int a) { return a; }\nFUNCTION init() {\n  int x;\n  x = f(1, 2);\n}\n");
        assertEquals(9, e.getErrorLine());
        assertTrue(e.getMessage().contains("Too many parameters in function f"), e.getMessage());
    }

    /** Below version 4 a call must use the value of a function exactly when it returns one. */
    @Test
    public void checksReturnValuesBelowVersion4() throws Exception {
        String funcs = "FUNCTION f(int a) { return a; }\nFUNCTION g() { }\n";
        CodeGenException e = compileError("d.gtl", head(1) + funcs + "FUNCTION init() {\n  int x;\n  x = g();\n}\n");
        assertEquals(10, e.getErrorLine());
        assertTrue(e.getMessage().contains("Return value undefined: g"), e.getMessage());

        e = compileError("e.gtl", head(1) + funcs + "FUNCTION init() {\n  g();\n  f(1);\n}\n");
        assertEquals(10, e.getErrorLine());
        assertTrue(e.getMessage().contains("Return value isn't handled: f"), e.getMessage());

        // Values used exactly where they exist must compile; the check passes as long as compile
        // does not throw.
        compile(write(dir, "f.gtl", head(1) + funcs + "FUNCTION init() {\n  int x;\n  g();\n  x = f(1);\n}\n"), false);
    }
}
