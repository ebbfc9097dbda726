/*
 * Unit-tests Global's static helpers without a server: query token lookup, zero-based column index
 * to spreadsheet letters, byte counts, backups beside a file, and gzip round trips. A temporary
 * folder per test holds the files.
 */
package org.alvania.XLSX.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GlobalTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tokenValues()
    {
        assertEquals("2", Global.getTokenValue("a=1&b=2", "b"));
        // The key may include its '='; the value runs to the next '&' and keeps spaces.
        assertEquals("x y", Global.getTokenValue("p_file_name=x y&p_data_id=7", "p_file_name="));
        assertEquals("7", Global.getTokenValue("p_file_name=a&p_data_id=7", "p_data_id="));
        // A missing key gives an empty string, not null.
        assertEquals("", Global.getTokenValue("a=1", "zz"));
    }

    @Test
    public void columnLetters()
    {
        assertEquals("A", Global.getEquivColumn(0));
        assertEquals("Z", Global.getEquivColumn(25));
        assertEquals("AA", Global.getEquivColumn(26));
        assertEquals("AB", Global.getEquivColumn(27));
        // 701 = 26 + 26×26 − 1 is the last two-letter column, so 702 starts the three-letter ones.
        assertEquals("ZZ", Global.getEquivColumn(701));
        assertEquals("AAA", Global.getEquivColumn(702));
        // A negative index gives an empty string.
        assertEquals("", Global.getEquivColumn(-1));
    }

    @Test
    public void byteCounts()
    {
        assertEquals("1023 B", Global.humanReadableByteCount(1023));
        // 1536 = 1.5 × 1024; the expectation goes through String.format so the locale's decimal
        // separator matches.
        assertEquals(String.format("%.1f kB", 1.5), Global.humanReadableByteCount(1536));
        assertEquals(String.format("%.1f MB", 1.0), Global.humanReadableByteCount(1024 * 1024));
    }

    @Test
    public void backupCopiesBesideTheFileOrReportsNothing() throws Exception
    {
        File dir = tmp.newFolder();
        File f = new File(dir, "book.xlsx");
        Files.write(f.toPath(), "content".getBytes());

        String backup = Global.backupFile(f.getPath());

        // The backup goes into a zzz_backup folder beside the file, named zzz_, then some text,
        // then _book.xlsx.
        assertTrue(backup, backup.startsWith(dir.getPath() + File.separator + "zzz_backup" + File.separator + "zzz_"));
        assertTrue(backup.endsWith("_book.xlsx"));
        assertEquals("content", new String(Files.readAllBytes(new File(backup).toPath())));
        // A missing source yields an empty string instead of an exception.
        assertEquals("", Global.backupFile(new File(dir, "missing.xlsx").getPath()));
    }

    @Test
    public void gzipRoundTripAndCorruptInput() throws Exception
    {
        File dir = tmp.newFolder();
        File in = new File(dir, "upload.dat"), gz = new File(dir, "upload.gz"), out = new File(dir, "back.dat");
        // 2000 repeats of one line compress well, which the size check below relies on.
        byte[] data = "line one\nline two ~# 3\n".repeat(2000).getBytes("UTF-8");
        Files.write(in.toPath(), data);

        assertTrue(Global.gzipIt(in.getPath(), gz.getPath()));
        assertTrue(gz.length() < data.length);
        assertTrue(Global.gunzipIt(gz.getPath(), out.getPath()));
        assertArrayEquals(data, Files.readAllBytes(out.toPath()));
        // Plain text is not gzip, so gunzipIt returns false instead of throwing.
        assertFalse(Global.gunzipIt(in.getPath(), new File(dir, "bad.dat").getPath()));
    }
}
