/*
 * The main program and window. main reads the local settings, asks for the base URL when none is
 * saved, creates the download log table, shows the frame and runs the login. The window lists the
 * online workbooks and sheets, opens the other frames, and offers the quick upload (a local sheet
 * mapped column by column onto the online sheet, previewed with the current online values and
 * sent to staging) and the download of the online sheet into a stamped xlsx file, with its
 * history. callBrowser shows the server's pages and hands downloads to the intercepts.
 */
package org.alvania.XLSX.main;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.alvania.DownloadIntercepts.RunUtility;
import org.alvania.XLSX.bulkusers.BulkUsers;
import org.alvania.XLSX.db.LocalDB;
import org.alvania.XLSX.delimit.DelimitExcelUploadDownload;
import org.alvania.XLSX.formitems.ComboData;
import org.alvania.XLSX.login.CaptureURL;
import org.alvania.XLSX.login.ProcessLogin;
import org.alvania.XLSX.quicktable.main.ColumnMappings;
import org.alvania.XLSX.quicktable.main.DownloadColumns;
import org.alvania.XLSX.quicktable.main.DownloadsView;
import org.alvania.XLSX.quicktable.main.SpreadSheetData;
import org.alvania.XLSX.utils.ButtonUtils;
import org.alvania.XLSX.utils.ProgressDialog;
import org.alvania.XLSX.utils.ScreenCaptureRectangle;
import org.alvania.XLSX.wbutils.CreateOLWBSheetFromWB;

/**
 * The main frame. Its widgets sit at fixed pixel bounds, and slow work runs through startTask and
 * RunTask. Every server call reads the user, session, workbook and sheet from Global, which the
 * other frames also change, so this window's actions copy its own list choices into Global first.
 */
public class XLSXLoader extends JFrame
{
    /**
     * Status line of the main window; CSV2XLSX writes the download result here.
     */
    public static JLabel pnlLabel = new JLabel(" ");
    /**
     * Shared by every background task: starters show it right after execute(), and RunTask.done()
     * closes it.
     */
    public ProgressDialog PROGRESS = new ProgressDialog();
    /**
     * The download and download-history dialogs; each opener replaces it.
     */
    public JDialog DLG;
    /**
     * The download history grid, held in jPanel10 of jPanelDownloadLog.
     */
    public DownloadsView DOWNLOADS_VIEW;
    /**
     * The latest worker; startTask replaces it with a new one on every call.
     */
    private RunTask doRunTask;

    /**
     * Shows the local sheet in jPanel4; PREVIEW_DATA shows the upload preview in jPanel6.
     */
    SpreadSheetData SHEET_DATA;
    SpreadSheetData PREVIEW_DATA;
    /**
     * The mapping grid in jPanel5; DOWNLOAD_COLUMNS is the column picker in jPanel7 of the
     * download dialog.
     */
    ColumnMappings COL_MAPPINGS;
    DownloadColumns DOWNLOAD_COLUMNS;
    /**
     * One row a mapping: workbook column number (1-based), its letter, online column number and
     * name.
     */
    ArrayList<String[]> COL_LIST = new ArrayList<String[]>();
    /**
     * The CSV of the local sheet shown in jPanel4.
     */
    String CSV_NAME = "";

    /**
     * Runs the slow steps off the event thread; done() closes the progress dialog.
     */
    class RunTask extends SwingWorker<Void, Void>
    {
        /**
         * Names the step doInBackground runs; a name it does not know runs nothing.
         */
        String whatToRun = "";
        /**
         * The file path for loadSheet and download; sheetno is the local sheet index for
         * generateCSV.
         */
        String filepath = "";
        int sheetno = -1;

        @Override
        public Void doInBackground() throws Exception
        {
            // The wait cursor is set at the start of the step; done() resets it.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Every step called here catches its own exceptions and shows them through error, so
            // doInBackground returns normally and done() always closes the progress dialog.
            if (whatToRun.equals("loadWorkbooks"))
                get_workbooks();
            else if (whatToRun.equals("loadSheet"))
                loadLocalSheets(filepath);
            else if (whatToRun.equals("generateCSV"))
                showLocalSheet(sheetno);
            else if (whatToRun.equals("preview"))
                previewUpload();
            else if (whatToRun.equals("runUpload"))
                showUploadResult(runQuickUpload(jUploadMsg.getText()));
            else if (whatToRun.equals("download"))
                downloadSheet(filepath);
            return null;
        }

        @Override
        public void done()
        {
            // done() runs on the event thread after doInBackground ends.
            setCursor(null);
            PROGRESS.terminate();
        }
    }

