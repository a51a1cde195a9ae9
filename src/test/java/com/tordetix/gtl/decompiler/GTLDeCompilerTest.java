package com.tordetix.gtl.decompiler;

import com.tordetix.gtl.compiler.GTLCompilerTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;

import static com.tordetix.gtl.compiler.GTLCompilerTest.*;
import static org.junit.jupiter.api.Assertions.*;

public class GTLDeCompilerTest {
    @TempDir
    File dir;

    @Test
    public void decompilesWithAndWithoutDebugInfo() throws Exception {
        String src = GTLCompilerTest.program(4);
        File gtl = write(dir, "prog.gtl", src);
        File etf = compile(gtl, false);
        ETFDebugInfo plain = new GTLDeCompiler().decompile(etf);
        assertTrue(plain.asmContent.contains("FUNCTION func4(int param0, int param1)"), plain.asmContent);
        assertTrue(plain.asmContent.contains("VRET"));
        assertTrue(plain.asmContent.startsWith("VERSION 4;"), plain.asmContent);
        assertTrue(plain.asmContent.contains("CALL func4"), plain.asmContent);

        compile(gtl, true);
        ETFDebugInfo info = new GTLDeCompiler().decompile(etf);
        assertEquals(src.substring(0, src.length() - 1), info.asmContent);
        assertEquals(info.asmContent, GTLDeCompiler.readDigest(new File(dir, "prog.etd")));
        assertEquals(19, ((int[]) info.lineNumTable[0])[0]);
        int[] addLines = (int[]) info.lineNumTable[4];
        assertTrue(addLines.length > 0 && Arrays.stream(addLines).allMatch(l -> l == 15));

        // Variables and locals are looked up by their address; title is a global, so its
        // functionID is -1.
        ETFDebugInfo.VariableDef title = info.globalVariables.get(0x40000002);
        assertEquals("title", title.name);
        assertEquals(11, title.type);
        assertEquals(-1, title.functionID);
        ETFDebugInfo.FunctionDef add = info.userFunctions.get(4);
        assertEquals("add", add.name);
        assertEquals(0x80000001, add.params.get(1).address);
        assertEquals(4, add.params.get(1).functionID);
        ETFDebugInfo.VariableDef c = info.userFunctions.get(0).localVariables.get(0xC0000003);
        assertEquals("Circle", c.typeName);
        ETFDebugInfo.StructDef circle = info.structDefs.get("Circle");
        assertEquals("Shape", circle.parentName);
        assertEquals(2, circle.typeID);
        assertEquals(3, circle.findMember("r").address);
        assertEquals(gtl.getAbsolutePath(), info.mainFile);
    }

    @Test
    public void mapsIncludedLinesToTheirFiles() throws Exception {
        write(dir, "inc.gtl", "FUNCTION helper() {\n  PrintInt(1);\n}\n");
        File etf = compile(write(dir, "m.gtl", head(1) + "#include \"inc.gtl\"\nFUNCTION init() { helper(); }\n"), true);
        ETFDebugInfo info = new GTLDeCompiler().decompile(etf);
        assertEquals(1, info.referFiles.length);
        assertTrue(info.referFiles[0].endsWith("inc.gtl"));
        assertEquals(9, info.lineMapping.length);
        assertArrayEquals(new int[] {1, 1}, info.lineMapping[6]);
        assertArrayEquals(new int[] {0, 6}, info.lineMapping[8]);
        assertEquals(6, ((int[]) info.lineNumTable[4])[0]);
    }
}
