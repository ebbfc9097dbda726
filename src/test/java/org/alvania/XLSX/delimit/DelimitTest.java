/*
 * Exercises the delimited upload and download frame against a local server logged in as admin. It
 * covers text and CSV uploads with header checks, multi-sheet workbook uploads, template
 * generation, a default report download, and reports stamped into existing workbooks. Each test
 * writes delimit_last_workbook.txt before the frame is built, so the frame opens on a chosen
 * template and report. It then drives the frame through its buttons, the fixture's dialog hooks
 * and the file chooser, or calls its methods directly. Results are read from the fixture's last
 * message, from files in the working folder, and from the server's staging page.
 */
package org.alvania.XLSX.delimit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.alvania.DownloadIntercepts.DownloadAndStampXlsx;
import org.alvania.XLSX.ClientFixture;
import org.alvania.XLSX.formitems.ComboData;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.XLSXLoader;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

public class DelimitTest
{
    /**
     * Each template value has eight '!'-separated fields; the three share a layout and differ in
     * the first field (11, 12, 13), the name and two Y/N flags. Each test opens the one matching
     * the kind of upload it runs, and the first field reappears in report values such as 21;11;1.
     */
    static final String TEXT = "11!1!Text!,!ID!N!N!Staff", CSV = "12!1!csv!,!ID!Y!N!Staff", EXCEL = "13!1!Excel!,!ID!N!Y!Staff";
    static XLSXLoader loader;

    @BeforeClass
    public static void login() throws Exception
    {
        ClientFixture.startServer();
        loader = ClientFixture.loginAsAdmin();
        // Shown from a separate thread so that this method keeps running, can poll until the
        // dialog is up, and then closes it.
        new Thread(() -> loader.PROGRESS.showProgress("Loading")).start();
        ClientFixture.waitFor(DelimitTest::progressShowing);
        loader.PROGRESS.terminate();
    }