    /** Creates new form XLSXLoader */
    public XLSXLoader()
    {
        initComponents();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is at most 1000x720 and 50 pixels short of the screen on smaller displays: on
        // a 1024x768 screen it is 974x718.
        int w = Math.min((int) screenSize.getWidth() - 50, 1000);
        int h = Math.min((int) screenSize.getHeight() - 50, 720);
        setBounds(0, 0, w, h);
        setLocationRelativeTo(null);
        // The grid helpers must exist before their components are added to the panels below.
        SHEET_DATA = new SpreadSheetData(this, "Model1");
        PREVIEW_DATA = new SpreadSheetData(this, "Model2");
        COL_MAPPINGS = new ColumnMappings(this);
        DOWNLOAD_COLUMNS = new DownloadColumns(this);
        DOWNLOADS_VIEW = new DownloadsView(this);
        jPanel4.add(SHEET_DATA.dBBROWSE);
        jPanel5.add(COL_MAPPINGS.dBCOLMAP);
        jPanel6.add(PREVIEW_DATA.dBBROWSE);
        jPanel7.add(DOWNLOAD_COLUMNS.dBCOLMAP);
        jPanel10.add(DOWNLOADS_VIEW.dBCOLMAP);
        // With wb_sel(false), the sheet list and the online-sheet buttons stay disabled until a
        // workbook is picked.
        jSheets.removeAllItems();
        jXlsSheets.removeAllItems();
        wb_sel(false);
    }

