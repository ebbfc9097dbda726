/*
 * Provides a Swing window for bulk-loading users from a spreadsheet: the user picks a workbook,
 * chooses a sheet, previews it, and then runs the upload. Each step is handed to a new RunTask
 * background worker whose whatToRun string selects getSheets, generateCSV or runUploadUsers, and
 * each of these delegates the real work to the shared SpreadSheetData instance. The steps must run
 * in that order because state passes through fields: FILE_NAME is set by the file picker and read
 * when a sheet is chosen, and CSV_NAME is set by generateCSV and read when the upload runs. The
 * constructor also loads xlsxloader.ini and fetches the list of valid user roles from a server
 * call built from Global session values.
 */
package org.alvania.XLSX.bulkusers;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.alvania.XLSX.formitems.ComboData;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.XLSXLoader;
import org.alvania.XLSX.utils.GeneralUtils;
import org.alvania.XLSX.utils.ProgressDialog;

public class BulkUsers extends javax.swing.JFrame {
    /**
     * Absolute path of the workbook chosen in the file picker; it is empty until a file is
     * approved and is read when a sheet is selected.
     */
    String FILE_NAME="";
    /**
     * One progress dialog is shared by every task: the event handlers show it right after starting
     * a task, and RunTask.done terminates it.
     */
    ProgressDialog PROGRESS=new ProgressDialog();
    /**
     * Holds the most recently started worker; each action replaces it with a new RunTask because a
     * SwingWorker can be executed only once.
     */
    private RunTask doRunTask;
    /**
     * Shared helper that reads sheets, converts a sheet to CSV, fills the preview grid and runs
     * the upload; it receives this frame, and the constructor places its dBBROWSE component into
     * jPanel1.
     */
    SpreadSheetData SPREAD_SHEET_DATA=new SpreadSheetData(this,"Model1");
    /**
     * Path returned by generateCSV for the selected sheet; the Run handler hands it to the upload
     * task, so it is empty until a sheet has been converted.
     */
    String CSV_NAME="";
    /**
     * The constructor joins these names with ", " into the valid-headers text, so the order here
     * is the order the user sees.
     */
    String [] COLUMN_HEADER={"UserName","Password","First Name","Last Name",
                "Persal No/ID No","Tel No",
                "Mobile No","Email","Street Address",
                "Job Description","Department","Contractor",
                "Company", "Role"};
    
    
    // Properties
    Properties PROPS;
    
    // Task to populate combo and run processing
    class RunTask extends javax.swing.SwingWorker<Void, Void> {
       /**
        * Selects the work done in doInBackground and must be "loadSheet", "generateCSV" or
        * "runUpload"; any other value makes the task do nothing, though done still runs.
        */
       String whatToRun="";
       /**
        * Holds the workbook path for loadSheet and generateCSV and the CSV path for runUpload; the
        * caller sets it before execute.
        */
       String filepath="";
       /**
        * Sheet number read only by generateCSV; it is parsed from the value of the chosen combo
        * item.
        */
       int sheetno=-1;
       
        @Override
        public Void doInBackground() throws Exception {
          // The wait cursor is set as the task starts, and done puts the default cursor back.
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          if(whatToRun.equals("loadSheet")){
             getSheets(filepath);
          }
          else  if(whatToRun.equals("generateCSV")){
             generateCSV(sheetno, filepath);
          }
          else if(whatToRun.equals("runUpload")){
             runUploadUsers(filepath);
          }
          return null;          
       }
       
        /**
         * done runs on the event thread after doInBackground returns or throws, so the cursor and
         * the progress dialog are reset in either case, and an error the step threw is shown.
         */
        @Override
        public void done() {
             setCursor(null);   
             PROGRESS.terminate();
             try {
                 get();
             } catch (Exception ex) {
                 Global.logMessage(XLSXLoader.class.getName()+" ERROR: "+ex.getCause(), "");
                 JOptionPane.showMessageDialog(null, "ERROR: "+ex.getCause(), "Error...", JOptionPane.ERROR_MESSAGE);
             }
        }
       
        
        
    }
    
