/*
 * Drives the bulk user load frame end to end against a local server started once and logged in as
 * admin, so every test shares one loader and its session. Each test builds a workbook, turns one
 * sheet into CSV with generateCSV, then runs the upload or waits for an error. Results are checked
 * in the frame's message log, in later logins through ProcessLogin, or in the fixture's last
 * message. Frames are built on the Swing event thread with invokeAndWait, which blocks until the
 * constructor has returned.
 */
package org.alvania.XLSX.bulkusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.alvania.XLSX.ClientFixture;
import org.alvania.XLSX.login.ProcessLogin;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.MainWindowTest;
import org.alvania.XLSX.main.XLSXLoader;
import org.junit.BeforeClass;
import org.junit.Test;

public class BulkUsersTest
{
    /**
     * Header row in the column order the load expects; tests reuse it for good workbooks and
     * change one name in it to build a bad one.
     */
    static final String HEADER = "UserName,Password,First Name,Last Name,Persal No/ID No,Tel No,Mobile No,Email,"
            + "Street Address,Job Description,Department,Contractor,Company,Role";
    /**
     * Set once in login and reused by every test to open windows, refresh workbooks and check
     * logins.
     */
    static XLSXLoader loader;

    @BeforeClass
    public static void login() throws Exception
    {
        ClientFixture.startServer();
        loader = ClientFixture.loginAsAdmin();
    }

    static BulkUsers open() throws Exception
    {
        // A one-element array lets the lambda hand the new frame back, since a lambda may only
        // capture effectively final locals.
        BulkUsers[] frame = new BulkUsers[1];
        SwingUtilities.invokeAndWait(() -> frame[0] = new BulkUsers());
        return frame[0];
    }

    /** Opened from the main window on HR / Staff after another window set Global to FIN / Lines. */
    static BulkUsers openFromMainWindow() throws Exception
    {
        // Refreshes the workbook list first so that index 1 exists when the combo boxes are set
        // below.
        loader.get_workbooks();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                ClientFixture.field(loader, "jWorkbooks", JComboBox.class).setSelectedIndex(1);
                ClientFixture.field(loader, "jSheets", JComboBox.class).setSelectedIndex(1);
                // Global is written after the combos are chosen, so at the button click it no
                // longer matches what the combos were set to.
                Global.WORKBOOK_ID = "2";
                Global.SHEET_NO = "1";
                ClientFixture.field(loader, "jBulkUsers", JButton.class).doClick();
            }
            catch (Exception e)
            {
                // A Runnable cannot throw checked exceptions, so reflection failures are wrapped;
                // invokeAndWait then rethrows them wrapped in an InvocationTargetException.
                throw new RuntimeException(e);
            }
        });
        // The button opens the frame itself, so it is looked up among all AWT frames, and only a
        // showing one counts.
        for (Frame f : Frame.getFrames())
            if (f instanceof BulkUsers && f.isShowing())
                return (BulkUsers) f;
        throw new IllegalStateException("no Bulk Load Users frame");
    }

    @Test
    public void loadsEachUserAddsThemAndCopiesTheirRole() throws Exception
    {
        BulkUsers frame = openFromMainWindow();
        File xlsx = MainWindowTest.workbook("users.xlsx", HEADER,
                "jsmith,Secret1,John,Smith,123,021,082,j@x.org,1 Main Rd,Clerk,HR,N,ACME,capturer",
                "kdoe,Secret2,Kim,Doe,456,021,083,k@x.org,2 Main Rd,Boss,HR,N,ACME,NOROLE");
        // Sheet index 0 is the only sheet; once the CSV is written, CSV_NAME names it and the
        // upload reads that file.
        frame.generateCSV(0, xlsx.getPath());
        frame.runUploadUsers(frame.CSV_NAME);

        String log = frame.jMsgUsers.getText();
        assertTrue(log, log.contains("SUCCESS: User JSMITH has been saved successfully"));
        assertTrue(log, log.contains("SUCCESS: JSMITH added to workbook"));
        assertTrue(log, log.contains("SUCCESS: CAPTURER added."));
        // The second row's role is unknown, so its role step is logged as an error line.
        assertTrue(log, log.contains("ERROR: problem with role NOROLE"));
        // The bad role still leaves the error count at 0.
        assertTrue(log, log.contains("Error Count=0"));
        // a new user logs in with the loaded password, lower-cased, and must change it first
        ProcessLogin login = new ProcessLogin(loader);
        // The row's password Secret1 is accepted as secret1; DO_CHANGE means a password change is
        // due before a normal login.
        assertEquals("DO_CHANGE", login.DBvalidateLogin("jsmith", "secret1".toCharArray()));
        // then sees the workbook they were added to, and no other
        login.DBchangePassword("jsmith", "fresh1".toCharArray(), "fresh1".toCharArray());
        assertEquals("Ok", login.DBvalidateLogin("jsmith", "fresh1".toCharArray()));
        loader.get_workbooks();
        JComboBox<?> workbooks = ClientFixture.field(loader, "jWorkbooks", JComboBox.class);
        // After the password change the new user sees exactly two entries, the one at index 1
        // being the named workbook.
        assertEquals(2, workbooks.getItemCount());
        assertEquals("HR-Staff register", workbooks.getItemAt(1).toString());
    }

    @Test
    public void wrongHeaderIsReported() throws Exception
    {
        BulkUsers frame = open();
        // Renaming Tel No to Phone makes exactly one header cell mismatch.
        File xlsx = MainWindowTest.workbook("badusers.xlsx", HEADER.replace("Tel No", "Phone"),
                "zz,pw,Z,Z,1,2,3,z@x.org,road,job,dep,N,co,ADMIN");
        frame.generateCSV(0, xlsx.getPath());
        // Polled because the message can arrive after generateCSV has returned.
        ClientFixture.waitFor(() -> ClientFixture.lastMessage().contains("did not match"));
        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().contains("'Phone' did not match the required value 'Tel No'"));
    }

    @Test
    public void sheetListFillsOnTheEventThreadAndAnUnreadableFileIsReported() throws Exception
    {
        BulkUsers frame = open();
        JComboBox<?> sheets = ClientFixture.field(frame, "jSheets", JComboBox.class);
        // The returned list gets one flag per observed sheet-list update; the assertion below
        // needs every one to be true.
        List<Boolean> onEventThread = ClientFixture.pickAndWatchSheets(frame, MainWindowTest.workbook("one.xlsx", HEADER));
        // Waiting for both entries ensures filling has finished before the thread flags are
        // checked.
        ClientFixture.waitFor(() -> sheets.getItemCount() == 2);
        assertFalse(onEventThread.toString(), onEventThread.contains(false));

        // A file whose name ends in .xlsx but is not a workbook must end in an ERROR message.
        ClientFixture.pickNonWorkbook(frame, "users.txt.xlsx");
        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().startsWith("ERROR: "));
    }
}
