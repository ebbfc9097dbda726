/*
 * Swing window that copies one sheet of a local spreadsheet into a sheet of a server-side
 * workbook. The constructor asks the server for the workbook list. Picking a workbook fetches that
 * workbook's sheets, and picking one of those sheets reveals the local-file controls. Choosing a
 * file, picking one of its sheets and pressing Upload each start a fresh RunTask: it lists the
 * file's sheets, converts the chosen sheet to a CSV and fills the preview grid, or builds and
 * sends the upload. Steps pass state through FILE_NAME, CSV_NAME and the static Global fields
 * WORKBOOK_ID, SHORT_NAME and SHEET_NO, so the picks must happen in that order. Other windows set
 * those Global fields too, so Upload takes the workbook and sheet from this window's lists again.
 */
package org.alvania.XLSX.wbutils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.alvania.XLSX.formatter.JTextFieldLimit;
import org.alvania.XLSX.formitems.ComboData;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.XLSXLoader;
import org.alvania.XLSX.utils.GeneralUtils;
import org.alvania.XLSX.utils.ProgressDialog;

public class CreateOLWBSheetFromWB extends javax.swing.JFrame 
{
    /**
     * Absolute path of the last file approved in the chooser; every later loadSheet and
     * generateCSV task reads it.
     */
    String FILE_NAME = "";
    /**
     * One progress dialog shared by all tasks: the event handlers show it after starting a task,
     * and RunTask.done closes it.
     */
    ProgressDialog PROGRESS = new ProgressDialog();
    /**
     * Replaced with a new RunTask for every action, because a SwingWorker runs only once.
     */
    private RunTask doRunTask;
    /**
     * Holds the grid that is placed in jPanel1, and does the sheet listing, CSV conversion and
     * upload calls this frame delegates to.
     */
    SpreadSheetData SPREAD_SHEET_DATA = new SpreadSheetData(this,"Model1");
    /**
     * Path returned by the latest generateCSV; the upload sends this file, so it stays empty until
     * a sheet has been converted.
     */
    String CSV_NAME = "";
    String COLUMN_HEADER [] = {"UserName","Password","First Name","Last Name",
                    "Persal No/ID No","Tel No","Mobile No","Email","Street Address",
                    "Job Description","Department","Contractor","Company","Role"};
    /**
     * Filled from xlsxloader.ini in the working directory; it stays empty if that file is missing
     * or cannot be read.
     */
    Properties PROPS;

    /**
     * Background worker that runs one of the three long steps off the event thread, chosen by
     * whatToRun. The caller sets the fields before execute().
     */
    class RunTask extends SwingWorker<Void, Void> {

        String whatToRun = ""; //loadSheet, generateCSV or runUpload
        String filepath = "";
        /**
         * Only the generateCSV branch uses this; the sheets combo handler sets it from the chosen
         * item's value.
         */
        int sheetno = -1;

        /*
         * Main task. Executed in background thread.
         */
        @Override
        public Void doInBackground() throws Exception {
            // An unknown whatToRun value runs nothing, but done() still restores the cursor and
            // closes the progress dialog.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (this.whatToRun.equals("loadSheet")) {
                getSheets(filepath);
            } else if (this.whatToRun.equals("generateCSV")) {                
                generateCSV(sheetno, filepath);
            }
            else if (this.whatToRun.equals("runUpload")) 
            {
                runUpload(filepath);
            }
            return null;
        }