    /**
     * Builds every widget. The layout is null, so each component needs explicit bounds. The
     * download and history panels are only built here; a dialog shows them later.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {
        jLabel1 = new JLabel();
        jWorkbooks = new JComboBox();
        jLabel2 = new JLabel();
        jSheets = new JComboBox();
        jDelimit = new JButton();
        jBulkUsers = new JButton();
        jCreateSheet = new JButton();
        jCapture = new JButton();
        jDownload = new JButton();
        jHistory = ButtonUtils.createSimpleButton(this, "Download History");
        jLabel3 = new JLabel();
        jOpenFile = new JTextField();
        jButton1 = new JButton();
        jXlsSheets = new JComboBox();
        jPanel4 = new JPanel();
        jLabel4 = new JLabel();
        jWbCol = new JComboBox();
        jDbCol = new JComboBox();
        jAddMap = new JButton();
        jPanel5 = new JPanel();
        jLabel5 = new JLabel();
        jLabelColNum = new JTextField();
        jPreview = new JButton();
        jPanel6 = new JPanel();
        jUploadMsg = new JTextField();
        jUpload = new JButton();
        jPanelDownload = new JPanel();
        jPanel7 = new JPanel();
        jButton5 = new JButton();
        jRunDownload = new JButton();
        jPanelDownloadLog = new JPanel();
        jPanel10 = new JPanel();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle("Online Workbook Utility");
        // Closing the main window ends the whole program, along with any frames it opened.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                System.exit(0);
            }
        });
        getContentPane().setLayout(null);

        jLabel1.setText("Online Workbook:");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(15, 10, 130, 25);
        // Item listeners fire for both deselection and selection; each handler acts only on
        // SELECTED.
        jWorkbooks.addItemListener(evt -> jWorkbooksItemStateChanged(evt));
        getContentPane().add(jWorkbooks);
        jWorkbooks.setBounds(150, 10, 240, 25);

        jLabel2.setText("Sheet:");
        getContentPane().add(jLabel2);
        jLabel2.setBounds(400, 10, 50, 25);
        jSheets.addItemListener(evt -> jSheetsItemStateChanged(evt));
        getContentPane().add(jSheets);
        jSheets.setBounds(450, 10, 200, 25);


        jDownload.setText("Download Sheet");
        jDownload.addActionListener(evt -> jDownloadActionPerformed());
        getContentPane().add(jDownload);
        jDownload.setBounds(815, 10, 160, 25);

        jDelimit.setText("Delimited/Excel Uploads");
        // Each click opens a new frame rather than reusing one.
        jDelimit.addActionListener(evt -> new DelimitExcelUploadDownload(this).setVisible(true));
        getContentPane().add(jDelimit);
        jDelimit.setBounds(15, 45, 210, 25);

        jBulkUsers.setText("Bulk Load Users");
        jBulkUsers.addActionListener(evt -> {
            // BulkUsers lists roles and adds the users for Global's workbook and sheet
            if (jWorkbooks.getSelectedIndex() > 0)
                useListedSheet();
            new BulkUsers().setVisible(true);
        });
        getContentPane().add(jBulkUsers);
        jBulkUsers.setBounds(230, 45, 150, 25);

        jCreateSheet.setText("Create Sheet from Workbook");
        jCreateSheet.addActionListener(evt -> new CreateOLWBSheetFromWB().setVisible(true));
        getContentPane().add(jCreateSheet);
        jCreateSheet.setBounds(385, 45, 240, 25);

        jCapture.setText("Screen Capture");
        // A capture failure is shown through error instead of reaching the event thread.
        jCapture.addActionListener(evt -> {
            try
            {
                ScreenCaptureRectangle.captureScreen();
            }
            catch (Exception ex)
            {
                error(ex);
            }
        });
        getContentPane().add(jCapture);
        jCapture.setBounds(630, 45, 150, 25);

        getContentPane().add(jHistory);
        jHistory.setBounds(790, 45, 170, 25);

        jLabel3.setText("Quick upload from:");
        getContentPane().add(jLabel3);
        jLabel3.setBounds(15, 85, 140, 25);
        jOpenFile.setEditable(false);
        getContentPane().add(jOpenFile);
        jOpenFile.setBounds(160, 85, 365, 25);
        // getResource gives null for a missing resource, so these images must be on the class path
        // for the window to build.
        jButton1.setIcon(new ImageIcon(getClass().getResource("/images/open.png")));
        jButton1.addActionListener(evt -> jButton1ActionPerformed());
        getContentPane().add(jButton1);
        jButton1.setBounds(530, 85, 40, 25);
        jXlsSheets.addItemListener(evt -> jXlsSheetsItemStateChanged(evt));
        getContentPane().add(jXlsSheets);
        jXlsSheets.setBounds(580, 85, 250, 25);

        jPanel4.setLayout(new java.awt.BorderLayout());
        getContentPane().add(jPanel4);
        jPanel4.setBounds(15, 120, 955, 200);

        jLabel4.setText("Map workbook column:");
        getContentPane().add(jLabel4);
        jLabel4.setBounds(15, 330, 170, 25);
        getContentPane().add(jWbCol);
        jWbCol.setBounds(190, 330, 60, 25);
        getContentPane().add(jDbCol);
        jDbCol.setBounds(255, 330, 190, 25);
        jAddMap.setText("Add");
        jAddMap.setIcon(new ImageIcon(getClass().getResource("/images/excel_2_db.png")));
        // jWbCol index 0 is workbook column 1, so the +1 gives the 1-based number addMapping
        // expects. With nothing selected the index is -1, and the resulting 0 is dropped by
        // addMapping.
        jAddMap.addActionListener(evt -> addMapping(jWbCol.getSelectedIndex() + 1, (ComboData) jDbCol.getSelectedItem()));
        getContentPane().add(jAddMap);
        jAddMap.setBounds(450, 330, 90, 25);
        jLabel5.setText("Header rows:");
        getContentPane().add(jLabel5);
        jLabel5.setBounds(550, 330, 100, 25);
        // The header-row count, preset to 1.
        jLabelColNum.setText("1");
        getContentPane().add(jLabelColNum);
        jLabelColNum.setBounds(655, 330, 40, 25);
        jPreview.setText("Preview");
        // The preview is built on a worker thread, with the progress dialog shown meanwhile.
        jPreview.addActionListener(evt -> startTask("preview", "", -1, "Building the upload. Please wait.."));
        getContentPane().add(jPreview);
        jPreview.setBounds(705, 330, 110, 25);

        jPanel5.setLayout(new java.awt.BorderLayout());
        getContentPane().add(jPanel5);
        jPanel5.setBounds(15, 365, 430, 220);
        jPanel6.setLayout(new java.awt.BorderLayout());
        getContentPane().add(jPanel6);
        jPanel6.setBounds(455, 365, 515, 220);

        jUploadMsg.setToolTipText("Upload message");
        getContentPane().add(jUploadMsg);
        jUploadMsg.setBounds(455, 595, 380, 25);
        jUpload.setText("Upload");
        jUpload.addActionListener(evt -> jUploadActionPerformed());
        getContentPane().add(jUpload);
        jUpload.setBounds(845, 595, 125, 25);

        // pnlLabel is static, so every XLSXLoader shares this status line and CSV2XLSX can write
        // into it.
        getContentPane().add(pnlLabel);
        pnlLabel.setBounds(15, 630, 955, 25);

        // Download dialog panel, shown inside DLG
        jPanelDownload.setLayout(null);
        // The button starts unchecked; jButton5ActionPerformed swaps the icon on each click.
        jButton5.setIcon(new ImageIcon(getClass().getResource("/images/checkbox.png")));
        jButton5.setText("Select all");
        jButton5.addActionListener(evt -> jButton5ActionPerformed());
        jPanelDownload.add(jButton5);
        jButton5.setBounds(15, 100, 130, 25);
        jRunDownload.setText("Download");
        jRunDownload.setIcon(new ImageIcon(getClass().getResource("/images/download_xlsx.png")));
        jRunDownload.addActionListener(evt -> jRunDownloadActionPerformed());
        jPanelDownload.add(jRunDownload);
        jRunDownload.setBounds(15, 20, 150, 30);
        jPanel7.setLayout(new java.awt.BorderLayout());
        jPanelDownload.add(jPanel7);

        // Download history panel, shown inside DLG
        jPanelDownloadLog.setLayout(null);
        jPanel10.setLayout(new java.awt.BorderLayout());
        jPanelDownloadLog.add(jPanel10);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Fills a fresh RunTask with the step and its arguments. Each call runs on its own worker
     * thread, and the progress dialog is shown right after execute().
     */
    void startTask(String whatToRun, String filepath, int sheetno, String message)
    {
        doRunTask = new RunTask();
        doRunTask.whatToRun = whatToRun;
        doRunTask.filepath = filepath;
        doRunTask.sheetno = sheetno;
        doRunTask.execute();
        PROGRESS.showProgress(message);
    }

