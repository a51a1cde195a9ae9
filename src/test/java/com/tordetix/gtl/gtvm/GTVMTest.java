package com.tordetix.gtl.gtvm;

import com.tordetix.gtl.decompiler.GTLDeCompiler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.tordetix.gtl.compiler.GTLCompilerTest.*;
import static org.junit.jupiter.api.Assertions.*;

public class GTVMTest {
    @TempDir
    File dir;

    /** Exercises DUP (&&, ||, new int[] {...}, struct new), LOADFUNC/CALLPTR, IntToStr and Length. */
    static final String PROGRAM = head(4) + String.join("\n",
        "STRUCT Point { int x; int y; }",
        "STRUCT Point3 : Point { int z; }",
        "DATA { int calls; int[] arr; Point p; int fp; }",
        "FUNCTION int side(int n) { calls++; return n; }",
        "FUNCTION int fact(int n) { if (n < 2) { return 1; } return n * fact(n - 1); }",
        "FUNCTION int add(int a, int b) { return a + b; }",
        "FUNCTION void init() {",
        "  PrintInt(7 * 6 - 10 / 3 % 2);",
        "  PrintInt(3 < 4);",
        "  if (0 == 1 && side(1) == 1) { PrintInt(-1); }",
        "  if (1 == 1 || side(1) == 1) { PrintInt(calls); }",
        "  if (1 == 1 && side(2) == 2) { PrintInt(calls); }",
        "  arr = new int[] {4, 0, 6};",
        "  PrintInt(arr[0] + arr[1] + arr[2] + Length(arr));",
        "  Point3 q = new Point3;",
        "  q.x = 3;",
        "  q.z = 5;",
        "  p = q;",
        "  PrintInt(p.x + q.z);",
        "  if (p instanceof Point3) { Print(\"p is a Point3\"); }",
        "  Print(\"n=\" + fact(5));",
        "  Print(fact(3) + \" left\");",
        "  fp = add;",
        "  PrintInt(@fp(2, 40) + 1);",
        "  Vector v = Vector_Create();",
        "  Vector_Add(v, \"a\");",
        "  Vector_Insert(v, \"b\", 0);",
        "  String s = Vector_ElementAt(v, 0);",
        "  Print(s + Vector_Size(v));",
        "  Hashtable h = Hashtable_Create();",
        "  Hashtable_Put(h, \"k\", \"val\");",
        "  Print(Hashtable_Get(h, \"k\"));",
        "}",
        "FUNCTION void cycle() { Print(\"cycle\"); }",
        "FUNCTION void paint() { Print(\"paint\"); }",
        "FUNCTION void destroy() { Print(\"destroy\"); }", "");

    /**
     * System.out is restored in finally even when main throws.
     */
    static String runMain(boolean vm, File etf) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            if (vm) {
                GTVM.main(new String[] {etf.getPath()});
            } else {
                GTLDeCompiler.main(new String[] {etf.getPath()});
            }
        } finally {
            System.setOut(old);
        }
        return buf.toString().trim().replaceAll("\\s+", " ");
    }

    @Test
    public void runsCompiledProgramThroughEntryPoints() throws Exception {
        File etf = compile(write(dir, "demo.gtl", PROGRAM), false);
        // Trace: 42 - 10/3%2 = 41; 3 < 4 is 1; the && short-circuits so side is not called; the ||
        // prints calls = 0; side(2) makes it 1; 4 + 0 + 6 + length 3 = 13; 3 + 5 = 8; fact(5) =
        // 120; fact(3) = 6; 2 + 40 + 1 = 43; b inserted first gives b2; then cycle, paint and
        // destroy print once each.
        assertEquals("41 1 0 1 13 8 p is a Point3 n=120 6 left 43 b2 val cycle paint destroy", runMain(true, etf));
    }

    @Test
    public void decompilerListsCompiledFile() throws Exception {
        String listing = runMain(false, compile(write(dir, "demo.gtl", PROGRAM), false));
        assertTrue(listing.contains("NAME \"Demo\"; DESCRIPTION \"d\";"), listing);
        // Expected lengths: DUP 1 two bytes, LOADFUNC 6 three, CALLPTR two.
        assertEquals(2, length(listing, "DUP 1"));
        assertEquals(3, length(listing, "LOADFUNC 6"));
        assertEquals(2, length(listing, "CALLPTR"));
    }

    /**
     * free(null) hands out no temp ring slot; a new object stored over an element reference keeps
     * the array; a new object stored in a struct field gets a slot of its own.
     */
    @Test
    public void keepsObjectsAfterFreeOfNullAndOverElementReference() throws Exception {
        String src = head(4) + String.join("\n",
            "STRUCT Point { int x; }",
            "STRUCT Node { int v; Node next; }",
            "DATA { Vector e; Point[] pts; Point p; Node a; }",
            "FUNCTION void init() {",
            "  free(e);",
            "  e = Vector_Create();",
            "  Vector_Add(e, \"a\");",
            "  a = new Node;",
            "  a.next = new Node;",
            "  a.next.v = 7;",
            "  Vector x = Vector_Create();",
            "  Vector y = Vector_Create();",
            "  Vector z = Vector_Create();",
            "  PrintInt(Vector_Size(e));",
            "  pts = new Point[2];",
            "  pts[0] = new Point;",
            "  p = pts[0];",
            "  p = new Point;",
            "  PrintInt(Length(pts));",
            "  PrintInt(a.next.v);",
            "}", "");
        // Vector_Size(e) is 1 after free on the still-null e and three later vectors; Length(pts)
        // is 2; a.next.v is 7.
        assertEquals("1 2 7", runMain(true, compile(write(dir, "heap.gtl", src), false)));
    }

    /** The distance from the instruction's offset to the next one in the listing. */
    private static int length(String listing, String inst) {
        // Offsets are four hex characters before a colon; the pattern takes the first occurrence
        // of inst and the offset that follows it, which sit on one line once whitespace is
        // collapsed.
        Matcher m = Pattern.compile("(\\w{4}): " + inst + " (\\w{4}):").matcher(listing);
        assertTrue(m.find(), listing);
        return Integer.parseInt(m.group(2), 16) - Integer.parseInt(m.group(1), 16);
    }
}