        /*
         * Executed in event dispatching thread
         */
        @Override
        public void done() {
            // done() runs even when the chosen step throws, so the wait cursor and the progress
            // dialog never stay up after a failure, and the step's error is shown.
            setCursor(null); //turn off the wait cursor
            PROGRESS.terminate();
            try {
                get();
            } catch (Exception ex) {
                Global.logMessage(XLSXLoader.class.getName() + " ERROR: " + ex.getCause(), "");
                JOptionPane.showMessageDialog(null, "ERROR: " + ex.getCause(), "Error...", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /** Creates new form */
    public CreateOLWBSheetFromWB() {
        initComponents();
        // The window is the screen size less 100 pixels, capped at 920x600. A 1366x768 screen
        // gives 920x600, and an 800x600 screen gives 700x500.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        double width = screenSize.getWidth();
        double height = screenSize.getHeight();
        width = width - 100;
        height = height - 100;
        int w = Math.min((int) width, 920);
        int h = Math.min((int) height, 600);

        setBounds(0, 0, w, h);
        setLocationRelativeTo(null);
        setTitle("OLWB - Create OLWB Sheet from Workbook Sheet");
        // Drops the designer's placeholder items; the list is refilled once a workbook file is
        // chosen.
        jSheets.removeAllItems();
        // Puts the grid held by SPREAD_SHEET_DATA into the sample panel laid out by
        // initComponents.
        jPanel1.add(SPREAD_SHEET_DATA.dBBROWSE,BorderLayout.CENTER);

        try
        {
            PROPS = new Properties();
            // The file is looked up in the process working directory, not beside the class files.
            FileInputStream sf = new FileInputStream("xlsxloader.ini");
            PROPS.load(sf);

            sf.close();
        }
        catch ( FileNotFoundException e )
        {
            // A missing or unreadable ini is only printed, so the window still opens.
            System.out.println( "ERROR: File Not Found: xlsxloader.ini...\n");
        }
        catch (IOException e)
        {
            System.out.println( "ERROR: "+ e.getMessage() +" xlsxloader.ini...\n");
        }
        
        // Blocks construction until the workbook list has been read from the server, because the
        // request runs on the calling thread.
        get_admin_and_workbooks();
        // The sheet list stays empty until a workbook is picked, which fills it through
        // jWorkbooksItemStateChanged.
        jSheetNo.removeAllItems();
        // Hides the local-file controls until a master list sheet is chosen.
        wb_sel(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        jRunUpload = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        jMsgUsers = new javax.swing.JTextArea();
        jOpenFile = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        jSheets = new javax.swing.JComboBox();
        jLabel2 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jLabel13 = new javax.swing.JLabel();
        jWorkbooks = new javax.swing.JComboBox();
        jLabel14 = new javax.swing.JLabel();
        jSheetNo = new javax.swing.JComboBox();
        jNoOfRows = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabelColNum = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jUK = new javax.swing.JCheckBox();
        jAppend = new javax.swing.JCheckBox();
        jPH = new javax.swing.JCheckBox();
        jButton2 = new javax.swing.JButton();

        // Closing the window disposes only this frame and does not end the JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/images/users.png")).getImage());
        // With no layout manager, each component is placed by the setBounds call that follows its
        // add.
        getContentPane().setLayout(null);

        jRunUpload.setText("Upload");
        // Upload starts disabled; the handler disables it again while an upload runs, and
        // runUpload enables it again when the upload ends.
        jRunUpload.setEnabled(false);
        jRunUpload.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jRunUploadMouseReleased(evt);
            }
        });
        jRunUpload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRunUploadActionPerformed(evt);
            }
        });
        getContentPane().add(jRunUpload);
        jRunUpload.setBounds(20, 390, 100, 30);

        jMsgUsers.setColumns(20);
        jMsgUsers.setRows(5);
        jScrollPane2.setViewportView(jMsgUsers);

        getContentPane().add(jScrollPane2);
        jScrollPane2.setBounds(20, 420, 760, 90);

        jOpenFile.setFont(jOpenFile.getFont().deriveFont(jOpenFile.getFont().getSize()+3f));
        getContentPane().add(jOpenFile);
        jOpenFile.setBounds(20, 120, 380, 30);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText("Workbook File:");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(20, 100, 160, 20);

        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/open.png"))); // NOI18N
        jButton1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jButton1MouseReleased(evt);
            }
        });
        getContentPane().add(jButton1);
        jButton1.setBounds(400, 120, 40, 30);

        jSheets.setFont(jSheets.getFont().deriveFont(jSheets.getFont().getSize()+3f));
        // These placeholder items are removed by the constructor before the user sees the list.
        jSheets.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jSheets.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jSheetsItemStateChanged(evt);
            }
        });
        getContentPane().add(jSheets);
        jSheets.setBounds(500, 120, 280, 30);

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel2.setText("Workbook Sheets");
        getContentPane().add(jLabel2);
        jLabel2.setBounds(500, 100, 150, 20);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 760, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 160, Short.MAX_VALUE)
        );

        getContentPane().add(jPanel1);
        jPanel1.setBounds(20, 180, 760, 160);

        jLabel13.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel13.setText("Master List Workbook");
        getContentPane().add(jLabel13);
        jLabel13.setBounds(20, 20, 170, 20);

        jWorkbooks.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        jWorkbooks.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jWorkbooks.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jWorkbooksItemStateChanged(evt);
            }
        });
        getContentPane().add(jWorkbooks);
        jWorkbooks.setBounds(20, 40, 380, 30);

        jLabel14.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel14.setText("Master List Sheet");
        getContentPane().add(jLabel14);
        jLabel14.setBounds(500, 20, 220, 20);

        jSheetNo.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        jSheetNo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jSheetNo.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jSheetNoItemStateChanged(evt);
            }
        });
        getContentPane().add(jSheetNo);
        jSheetNo.setBounds(500, 40, 280, 30);

        // Row-count field limited through JTextFieldLimit, with a default of 10.
        jNoOfRows.setDocument(new JTextFieldLimit(4,"int"));
        jNoOfRows.setFont(jNoOfRows.getFont().deriveFont(jNoOfRows.getFont().getSize()+3f));
        jNoOfRows.setText("10");
        getContentPane().add(jNoOfRows);
        jNoOfRows.setBounds(800, 120, 70, 30);

        jLabel4.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel4.setText("Display No Of Rows");
        getContentPane().add(jLabel4);
        jLabel4.setBounds(800, 100, 120, 20);

        jLabel5.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel5.setText("Enter Heading ROW No:");
        getContentPane().add(jLabel5);
        jLabel5.setBounds(20, 360, 160, 30);

        // The heading row number must not be empty; runUpload parses it as an int and passes it to
        // both upload calls.
        jLabelColNum.setDocument(new JTextFieldLimit(1,"int"));
        jLabelColNum.setFont(jLabelColNum.getFont().deriveFont(jLabelColNum.getFont().getSize()+3f));
        getContentPane().add(jLabelColNum);
        jLabelColNum.setBounds(160, 360, 40, 30);

        jLabel3.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel3.setForeground(new java.awt.Color(204, 0, 0));
        jLabel3.setText("Upload to:");
        getContentPane().add(jLabel3);
        jLabel3.setBounds(20, 0, 160, 20);

        jLabel6.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel6.setForeground(new java.awt.Color(204, 0, 0));
        jLabel6.setText("Workbook sheet to upload:");
        getContentPane().add(jLabel6);
        jLabel6.setBounds(20, 84, 190, 20);

        jLabel7.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel7.setForeground(new java.awt.Color(204, 0, 0));
        jLabel7.setText("Data Sample:");
        getContentPane().add(jLabel7);
        jLabel7.setBounds(20, 160, 220, 20);

        jUK.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        // Sent to the server as the first Y/N flag of the upload.
        jUK.setSelected(true);
        jUK.setText("Generate Unique Key");
        getContentPane().add(jUK);
        jUK.setBounds(220, 360, 150, 30);

        jAppend.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jAppend.setText("Append to data");
        getContentPane().add(jAppend);
        jAppend.setBounds(540, 360, 160, 30);

        jPH.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jPH.setText("Preserve Header");
        getContentPane().add(jPH);
        jPH.setBounds(390, 360, 130, 30);

        jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/chrome-32.png"))); // NOI18N
        jButton2.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jButton2MouseReleased(evt);
            }
        });
        getContentPane().add(jButton2);
        jButton2.setBounds(780, 40, 40, 30);

        pack();
    }// </editor-fold>                        

    private void jRunUploadMouseReleased(java.awt.event.MouseEvent evt) {                                         
        // The handler is tied to the mouse release rather than to the action, so this check is
        // what makes the disabled state block the upload.
        if (jRunUpload.isEnabled())
        {
            // Checked here because runUpload parses this text as an int, and an empty field would
            // make that parse fail.
            if (jLabelColNum.getText().equals(""))
            {
                javax.swing.JOptionPane.showMessageDialog(null, "You need to enter a row number of the sheet headings","Error...",JOptionPane.ERROR_MESSAGE);
            }
            else
            {
                int result = JOptionPane.showConfirmDialog(
                null, "Sure to load spreadsheet data into Online Workbook?", "Load data",
                 JOptionPane.OK_CANCEL_OPTION,
                 JOptionPane.INFORMATION_MESSAGE);

                if (result == JOptionPane.OK_OPTION)
                {
                    // Uploads the CSV made by the latest sheet selection; the button is disabled
                    // only after the task starts, which stops a second upload while this one runs.
                    doRunTask = new RunTask();
                    doRunTask.filepath = CSV_NAME;
                    doRunTask.whatToRun = "runUpload";
                    doRunTask.execute();
                    jRunUpload.setEnabled(false);
                }
            }
        }
    }                                        

    /**
     * Runs on the RunTask background thread. It writes the upload file from the CSV and the
     * heading row, then calls DBRunUpdate with the three checkbox flags and reports what the
     * server returns. If the server's reply begins with ERROR, it is shown as an error; otherwise
     * it is shown as the results. Any exception is logged and shown instead, and Upload then stays
     * disabled.
     */
    public void runUpload(String CSV_FILE)
    {
        try
        {
            // posts the workbook and sheet this window's lists show (see the header)
            Global.WORKBOOK_ID = ((ComboData)jWorkbooks.getSelectedItem()).value;
            Global.SHEET_NO = ((ComboData)jSheetNo.getSelectedItem()).value;
            SPREAD_SHEET_DATA.generateUploadFile(CSV_FILE,Integer.parseInt(jLabelColNum.getText()));
            // Each checkbox becomes "Y" or "N"; a box left unticked sends "N".
            String uk = "N";
            if (jUK.isSelected())
            {
                uk = "Y";
            }
            String append = "N";
            if (jAppend.isSelected())
            {
                append = "Y";
            }
            String ph = "N";
            if (jPH.isSelected())
            {
                ph = "Y";
            }
            // The flags go in the order unique key, append, preserve header, followed by the
            // heading row number and the status text "Uploaded".
            BufferedReader br = SpreadSheetData.DBRunUpdate("upload.dat",uk,append,ph,Integer.parseInt(jLabelColNum.getText()),"Uploaded");
            if (br!= null)
            {
                String line = "";
                String msg = "";
                // Joins every reply line with a trailing newline, so a one-line reply "ERROR x"
                // becomes "ERROR x\n", and only a reply whose first line starts with ERROR counts
                // as a failure.
                while ((line = br.readLine()) != null)
                {
                   msg = msg + line +"\n";
                }
                if (msg.startsWith("ERROR"))
                {
                    javax.swing.JOptionPane.showMessageDialog(null, msg, "Error...", JOptionPane.ERROR_MESSAGE);
                    jRunUpload.setEnabled(true);
                }
                else
                {
                    javax.swing.JOptionPane.showMessageDialog(null, msg, "Upload Results...", JOptionPane.INFORMATION_MESSAGE);
                }
            }
            // Upload is enabled again whether the call failed, succeeded or returned no reader.
            jRunUpload.setEnabled(true);        
        } catch (Exception ex) {
                setCursor(null); //turn off the wait cursor
                Global.logMessage(XLSXLoader.class.getName() + " ERROR: "+ ex.toString(),"");
                javax.swing.JOptionPane.showMessageDialog(null, "ERROR: "+ ex.toString(),"Error...", JOptionPane.ERROR_MESSAGE);
        }
    }    
    
    
    private void jRunUploadActionPerformed(java.awt.event.ActionEvent evt) {                                           
    }                                          

    /**
     * Lets the user pick a workbook file, saves its folder to savepath.ini so the next chooser
     * opens there, and starts a task that lists the file's sheets.
     */
    private void jButton1MouseReleased(java.awt.event.MouseEvent evt) {
        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Switches the whole UI to the system look and feel before the chooser is built, and
            // this also affects components created later.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
            String CURRENT_DIR = "";
            try
            {
                Properties props = new Properties();
                FileInputStream sf = new FileInputStream("savepath.ini");
                props.load(sf);

                sf.close();
                CURRENT_DIR = props.getProperty("CURRENT_DIR");
                System.out.println(CURRENT_DIR);
            }
            catch ( FileNotFoundException e )
            {
                System.out.println( "ERROR: File Not Found: savepath.ini");
                // When no savepath.ini exists yet, the chooser opens in the folder given by
                // GeneralUtils.getCurrentDir.
                CURRENT_DIR = GeneralUtils.getCurrentDir();
            }
            catch (IOException e)
            {
                System.out.println("ERROR: Loading properties " +e);
            }
            JFileChooser fc = new JFileChooser();
            fc.setAcceptAllFileFilterUsed(false);
            fc.setCurrentDirectory(new File(CURRENT_DIR));
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Spreadsheets", "xls", "xlsx","xlsm");
            fc.addChoosableFileFilter(filter);
            // Only files can be approved; the approved path is passed to the sheet loader.
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

            int returnVal = fc.showOpenDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION)
            {
                File file = fc.getSelectedFile();
                jOpenFile.setText(file.getAbsolutePath());
                FILE_NAME = file.getAbsolutePath();
                CURRENT_DIR = FILE_NAME;
                // Keeps the path up to and including its last backslash, then doubles each
                // backslash so that Properties.load reads them back as single ones. For example,
                // C:\data\book.xlsx becomes C:\\data\\. A path with no backslash gives an empty
                // folder.
                CURRENT_DIR = CURRENT_DIR.substring(0,CURRENT_DIR.lastIndexOf("\\")+1).replace("\\","\\\\");
                FileWriter savePath = new FileWriter("savepath.ini");
                savePath.write("CURRENT_DIR="+CURRENT_DIR);
                savePath.close();
                doRunTask = new RunTask();
                doRunTask.filepath = FILE_NAME;
                doRunTask.whatToRun = "loadSheet";
                // The task is started first and the progress dialog shown second; done() closes
                // the dialog.
                doRunTask.execute();
                PROGRESS.showProgress("Loading workbook sheets...");
            }
            // Resets the cursor as soon as the dialog closes, so the wait cursor shown from here
            // on belongs to the background task.
            setCursor(null); //turn off the wait cursor
        } catch (Exception ex) {
                setCursor(null); //turn off the wait cursor
                Global.logMessage(XLSXLoader.class.getName() + " ERROR: "+ ex.toString(),"");
                javax.swing.JOptionPane.showMessageDialog(null, "ERROR: "+ ex.toString(),"Error...", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * When a sheet of the local file is picked, it starts a task that turns that sheet into a CSV
     * and loads the preview grid.
     */
    private void jSheetsItemStateChanged(java.awt.event.ItemEvent evt) {                                         
        try
        {
            // The value 1 is ItemEvent.SELECTED, so the deselect event fired when the choice
            // changes is ignored.
            if (evt.getStateChange() == ItemEvent.SELECTED)
            {
                // Skips the Select.... entry, which has an empty value. Adding that entry to the
                // emptied list in getSheets selects it and fires this listener, so without the
                // check every reload would start a conversion.
                if (!((ComboData)jSheets.getSelectedItem()).value.equals("")) {
                    jSheets.hidePopup();
                    String val = ((ComboData)jSheets.getSelectedItem()).value;
                    System.out.println("val="+val);
                    doRunTask = new RunTask();
                    doRunTask.filepath = FILE_NAME;
                    doRunTask.whatToRun = "generateCSV";
                    // The item value must be numeric; anything else throws here, and the outer
                    // catch logs and shows the error without starting a task.
                    doRunTask.sheetno = Integer.parseInt(val);
                    doRunTask.execute();
                    PROGRESS.showProgress("Loading sheet into grid. Please wait..");
                }
            }
        } catch (Exception ex) {
            Global.logMessage(XLSXLoader.class.getName() + " ERROR: "+ ex.toString(),"");
            JOptionPane.showMessageDialog(null, "ERROR: "+ ex.toString(),"Error...", JOptionPane.ERROR_MESSAGE);
        }
    }                                        

    /**
     * When a master list workbook is picked, it records the workbook globally and asks the server
     * for that workbook's sheets to fill jSheetNo. Choosing Select.... hides the local-file
     * controls instead.
     */
    private void jWorkbooksItemStateChanged(java.awt.event.ItemEvent evt) {                                            
        try
        {
            if (evt.getStateChange() == ItemEvent.SELECTED)
            {
                String val = ((ComboData)jWorkbooks.getSelectedItem()).value;
                if (!val.equals("")) {
                    Global.WORKBOOK_ID = val;
                    String tmp = ((ComboData)jWorkbooks.getSelectedItem()).name;
                    // Keeps the display name up to its first hyphen. The name was built as
                    // field1-field2 in get_admin_and_workbooks, so "ABC-Payroll" gives "ABC". A
                    // name with no hyphen throws, and the outer catch reports it.
                    Global.SHORT_NAME = tmp.substring(0,tmp.indexOf("-"));
                    URL url = null;
                    URLConnection connection = null;
                    try {
                          // Each reply line is expected as value#name: field 0 becomes the item
                          // value and field 1 its label.
                          url = new URL(Global.URL + "olwb_utils.get_sheets?p_username="+Global.USERNAME+"&p_session_id="+Global.SESSION_ID+"&p_tab_pref="+Global.TAB_PREF+"&p_workbook_id="+val);
                          connection = url.openConnection();
                          connection.setRequestProperty("User-Agent", Global.USER_AGENT);
                          BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                          jSheetNo.removeAllItems();
                          // Adding this first item to the empty list selects it, which fires
                          // jSheetNoItemStateChanged with an empty value and hides the file
                          // controls until a real sheet is chosen.
                          jSheetNo.addItem(new ComboData("Select....", ""));
                          try {
                              String line;
                              while ((line = input.readLine()) != null) {
                                  String spl[] = line.split("#");
                                  // A line without a # makes spl[1] throw; the catch below reports
                                  // it, and the list keeps only the items added before that line.
                                  ComboData cd = new ComboData(spl[1],spl[0]);
                                  jSheetNo.addItem(cd);
                              }

                          }
                          finally {
                              // Closes the reader even when a line fails to parse.
                              input.close();
                          }
                    } catch(Exception me) {
                        Global.logMessage(XLSXLoader.class.getName() + " ERROR: "+ me.toString(),"");
                        javax.swing.JOptionPane.showMessageDialog(null, "ERROR: "+ me.toString(),"ERROR...", JOptionPane.ERROR_MESSAGE);
                    }
                }
                else {
                    wb_sel(false);
                }
            }
        } catch (Exception ex) {
            Global.logMessage(XLSXLoader.class.getName() + " ERROR: "+ ex.toString(),"");
            JOptionPane.showMessageDialog(null, "ERROR: "+ ex.toString(),"Error...", JOptionPane.ERROR_MESSAGE);
        }
    }                                           

    /**
     * Picking a real master sheet stores its value in Global.SHEET_NO and shows the local-file
     * controls; picking Select.... hides them again.
     */
    private void jSheetNoItemStateChanged(java.awt.event.ItemEvent evt) {                                          
        try
        {
            if (evt.getStateChange() == ItemEvent.SELECTED)
            {

                String val = ((ComboData)jSheetNo.getSelectedItem()).value;
                if (!val.equals("")) {
                    Global.SHEET_NO = val;
                    wb_sel(true);
                }
                else {
                    wb_sel(false);
                }
            }
        } catch (Exception ex) {
            Global.logMessage(XLSXLoader.class.getName() + " ERROR: "+ ex.toString(),"");
            JOptionPane.showMessageDialog(null, "ERROR: "+ ex.toString(),"Error...", JOptionPane.ERROR_MESSAGE);
        }
    }                                         

    /**
     * Reminds the user to pick a workbook first; an empty Global.WORKBOOK_ID means none has been
     * picked.
     */
    private void jButton2MouseReleased(java.awt.event.MouseEvent evt) {                                       
        try
        {
            if ( Global.WORKBOOK_ID.equals(""))
            {
                JOptionPane.showMessageDialog(null, "Please select a workbook from the list",
                "Need a workbook selected...", JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
                System.out.println("Before thread");
            }
        } catch (Exception ex) {
            Global.logMessage(XLSXLoader.class.getName() + " ERROR: "+ ex.toString(),"");
            JOptionPane.showMessageDialog(null, "ERROR: "+ ex.toString(),"Error...", JOptionPane.ERROR_MESSAGE);
        }
    }                                      

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        try {
            // Uses Nimbus when it is installed and otherwise keeps the default look and feel; any
            // failure is only logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(CreateOLWBSheetFromWB.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(CreateOLWBSheetFromWB.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(CreateOLWBSheetFromWB.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(CreateOLWBSheetFromWB.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // The frame is built on the event dispatch thread, as Swing requires.
            public void run() {
                new CreateOLWBSheetFromWB().setVisible(true);
            }
        });
    }

    /**
     * Called from the loadSheet task. It refills the local-sheet list with a Select.... entry
     * followed by the sheets that SpreadSheetData reads from the file.
     */
    public void getSheets( String filepath) throws Exception {
        ArrayList<ComboData> cdl = SPREAD_SHEET_DATA.getSheets(filepath);
        // The list is refilled on the event thread, as its listeners expect.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            jSheets.removeAllItems();
            jSheets.addItem(new ComboData("Select....", ""));
            // Items are added in the order getSheets returns them, so the list shows the sheets in
            // that order after the Select.... entry.
            for ( int i=0;i<cdl.size();i++) {
                jSheets.addItem(cdl.get(i));
            }
        });
    }

    /**
     * Called from the generateCSV task. It converts the chosen sheet to a CSV, keeps the CSV path
     * in CSV_NAME for the upload, and loads the preview grid with jNoOfRows rows. Errors are logged
     * and shown here, so the task still ends normally.
     */
    public void generateCSV( int sheetno, String filepath) {
        try {
            // If the conversion throws, CSV_NAME keeps the path from the previous sheet, so an
            // upload would send that earlier file.
            CSV_NAME = SPREAD_SHEET_DATA.generateCSV( sheetno, filepath);
            SPREAD_SHEET_DATA.populateGrid(CSV_NAME,Integer.parseInt(jNoOfRows.getText()));
        } catch (Exception ex) {
            Global.logMessage(XLSXLoader.class.getName() + " ERROR: "+ ex.toString(),"");
            JOptionPane.showMessageDialog(null, "ERROR: "+ ex.toString(),"Error...", JOptionPane.ERROR_MESSAGE);
        }
     }

    /**
     * Shows or hides the local workbook file controls and their labels together. The heading row
     * field, the checkboxes and the Upload button are not affected.
     */
    public void wb_sel(boolean what) {
        jLabel1.setVisible(what);
        jLabel2.setVisible(what);
        jOpenFile.setVisible(what);
        jButton1.setVisible(what);
        jSheets.setVisible(what);
        jLabel4.setVisible(what);
        jNoOfRows.setVisible(what);
        jLabel6.setVisible(what);
        jLabel7.setVisible(what);
    }

    /**
     * Fills the master list workbook combo from the server. A line that starts with Administrator=
     * is set aside, and every other line, split on #, adds one workbook: field 0 is its value and
     * fields 1 and 2, joined by a hyphen, form its label. A line with fewer than three fields
     * throws, which stops the list there and shows the error.
     */
    public void get_admin_and_workbooks() {
        URL url = null;
        URLConnection connection = null;
        try {
              url = new URL(Global.URL + "olwb_utils.get_workbooks?p_username="+Global.USERNAME+"&p_session_id="+Global.SESSION_ID+"&p_tab_pref="+Global.TAB_PREF);
              connection = url.openConnection();
              connection.setRequestProperty("User-Agent", Global.USER_AGENT);
              BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
              String admin = "";
              jWorkbooks.removeAllItems();
              // The placeholder's empty value makes jWorkbooksItemStateChanged call wb_sel(false)
              // rather than contact the server.
              jWorkbooks.addItem(new ComboData("Select....", ""));
              try {
                  String line;
                  while ((line = input.readLine()) != null) {
                      if (line.startsWith("Administrator=")) {
                          admin = line;
                      }
                      else {
                          String spl[] = line.split("#");
                          ComboData cd = new ComboData(spl[1]+"-"+spl[2],spl[0]);
                          jWorkbooks.addItem(cd);
                      }

                  }
              } finally {
                  // Closes the reader even when a line fails to parse.
                  input.close();
              }
        } catch(Exception me) {
            Global.logMessage(XLSXLoader.class.getName() + " ERROR: "+ me.toString(),"");
            javax.swing.JOptionPane.showMessageDialog(null, "ERROR: "+ me.toString(),"ERROR...", JOptionPane.ERROR_MESSAGE);
        }
    }
    // Variables declaration                     
    private javax.swing.JCheckBox jAppend;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    public javax.swing.JTextField jLabelColNum;
    public javax.swing.JTextArea jMsgUsers;
    private javax.swing.JTextField jNoOfRows;
    public javax.swing.JTextField jOpenFile;
    private javax.swing.JCheckBox jPH;
    public javax.swing.JPanel jPanel1;
    public javax.swing.JButton jRunUpload;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JComboBox jSheetNo;
    private javax.swing.JComboBox jSheets;
    private javax.swing.JCheckBox jUK;
    private javax.swing.JComboBox jWorkbooks;
    // End of variables declaration                   
}