    private void error(Exception ex)
    {
        // Resets the wait cursor a failing task may have set, logs the error, then shows it; the
        // null parent centers the dialog on screen.
        setCursor(null);
        Global.logMessage(XLSXLoader.class.getName() + " ERROR: " + ex.toString(), "");
        JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * what=true enables the sheet list. The download, upload and preview buttons also need a real
     * sheet, because index 0 is the "Select...." entry.
     */
    private void wb_sel(boolean what)
    {
        jSheets.setEnabled(what);
        jDownload.setEnabled(what && jSheets.getSelectedIndex() > 0);
        jUpload.setEnabled(what && jSheets.getSelectedIndex() > 0);
        jPreview.setEnabled(what && jSheets.getSelectedIndex() > 0);
    }

    /**
     * The reply lines of a procedure called for the current user, workbook and sheet.
     */
    private ArrayList<String> serverLines(String proc) throws Exception
    {
        // Every procedure gets the same query: the login session plus Global's workbook and sheet,
        // so callers set Global before calling.
        URLConnection connection = new URL(Global.URL + proc + "?p_username=" + Global.USERNAME
                + "&p_session_id=" + Global.SESSION_ID + "&p_tab_pref=" + Global.TAB_PREF
                + "&p_workbook_id=" + Global.WORKBOOK_ID + "&p_sheet_no=" + Global.SHEET_NO).openConnection();
        connection.setRequestProperty("User-Agent", Global.USER_AGENT);
        BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        ArrayList<String> lines = new ArrayList<String>();
        String line;
        // The reply is read as UTF-8 with line ends dropped; an empty reply gives an empty list.
        while ((line = input.readLine()) != null)
            lines.add(line);
        input.close();
        return lines;
    }

    /**
     * Fills the workbook list: each reply line is id#name#description, shown as name-description;
     * an Administrator= line is skipped.
     */
    public void get_workbooks()
    {
        try
        {
            // The request is made before the list is cleared, so a failed request leaves the old
            // entries in place.
            ArrayList<String> lines = serverLines("olwb_utils.get_workbooks");
            jWorkbooks.removeAllItems();
            // Adding the first item selects it. That fires jWorkbooksItemStateChanged with the
            // empty value, which disables the sheet list and buttons.
            jWorkbooks.addItem(new ComboData("Select....", ""));
            for (String line : lines)
            {
                if (!line.startsWith("Administrator="))
                {
                    // The line "7#Sales#Budget" becomes the entry "Sales-Budget" with value "7". A
                    // line with fewer than three fields throws, stops the filling, and is shown by
                    // error.
                    String spl[] = line.split("#");
                    jWorkbooks.addItem(new ComboData(spl[1] + "-" + spl[2], spl[0]));
                }
            }
        }
        catch (Exception ex)
        {
            error(ex);
        }
    }

    /**
     * Picking a workbook stores it in Global (SHORT_NAME is its name up to the first "-") and
     * fills the sheet list from lines of sheet_no#sheet_name.
     */
    private void jWorkbooksItemStateChanged(java.awt.event.ItemEvent evt)
    {
        if (evt.getStateChange() != java.awt.event.ItemEvent.SELECTED)
            return;
        ComboData cd = (ComboData) jWorkbooks.getSelectedItem();
        jSheets.removeAllItems();
        // The placeholder leaves the sheet list empty and the online-sheet buttons disabled.
        if (cd.value.equals(""))
        {
            wb_sel(false);
            return;
        }
        // Global's workbook is set before the request, since serverLines sends it.
        useListedWorkbook();
        // Emptied so get_sheets is asked about the new workbook with no sheet of the previous one.
        Global.SHEET_NO = "";
        try
        {
            ArrayList<String> lines = serverLines("olwb_utils.get_sheets");
            // Adding the first item selects it and fires jSheetsItemStateChanged with the
            // placeholder. That sets SHEET_NO to "", clears the mappings and the online column
            // list, and leaves the buttons disabled.
            jSheets.addItem(new ComboData("Select....", ""));
            for (String line : lines)
            {
                // The line "3#Summary" becomes the entry "Summary" with value "3".
                String spl[] = line.split("#");
                jSheets.addItem(new ComboData(spl[1], spl[0]));
            }
            // Enables the sheet list only; the buttons stay off until a real sheet is picked.
            wb_sel(true);
        }
        catch (Exception ex)
        {
            error(ex);
        }
    }

    /**
     * Picking a sheet stores it in Global and lists its columns as mapping targets.
     */
    private void jSheetsItemStateChanged(java.awt.event.ItemEvent evt)
    {
        if (evt.getStateChange() != java.awt.event.ItemEvent.SELECTED)
            return;
        ComboData cd = (ComboData) jSheets.getSelectedItem();
        // Global follows this window's choice before the column request, since serverLines sends
        // it.
        useListedSheet();
        COL_LIST.clear();
        jDbCol.removeAllItems();
        // This also runs for the placeholder, where it turns the download, upload and preview
        // buttons off.
        wb_sel(true);
        if (cd.value.equals(""))
            return;
        try
        {
            ArrayList<String> lines = serverLines("olwb_utils.get_column_head_for_dl");
            // Each remaining line is comma-separated, with the column name in field 2 and its
            // number in field 3.
            for (String line : lines.subList(1, lines.size())) // after the select-all row
            {
                String[] split = line.split(",");
                // The number is parsed and turned back into text, so "07" is stored as "7". A
                // value that is not a number throws and stops the list.
                jDbCol.addItem(new ComboData(split[2], String.valueOf(Integer.parseInt(split[3]))));
            }
        }
        catch (Exception ex)
        {
            error(ex);
        }
    }

    /**
     * Stores the listed workbook in Global (SHORT_NAME is its name up to the first "-").
     */
    private void useListedWorkbook()
    {
        ComboData wb = (ComboData) jWorkbooks.getSelectedItem();
        Global.WORKBOOK_ID = wb.value;
        Global.WORKBOOK_NAME = wb.name;
        // For "Sales-Budget", SHORT_NAME is "Sales". Callers reach this only with a real workbook
        // selected, because the placeholder's name has no "-" and substring(0, -1) would throw.
        Global.SHORT_NAME = wb.name.substring(0, wb.name.indexOf("-"));
    }

    /**
     * The other frames set Global's workbook and sheet for their own picks, so picking a sheet
     * and each action of this window take them from this window's lists.
     */
    private void useListedSheet()
    {
        useListedWorkbook();
        ComboData sheet = (ComboData) jSheets.getSelectedItem();
        // The placeholder gives an empty SHEET_NO and an empty SHEET_NAME rather than
        // "Select....".
        Global.SHEET_NO = sheet.value;
        Global.SHEET_NAME = sheet.value.equals("") ? "" : sheet.name;
    }

    private void jButton1ActionPerformed()
    {
        // The chooser opens in the folder last stored by savePathGlobal, and a chosen file's
        // folder is stored in its place.
        JFileChooser fc = new JFileChooser(Global.getCurrentDirGlobal(""));
        fc.setFileFilter(new FileNameExtensionFilter("Spreadsheets", "xls", "xlsx", "xlsm"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            File file = fc.getSelectedFile();
            Global.savePathGlobal(file.getParent() + File.separator, "");
            jOpenFile.setText(file.getAbsolutePath());
            // The sheets load on a worker; picking one of them starts generateCSV.
            startTask("loadSheet", file.getAbsolutePath(), -1, "Loading workbook sheets...");
        }
    }

    /**
     * Lists the sheets of the local workbook; picking one shows it.
     */
    public void loadLocalSheets(String filepath)
    {
        try
        {
            // The list is cleared only after getSheets succeeds, so a failed read keeps the old
            // entries.
            ArrayList<ComboData> sheets = SHEET_DATA.getSheets(filepath);
            jXlsSheets.removeAllItems();
            // The placeholder becomes selected; jXlsSheetsItemStateChanged ignores it because its
            // value is empty.
            jXlsSheets.addItem(new ComboData("Select....", ""));
            for (ComboData cd : sheets)
                jXlsSheets.addItem(cd);
        }
        catch (Exception ex)
        {
            error(ex);
        }
    }

    private void jXlsSheetsItemStateChanged(java.awt.event.ItemEvent evt)
    {
        if (evt.getStateChange() == java.awt.event.ItemEvent.SELECTED
                && !((ComboData) jXlsSheets.getSelectedItem()).value.equals(""))
        {
            // The entry's value is the sheet index as text.
            int sheetno = Integer.parseInt(((ComboData) jXlsSheets.getSelectedItem()).value);
            // The start is queued on the event thread instead of running inside the item listener.
            SwingUtilities.invokeLater(() -> startTask("generateCSV", jOpenFile.getText(), sheetno, "Loading sheet into grid. Please wait.."));
        }
    }

    /**
     * Converts the chosen local sheet to CSV, shows it in jPanel4 and offers its column letters
     * for mapping.
     */
    public void showLocalSheet(int sheetno)
    {
        try
        {
            // CSV_NAME is kept for previewUpload, which reads the same CSV.
            CSV_NAME = SHEET_DATA.generateCSV(sheetno, jOpenFile.getText());
            SHEET_DATA.populateGrid(CSV_NAME, 100);
            jWbCol.removeAllItems();
            // Entry i of jWbCol stands for workbook column i+1, matching the +1 in the Add
            // button's listener.
            for (int i = 0; i < SHEET_DATA.dBBROWSE.getColumnCount(); i++)
                jWbCol.addItem(Global.getEquivColumn(i));
            // A new sheet drops the old mappings, whose column numbers belonged to the previous
            // sheet.
            COL_LIST.clear();
            showMappings();
        }
        catch (Exception ex)
        {
            error(ex);
        }
    }

    /**
     * Maps workbook column wbCol (1-based) onto an online column; the first mapping is the key.
     */
    public void addMapping(int wbCol, ComboData dbCol)
    {
        // wbCol 0 (no workbook column chosen) or no online column chosen adds nothing.
        if (wbCol < 1 || dbCol == null)
            return;
        // Mapping column 3 onto online column 12 named "Amount" stores {"3", the letter for index
        // 2, "12", "Amount"}.
        COL_LIST.add(new String[] {String.valueOf(wbCol), Global.getEquivColumn(wbCol - 1), dbCol.value, dbCol.name});
        showMappings();
    }

    /**
     * Called by the delete button of a mapping row.
     */
    public void removeFromColList(int row)
    {
        // row indexes COL_LIST directly; showMappings builds the grid rows in list order, so grid
        // row and list index match.
        COL_LIST.remove(row);
        showMappings();
    }

    private void showMappings()
    {
        // Each grid row is: blank, workbook number, letter, blank, online number, online name.
        // Positions 0 and 3 are left empty.
        Vector vv = new Vector();
        for (String[] m : COL_LIST)
        {
            Vector v = new Vector();
            v.add("");
            v.add(m[0]);
            v.add(m[1]);
            v.add("");
            v.add(m[2]);
            v.add(m[3]);
            vv.add(v);
        }
        try
        {
            // With no mappings the grid is not refilled; the panel is hidden instead.
            if (!vv.isEmpty())
                COL_MAPPINGS.populateGrid(vv);
            jPanel5.setVisible(!vv.isEmpty());
        }
        catch (Exception ex)
        {
            error(ex);
        }
    }

    /**
     * Builds upload.dat from the mapped columns and shows each mapped value beside the online
     * sheet's current value for the row's key.
     */
    public void previewUpload()
    {
        try
        {
            // Global is reset from this window's lists because other frames may have changed it.
            useListedSheet();
            // The throw lands in the catch below, so the message is shown through error.
            if (COL_LIST.isEmpty())
                throw new Exception("Map at least one workbook column first");
            String cols = "", dbcols = "", mapping = "";
            for (String[] m : COL_LIST)
            {
                // sep is worked out before cols grows, so only the first mapping gets no comma.
                String sep = cols.equals("") ? "" : ",";
                // Each workbook column appears twice in cols: mappings (3, C, 12) and (5, E, 4)
                // give cols "3,3,5,5", dbcols "12,4" and mapping "C=12,E=4".
                cols += sep + m[0] + "," + m[0];
                dbcols += sep + m[2];
                mapping += sep + m[1] + "=" + m[2];
            }
            PREVIEW_DATA.populateGrid(CSV_NAME, 100, cols, dbcols, mapping);
            jPanel6.revalidate();
        }
        catch (Exception ex)
        {
            error(ex);
        }
    }

    private void jUploadActionPerformed()
    {
        if (JOptionPane.showConfirmDialog(null, "Sure to upload file data?", "Load data",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
        {
            // The upload runs only after OK, on a worker, under the progress dialog.
            startTask("runUpload", "", -1, "Loading data. Please wait..");
        }
    }

    /**
     * Builds upload.dat and sends it to staging; returns the server's reply.
     */
    public String runQuickUpload(String message)
    {
        try
        {
            // Rebuilding first means upload.dat matches the current mappings even without a fresh
            // Preview click.
            previewUpload();
            BufferedReader br = SpreadSheetData.DBRunUpdate("upload.dat", message, "olwb_utils");
            String msg = "";
            // A null reader gives an empty reply, which is shown as an information dialog.
            if (br != null)
            {
                String line;
                while ((line = br.readLine()) != null)
                    msg += line + "\n";
                br.close();
            }
            return msg;
        }
        catch (Exception ex)
        {
            error(ex);
            // The "ERROR" prefix is what makes showUploadResult choose the error dialog.
            return "ERROR: " + ex.toString();
        }
    }

    private void showUploadResult(String msg)
    {
        if (msg.startsWith("ERROR"))
            JOptionPane.showMessageDialog(null, msg, "Error...", JOptionPane.ERROR_MESSAGE);
        else
            JOptionPane.showMessageDialog(null, msg, "Upload Results...", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Shows the column picker for the download of the online sheet.
     */
    private void jDownloadActionPerformed()
    {
        try
        {
            // Global is set first because the column grid and the dialog title read it.
            useListedSheet();
            DOWNLOAD_COLUMNS.populateGrid();
            // The dialog is modal, so setVisible blocks until it closes. Each click builds a new
            // dialog and moves jPanelDownload into it.
            DLG = new JDialog(this, "Download " + Global.SHEET_NAME, true);
            DLG.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            DLG.setBounds(0, 0, 540, 620);
            DLG.setLocationRelativeTo(this);
            DLG.add(jPanelDownload);
            DLG.setVisible(true);
        }
        catch (Exception ex)
        {
            error(ex);
        }
    }

    /**
     * Toggles every selection of the download column grid; row 0, which DownloadColumns keeps
     * as the select-all row, tells the current state.
     */
    private void jButton5ActionPerformed()
    {
        // If row 0 is not "Y", every row becomes "Y"; otherwise every row becomes "N". Row 0
        // changes too, so the next click flips back.
        boolean selectAll = !"Y".equals(DOWNLOAD_COLUMNS.dBCOLMAP.getValueAt(0, 0));
        for (int i = 0; i < DOWNLOAD_COLUMNS.dBCOLMAP.getRowCount(); i++)
            DOWNLOAD_COLUMNS.dBCOLMAP.setValueAt(selectAll ? "Y" : "N", i, 0);
        jButton5.setIcon(new ImageIcon(getClass().getResource(selectAll ? "/images/checkbox_on.png" : "/images/checkbox.png")));
    }

    private void jRunDownloadActionPerformed()
    {
        JFileChooser fc = new JFileChooser(Global.getCurrentDir());
        // The suggested name is SHORT_NAME_SHEET_NAME.xlsx, for example "Sales_Summary.xlsx".
        fc.setSelectedFile(new File(Global.getCurrentDir(), Global.SHORT_NAME + "_" + Global.SHEET_NAME + ".xlsx"));
        if (fc.showSaveDialog(DLG) == JFileChooser.APPROVE_OPTION)
        {
            Global.savePath(fc.getSelectedFile().getParent() + File.separator);
            // The modal dialog closes before the task starts; the selections stay in
            // DOWNLOAD_COLUMNS for downloadSheet to read.
            DLG.dispose();
            startTask("download", fc.getSelectedFile().getAbsolutePath(), -1, "Downloading. Please wait..");
        }
    }

    /**
     * Saves the column choices to SHORT_NAME_download_cols.txt, fetches the chosen columns as CSV
     * and converts it into xlsxFile, which the download history then lists.
     */
    public void downloadSheet(String xlsxFile)
    {
        try
        {
            String colStr = "";
            // The relative name puts the file in the working directory. It gets one Y/N line per
            // grid row, row 0 included.
            FileWriter fw = new FileWriter(Global.SHORT_NAME + "_download_cols.txt");
            for (int i = 0; i < DOWNLOAD_COLUMNS.dBCOLMAP.getRowCount(); i++)
            {
                String sel = (String) DOWNLOAD_COLUMNS.dBCOLMAP.getValueAt(i, 0);
                fw.write(sel + "\n");
                // Row 0 is the select-all row and never adds a column: selected rows with numbers
                // "4" and "07" make colStr "4,7".
                if (i > 0 && sel.equals("Y"))
                    colStr += (colStr.equals("") ? "" : ",") + Integer.parseInt((String) DOWNLOAD_COLUMNS.dBCOLMAP.getValueAt(i, 3));
            }
            fw.close();
            // "/out/Sales_Summary.xlsx" gives "/out/Sales_Summary.csv", beside the workbook.
            String csvFile = xlsxFile.replace(".xlsx", ".csv");
            URLConnection connection = new URL(Global.URL + "olwb_delimit_ext.download_to_csv?p_username=" + Global.USERNAME
                    + "&p_session_id=" + Global.SESSION_ID + "&p_tab_pref=" + Global.TAB_PREF
                    + "&p_workbook_id=" + Global.WORKBOOK_ID + "&p_sheet_no=" + Global.SHEET_NO
                    + "&p_col_str=" + colStr + "&p_mine_col_only=N&p_mine_row_only=Y&p_wb_filter=N"
                    + "&p_terminal_id=" + URLEncoder.encode(Global.TERMINAL_ID, "UTF-8")).openConnection();
            connection.setRequestProperty("User-Agent", Global.USER_AGENT);
            InputStream in = connection.getInputStream();
            // REPLACE_EXISTING lets a repeat download overwrite the earlier CSV.
            Files.copy(in, new File(csvFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
            // The frame is passed in so the conversion can report into this window.
            CSV2XLSX.csvToXLSX(this, csvFile, xlsxFile);
        }
        catch (Exception ex)
        {
            error(ex);
        }
    }

    /*
     * Stand-in for the embedded browser of the original program, which is not rebuilt here. It
     * runs the download intercepts first; then it fetches the URL: a reply that names a file is a
     * download saved in Global.getCurrentDir() and handed to the intercepts, any other reply is a
     * page shown in a plain window whose links come back here.
     */
    public void callBrowser(String url, String title)
    {
        // The intercepts are tried on the URL itself first; didRun tells whether one of them took
        // it. When one did, only an error reply is shown.
        String msg = RunUtility.doRunInterceptRoutine(url);
        if (RunUtility.didRun)
        {
            if (msg.startsWith("ERROR"))
                JOptionPane.showMessageDialog(null, msg, "Error...", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-Agent", Global.USER_AGENT);
            // A Content-Disposition header naming a file marks the reply as a download instead of
            // a page.
            String disposition = connection.getHeaderField("Content-Disposition");
            if (disposition != null && disposition.contains("filename="))
            {
                // 'attachment; filename="report.xlsx"' gives the name report.xlsx.
                String name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
                File saved = new File(Global.getCurrentDir(), name);
                InputStream in = connection.getInputStream();
                Files.copy(in, saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
                in.close();
                // isRunInterceptRoutine sets isRun from the file name, so it must come before
                // isRun is read.
                RunUtility.isRunInterceptRoutine(name);
                if (RunUtility.isRun)
                {
                    msg = RunUtility.doRunInterceptRoutine(saved.getAbsolutePath());
                    JOptionPane.showMessageDialog(null, msg, msg.startsWith("ERROR") ? "Error..." : "Download done...",
                            msg.startsWith("ERROR") ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
                }
                else
                {
                    pnlLabel.setText("Download done..." + saved.getAbsolutePath());
                }
                return;
            }
            // Any other reply is read whole as UTF-8 and rendered as HTML.
            String page = new String(connection.getInputStream().readAllBytes(), "UTF-8");
            JEditorPane pane = new JEditorPane();
            pane.setEditable(false);
            pane.setContentType("text/html");
            pane.setText(page);
            pane.addHyperlinkListener(e -> {
                try
                {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
                        callBrowser(new URL(new URL(url), e.getDescription()).toString(), title);
                }
                catch (Exception ex)
                {
                    error(ex);
                }
            });
            JFrame browser = new JFrame(title);
            browser.add(new JScrollPane(pane));
            browser.setBounds(40, 40, 900, 600);
            // "YES" in full_screen.ini maximizes each page window.
            if (Global.FULL_SCREEN.equals("YES"))
                browser.setExtendedState(JFrame.MAXIMIZED_BOTH);
            browser.setVisible(true);
        }
        catch (Exception ex)
        {
            error(ex);
        }
    }

    /**
     * Reads one key from a properties file; a missing or unreadable file gives dflt.
     */
    private static String readSetting(String file, String key, String dflt)
    {
        try
        {
            Properties props = new Properties();
            FileInputStream sf = new FileInputStream(file);
            props.load(sf);
            sf.close();
            return props.getProperty(key, dflt);
        }
        catch (Exception e)
        {
            return dflt;
        }
    }

    /**
     * Reads the settings, asks for the base URL when none is saved, creates the download log,
     * then shows the window and runs the login.
     */
    public static void main(String args[])
    {
        // Each current Global value is the default, so a missing file or key keeps it.
        Global.USE_PROXY = readSetting("proxy.ini", "USE_PROXY", Global.USE_PROXY);
        Global.FULL_SCREEN = readSetting("full_screen.ini", "FULL_SCREEN", Global.FULL_SCREEN);
        Global.TAB_PREF = readSetting("xlsxloader.ini", "TAB_PREF", Global.TAB_PREF);
        try
        {
            // The host name becomes TERMINAL_ID, which downloadSheet sends.
            Global.TERMINAL_ID = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            Global.TERMINAL_ID = "UNKNOWN";
        }

        // The loop repeats until the reply is "Ok". CANCEL exits, errors and malformed URLs show a
        // message and ask again through dsp_panel(true), and any other reply leaves the loop.
        String pStr = CaptureURL.prompt_url();
        while (!pStr.equals("Ok"))
        {
            if (pStr.indexOf("CANCEL") == 0)
                System.exit(0);
            else if (pStr.indexOf("ERROR") == 0)
            {
                Global.logMessage(pStr, "");
                JOptionPane.showMessageDialog(null, pStr, "ERROR...", JOptionPane.ERROR_MESSAGE);
            }
            else if (pStr.equals("Ok-NO SLASH"))
                JOptionPane.showMessageDialog(null, "The base URL must end with a '/'", "ERROR...", JOptionPane.ERROR_MESSAGE);
            else if (pStr.equals("Ok-NO HTTP"))
                JOptionPane.showMessageDialog(null, "The base URL must start with 'http' or 'https'", "ERROR...", JOptionPane.ERROR_MESSAGE);
            else
                break; // "Ok", or "Ok-EXIT": the new URL is read below, so no restart is needed
            pStr = CaptureURL.dsp_panel(true);
        }
        // The base URL is read after the prompt, so a URL saved during it is used; without the
        // file it is "".
        Global.URL = readSetting("BaseURL.settings", "URL", "");
        Global.SSL_URL = Global.URL;

        try
        {
            // The connection is opened only to create the table and is then closed. A failure is
            // shown, and startup goes on.
            LocalDB.setSqliteConnection();
            LocalDB.createDownloadsTable();
            LocalDB.closeSqliteConnection();
        }
        catch (Exception ex)
        {
            Global.logMessage(XLSXLoader.class.getName() + " ERROR: " + ex.toString(), "");
            JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
        }

        final XLSXLoader loader = new XLSXLoader();
        loader.setVisible(true);
        // The title and the workbook load come after the login call because both read the user and
        // session from Global.
        new ProcessLogin(loader).doProcessLogin();
        Global.LATEST_CHROMIUM = true;
        loader.setTitle("Online Workbook Utility - " + Global.USERNAME);
        // The first workbook list is queued on the event thread and runs on a worker under the
        // progress dialog.
        SwingUtilities.invokeLater(() -> loader.startTask("loadWorkbooks", "", -1, "Loading workbooks. Please wait.."));
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    JComboBox jWorkbooks;
    JComboBox jSheets;
    private JComboBox jXlsSheets;
    private JComboBox jWbCol;
    JComboBox jDbCol;
    private JButton jDelimit;
    private JButton jBulkUsers;
    private JButton jCreateSheet;
    private JButton jCapture;
    private JButton jDownload;
    private JButton jHistory;
    private JButton jButton1;
    private JButton jAddMap;
    private JButton jPreview;
    private JButton jUpload;
    private JButton jRunDownload;
    public JButton jButton5;
    public JTextField jOpenFile;
    public JTextField jLabelColNum;
    private JTextField jUploadMsg;
    public JPanel jPanel4;
    public JPanel jPanel5;
    public JPanel jPanel6;
    public JPanel jPanel7;
    public JPanel jPanel10;
    public JPanel jPanelDownload;
    public JPanel jPanelDownloadLog;
    // End of variables declaration//GEN-END:variables
}