    public BulkUsers() {
       initComponents();
       
       // Centre on screen
       java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
       double width = screenSize.getWidth() - 100;
       double height = screenSize.getHeight() - 100 ;
       // The size is the smaller of the screen minus 100 pixels and 900x600; for example, a
       // 1366x768 screen gives 900x600 and an 800x600 screen gives 700x500.
       int w = Math.min((int) width, 900); 
       int h = Math.min((int) height,600);
       this.setBounds(0, 0, w, h); // Not full screen
       setLocationRelativeTo(null);
       setTitle("Bulk Load Users");
       
       
       // Clears the designer's placeholder items ("Item 1" to "Item 4") before real sheets are
       // loaded.
       jSheets.removeAllItems();
       jPanel1.add(SPREAD_SHEET_DATA.dBBROWSE,BorderLayout.CENTER);
      
       
       // populate valid
       String validHeaders="";
       // Puts ", " before every entry except the first, giving "UserName, Password, First Name,
       // ..." with no trailing separator.
       for(int i=0;i<COLUMN_HEADER.length;i++){
            if(i > 0){
                validHeaders+=", "; 
            }
            validHeaders+=COLUMN_HEADER[i];
       }
       
      
       jValidHeaders.setText(validHeaders+"\n");
        
       // Moves the caret to the end of the text so the scroll pane shows the last line.
       jValidHeaders.setCaretPosition(jValidHeaders.getDocument().getLength());
       
       // retrieve properties
        try {
          // PROPS is created before the file is opened, so a missing or unreadable xlsxloader.ini
          // leaves it empty rather than null, and the error is only printed.
          PROPS = new Properties();
          FileInputStream sf=new FileInputStream("xlsxloader.ini");
          PROPS.load(sf);
          sf.close();
        } catch (FileNotFoundException e) {
            System.out.println("ERROR: File Not Found: xlsxloader.ini...\n");
        } catch (IOException e) {
            System.out.println("ERROR: "+e.getMessage() + " xlsxloader.ini...\n");
        } 
        
       
       //  ROLES
       String url="olwb_admin_ext.list_user_roles?p_username="+Global.USERNAME+"&p_session_id="+Global.SESSION_ID+"&p_tab_pref="+PROPS.getProperty("TAB_PREF")+"&p_workbook_id="+Global.WORKBOOK_ID+"&p_sheet_no="+Global.SHEET_NO;
        
        // Only the first line of the server response is shown; a null reader or any exception
        // leaves the roles area blank.
        try{
           BufferedReader reader = Global.DBrunURLSSL(url);
           if(reader!=null){
              String res=reader.readLine(); 
              reader.close();
              jUserRoles.setText("VALID User Roles: "+res);
           }
        }
        catch(Exception e){}
       
        
    }

    
    
    
    
    
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jRunUploadUsers = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        jMsgUsers = new javax.swing.JTextArea();
        jLabel27 = new javax.swing.JLabel();
        jOpenFile = new javax.swing.JTextField();
        jLabel1 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        jSheets = new javax.swing.JComboBox();
        jLabel2 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jValidHeaders = new javax.swing.JTextArea();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        jScrollPane3 = new javax.swing.JScrollPane();
        jUserRoles = new javax.swing.JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setIconImage(new javax.swing.ImageIcon(getClass().getResource("/images/users.png")).getImage());
        // With a null layout, every component is placed by its own setBounds call, so moving one
        // means editing those coordinates.
        getContentPane().setLayout(null);

