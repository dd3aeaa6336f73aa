/*
 * Tests the app's zip, unzip, XOR-check and replacement-character helpers. Each zip test writes
 * files into a JUnit TemporaryFolder, which is fresh for each test. It packs them with
 * ZipUtils.ZipFolder, unpacks them with UnzipUtils.unzipFile into a new folder and compares the
 * bytes. The other tests compare return values with fixed expectations.
 */
package com.renvobex.bluetoothPrint.app;

import static org.junit.Assert.*;

import com.hc.bluetoothlibrary.tootl.ToolClass;
import com.renvobex.bluetoothPrint.app.util.UnzipUtils;
import com.renvobex.bluetoothPrint.app.util.XorUtils;
import com.renvobex.bluetoothPrint.app.util.ZipUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipFolderAndUnzipBack() throws Exception {
        File src = tmp.newFolder("模板1");
        Files.write(new File(src, "form.txt").toPath(), "{\"dataFormat\":\"EPL\"}".getBytes(StandardCharsets.UTF_8));
        // The CRLF ending checks that bytes come back unchanged, with no line endings rewritten.
        Files.write(new File(src, "data.csv").toPath(), "a,b\r\n".getBytes(StandardCharsets.UTF_8));
        File zip = new File(tmp.getRoot(), "模板1.zip");
        ZipUtils.ZipFolder(src.getPath(), zip.getPath());
        assertTrue(zip.length() > 0);

        File dst = new File(tmp.getRoot(), "out");
        assertTrue(UnzipUtils.unzipFile(zip.getPath(), dst.getPath()));
        assertEquals("{\"dataFormat\":\"EPL\"}", new String(Files.readAllBytes(new File(dst, "form.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("a,b\r\n", new String(Files.readAllBytes(new File(dst, "data.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void zipKeepsSubfoldersAndClosesEachFile() throws Exception {
        File src = tmp.newFolder("t");
        for (String sub : new String[]{"a", "b"}) {
            new File(src, sub).mkdir();
            Files.write(new File(src, sub + "/x.txt").toPath(), sub.getBytes(StandardCharsets.UTF_8));
        }
        File zip = new File(tmp.getRoot(), "t.zip");
        ZipUtils.ZipFolder(src.getPath(), zip.getPath());
        // On Linux each entry of /proc/self/fd links to a file this JVM has open. A link that
        // still points inside src after ZipFolder returns means a source file was left open. A
        // descriptor closed between listing and reading throws NoSuchFileException and is passed
        // over.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).startsWith(src.toPath().toRealPath()));
            } catch (java.nio.file.NoSuchFileException closed) {
            }
        }

        File dst = new File(tmp.getRoot(), "out");
        assertTrue(UnzipUtils.unzipFile(zip.getPath(), dst.getPath()));
        assertEquals("a", new String(Files.readAllBytes(new File(dst, "a/x.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("b", new String(Files.readAllBytes(new File(dst, "b/x.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void xorCheckString() {
        // the AC request frame: XOR of 00 01 00 04 41 43 is 07, sent as "07"
        assertEquals("07", XorUtils.GetXOR_Str(new byte[]{0x00, 0x01, 0x00, 0x04, 0x41, 0x43}));
        // 0xF0 ^ 0x0F is 0xFF, written as two upper-case hex digits.
        assertEquals("FF", XorUtils.GetXOR_Str(new byte[]{(byte) 0xF0, 0x0F}));
        // The digit 7 gives its ASCII code, 0x37. A lower-case hex letter gives the code of its
        // upper-case form, so 'a' gives 0x41.
        assertEquals(0x30 + 7, XorUtils.GetAsciiValue("7"));
        assertEquals('A', XorUtils.GetAsciiValue("a"));
    }

    @Test
    public void replacementCharacterIsFoundToTheLastCharacter() {
        // U+FFFD must be found even as the last or only character.
        assertTrue(ToolClass.pattern("ab\uFFFD"));
        assertTrue(ToolClass.pattern("\uFFFD"));
        assertFalse(ToolClass.pattern("abc"));
    }
}
