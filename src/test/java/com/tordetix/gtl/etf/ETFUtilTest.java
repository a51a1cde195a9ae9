/*
 * Checks that ETFUtil writes loaded .etf files back byte for byte, that a clone saves the same
 * bytes and shares no bytecode with its source, and that ETFFile.load accepts a file whose library
 * section is cut out.
 */
package com.tordetix.gtl.etf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static com.tordetix.gtl.compiler.GTLCompilerTest.*;
import static org.junit.jupiter.api.Assertions.*;

public class ETFUtilTest {
    @TempDir
    File dir;

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 4})
    public void savesLoadedAndClonedFilesUnchanged(int version) throws Exception {
        // Version 0 gets a minimal program; a callback is appended to every version's source.
        String src = version == 0 ? head(0) + "FUNCTION init() { PrintInt(1); }\n" : program(version);
        File etf = compile(write(dir, "p.gtl", src + "CALLBACK FUNCTION void onKey(int k) { }\n"), false);
        byte[] bytes = Files.readAllBytes(etf.toPath());
        ETFFile loaded = load(etf);
        assertEquals(version, loaded.languageVersion);
        if (version > 0) {
            assertEquals(Short.valueOf((short) 5), loaded.callbacks.get("onKey"));
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ETFUtil.save(loaded, out);
        assertArrayEquals(bytes, out.toByteArray());

        ETFFile copy = ETFUtil.clone(loaded);
        out.reset();
        ETFUtil.save(copy, out);
        assertArrayEquals(bytes, out.toByteArray());
        // Changing the copy's bytecode must leave the loaded file's saved bytes unchanged.
        copy.functions[0].bytecode[0]++;
        out.reset();
        ETFUtil.save(loaded, out);
        assertArrayEquals(bytes, out.toByteArray());
    }

    @Test
    public void loadsVersion4FileWithoutLibrarySection() throws Exception {
        ETFFile etf = load(compile(write(dir, "p.gtl", program(4)), false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ETFUtil.save(etf, out);
        byte[] bytes = out.toByteArray();
        // The empty library section is the 6 bytes just before the struct section at the end.
        int structLen = 6;
        for (ETFStruct st : etf.structs) {
            structLen += 6 + st.memberCount;
        }
        int lib = bytes.length - structLen - 6;
        assertEquals(0x4C, bytes[lib]);
        out.reset();
        // Rebuilds the file without those 6 bytes: everything before them, then the struct
        // section.
        out.write(bytes, 0, lib);
        out.write(bytes, lib + 6, structLen);

        ETFFile noLib = ETFFile.load(new ByteArrayInputStream(out.toByteArray()));
        assertNull(noLib.libraries);
        assertEquals(etf.structs.length, noLib.structs.length);
        assertEquals(etf.structs[1].typeID, noLib.structs[1].typeID);
    }
}
