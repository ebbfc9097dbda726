/*
 * Drives the main XLSXLoader window after an admin login. The tests cover the workbook and sheet
 * lists, mapping the columns of a local xlsx file for a quick upload, the upload preview, and
 * downloading a sheet to xlsx. login() runs once and leaves index 1 of both lists selected, and
 * the tests read and overwrite the static Global fields that this selection sets. workbook()
 * writes the spreadsheets the tests load and is also used by CreateSheetTest. page() fetches a
 * server page for whatever session, workbook and sheet Global holds at the time of the call.
 */
package org.alvania.XLSX.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.alvania.XLSX.ClientFixture;
import org.alvania.XLSX.db.LocalDB;
import org.alvania.XLSX.formitems.ComboData;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainWindowTest
{
    /**
     * Shared by all tests; login() fills it once.
     */
    static XLSXLoader loader;

    @BeforeClass
    public static void login() throws Exception
    {
        ClientFixture.startServer();
        loader = ClientFixture.loginAsAdmin();
        loader.get_workbooks();
        // Selection runs on the event thread with invokeAndWait, and setSelectedIndex fires the
        // combo's listeners before it returns, so their work has started by the time login() ends.
        SwingUtilities.invokeAndWait(() -> loader.jWorkbooks.setSelectedIndex(1));
        SwingUtilities.invokeAndWait(() -> loader.jSheets.setSelectedIndex(1));
    }

    /** Writes a one-sheet workbook; rows are comma separated values. */
    public static File workbook(String name, String... rows) throws Exception
    {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("Data");
        for (int r = 0; r < rows.length; r++)
        {
            XSSFRow row = sheet.createRow(r);
            // Each row is split on commas, so a cell cannot hold a comma, and every cell is
            // written as text, numbers included: "1,Ann Smith,1500" gives three string cells.
            String[] cells = rows[r].split(",");
            for (int c = 0; c < cells.length; c++)
                row.createCell(c).setCellValue(cells[c]);
        }
        // The absolute path is returned and handed to the loader, so the file is found whatever
        // directory the loader resolves names against.
        File f = new File(name).getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(f);
        wb.write(out);
        out.close();
        return f;
    }

    static String page(String proc) throws Exception
    {
        return new String(new URL(Global.URL + proc + "?p_session_id=" + Global.SESSION_ID + "&p_workbook_id="
                + Global.WORKBOOK_ID + "&p_sheet_no=" + Global.SHEET_NO).openStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void workbookAndSheetListsSetTheSession()
    {
        assertEquals("HR-Staff register", loader.jWorkbooks.getItemAt(1).toString());
        assertEquals("1", Global.WORKBOOK_ID);
        assertEquals("HR", Global.SHORT_NAME);
        assertEquals("1", Global.SHEET_NO);
        assertEquals("Staff", Global.SHEET_NAME);
        assertEquals(4, loader.jDbCol.getItemCount());
        assertEquals("Start Date", loader.jDbCol.getItemAt(3).toString());
    }

    @Test
    public void quickUploadLooksUpKeysAndStagesRows() throws Exception
    {
        File xlsx = workbook("quick.xlsx", "ID,Full name,Pay", "1,Ann Smith,1500", "3,Cara New,900");
        loader.jOpenFile.setText(xlsx.getPath());
        loader.loadLocalSheets(xlsx.getPath());
        loader.showLocalSheet(0);
        loader.addMapping(1, new ComboData("ID", "1"));
        loader.addMapping(3, new ComboData("Salary", "3"));
        loader.addMapping(2, new ComboData("Name", "2"));
        // the delete button of the second mapping row
        SwingUtilities.invokeAndWait(() -> {
            // editCellAt starts the button editor in column 0 of mapping row 1, and clicking the
            // editor component stands for a user's press on that cell.
            loader.COL_MAPPINGS.dBCOLMAP.getTable().editCellAt(1, 0);
            ((AbstractButton) loader.COL_MAPPINGS.dBCOLMAP.getTable().getEditorComponent()).doClick();
        });
        assertEquals(2, loader.COL_MAPPINGS.dBCOLMAP.getRowCount());
        loader.jLabelColNum.setText("1");
        Global.WORKBOOK_ID = "2"; // as Create Sheet from Workbook leaves them
        Global.SHEET_NO = "1";

        // The reply counts the staged rows: both data rows of the three-row file count, and the
        // heading row does not.
        String reply = loader.runQuickUpload("from test");

        assertTrue(reply, reply.startsWith("2 row(s) loaded to staging"));
        quick.dbtable.DBTable preview = loader.PREVIEW_DATA.dBBROWSE;
        assertEquals("1", preview.getValueAt(1, 1));
        assertEquals("Ann Smith", preview.getValueAt(1, 3));
        // Row 2 of the preview is the key 3 row; its column 1 must hold a single space, not an
        // empty string.
        assertEquals(" ", preview.getValueAt(2, 1));
        // The staging page is read for the workbook and sheet set in Global above, and it must
        // list both rows with their cells joined by " | ".
        String staged = page("olwb_delimit.main");
        assertTrue(staged, staged.contains("3 | Cara New") && staged.contains("1 | Ann Smith"));

        // with the ID alone mapped, every row is still loaded
        SwingUtilities.invokeAndWait(() -> {
            loader.COL_MAPPINGS.dBCOLMAP.getTable().editCellAt(1, 0);
            ((AbstractButton) loader.COL_MAPPINGS.dBCOLMAP.getTable().getEditorComponent()).doClick();
        });
        assertEquals(1, loader.COL_MAPPINGS.dBCOLMAP.getRowCount());
        reply = loader.runQuickUpload("ID only");
        assertTrue(reply, reply.startsWith("2 row(s) loaded to staging"));
    }

    @Test
    public void previewShowsLookedUpTextAsStoredAndSurvivesAFailedLookup() throws Exception
    {
        File xlsx = workbook("preview.xlsx", "ID,Full name", "1,Ann");
        loader.jOpenFile.setText(xlsx.getPath());
        loader.loadLocalSheets(xlsx.getPath());
        loader.showLocalSheet(0);
        loader.addMapping(1, new ComboData("ID", "1"));
        loader.addMapping(2, new ComboData("Name", "2"));
        loader.jLabelColNum.setText("1");
        // A second server from ClientFixture is seeded with two rows for key 1. The preview must
        // show the later one, "Zoë Smith", with its non-ASCII letter kept.
        olwbstub.OlwbServer server = ClientFixture.serverWithSeed("1~#Ann Smith", "1~#Zo\u00eb Smith");
        // Global.URL is restored in finally so that other tests go back to the shared server.
        String url = Global.URL;
        try
        {
            Global.URL = "http://localhost:" + server.start(0) + "/bbook/";
            loader.previewUpload();
            assertEquals("Zo\u00eb Smith", loader.PREVIEW_DATA.dBBROWSE.getValueAt(1, 3));

            // the lookup cannot reach the server: its error is said once, and the grid still shows
            server.stop();
            int before = ClientFixture.MESSAGES.size();
            loader.previewUpload();
            // Exactly one new message may appear. The new messages form the failure text, so a
            // failure shows what was said.
            assertEquals(ClientFixture.MESSAGES.subList(before, ClientFixture.MESSAGES.size()).toString(),
                    before + 1, ClientFixture.MESSAGES.size());
            assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().startsWith("ERROR: java.net.ConnectException"));
            // The grid still holds the file's own cell, "Ann", in column 2.
            assertEquals("Ann", loader.PREVIEW_DATA.dBBROWSE.getValueAt(1, 2));
        }
        finally
        {
            Global.URL = url;
        }
    }

    @Test
    public void sheetDownloadWritesXlsxAndHistory() throws Exception
    {
        // The local download history is emptied over a connection opened and closed around the
        // delete, so the history read at the end holds only this download.
        LocalDB.setSqliteConnection();
        LocalDB.deleteDownload();
        LocalDB.closeSqliteConnection();
        // Global is pointed at another workbook on purpose: opening the dialog must reset it to
        // the workbook chosen in the window, which is why SHORT_NAME reads HR again.
        Global.WORKBOOK_ID = "2";
        Global.SHORT_NAME = "FIN";
        Global.SHEET_NO = "1";
        openDownloadDialog();
        assertEquals("HR", Global.SHORT_NAME);
        // Rows 1, 2 and 4 of the column picker are ticked. The saved choices file must read N, Y,
        // Y, N, Y, one line per picker row, so rows 0 and 3 stay N.
        for (int row : new int[] {1, 2, 4})
            loader.DOWNLOAD_COLUMNS.dBCOLMAP.setValueAt("Y", row, 0);
        // The progress dialog is shown from a thread of its own, and the test polls the open
        // windows until it shows before the download starts.
        new Thread(() -> loader.PROGRESS.showProgress("Downloading")).start();
        while (!progressShowing())
            Thread.sleep(50);
        File xlsx = new File("staff-download.xlsx").getAbsoluteFile();

        loader.downloadSheet(xlsx.getPath());
        loader.PROGRESS.terminate();

        XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(xlsx));
        XSSFSheet sheet = wb.getSheetAt(0);
        // Headings are in row 1, and each row holds one cell per ticked column, so getLastCellNum
        // gives 3.
        assertEquals("Start Date", sheet.getRow(1).getCell(2).getStringCellValue());
        assertEquals("Bob Jones", sheet.getRow(3).getCell(1).getStringCellValue());
        assertEquals(3, sheet.getRow(2).getLastCellNum());
        assertTrue(XLSXLoader.pnlLabel.getText().startsWith("Download done..."));
        assertEquals("N\nY\nY\nN\nY\n", new String(Files.readAllBytes(new File("HR_download_cols.txt").toPath())));
        loader.DOWNLOADS_VIEW.populateGrid();
        assertEquals(xlsx.getPath(), loader.DOWNLOADS_VIEW.dBCOLMAP.getValueAt(0, 2));

        // the saved choices of the wider sheet are replayed onto the narrower one
        SwingUtilities.invokeAndWait(() -> loader.jSheets.setSelectedIndex(2));
        openDownloadDialog();
        // The narrower sheet has three picker rows, and row 1 comes back ticked from the choices
        // saved for the wider sheet.
        assertEquals(3, loader.DOWNLOAD_COLUMNS.dBCOLMAP.getRowCount());
        assertEquals("Y", loader.DOWNLOAD_COLUMNS.dBCOLMAP.getValueAt(1, 0));
        // Sheet 1 is selected again so that other tests find the selection login() made.
        SwingUtilities.invokeAndWait(() -> loader.jSheets.setSelectedIndex(1));
    }

    /** Presses Download Sheet as a user does and closes the column picker once it shows. */
    static void openDownloadDialog() throws Exception
    {
        // The picker is disposed as soon as it shows, because only the effects of opening it are
        // needed. The method returns only once the handler has set shown[0].
        boolean[] shown = new boolean[1];
        ClientFixture.onNextDialog(d -> {
            shown[0] = true;
            d.dispose();
        });
        ClientFixture.press(ClientFixture.button(loader.getContentPane(), "Download Sheet"));
        ClientFixture.waitFor(() -> shown[0]);
    }

    static boolean progressShowing()
    {
        // The progress dialog is found by its title among all application windows, and it must
        // actually be showing, not merely created.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && "Please wait...".equals(((JDialog) w).getTitle()))
                return true;
        return false;
    }
}