        jRunUploadUsers.setText("Run");
        // The button starts disabled, and the release handler checks this flag before offering to
        // upload.
        jRunUploadUsers.setEnabled(false);
        // The upload is started from the mouse-release handler, because the action listener below
        // is empty.
        jRunUploadUsers.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jRunUploadUsersMouseReleased(evt);
            }
        });
        jRunUploadUsers.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRunUploadUsersActionPerformed(evt);
            }
        });
        getContentPane().add(jRunUploadUsers);
        jRunUploadUsers.setBounds(20, 320, 100, 30);

        jMsgUsers.setColumns(20);
        jMsgUsers.setRows(5);
        jScrollPane2.setViewportView(jMsgUsers);

        getContentPane().add(jScrollPane2);
        jScrollPane2.setBounds(20, 350, 760, 150);

        jLabel27.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel27.setForeground(new java.awt.Color(255, 0, 0));
        jLabel27.setText("NOTE: The spreadsheet to bulk upload users must be in a valid  format:-");
        getContentPane().add(jLabel27);
        jLabel27.setBounds(20, 0, 580, 14);

        jOpenFile.setFont(jOpenFile.getFont().deriveFont(jOpenFile.getFont().getSize()+3f));
        getContentPane().add(jOpenFile);
        jOpenFile.setBounds(20, 110, 380, 30);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel1.setText("User Workbook File:");
        getContentPane().add(jLabel1);
        jLabel1.setBounds(20, 90, 160, 20);

        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/open.png")));
        jButton1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jButton1MouseReleased(evt);
            }
        });
        getContentPane().add(jButton1);
        jButton1.setBounds(400, 110, 40, 30);

        jSheets.setFont(jSheets.getFont().deriveFont(jSheets.getFont().getSize()+3f));
        // These placeholder items are removed by the constructor.
        jSheets.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        // Every selection change comes through jSheetsItemStateChanged, including changes caused
        // by removeAllItems and addItem in getSheets.
        jSheets.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jSheetsItemStateChanged(evt);
            }
        });
        getContentPane().add(jSheets);
        jSheets.setBounds(500, 110, 280, 30);

        jLabel2.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel2.setText("Workbook Sheets");
        getContentPane().add(jLabel2);
        jLabel2.setBounds(500, 90, 150, 20);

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
        jPanel1.setBounds(20, 160, 760, 160);

        jValidHeaders.setColumns(20);
        jValidHeaders.setFont(new java.awt.Font("Arial", 0, 13));
        jValidHeaders.setRows(5);
        jValidHeaders.setWrapStyleWord(true);
        // Disabled so the header list cannot be edited.
        jValidHeaders.setEnabled(false);
        jScrollPane1.setViewportView(jValidHeaders);

        getContentPane().add(jScrollPane1);
        jScrollPane1.setBounds(20, 40, 420, 50);

        jLabel3.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel3.setText("Valid Worksheet Headers (not case sensitive)");
        getContentPane().add(jLabel3);
        jLabel3.setBounds(20, 20, 390, 20);

        jLabel4.setForeground(new java.awt.Color(0, 0, 255));
        jLabel4.setText("<html><body><b>USERNAME</b> should consist of initial and surname i.e Joe Bloggs=JBLOGGS. (No spaces and special characters)<br>If possible try to keep the length below 10 characters</body></html>");
        getContentPane().add(jLabel4);
        jLabel4.setBounds(460, 0, 370, 40);

        jUserRoles.setColumns(20);
        jUserRoles.setRows(5);
        jScrollPane3.setViewportView(jUserRoles);

        getContentPane().add(jScrollPane3);
        jScrollPane3.setBounds(460, 40, 350, 50);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jRunUploadUsersMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jRunUploadUsersMouseReleased
      // Mouse listeners still receive releases on a disabled button, so this check is what stops a
      // disabled Run button from starting an upload.
      if(jRunUploadUsers.isEnabled()){
        int result=JOptionPane.showConfirmDialog(null, "Sure to bulk load users?", "Bulk Load Users", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          if (result == JOptionPane.YES_OPTION){
             // The button is disabled once the task starts, so a second release cannot start a
             // second upload while it stays disabled.
             doRunTask=new RunTask();
             doRunTask.filepath=CSV_NAME;
             doRunTask.whatToRun="runUpload";
             doRunTask.execute();
             jRunUploadUsers.setEnabled(false);
          }
      }  
    }//GEN-LAST:event_jRunUploadUsersMouseReleased

     /**
      * Run upload of file
      * @param CSV_FILE
      */
    public void runUploadUsers(String CSV_FILE){
       // Delegates to SpreadSheetData; it is called from RunTask.doInBackground, so it runs off
       // the event thread.
       SPREAD_SHEET_DATA.runUploadUsers(CSV_FILE);
       
    }
    
    private void jRunUploadUsersActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRunUploadUsersActionPerformed
    }//GEN-LAST:event_jRunUploadUsersActionPerformed

    
     /**
      * Load an Excel workbook
      * @param evt 
      */
    private void jButton1MouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jButton1MouseReleased
        try{
            
            // Set Wait
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            // Set look and feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // The start directory comes from savepath.ini; if that file is missing, GeneralUtils
            // supplies the current directory, and if it cannot be read the path stays empty.
            String CURRENT_DIR="";
        
            try {
                Properties props = new Properties();
                FileInputStream sf=new FileInputStream("savepath.ini");
                props.load(sf);
                sf.close();
                
                CURRENT_DIR = props.getProperty("CURRENT_DIR");
                System.out.println(CURRENT_DIR);
            } catch (FileNotFoundException e) {
                System.out.println("ERROR: File Not Found: savepath.ini");
                CURRENT_DIR = GeneralUtils.getCurrentDir();
            } catch (IOException e) {
                System.out.println("ERROR: Loading properties "+e);
            }
            
            // Open file
            final JFileChooser fc = new JFileChooser();
            // Only the spreadsheet filter is offered, although directories can also be selected.
            fc.setAcceptAllFileFilterUsed(false);
            fc.setCurrentDirectory(new File(CURRENT_DIR));
            
            fc.addChoosableFileFilter(new FileNameExtensionFilter("Spreadsheets","xls", "xlsx", "xlsm")); 
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            
            // load into table
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
                File file = fc.getSelectedFile();
                jOpenFile.setText(file.getAbsolutePath());
                FILE_NAME=file.getAbsolutePath();   
                
                // save current dir for next use
               CURRENT_DIR=FILE_NAME;
               CURRENT_DIR=CURRENT_DIR.substring(0,CURRENT_DIR.lastIndexOf("\\")+1).replace("\\", "\\\\");
              
               // savepath.ini is overwritten and afterwards holds only the single CURRENT_DIR
               // entry.
               FileWriter savePath = new FileWriter("savepath.ini");

               savePath.write("CURRENT_DIR="+CURRENT_DIR);
               savePath.close();
            
                // The sheet list is read in the background, and getSheets refills the combo when
                // the task runs.
                doRunTask=new RunTask();
                doRunTask.filepath=FILE_NAME;
                doRunTask.whatToRun="loadSheet";
                doRunTask.execute();
                
                // The dialog is shown after execute has been called, and RunTask.done terminates
                // it when loading ends.
                PROGRESS.showProgress("Loading workbook sheets...");
                
                
            }
               
             
            // Reset cursor
            setCursor(null);
           
        }
        catch(Exception ex){
           
          // Any failure in this handler lands here, including look-and-feel, chooser and
          // savepath.ini write errors; the cursor is restored, the error is logged under
          // XLSXLoader's class name, and a dialog is shown.
          setCursor(null);   
          
          Global.logMessage(XLSXLoader.class.getName()+" ERROR: "+ex.toString(), "");
          JOptionPane.showMessageDialog(null, "ERROR: "+ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
          
        }
    }//GEN-LAST:event_jButton1MouseReleased
    
     /**
     * On combo change load data
     * @param evt 
     */
    private void jSheetsItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_jSheetsItemStateChanged
        // Item events fire for both DESELECTED and SELECTED, and only the newly selected item is
        // acted on.
        try{
           // Only on slected object
           if(evt.getStateChange() == ItemEvent.SELECTED) { 
             // The "Select...." entry has an empty value, so selecting it starts no conversion;
             // this includes the automatic selection when getSheets adds it to the emptied combo.
             if(!(((ComboData)jSheets.getSelectedItem()).value.equals(""))){ 
                jSheets.hidePopup();
                
                String val=((ComboData)jSheets.getSelectedItem()).value;
                
                doRunTask=new RunTask();
                doRunTask.filepath=FILE_NAME;
                doRunTask.whatToRun="generateCSV";
                // The combo value is parsed as the sheet number; a non-numeric value throws
                // NumberFormatException, which is caught below and shown as an error.
                doRunTask.sheetno=Integer.parseInt(val);
                doRunTask.execute();
                
                PROGRESS.showProgress("Loading sheet into grid. Please wait..");
                
             }
           }
           
        }
        catch(Exception ex){
            Global.logMessage(XLSXLoader.class.getName()+" ERROR: "+ex.toString(), "");
            JOptionPane.showMessageDialog(null, "ERROR: "+ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
         
        }
    }//GEN-LAST:event_jSheetsItemStateChanged
    
    /**
     * Populate combo box with sheets!
      * @param filepath 
     * @throws java.lang.Exception 
     */
    public void getSheets(String filepath) throws Exception{
        // SpreadSheetData returns the workbook's sheets as ComboData items; any exception
        // propagates out to RunTask.
        ArrayList<ComboData> cdl=SPREAD_SHEET_DATA.getSheets(filepath);
        // The list is refilled on the event thread, as its listeners expect.
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            jSheets.removeAllItems();
            // A placeholder with an empty value goes first, so no sheet is converted until the user
            // picks one.
            jSheets.addItem(new ComboData("Select....",""));
            // Sheets are added in the order SpreadSheetData returned them.
            for(int i=0;i<cdl.size();i++){
                jSheets.addItem(cdl.get(i));
            }
        });
    }
    
    /**
     * Generate CSV and populate grid
     * @param sheetno 
     * @param filepath 
     */
    public void generateCSV(int sheetno, String filepath){
        try{
           // CSV_NAME is assigned before populateGrid, so if filling the grid throws, a later Run
           // still receives the new CSV path.
           CSV_NAME=SPREAD_SHEET_DATA.generateCSV(sheetno, filepath);
           
           SPREAD_SHEET_DATA.populateGrid(CSV_NAME, 50);
        }
        catch(Exception ex){
            // Errors are caught here, logged and shown in a dialog instead of propagating out to
            // RunTask.
            Global.logMessage(XLSXLoader.class.getName()+" ERROR: "+ex.toString(), "");
            JOptionPane.showMessageDialog(null, "ERROR: "+ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
        }
        
        
    }
    
    

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Uses Nimbus if it is installed and otherwise keeps the default look and feel; any
            // failure is only logged.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(BulkUsers.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(BulkUsers.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(BulkUsers.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(BulkUsers.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // The frame is built and shown on the event dispatch thread.
            public void run() {
                new BulkUsers().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel27;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    /**
     * These four components are public, so code holding a reference to this frame, such as the
     * SpreadSheetData given this, can reach them directly.
     */
    public javax.swing.JTextArea jMsgUsers;
    public javax.swing.JTextField jOpenFile;
    public javax.swing.JPanel jPanel1;
    public javax.swing.JButton jRunUploadUsers;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JComboBox jSheets;
    private javax.swing.JTextArea jUserRoles;
    private javax.swing.JTextArea jValidHeaders;
    // End of variables declaration//GEN-END:variables
}
