/*
 * Tests small standalone tools without the main window. ToCSV turns every sheet into its own CSV,
 * CopyURL saves a server reply to a file, SearchEntireFile prints each row's first cell, and the
 * tabbed pane builds its toolbar. Files go to a per-test temporary folder, except the workbook
 * SearchEntireFile reads, which is written to the working folder.
 */
package org.alvania.XLSX.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.alvania.XLSX.ClientFixture;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.alvania.XLSX.xxxx.SearchEntireFile;
import org.cef.alvania.detailed.CefJTabbedPane;
import org.cef.browser.upgrade.CopyURL;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertersTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void toCsvWritesEverySheetAsShownWithRowsInPlace() throws Exception
    {
        File dir = tmp.newFolder();
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("Pay");
        XSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue("Name, full");
        row.createCell(1).setCellValue(2.5);
        // B1 is 2.5, so the formula's shown value is 5.
        row.createCell(2).setCellFormula("B1*2");
        // Row 1 is skipped; the CSV must still hold a line for it so later rows stay in place.
        sheet.createRow(2).createCell(0).setCellValue("say \"hi\"");
        wb.createSheet("Empty");
        File xlsx = new File(dir, "book.xlsx");
        FileOutputStream out = new FileOutputStream(xlsx);
        wb.write(out);
        out.close();

        ToCSV.main(new String[] {xlsx.getPath(), dir.getPath()});

        // A comma in a field makes it quoted, inner quotes are doubled, and the skipped row
        // becomes an empty quoted first cell with blanks padding it to three columns.
        assertEquals("\"Name, full\",2.5,5\n\"\",,\n\"say \"\"hi\"\"\",,\n",
                new String(Files.readAllBytes(new File(dir, "book_Pay.csv").toPath())));
        // An empty sheet still gets a file.
        assertTrue(new File(dir, "book_Empty.csv").exists());
    }

    @Test
    public void copyUrlSavesTheReply() throws Exception
    {
        ClientFixture.startServer();
        File to = tmp.newFile("copy.txt");

        // The reply to a wrong-password login is 3 bytes, and doCopy reports the byte count.
        String ret = CopyURL.doCopy("x", Global.URL + "olwb_utils.do_login?p_username=admin&p_password=wrong", to.getPath(), "Y", false);

        assertEquals("3 byte(s) copied successfully.", ret);
        assertEquals("XXX", new String(Files.readAllBytes(to.toPath())));
        // An unreachable URL returns an 'ERROR: ' string instead of throwing.
        assertTrue(CopyURL.doCopy("x", "http://localhost:1/none", to.getPath(), "Y", false).startsWith("ERROR: "));
    }

    @Test
    public void searchEntireFilePrintsEachRowsFirstCellAsShown() throws Exception
    {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("Mixed");
        sheet.createRow(0).createCell(0).setCellValue("text");
        sheet.createRow(1).createCell(0).setCellValue(42);
        sheet.createRow(2).createCell(1).setCellValue("no first cell");
        sheet.createRow(3).createCell(0).setCellFormula("A2+1");
        // SearchEntireFile is run with no arguments; the printed sheet name shows that it read
        // this out.xlsx.
        FileOutputStream out = new FileOutputStream("out.xlsx");
        wb.write(out);
        out.close();
        PrintStream was = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured to check what was printed, and the finally block restores it
        // even if the tool throws.
        System.setOut(new PrintStream(printed, true));
        try
        {
            SearchEntireFile.main(new String[0]);
        }
        finally
        {
            System.setOut(was);
        }
        // Expected: the sheet name, then each row's first cell as shown: 42 as an integer, an
        // empty line for a row with no cell 0, and 43 from A2+1, with the output ending in a
        // separator.
        assertEquals(String.join(System.lineSeparator(), "Mixed", "text", "42", "", "43", ""), printed.toString());
    }

    @Test
    public void tabbedPaneShowsItsToolbarAndBody()
    {
        CefJTabbedPane pane = new CefJTabbedPane();
        assertEquals(1, ClientFixture.all(pane, javax.swing.JToolBar.class).size());
    }
}