    /** The shared wait dialog is up, so its label exists and terminate can close it. */
    static boolean progressShowing()
    {
        try
        {
            // The dialog is read from a private field by reflection; any failure, or a field not
            // yet set, counts as not showing.
            JDialog dialog = ClientFixture.field(loader.PROGRESS, "dlgProgress", JDialog.class);
            return dialog != null && dialog.isShowing();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** Opens the frame on a workbook, template and report as a user left them last time. */
    static DelimitExcelUploadDownload open(String template, String report) throws Exception
    {
        // The saved choice is workbook 1, the template and the report, joined by '~#'; it is
        // written before the frame is built so the frame opens on these choices.
        FileWriter fw = new FileWriter("delimit_last_workbook.txt");
        fw.write("1~#" + template + "~#" + report);
        fw.close();
        DelimitExcelUploadDownload[] frame = new DelimitExcelUploadDownload[1];
        // Built on the event thread; the array carries the frame out of the lambda.
        SwingUtilities.invokeAndWait(() -> frame[0] = new DelimitExcelUploadDownload(loader));
        return frame[0];
    }

    static File file(String name, String text) throws Exception
    {
        File f = new File(name).getAbsoluteFile();
        FileWriter fw = new FileWriter(f);
        fw.write(text);
        fw.close();
        return f;
    }

    /**
     * Each varargs array is one sheet: element 0 is its name, and each later element is a
     * comma-split row placed one row up, so rows[1] lands in sheet row 0. Every cell is a string,
     * and a cell cannot contain a comma.
     */
    static File workbook(String name, String[]... sheets) throws Exception
    {
        XSSFWorkbook wb = new XSSFWorkbook();
        for (String[] rows : sheets)
        {
            XSSFSheet sheet = wb.createSheet(rows[0]);
            for (int r = 1; r < rows.length; r++)
            {
                XSSFRow row = sheet.createRow(r - 1);
                String[] cells = rows[r].split(",");
                for (int c = 0; c < cells.length; c++)
                    row.createCell(c).setCellValue(cells[c]);
            }
        }
        File f = new File(name).getAbsoluteFile();
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        wb.write(out);
        out.close();
        return f;
    }

    /** Picks a file with the frame's open button and its file chooser. */
    static void pick(DelimitExcelUploadDownload frame, File f) throws Exception
    {
        // Registered before the press so it is in place when the chooser opens; it selects the
        // file and approves it as a user would.
        ClientFixture.onNextDialog(d -> {
            JFileChooser fc = ClientFixture.find(d, JFileChooser.class);
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
        ClientFixture.press(ClientFixture.field(frame, "jButton1", JButton.class));
        // Returns only after the frame has recorded the picked path, so callers can rely on
        // FILE_NAME.
        ClientFixture.waitFor(() -> f.getPath().equals(frame.FILE_NAME));
    }

    static String staging() throws Exception
    {
        // Fetches the staging view for workbook 1, sheet 1 as UTF-8 text; tests search it for ' |
        // '-separated row values.
        return new String(new java.net.URL(Global.URL + "olwb_delimit.main?p_workbook_id=1&p_sheet_no=1")
                .openStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void textUploadChecksHeadersAndStagesRows() throws Exception
    {
        DelimitExcelUploadDownload frame = open(TEXT, "");
        // 'Nam' instead of 'Name' must be rejected, and the run button must stay hidden.
        pick(frame, file("bad.csv", "ID,Nam,Salary,Start Date\n5,Eve,1,20240101\n"));
        ClientFixture.waitFor(() -> ClientFixture.lastMessage().contains("does not match"));
        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().contains("template header (Name)"));
        assertFalse(ClientFixture.field(frame, "jRunUpload", JButton.class).isVisible());

        // The second data row quotes a field that holds a comma; it must be staged as the single
        // value 'Fox, Sam'.
        pick(frame, file("good.csv", "ID,Name,Salary,Start Date\n5,Eve Adams,3000,20240101\n6,\"Fox, Sam\",3100,20240202\n"));
        // The upload runs only once CSV_NAME points at the good file.
        ClientFixture.waitFor(() -> frame.CSV_NAME.endsWith("good.csv"));
        frame.runUpload(frame.CSV_NAME);

        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().startsWith("2 row(s) staged for Staff"));
        assertTrue(staging().contains("6 | Fox, Sam | 3100"));
    }

    @Test
    public void csvSheetUploadSendsTheChosenSheetGzipped() throws Exception
    {
        DelimitExcelUploadDownload frame = open(CSV, "");
        File xlsx = workbook("sheets.xlsx", new String[] {"Notes", "nothing"},
                new String[] {"Staff", "ID,Name,Salary,Start Date", "7,Gil Ray,4000,20230505"});
        // The chooser is bypassed, so FILE_NAME is set by hand; sheet index 1 is Staff, which
        // skips the Notes sheet.
        frame.FILE_NAME = xlsx.getPath();
        frame.generateCSV(1, xlsx.getPath());
        // The CSV takes the workbook's base name.
        assertTrue(frame.CSV_NAME.endsWith("sheets.csv"));
        frame.runUpload(frame.CSV_NAME);

        // 0x1f is the first byte of every gzip stream, so this shows the upload file was
        // compressed.
        byte[] gz = java.nio.file.Files.readAllBytes(new File("upload.gz").toPath());
        assertEquals(0x1f, gz[0] & 0xff);
        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().startsWith("1 row(s) staged"));
        assertTrue(staging().contains("7 | Gil Ray | 4000"));
    }

    @Test
    public void multiSheetUploadFindsHeaderRowsInEachSheet() throws Exception
    {
        DelimitExcelUploadDownload frame = open(EXCEL, "");
        File xlsx = workbook("multi.xlsx", new String[] {"Notes", "nothing here"},
                new String[] {"Staff", "ID,Name,Salary", "8,Hal Ng,4100"},
                new String[] {"More", "A title", "ID,Salary,Name", "9,4200,Ida Bo"});
        // Required columns are ID and Name; the More sheet has them in another order and below a
        // title row.
        ArrayList<ComboData> cols = new ArrayList<>(Arrays.asList(new ComboData("ID", "1"), new ComboData("Name", "2")));

        // Notes holds none of the required headers, so an error comes back instead of a row count.
        String missing = frame.DELIMIT_DATA.generateCSVMultiSheet(
                new ArrayList<>(Arrays.asList(new ComboData("Notes", "0"))), cols, xlsx.getPath(), "ID", "N");
        assertTrue(missing, missing.startsWith("ERROR") && missing.contains("None of the required headers"));

        String ret = frame.DELIMIT_DATA.generateCSVMultiSheet(
                new ArrayList<>(Arrays.asList(new ComboData("Staff", "1"), new ComboData("More", "2"))), cols, xlsx.getPath(), "ID", "N");
        // Two rows in all: one from Staff and one from More, whose headings are found on its
        // second row.
        assertEquals("Busy uploading and processing 2 row(s).", ret);

        pick(frame, xlsx);
        // In the mapping dialog, column 0 is set to Y in chosen rows of both mapping tables before
        // Run Upload is pressed.
        ClientFixture.onNextDialog(d -> {
            frame.XLSX_UPLOAD.dBCOLMAP2.setValueAt("Y", 1, 0);
            frame.XLSX_UPLOAD.dBCOLMAP2.setValueAt("Y", 2, 0);
            frame.XLSX_UPLOAD.dBCOLMAP.setValueAt("Y", 1, 0);
            ClientFixture.press(ClientFixture.button(d, "Run Upload"));
        });
        // This press opens the dialog that the hook above handles.
        ClientFixture.press(ClientFixture.button(frame, "Upload Workbook"));
        // Polled because the run finishes after the press returns.
        ClientFixture.waitFor(() -> ClientFixture.lastMessage().contains("(batch)"));
        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().startsWith("2 row(s) staged for Staff workbook upload (batch)"));
        assertTrue(staging().contains("9 | Ida Bo"));
    }

    @Test
    public void generateTemplateWritesHeadersAndDropdowns() throws Exception
    {
        DelimitExcelUploadDownload frame = open(TEXT, "");
        File out = new File("HR template.xlsx").getAbsoluteFile();
        // Deleted first so the length check below passes only once this run has written the file.
        out.delete();
        ClientFixture.field(frame, "jTemplateFN", JTextField.class).setText(out.getPath());
        ClientFixture.onNextDialog(d -> ClientFixture.press(ClientFixture.button(d, "Create")));
        ClientFixture.press(ClientFixture.button(frame, "Generate Template"));
        ClientFixture.waitFor(() -> out.length() > 0);
        // A short pause after the file turns non-empty gives the writer time to finish before the
        // file is read.
        Thread.sleep(300);

        XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(out));
        assertEquals("Salary", wb.getSheet("Data Validation").getRow(0).getCell(2).getStringCellValue());
        assertEquals("Bob Jones", wb.getSheet("hidden").getRow(1).getCell(1).getStringCellValue());
        // The generated sheet must carry exactly three data validations.
        assertEquals(3, wb.getSheet("Data Validation").getDataValidations().size());
    }

    @Test
    public void defaultReportDownloadsChosenColumnsLocally() throws Exception
    {
        DelimitExcelUploadDownload frame = open(TEXT, "");
        // Clears output from earlier runs so the waits below see only this run's files.
        for (String f : new String[] {"0_cus_reports.txt", "0_download_colmap.txt", "Staff.xlsx", "default_report.xlsx"})
            new File(f).delete();
        file("1_savepath.ini", "CURRENT_DIR="); // the workbook's folder is the working folder
        JComboBox<?> reports = ClientFixture.field(frame, "jCusReps", JComboBox.class);
        // Selects the report whose value is '0;11;1' on the event thread; the selection alone must
        // be saved to the last-workbook file.
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < reports.getItemCount(); i++)
                if (((ComboData) reports.getItemAt(i)).value.equals("0;11;1"))
                    reports.setSelectedIndex(i);
        });
        // a report that never ran is remembered all the same
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File("delimit_last_workbook.txt").toPath())).endsWith("~#0;11;1"));

        // a typed target that does not exist yet is where the report goes
        DelimitExcelUploadDownload.jTemplateFile.setText("default_report.xlsx");
        ClientFixture.onNextDialog(d -> {
            // Only row 2 of the column map is ticked, and the sheet checked below has exactly two
            // columns.
            frame.XLSX_DOWNLOAD.dBCOLMAP.setValueAt("Y", 2, 0);
            ClientFixture.press(ClientFixture.button(d, "Run Download"));
        });
        ClientFixture.press(ClientFixture.button(frame, "Download"));
        File settings = new File("0_cus_reports.txt"); // the report's settings name the file it wrote
        ClientFixture.waitFor(() -> settings.length() > 0);
        // The second '~#' field of the settings file is the path that was written.
        File xlsx = new File(new String(java.nio.file.Files.readAllBytes(settings.toPath())).split("~#")[1]);
        ClientFixture.waitFor(() -> xlsx.length() > 0);
        SwingUtilities.invokeAndWait(() -> {}); // the run ends on the event thread, with the
        ClientFixture.waitFor(() -> Arrays.stream(Window.getWindows()) // desktop's refusal answered
                .noneMatch(w -> w instanceof JDialog && w.isShowing()));
        assertTrue(xlsx.getPath(), xlsx.getName().equals("default_report.xlsx"));
        // No Staff.xlsx beside it shows that the typed name was used in place of a default name.
        assertFalse(new File(xlsx.getParentFile(), "Staff.xlsx").exists());

        // the next time, the column choices come back; a folder as target is labelled once
        DelimitExcelUploadDownload.jTemplateFile.setText(ClientFixture.WORK.getPath());
        // Holder filled by the dialog hook; the test waits until it is non-null.
        Object[] seen = new Object[1];
        ClientFixture.onNextDialog(d -> {
            // Reads the remembered column choice in the reopened dialog, then closes the dialog
            // without running.
            seen[0] = frame.XLSX_DOWNLOAD.dBCOLMAP.getValueAt(2, 0);
            d.dispose();
        });
        ClientFixture.press(ClientFixture.button(frame, "Download"));
        ClientFixture.waitFor(() -> seen[0] != null);
        new File("1_savepath.ini").delete();
        assertEquals("Y", seen[0]);
        String label = ClientFixture.field(frame, "jLabel10", JLabel.class).getText();
        // The label must show the folder followed by \Staff.xlsx once, with the file name not
        // doubled.
        assertTrue(label, label.contains(ClientFixture.WORK.getName() + "\\Staff.xlsx</b>") && !label.contains("Staff.xlsx\\Staff.xlsx"));

        XSSFSheet sheet = new XSSFWorkbook(new FileInputStream(xlsx)).getSheetAt(0);
        // Headings are on row 1 and data starts at row 2; a last cell number of 2 confirms only
        // two columns were written.
        assertEquals("ID", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("Salary", sheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals("2000", sheet.getRow(3).getCell(1).getStringCellValue());
        assertEquals(2, sheet.getRow(1).getLastCellNum());

        // a picked xlsm workbook keeps its name; the CSV is written beside it
        File csv = new File(ClientFixture.WORK, "default_report.csv");
        csv.delete();
        File xlsm = new File(ClientFixture.WORK, "default_report.xlsm");
        // A copy of the report renamed to .xlsm; the run must keep that name and write
        // default_report.csv beside it.
        java.nio.file.Files.copy(xlsx.toPath(), xlsm.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        DelimitExcelUploadDownload.jTemplateFile.setText(xlsm.getPath());
        ClientFixture.onNextDialog(d -> ClientFixture.press(ClientFixture.button(d, "Run Download")));
        ClientFixture.press(ClientFixture.button(frame, "Download"));
        // The CSV appearing shows the run has reached its output; the dialog wait below then lets
        // it finish.
        ClientFixture.waitFor(() -> csv.exists());
        SwingUtilities.invokeAndWait(() -> {});
        ClientFixture.waitFor(() -> Arrays.stream(Window.getWindows())
                .noneMatch(w -> w instanceof JDialog && w.isShowing()));
        // The xlsm must still open as a workbook with its Salary heading.
        assertEquals("Salary", new XSSFWorkbook(new FileInputStream(xlsm)).getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
    }

    /** Runs the stamped report (all columns) into the workbook and reads the result back. */
    static XSSFWorkbook runStampedReport(File xlsx) throws Exception
    {
        DelimitExcelUploadDownload.jTemplateFile.setText(xlsx.getPath());
        // Both static lists have four entries, one per report column; they are set before the call
        // because the stamp reads them.
        DownloadAndStampXlsx.DOWNLOAD_COLUMNS = new ArrayList<>(Arrays.asList("Y", "Y", "Y", "Y"));
        DownloadAndStampXlsx.REMOVE_FORMULAS = new ArrayList<>(Arrays.asList("N", "N", "N", "N"));

        // The report is requested straight through the loader's callBrowser rather than the
        // frame's buttons.
        loader.callBrowser(Global.URL + "olwb_reports_template.run_report_direct?p_username=ADMIN&p_session_id="
                + Global.SESSION_ID + "&p_workbook_id=1&p_sheet_no=1&p_id=21&p_xls=Y&p_delimit_main_id=11"
                + "&p_existing_tabs_only=N&p_rem_non_matched_pks=N&p_vals=", "...");

        // The last message names the file written, which must be the one given in jTemplateFile.
        assertEquals(xlsx.getPath(), ClientFixture.lastMessage());
        return new XSSFWorkbook(new FileInputStream(xlsx));
    }

    @Test
    public void stampedReportUpdatesRowsByKeyAndAddsNewOnes() throws Exception
    {
        open(TEXT, "21;11;1");
        // Key 2 is in the server data and 9 is not, so row 2 is updated in place, row 9 is kept,
        // and one new row is appended below them.
        File xlsx = workbook("stamp-me.xlsx", new String[] {"Staff", "ID,Name,Salary,Start Date", "2,Old Name,5,x", "9,Keep Me,1,y"});
        XSSFWorkbook wb = runStampedReport(xlsx);
        XSSFSheet sheet = wb.getSheet("Staff");
        assertEquals("Bob Jones", sheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals("Keep Me", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals("Ann Smith", sheet.getRow(3).getCell(1).getStringCellValue());
        XSSFSheet control = wb.getSheet("WB_CONTROL");
        // Rows 4 and 5 of WB_CONTROL hold the per-sheet new and updated counts.
        assertEquals("Staff: New Rows=1", control.getRow(4).getCell(0).getStringCellValue());
        assertEquals("Staff: Updated Rows=1", control.getRow(5).getCell(0).getStringCellValue());
    }

    @Test
    public void stampedReportFindsItsTabAndHeadingRowBelowATitle() throws Exception
    {
        open(TEXT, "21;11;1");
        // An unrelated first sheet and a title row above the headings must both be left alone, and
        // every row shifts down by one.
        File xlsx = workbook("stamp-titled.xlsx", new String[] {"Sheet1", "notes"},
                new String[] {"Staff", "Staff as at today", "ID,Name,Salary,Start Date", "2,Old Name,5,x", "9,Keep Me,1,y"});
        XSSFWorkbook wb = runStampedReport(xlsx);
        assertEquals("notes", wb.getSheet("Sheet1").getRow(0).getCell(0).getStringCellValue());
        XSSFSheet sheet = wb.getSheet("Staff");
        assertEquals("Staff as at today", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("Bob Jones", sheet.getRow(2).getCell(1).getStringCellValue());
        assertEquals("Keep Me", sheet.getRow(3).getCell(1).getStringCellValue());
        assertEquals("Ann Smith", sheet.getRow(4).getCell(1).getStringCellValue());
    }

    @Test
    public void gzippedStampOnAKeptTemplateWorkbook() throws Exception
    {
        open(CSV, "22;12;1");
        // An empty target, so the run picks the output file itself; its name comes back in the
        // last message.
        DelimitExcelUploadDownload.jTemplateFile.setText("");
        // Column 2 is excluded, so the second cell of the first data row must be absent.
        DownloadAndStampXlsx.DOWNLOAD_COLUMNS = new ArrayList<>(Arrays.asList("Y", "N", "Y", "Y"));
        DownloadAndStampXlsx.PRESERVE_STYLES = "Y";
        DownloadAndStampXlsx.REMOVE_FORMULAS = new ArrayList<>(Arrays.asList("N", "N", "N", "N"));

        loader.callBrowser(Global.URL + "olwb_reports_template.run_report_direct?p_session_id=" + Global.SESSION_ID
                + "&p_workbook_id=1&p_sheet_no=1&p_id=22&p_existing_tabs_only=N&p_rem_non_matched_pks=N&p_vals=", "...");

        File xlsx = new File(ClientFixture.lastMessage());
        assertTrue(xlsx.getPath(), xlsx.getName().equals("Staff_report_on_template.xlsx") && xlsx.exists());
        XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx));
        assertEquals("Staff report on template", wb.getSheet("Cover").getRow(0).getCell(0).getStringCellValue());
        XSSFSheet sheet = wb.getSheet("Staff");
        assertEquals("1", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("1000", sheet.getRow(1).getCell(2).getStringCellValue());
        // The excluded column leaves no cell at all rather than an empty one.
        assertEquals(null, sheet.getRow(1).getCell(1));
    }
}
