/*
 * Tests CreateOLWBSheetFromWB, which loads rows from a local workbook into a server sheet, and
 * checks the result by downloading that sheet as CSV. The first test builds the frame on the event
 * thread and picks a workbook and sheet through combo boxes reached by field name with
 * ClientFixture.field. It then uploads twice, first replacing the sheet and then appending with
 * other flags. The second test checks the sheet list filling and that a file which is not a
 * workbook is reported as an error.
 */
package org.alvania.XLSX.wbutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.alvania.XLSX.ClientFixture;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.MainWindowTest;
import org.junit.BeforeClass;
import org.junit.Test;

public class CreateSheetTest
{
    @BeforeClass
    public static void login() throws Exception
    {
        ClientFixture.startServer();
        ClientFixture.loginAsAdmin();
    }

    static String sheetCsv() throws Exception
    {
        // This always reads sheet 2 of workbook 1, whatever Global holds, with an empty column
        // list.
        return new String(new URL(Global.URL + "olwb_delimit_ext.download_to_csv?p_session_id=" + Global.SESSION_ID
                + "&p_workbook_id=1&p_sheet_no=2&p_col_str=").openStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void loadsFromTheHeadingRowThenAppendsWithTheChosenFlags() throws Exception
    {
        CreateOLWBSheetFromWB[] f = new CreateOLWBSheetFromWB[1];
        // Swing components are built and changed on the event thread, and the array carries the
        // frame out of the lambda.
        SwingUtilities.invokeAndWait(() -> f[0] = new CreateOLWBSheetFromWB());
        CreateOLWBSheetFromWB frame = f[0];
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                ClientFixture.field(frame, "jWorkbooks", JComboBox.class).setSelectedIndex(1);
                ClientFixture.field(frame, "jSheetNo", JComboBox.class).setSelectedIndex(2);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        assertEquals("2", Global.SHEET_NO);
        File xlsx = MainWindowTest.workbook("leave.xlsx", "Leave taken", "Staff ID,Days taken", "1,12", "2,5");
        ClientFixture.field(frame, "jNoOfRows", JTextField.class).setText("2");
        // With jLabelColNum at 2, the expected CSV takes its headings from the file's second row
        // and loads only the two rows below it; the title row is not loaded.
        frame.generateCSV(0, xlsx.getPath());
        assertEquals(2, frame.SPREAD_SHEET_DATA.dBBROWSE.getRowCount());
        frame.jLabelColNum.setText("2");
        Global.WORKBOOK_ID = "2"; // FIN / Lines, picked later in the main window
        Global.SHEET_NO = "1";

        // Global now names another sheet, yet the rows must land in workbook 1, sheet 2, the sheet
        // picked in the frame, which is the one sheetCsv reads.
        frame.runUpload(frame.CSV_NAME);
        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().startsWith("2 row(s) loaded into sheet Leave"));
        assertEquals("\"VARCHAR2\",\"VARCHAR2\",\"VARCHAR2\"\n\"UK\",\"Staff ID\",\"Days taken\"\n\"1\",\"1\",\"12\"\n\"2\",\"2\",\"5\"\n", sheetCsv());

        // For the second load UK is off and Append and PH are on. The old headings stay and
        // "9,3,x" is appended as is, giving three rows. With jLabelColNum at 1, "Other,Header,Row"
        // counts as the heading and is not loaded.
        ClientFixture.field(frame, "jUK", JCheckBox.class).setSelected(false);
        ClientFixture.field(frame, "jAppend", JCheckBox.class).setSelected(true);
        ClientFixture.field(frame, "jPH", JCheckBox.class).setSelected(true);
        File more = MainWindowTest.workbook("leave2.xlsx", "Other,Header,Row", "9,3,x");
        frame.jLabelColNum.setText("1");
        frame.generateCSV(0, more.getPath());
        frame.runUpload(frame.CSV_NAME);
        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().contains("now holds 3 row(s)"));
        String csv = sheetCsv();
        assertTrue(csv, csv.contains("\"UK\",\"Staff ID\",\"Days taken\"\n") && csv.endsWith("\"9\",\"3\",\"x\"\n"));
    }

    @Test
    public void sheetListFillsOnTheEventThreadAndAnUnreadableFileIsReported() throws Exception
    {
        CreateOLWBSheetFromWB[] f = new CreateOLWBSheetFromWB[1];
        SwingUtilities.invokeAndWait(() -> f[0] = new CreateOLWBSheetFromWB());
        JComboBox<?> sheets = ClientFixture.field(f[0], "jSheets", JComboBox.class);
        List<Boolean> onEventThread = ClientFixture.pickAndWatchSheets(f[0], MainWindowTest.workbook("two.xlsx", "A,B", "1,2"));
        // The test waits until the sheet list holds two entries, then requires that no value
        // recorded by pickAndWatchSheets is false.
        ClientFixture.waitFor(() -> sheets.getItemCount() == 2);
        assertFalse(onEventThread.toString(), onEventThread.contains(false));

        // notes.xlsx is given as a file that is not a workbook, and the last message must then
        // start with "ERROR: ".
        ClientFixture.pickNonWorkbook(f[0], "notes.xlsx");
        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().startsWith("ERROR: "));
    }
}
