/*
 * Builds a Swing window that uploads delimited text files or xlsx sheets to the server's staging
 * area and downloads report data into xlsx workbooks, with template creation on the side.
 * Selection cascades through three combo boxes: workbooks are fetched from the server, picking one
 * fetches its templates, and picking a template fetches its custom reports, with each pick
 * remembered in delimit_last_workbook.txt so the next session preselects it. A template's value is
 * a '!'-separated record that getTemplateSplit hands to every upload and download step. Slow steps
 * run through RunTask, a SwingWorker chosen by a string, with the shared ProgressDialog opened by
 * the caller and closed in done(). Sheet and column choices made in the modal dialogs are written
 * to small text files named after an id and read back when those dialogs open.
 */
package org.alvania.XLSX.delimit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.alvania.DownloadIntercepts.DownloadAndStampXlsx;
import org.alvania.XLSX.formitems.ComboData;
import org.alvania.XLSX.main.CSV2XLSX;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.XLSXLoader;
import org.alvania.XLSX.utils.ProgressDialog;
import org.alvania.XLSX.utils.ScreenCaptureRectangle;

/**
 * Main frame; it keeps a reference to the XLSXLoader that created it, for positioning and to hand
 * browser URLs back to it, and hosts three extra panels that are shown inside the modal dialog DLG
 * rather than in the frame.
 */
public class DelimitExcelUploadDownload extends javax.swing.JFrame 
{
   /**
    * Absolute path of the file last picked with jButton1; the text branch checks its header row,
    * and the csv branch hands it to the sheet-loading task.
    */
   String FILE_NAME = "";
   /**
    * Shared by every background task: starters call showProgress right after execute(), and
    * RunTask.done() calls terminate, as do XLSXUploadMouseReleased, XLSXDownloadMouseReleased and
    * runUploadWB before they open or close a dialog.
    */
   ProgressDialog PROGRESS = new ProgressDialog();
   /**
    * A fresh RunTask is assigned before each start, because a SwingWorker instance can be executed
    * only once.
    */
   private RunTask doRunTask;
   /**
    * Each helper is built with this frame; their dBBROWSE and dBCOLMAP tables are mounted into
    * panels by the constructor and filled by their populateGrid calls.
    */
   DelimitFileData DELIMIT_DATA = new DelimitFileData(this, "Model1");
   DelimitCreateTemplate CREATE_TEMPLATE = new DelimitCreateTemplate(this);
   XLSXUploadSetup XLSX_UPLOAD = new XLSXUploadSetup(this);  
   XLSXDLSetup XLSX_DOWNLOAD = new XLSXDLSetup(this);
   
   /**
    * Toggle state for jButton5, which sets column 0 of the sheet table XLSX_UPLOAD.dBCOLMAP2 for
    * every row; false matches the unchecked icon set in initComponents.
    */
   boolean XLSX_UPLOAD_COLS1 = false;
   /**
    * Toggle state for jButton9, which sets the selection column of every row in the download
    * column table.
    */
   boolean XLSX_DOWNLOAD_COLS1 = false;
   /**
    * The two icons are swapped onto jButton5, jButton6 and jButton9 to show their toggle state.
    */
   ImageIcon CHECKBOX_ON = new ImageIcon(getClass().getResource("/images/checkbox_on.png"));   
   ImageIcon CHECKBOX_OFF = new ImageIcon(getClass().getResource("/images/checkbox.png"));
   /**
    * Toggle state for jButton6, which sets every row of the upload column table except row 0,
    * which it always forces to "Y".
    */
   boolean XLSX_UPLOAD_COLS2 = false;
   XLSXLoader LOADER;
   /**
    * File whose rows runUpload sends; validate_headers sets it to the file it checked when the
    * headers match, and generateCSV first sets it to the path returned for the chosen sheet.
    */
   String CSV_NAME = "";
   /**
    * Loaded from xlsxloader.ini in the working directory; it stays an empty Properties object when
    * that file is missing or unreadable.
    */
   Properties PROPS;
   /**
    * One slot reused for the template, upload-criteria and download-criteria dialogs; each opener
    * replaces it, and runUploadWB, jTemplateDLMouseReleased and jRunDownloadMouseReleased act on
    * whichever dialog it holds.
    */
   JDialog DLG;
   /**
    * Comma list of 1-based row numbers chosen in the download dialog, sent as p_col_str by
    * call_default_report; rows 0, 2 and 3 selected give "1,3,4".
    */
   String DEFAULT_REPORT_SEL = "";   
   /**
    * Copy of jReportParms taken when a download starts; callReportBrowser URL-encodes it into
    * p_vals.
    */
   String REPORT_PARMS = "";
   
   /**
    * Background runner for the slow steps; the caller fills whatToRun, and filepath or sheetno
    * where the step needs them, then calls execute().
    */
   class RunTask extends SwingWorker<Void, Void> 
   {
      /*
       * Main task. Executed in background thread.
       */
      String whatToRun = "";
      /**
       * filepath feeds loadSheet, startUpload, generateCSV and runUpload; sheetno is read only by
       * startUpload and generateCSV, and the -1 default is what the other steps see.
       */
      String filepath = "";
      int sheetno = -1;
      /**
       * Dispatches on whatToRun by exact string compare; an unknown value runs nothing, but done()
       * still fires and closes the progress dialog. loadUpload and loadDownload ignore filepath
       * and read the form fields instead.
       */
      @Override
      public Void doInBackground() throws Exception
      {
         // The wait cursor stays on for the whole step and is removed only in done().
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

         if (whatToRun.equals("loadSheet"))
            getSheets(filepath);
         else if (whatToRun.equals("startUpload"))
            startUpload(sheetno, filepath);
         else if (whatToRun.equals("generateCSV"))
            generateCSV(sheetno, filepath);
         else if (whatToRun.equals("runUpload"))
            runUpload(filepath);
         else if (whatToRun.equals("loadUpload"))
            XLSXUploadMouseReleased();
         else if (whatToRun.equals("loadDownload"))
            XLSXDownloadMouseReleased();
         // The worker carries no result; each step reports through dialogs or labels itself.
         return null;
      }

      /**
       * Runs after doInBackground ends, whether normally or by an exception, so the cursor is
       * restored and the progress dialog closed even after a failed step.
       */
      @Override
      public void done()
      {
         System.out.println("doInBackground...done. PROGRESS terminate");
         setCursor(null); //turn off the wait cursor
         PROGRESS.terminate();
      }
   }

   /** Creates new form DelimitExcelUploadDownload */
   public DelimitExcelUploadDownload(XLSXLoader loader)
   {
      // The loader must be stored before anything else reads LOADER: the bounds just below and
      // later callBrowser calls use it.
      LOADER = loader;
      initComponents();
      // The frame is capped at 920 x 600 but shrinks to leave 100 pixels on small screens; a 1024
      // x 600 screen gives 920 x 500, while 1366 x 768 gives the full 920 x 600.
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      double width = screenSize.getWidth() - 100;
      double height = screenSize.getHeight() - 100;
      int w = Math.min((int) width, 920);
      int h = Math.min((int) height, 600);
      this.setBounds(0, 0, w, h);
      
      // Places the frame just below and right of the loader window, offset 10 pixels across and 60
      // down.
      Rectangle lpos = LOADER.getBounds();
      setLocation(lpos.x+10, lpos.y+60);
      
      setTitle("Delimited/Excel File Uploads and Template Downloads");
      // Drops the placeholder items the generated code put in the sheet list; real sheets are
      // added by getSheets.
      jSheets.removeAllItems();

      // The sample-data grid of DELIMIT_DATA is shown in jPanel1, which stays hidden until a file
      // passes the header check.
      jPanel1.add(DELIMIT_DATA.dBBROWSE, BorderLayout.CENTER);
      try
      {
         // The stream is closed only on the success path; the two catches just print and leave
         // PROPS empty.
         PROPS = new Properties();
         FileInputStream sf = new FileInputStream("xlsxloader.ini");
         PROPS.load(sf);
         sf.close();
      }
      catch (FileNotFoundException e)
      {
         System.out.println("ERROR: File Not Found: xlsxloader.ini...\n");
      }
      catch (IOException e)
      {
         System.out.println("ERROR: " + e.getMessage() + " xlsxloader.ini...\n");
      } 
      // Hides every control that needs a template, then loads the workbook list; get_workbooks may
      // select the last-used workbook, which cascades into loading templates and reports before
      // the constructor finishes.
      wb_sel(false);
      get_workbooks();
      // Upload-only controls start hidden; jButton1 and generateCSV reveal them once a file or
      // sheet has passed the header check.
      jLabel2.setVisible(false);
      jSheets.setVisible(false);
      jLabel7.setVisible(false);
      jXLSXUpload.setVisible(false);
      jRunUpload.setVisible(false);
      jLabel9.setVisible(false);
      jScrollPane3.setVisible(false);
      
      // The column tables are mounted into panels that live outside the frame and are shown later
      // inside DLG.
      jTemplatePanel1.add(CREATE_TEMPLATE.dBCOLMAP, BorderLayout.CENTER);      
      jXLSXPanel1.add(XLSX_UPLOAD.dBCOLMAP, BorderLayout.CENTER);   
      jXLSXColPanel1.add(XLSX_UPLOAD.dBCOLMAP2, BorderLayout.CENTER);      
      jXLSXDownloadPanel1.add(XLSX_DOWNLOAD.dBCOLMAP, BorderLayout.CENTER);      

   }

   /**
    * Generated layout: the content pane and the three dialog panels use null layouts, so every
    * component is placed by setBounds, and jTemplatePanel, jXLSXPanel and jXLSXDownloadPanel are
    * never added to the frame.
    */
   @SuppressWarnings("unchecked")
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      jTemplatePanel = new JPanel();
      jTemplatePanel1 = new JPanel();
      jTemplateDL = new JButton();
      jTemplateFN = new JTextField();
      jButton4 = new JButton();
      jXLSXPanel = new JPanel();
      jXLSXPanel1 = new JPanel();
      jXLSXColPanel1 = new JPanel();
      jStartUpload = new JButton();
      jRunLabel2 = new JLabel();
      jScrollPane1 = new JScrollPane();
      jUploadMsg = new JTextArea();
      jLabel5 = new JLabel();
      jLabel6 = new JLabel();
      jScrollPane2 = new JScrollPane();
      jRunLabel = new JTextArea();
      jLabel8 = new JLabel();
      jButton8 = new JButton();
      jButton5 = new JButton();
      jButton6 = new JButton();
      jLabel11 = new JLabel();
      jLabel12 = new JLabel();
      jXLSXDownloadPanel = new JPanel();
      jXLSXDownloadPanel1 = new JPanel();
      jRunDownload = new JButton();
      jRemNonMatched = new JCheckBox();
      jCusRepsExist = new JCheckBox();
      jLabel10 = new JLabel();
      jButton9 = new JButton();
      jAutosizeCols = new JCheckBox();
      jReportParms = new JTextField();
      jPreserveStyles = new JCheckBox();
      jRunUpload = new JButton();
      jOpenFile = new JTextField();
      jLabel1 = new JLabel();
      jButton1 = new JButton();
      jSheets = new JComboBox<>();
      jLabel2 = new JLabel();
      jPanel1 = new JPanel();
      jLabel13 = new JLabel();
      jLabel7 = new JLabel();
      jTemplates = new JComboBox<>();
      jLabel14 = new JLabel();
      jWorkbooks = new JComboBox<>();
      jCreateTemplate = new JButton();
      jViewUploads = new JButton();
      jCusReps = new JComboBox<>();
      jLabel3 = new JLabel();
      jCusRepDownload = new JButton();
      jTemplateFile = new JTextField();
      jButton2 = new JButton();
      jLabel4 = new JLabel();
      jButton3 = new JButton();
      jXLSXUpload = new JButton();
      jCapture = new JButton();
      jButton7 = new JButton();
      jScrollPane3 = new JScrollPane();
      jUploadMsg2 = new JTextArea();
      jLabel9 = new JLabel();
      jSeparator1 = new JSeparator();
      jSeparator2 = new JSeparator();
      jSeparator3 = new JSeparator();
      jBrowser = new JButton();
      jExplorer = new JButton();

      // Content of the template dialog: the column table at the bottom, a create button, and a
      // target-path field with a folder picker.
      jTemplatePanel.setPreferredSize(new Dimension(500, 400));
      jTemplatePanel.setLayout(null);
      jTemplatePanel.add(jTemplatePanel1);
      jTemplatePanel1.setBounds(0, 110, 350, 170);

      jTemplateDL.setIcon(new ImageIcon(getClass().getResource("/images/download_xlsx.png"))); // NOI18N
      jTemplateDL.setText("<html>Create<br>Template</html>");
      jTemplateDL.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jTemplateDLMouseReleased(evt);
         }
      });
      jTemplatePanel.add(jTemplateDL);
      jTemplateDL.setBounds(10, 10, 170, 37);
      jTemplatePanel.add(jTemplateFN);
      jTemplateFN.setBounds(10, 70, 420, 30);

      jButton4.setIcon(new ImageIcon(getClass().getResource("/images/open.png"))); // NOI18N
      jButton4.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jButton4MouseReleased(evt);
         }
      });
      jTemplatePanel.add(jButton4);
      jButton4.setBounds(430, 70, 40, 30);

      // Content of the upload-criteria dialog: message field, run button, feedback area, and two
      // tables with select-all toggles for sheets and template columns.
      jXLSXPanel.setPreferredSize(new Dimension(800, 600));
      jXLSXPanel.setLayout(null);

      // The GroupLayout gaps only give the placeholder panels the same size as their setBounds;
      // the real tables are added with BorderLayout constraints in the constructor.
      GroupLayout jXLSXPanel1Layout = new GroupLayout(jXLSXPanel1);
      jXLSXPanel1.setLayout(jXLSXPanel1Layout);
      jXLSXPanel1Layout.setHorizontalGroup(
         jXLSXPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGap(0, 210, Short.MAX_VALUE)
      );
      jXLSXPanel1Layout.setVerticalGroup(
         jXLSXPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGap(0, 290, Short.MAX_VALUE)
      );

      jXLSXPanel.add(jXLSXPanel1);
      jXLSXPanel1.setBounds(20, 150, 210, 290);

      GroupLayout jXLSXColPanel1Layout = new GroupLayout(jXLSXColPanel1);
      jXLSXColPanel1.setLayout(jXLSXColPanel1Layout);
      jXLSXColPanel1Layout.setHorizontalGroup(
         jXLSXColPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGap(0, 260, Short.MAX_VALUE)
      );
      jXLSXColPanel1Layout.setVerticalGroup(
         jXLSXColPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGap(0, 290, Short.MAX_VALUE)
      );

      jXLSXPanel.add(jXLSXColPanel1);
      jXLSXColPanel1.setBounds(300, 150, 260, 290);

      // Starts startUpload in the background from inside the upload dialog.
      jStartUpload.setIcon(new ImageIcon(getClass().getResource("/images/upload_db.png"))); // NOI18N
      jStartUpload.setText("Run Upload");
      jStartUpload.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jStartUploadMouseReleased(evt);
         }
      });
      jXLSXPanel.add(jStartUpload);
      jStartUpload.setBounds(420, 20, 180, 40);

      jRunLabel2.setFont(new Font("Tahoma", 1, 11)); // NOI18N
      jRunLabel2.setForeground(new Color(255, 0, 0));
      jXLSXPanel.add(jRunLabel2);
      jRunLabel2.setBounds(640, 30, 120, 20);

      // Text typed here goes with the workbook upload as the message in runUploadWB; jUploadMsg2
      // plays the same part for the single-file upload.
      jUploadMsg.setColumns(20);
      jUploadMsg.setRows(5);
      jScrollPane1.setViewportView(jUploadMsg);

      jXLSXPanel.add(jScrollPane1);
      jScrollPane1.setBounds(10, 20, 370, 40);

      jLabel5.setFont(new Font("Tahoma", 1, 11));
      jLabel5.setText("Send this message to Verifier:-");
      jXLSXPanel.add(jLabel5);
      jLabel5.setBounds(10, 0, 210, 20);

      jLabel6.setFont(new Font("Tahoma", 1, 11)); // NOI18N
      jXLSXPanel.add(jLabel6);
      jLabel6.setBounds(270, 0, 410, 20);

      // Read-only red text area used for validation and server errors in the upload dialog; it is
      // cleared before each run.
      jRunLabel.setEditable(false);
      jRunLabel.setColumns(20);
      jRunLabel.setFont(new Font("Tahoma", Font.PLAIN, 12)); // NOI18N
      jRunLabel.setForeground(new Color(255, 0, 51));
      jRunLabel.setLineWrap(true);
      jRunLabel.setRows(5);
      jRunLabel.setAutoscrolls(false);
      jRunLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      jRunLabel.setOpaque(false);
      jScrollPane2.setViewportView(jRunLabel);

      jXLSXPanel.add(jScrollPane2);
      jScrollPane2.setBounds(10, 80, 670, 40);

      jLabel8.setFont(new Font("Tahoma", 1, 11)); // NOI18N
      jLabel8.setText("Upload feedback");
      jXLSXPanel.add(jLabel8);
      jLabel8.setBounds(10, 60, 220, 20);

      jButton8.setIcon(new ImageIcon(getClass().getResource("/images/xlsx-16.png"))); // NOI18N
      jButton8.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jButton8MouseReleased(evt);
         }
      });
      jXLSXPanel.add(jButton8);
      jButton8.setBounds(230, 0, 30, 20);

      // Both upload toggles start with the unchecked icon, matching XLSX_UPLOAD_COLS1 and
      // XLSX_UPLOAD_COLS2 being false.
      jButton5.setIcon(new ImageIcon(getClass().getResource("/images/checkbox.png"))); // NOI18N
      jButton5.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jButton5MouseReleased(evt);
         }
      });
      jXLSXPanel.add(jButton5);
      jButton5.setBounds(15, 130, 30, 24);

      jButton6.setIcon(new ImageIcon(getClass().getResource("/images/checkbox.png"))); // NOI18N
      jButton6.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jButton6MouseReleased(evt);
         }
      });
      jXLSXPanel.add(jButton6);
      jButton6.setBounds(300, 130, 30, 24);

      jLabel11.setFont(new Font("Tahoma", 3, 11)); // NOI18N
      jLabel11.setText("Excel Workbook Sheet(s)");
      jXLSXPanel.add(jLabel11);
      jLabel11.setBounds(50, 130, 190, 20);

      jLabel12.setFont(new Font("Tahoma", 3, 11)); // NOI18N
      jLabel12.setText("Template Columns");
      jXLSXPanel.add(jLabel12);
      jLabel12.setBounds(340, 130, 330, 20);

      // Content of the download-criteria dialog: run button, option checkboxes, the target label,
      // and the column table with its toggle.
      jXLSXDownloadPanel.setPreferredSize(new Dimension(400, 300));
      jXLSXDownloadPanel.setLayout(null);

      GroupLayout jXLSXDownloadPanel1Layout = new GroupLayout(jXLSXDownloadPanel1);
      jXLSXDownloadPanel1.setLayout(jXLSXDownloadPanel1Layout);
      jXLSXDownloadPanel1Layout.setHorizontalGroup(
         jXLSXDownloadPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGap(0, 210, Short.MAX_VALUE)
      );
      jXLSXDownloadPanel1Layout.setVerticalGroup(
         jXLSXDownloadPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGap(0, 290, Short.MAX_VALUE)
      );

      jXLSXDownloadPanel.add(jXLSXDownloadPanel1);
      jXLSXDownloadPanel1.setBounds(20, 130, 210, 290);

      jRunDownload.setIcon(new ImageIcon(getClass().getResource("/images/download_xlsx.png"))); // NOI18N
      jRunDownload.setText("Run Download");
      jRunDownload.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jRunDownloadMouseReleased(evt);
         }
      });
      jXLSXDownloadPanel.add(jRunDownload);
      jRunDownload.setBounds(20, 10, 170, 40);

      // Starts disabled, but cusRepDownload still reads its state and jCusRepsItemStateChanged
      // still restores it from the saved report settings.
      jRemNonMatched.setText("Remove Non Matched Rows");
      jRemNonMatched.setEnabled(false);
      jXLSXDownloadPanel.add(jRemNonMatched);
      jRemNonMatched.setBounds(240, 60, 190, 23);

      jCusRepsExist.setText("Populate existing tabs only");
      jXLSXDownloadPanel.add(jCusRepsExist);
      jCusRepsExist.setBounds(20, 60, 200, 20);

      // Placeholder text; jCusRepDownloadMouseReleased replaces it with the target path and an
      // EXISTS or NOT EXISTS tag before the dialog opens.
      jLabel10.setText("jLabel10");
      jXLSXDownloadPanel.add(jLabel10);
      jLabel10.setBounds(230, 20, 520, 20);

      jButton9.setIcon(new ImageIcon(getClass().getResource("/images/checkbox.png"))); // NOI18N
      jButton9.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jButton9MouseReleased(evt);
         }
      });
      jXLSXDownloadPanel.add(jButton9);
      jButton9.setBounds(15, 112, 30, 24);

      // Checked by default; jRunDownloadMouseReleased turns it into the "Y" or "N"
      // AUTOSIZE_COLUMNS flag.
      jAutosizeCols.setSelected(true);
      jAutosizeCols.setText("Automatically Size Columns");
      jXLSXDownloadPanel.add(jAutosizeCols);
      jAutosizeCols.setBounds(20, 80, 180, 23);
      jXLSXDownloadPanel.add(jReportParms);
      jReportParms.setBounds(230, 0, 250, 20);

      // Hidden, yet its text is saved, restored per report and sent as the report parameters.
      jReportParms.setVisible(false);
      jPreserveStyles.setSelected(true);
      jPreserveStyles.setText("Preserve Styles");
      jXLSXDownloadPanel.add(jPreserveStyles);
      jPreserveStyles.setBounds(240, 80, 140, 23);

      // Closing disposes only this frame; the loader window that opened it is untouched.
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      setIconImage(new ImageIcon(getClass().getResource("/images/users.png")).getImage());
      getContentPane().setLayout(null);

      // Starts disabled and hidden; runUpload turns it back on after each reply. The mouse handler
      // checks isEnabled itself, since a MouseListener on a disabled button is still called.
      jRunUpload.setIcon(new ImageIcon(getClass().getResource("/images/upload_db.png"))); // NOI18N
      jRunUpload.setText("Run Upload");
      jRunUpload.setEnabled(false);
      jRunUpload.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jRunUploadMouseReleased(evt);
         }
      });
      jRunUpload.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent evt) {
            jRunUploadActionPerformed(evt);
         }
      });
      getContentPane().add(jRunUpload);
      jRunUpload.setBounds(500, 490, 190, 40);

      jOpenFile.setFont(jOpenFile.getFont().deriveFont(jOpenFile.getFont().getSize()+3f));
      getContentPane().add(jOpenFile);
      jOpenFile.setBounds(20, 280, 380, 30);

      jLabel1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
      jLabel1.setText("Select Text/xlsx File to upload:-");
      getContentPane().add(jLabel1);
      jLabel1.setBounds(20, 260, 310, 20);

      jButton1.setIcon(new ImageIcon(getClass().getResource("/images/open.png"))); // NOI18N
      jButton1.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jButton1MouseReleased(evt);
         }
      });
      getContentPane().add(jButton1);
      jButton1.setBounds(400, 280, 40, 30);

      jSheets.setFont(jSheets.getFont().deriveFont(jSheets.getFont().getSize()+3f));
      // Placeholder models from the form designer; every combo is cleared and refilled with
      // ComboData items before use.
      jSheets.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
      jSheets.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent evt) {
            jSheetsItemStateChanged(evt);
         }
      });
      getContentPane().add(jSheets);
      jSheets.setBounds(490, 280, 280, 30);

      jLabel2.setFont(new Font("Tahoma", 1, 11)); // NOI18N
      jLabel2.setText("xlsx Sheets");
      getContentPane().add(jLabel2);
      jLabel2.setBounds(490, 260, 150, 20);

      // Gap sizes again only match setBounds for the panel that hosts the sample grid.
      GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
      jPanel1.setLayout(jPanel1Layout);
      jPanel1Layout.setHorizontalGroup(
         jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGap(0, 760, Short.MAX_VALUE)
      );
      jPanel1Layout.setVerticalGroup(
         jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGap(0, 130, Short.MAX_VALUE)
      );

      getContentPane().add(jPanel1);
      jPanel1.setBounds(20, 350, 760, 130);

      jLabel13.setFont(new Font("Tahoma", 1, 11)); // NOI18N
      jLabel13.setText("Online Workbooks:");
      getContentPane().add(jLabel13);
      jLabel13.setBounds(20, 50, 170, 20);

      jLabel7.setFont(new Font("Tahoma", 1, 11)); // NOI18N
      jLabel7.setForeground(new Color(204, 0, 0));
      jLabel7.setText("File Data Sample:");
      getContentPane().add(jLabel7);
      jLabel7.setBounds(20, 330, 220, 20);

      jTemplates.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
      jTemplates.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
      jTemplates.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent evt) {
            jTemplatesItemStateChanged(evt);
         }
      });
      getContentPane().add(jTemplates);
      jTemplates.setBounds(490, 70, 350, 30);

      jLabel14.setFont(new Font("Tahoma", 1, 11));
      jLabel14.setText("Delimit/xlsx Templates");
      getContentPane().add(jLabel14);
      jLabel14.setBounds(490, 50, 220, 20);

      jWorkbooks.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
      jWorkbooks.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
      jWorkbooks.setOpaque(false);
      jWorkbooks.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent evt) {
            jWorkbooksItemStateChanged(evt);
         }
      });
      getContentPane().add(jWorkbooks);
      jWorkbooks.setBounds(20, 70, 380, 30);

      // Generate Template starts disabled.
      jCreateTemplate.setText("Generate Template");
      jCreateTemplate.setEnabled(false);
      jCreateTemplate.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jCreateTemplateMouseReleased(evt);
         }
      });
      getContentPane().add(jCreateTemplate);
      jCreateTemplate.setBounds(750, 0, 130, 30);

      // Opens the staging view for the selected workbook and template.
      jViewUploads.setIcon(new ImageIcon(getClass().getResource("/images/view_uploads.png"))); // NOI18N
      jViewUploads.setText("View Uploads");
      jViewUploads.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jViewUploadsMouseReleased(evt);
         }
      });
      getContentPane().add(jViewUploads);
      jViewUploads.setBounds(260, 0, 140, 30);

      jCusReps.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
      jCusReps.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
      jCusReps.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent evt) {
            jCusRepsItemStateChanged(evt);
         }
      });
      getContentPane().add(jCusReps);
      jCusReps.setBounds(20, 170, 380, 30);

      // The custom-report combo; its "Select...." placeholder has an empty value that every
      // handler treats as no choice.
      jLabel3.setText("<html><b>Select download to merge with xlsx template file:-</b><br>1. Select 'Default Download' to create.</html>"); // NOI18N
      getContentPane().add(jLabel3);
      jLabel3.setBounds(20, 120, 330, 50);

      // Resolves the download target and then opens the download-criteria dialog in the
      // background.
      jCusRepDownload.setIcon(new ImageIcon(getClass().getResource("/images/download_xlsx.png"))); // NOI18N
      jCusRepDownload.setText("<html>Download data<br>to xlsx</html>");
      jCusRepDownload.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jCusRepDownloadMouseReleased(evt);
         }
      });
      getContentPane().add(jCusRepDownload);
      jCusRepDownload.setBounds(720, 120, 160, 40);
      // Target for downloads: an xlsx file, a folder, or empty for the workbook's current
      // directory, as jCusRepDownloadMouseReleased resolves it.
      getContentPane().add(jTemplateFile);
      jTemplateFile.setBounds(490, 170, 350, 30);

      jButton2.setIcon(new ImageIcon(getClass().getResource("/images/open.png"))); // NOI18N
      jButton2.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jButton2MouseReleased(evt);
         }
      });
      getContentPane().add(jButton2);
      jButton2.setBounds(840, 170, 40, 30);

      jLabel4.setText("<html><b>Use xlsx file or select folder:-</b><br>1. Leave empty to create  new xlsx file<br>2. Select a folder to create xlsx file in</html>"); // NOI18N
      getContentPane().add(jLabel4);
      jLabel4.setBounds(490, 120, 230, 50);

      jButton3.setIcon(new ImageIcon(getClass().getResource("/images/xlsx-16.png"))); // NOI18N
      jButton3.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jButton3MouseReleased(evt);
         }
      });
      getContentPane().add(jButton3);
      jButton3.setBounds(460, 170, 30, 30);

      // Shown only for Excel templates; opens the upload-criteria dialog through a background
      // task.
      jXLSXUpload.setIcon(new ImageIcon(getClass().getResource("/images/xlsx-16.png"))); // NOI18N
      jXLSXUpload.setText("Upload Workbook");
      jXLSXUpload.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jXLSXUploadMouseReleased(evt);
         }
      });
      getContentPane().add(jXLSXUpload);
      jXLSXUpload.setBounds(470, 270, 170, 40);

      jCapture.setIcon(new ImageIcon(getClass().getResource("/images/screencapture.png"))); // NOI18N
      jCapture.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jCaptureMouseReleased(evt);
         }
      });
      getContentPane().add(jCapture);
      jCapture.setBounds(840, 503, 40, 30);

      jButton7.setIcon(new ImageIcon(getClass().getResource("/images/xlsx-16.png"))); // NOI18N
      jButton7.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jButton7MouseReleased(evt);
         }
      });
      getContentPane().add(jButton7);
      jButton7.setBounds(210, 250, 30, 30);

      jUploadMsg2.setColumns(20);
      jUploadMsg2.setRows(5);
      jScrollPane3.setViewportView(jUploadMsg2);

      getContentPane().add(jScrollPane3);
      jScrollPane3.setBounds(100, 490, 390, 40);

      jLabel9.setFont(new Font("Tahoma", 1, 11)); // NOI18N
      jLabel9.setHorizontalAlignment(SwingConstants.RIGHT);
      jLabel9.setText("<html>Message to<br>Verifier</html>");
      jLabel9.setVerticalAlignment(SwingConstants.TOP);
      getContentPane().add(jLabel9);
      jLabel9.setBounds(20, 490, 70, 40);

      // The three separators are titled, colored boxes drawn behind the controls; in a null
      // layout, components added later are lower in the z-order, so adding them last keeps them
      // underneath.
      jSeparator1.setBackground(new Color(237, 242, 252));
      jSeparator1.setBorder(BorderFactory.createTitledBorder(null, "Upload", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), new Color(51, 102, 255))); // NOI18N
      jSeparator1.setFont(new Font("Tahoma", Font.PLAIN, 14)); // NOI18N
      jSeparator1.setOpaque(true);
      getContentPane().add(jSeparator1);
      jSeparator1.setBounds(10, 240, 880, 300);

      jSeparator2.setBackground(new Color(241, 253, 241));
      jSeparator2.setBorder(BorderFactory.createTitledBorder(null, "Download", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), new Color(51, 102, 255))); // NOI18N
      jSeparator2.setOpaque(true);
      getContentPane().add(jSeparator2);
      jSeparator2.setBounds(10, 110, 880, 130);

      jSeparator3.setBorder(BorderFactory.createTitledBorder(null, "Select workbook and template", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", 0, 11), new Color(51, 102, 255))); // NOI18N
      getContentPane().add(jSeparator3);
      jSeparator3.setBounds(10, 30, 880, 80);

      // Opens the workbook's main page through callBrowser.
      jBrowser.setIcon(new ImageIcon(getClass().getResource("/images/chrome-16.png"))); // NOI18N
      jBrowser.setText("Load Workbook");
      jBrowser.setToolTipText("");
      jBrowser.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jBrowserMouseReleased(evt);
         }
      });
      getContentPane().add(jBrowser);
      jBrowser.setBounds(490, 0, 150, 30);

      // Opens the workbook's current directory in the system file manager.
      jExplorer.setIcon(new ImageIcon(getClass().getResource("/images/explorer.png"))); // NOI18N
      jExplorer.addMouseListener(new MouseAdapter() {
         public void mouseReleased(MouseEvent evt) {
            jExplorerMouseReleased(evt);
         }
      });
      getContentPane().add(jExplorer);
      jExplorer.setBounds(20, 0, 40, 30);

      // pack() has little effect with null layouts; the constructor sets the real bounds
      // afterwards.
      pack();
   }// </editor-fold>//GEN-END:initComponents

   /**
    * Confirms, then sends CSV_NAME in the background; the button is disabled while the task runs,
    * and runUpload re-enables it.
    */
   private void jRunUploadMouseReleased(MouseEvent evt)//GEN-FIRST:event_jRunUploadMouseReleased
   {//GEN-HEADEREND:event_jRunUploadMouseReleased
      // Needed because the mouse listener still fires while the button is disabled, for example
      // during a running upload.
      if (jRunUpload.isEnabled())
      {
         int result = JOptionPane.showConfirmDialog(null, 
                 "Sure to upload file data?", "Load data", 
                 JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);   
         if (result == JOptionPane.OK_OPTION)
         {
            this.doRunTask = new RunTask();
            this.doRunTask.filepath = this.CSV_NAME;
            this.doRunTask.whatToRun = "runUpload";
            this.doRunTask.execute();
            jRunUpload.setEnabled(false);
            this.PROGRESS.showProgress("Loading data. Please wait..");
         }
      }
   }//GEN-LAST:event_jRunUploadMouseReleased
   
   /**
    * Upload of a single delimited file: prepares the upload file from CSV_FILE, posts it to the
    * staging load action with the message from jUploadMsg2, and shows the server's reply. Runs on
    * the RunTask thread.
    */
   public void runUpload(String CSV_FILE)
   {
      try
      {
         // Fields used here: [0] template id, [1] sheet number, [3] delimiter, [5] compression
         // flag, [6] batch flag.
         String[] split = getTemplateSplit(); 
         // Receives the same split[5] flag that picks the file name below, so the name sent
         // matches the flag given here.
         DELIMIT_DATA.generateUploadFile(CSV_FILE, 1, split[3], split[5]);
         String workbook_id = ((ComboData) jWorkbooks.getSelectedItem()).value;
         // "Y" in field 5 switches the name sent from upload.dat to upload.gz.
         String upl_file = "upload.dat";
         if (split[5].equals("Y"))
            upl_file = "upload.gz";
         String for_batch = "";
         // "Y" in field 6 turns the action name into load_to_staging_for_batch.
         if (split[6].equals("Y"))
            for_batch = "_for_batch";
         // DBRunUpdate is static and returns a reader over the server reply, or null, in which
         // case nothing is shown and only the button is re-enabled.
         BufferedReader br = DelimitFileData.DBRunUpdate(upl_file, "load_to_staging"+for_batch, 1, 
                 jUploadMsg2.getText(), split[0], workbook_id, split[1],
                 this.jOpenFile.getText());
         if (br != null)
         {
            // The whole reply is gathered with line breaks kept, so multi-line server messages
            // appear intact in the dialog.
            String line = "";
            String msg = "";
            while ((line = br.readLine()) != null)
               msg += line+"\n";
            // Replies starting with ERROR are shown as errors and re-enable the button; any other
            // reply is treated as success and opens the staging view for the template's sheet.
            if (msg.startsWith("ERROR"))
            {
               System.out.println(msg);
               JOptionPane.showMessageDialog(null, msg, "Error...", JOptionPane.ERROR_MESSAGE);
               jRunUpload.setEnabled(true);
            }
            else
            {
               JOptionPane.showMessageDialog(null, msg, "Upload Results...", JOptionPane.INFORMATION_MESSAGE);
               callBrowser(workbook_id, split[1], "staging");
            }

         }
         // Runs on every path that did not throw, including a null reader.
         jRunUpload.setEnabled(true);
      } catch(Exception ex){
         this.setCursor(null);
         PROGRESS.terminate();
         Global.logMessage(DelimitExcelUploadDownload.class
               .getName() + " ERROR: " + ex.toString(), "");
         System.out.println("Over here...");
         JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      } 
   }
   
   /**
    * Upload step of the workbook flow, called by startUpload after the selected sheets were
    * written to fileName; it does not build the file itself and uses the jUploadMsg text from the
    * upload dialog.
    */
   public void runUploadWB(String fileName)
   {
      try
      {
         String[] split = getTemplateSplit(); 
         String workbook_id = ((ComboData) jWorkbooks.getSelectedItem()).value;
         String for_batch = "";
         // Same field 6 rule as runUpload: "Y" uses the load_to_staging_for_batch action.
         if (split[6].equals("Y"))
            for_batch = "_for_batch";
         BufferedReader br = DelimitFileData.DBRunUpdate(fileName, "load_to_staging"+for_batch, 1, 
                 jUploadMsg.getText(), split[0], workbook_id, split[1],
                 this.jOpenFile.getText());
         if (br != null)
         {
            String line = "";
            String msg = "";
            while ((line = br.readLine()) != null)
               msg += line+"\n";
            // On an ERROR reply the message goes to jRunLabel and the upload dialog stays open for
            // another try.
            if (msg.startsWith("ERROR"))
               jRunLabel.setText(msg);
            else
            {
               // On success the progress dialog and DLG are closed before the result message and
               // the staging view are shown.
               PROGRESS.terminate();
               DLG.dispose();
               JOptionPane.showMessageDialog(null, msg, "Upload Results...", JOptionPane.INFORMATION_MESSAGE);
               callBrowser(workbook_id, split[1], "staging");
            }

         }
      } catch(Exception ex){
         Global.logMessage(DelimitExcelUploadDownload.class
               .getName() + " ERROR: " + ex.toString(), "");
      } 
   }
   
   private void jRunUploadActionPerformed(ActionEvent evt)//GEN-FIRST:event_jRunUploadActionPerformed
   {//GEN-HEADEREND:event_jRunUploadActionPerformed

   }//GEN-LAST:event_jRunUploadActionPerformed

   /**
    * Picks the file to upload. Excel templates then show the Upload Workbook button, csv templates
    * load the xlsx sheet list in the background, and other types check headers at once on the
    * event thread.
    */
   private void jButton1MouseReleased(MouseEvent evt)//GEN-FIRST:event_jButton1MouseReleased
   {//GEN-HEADEREND:event_jButton1MouseReleased
      try
      {
         
         this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         // The system look and feel applies to components created after this call, including the
         // chooser below.
         javax.swing.UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
         String workbook_id = ((ComboData) jWorkbooks.getSelectedItem()).value;
         String CURRENT_DIR = "";
         // Clears the previous file and hides its sample grid and run controls before anything new
         // is chosen.
         jOpenFile.setText("");
         jPanel1.setVisible(false);
         jLabel7.setVisible(false);
         jRunUpload.setVisible(false);
         jLabel9.setVisible(false);
         jScrollPane3.setVisible(false);
         // Each workbook remembers its own last folder.
         CURRENT_DIR = Global.getCurrentDirGlobal(workbook_id);
         System.out.println(CURRENT_DIR);
         // Field 2 of the template decides the flow: "Excel", "csv", or anything else for plain
         // delimited text.
         String[] split = getTemplateSplit();        
         JFileChooser fc = new JFileChooser();
         // With the accept-all filter turned off, Excel and csv templates offer only xlsx and xlsm
         // files.
         fc.setAcceptAllFileFilterUsed(false);
         fc.setCurrentDirectory(new File(CURRENT_DIR));
         if (split[2].equals("Excel") || split[2].equals("csv"))
         {
            fc.addChoosableFileFilter(new FileNameExtensionFilter("Spreadsheets",
                         "xlsx", "xlsm"));
         }
         fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
         if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
         {
            
            File file = fc.getSelectedFile();
            jOpenFile.setText(file.getAbsolutePath());
            this.FILE_NAME = file.getAbsolutePath();            
            CURRENT_DIR = this.FILE_NAME;
            // Keeps the folder up to and including the last backslash, then doubles every
            // backslash before saving: C:\data\in.xlsx becomes "C:\\data\\". A path without a
            // backslash gives an empty string.
            CURRENT_DIR = CURRENT_DIR.substring(0, CURRENT_DIR.lastIndexOf("\\")+1).replace("\\", "\\\\");
            Global.savePathGlobal(CURRENT_DIR, workbook_id);
            System.out.println("split[2]="+split[2]);
            if (split[2].equals("Excel"))
            {
               jXLSXUpload.setVisible(true);
            }
            else if (split[2].equals("csv"))
            {
               // csv templates read the sheet names of the chosen workbook; picking a sheet then
               // runs generateCSV.
               this.doRunTask = new RunTask();         
               this.doRunTask.filepath = this.FILE_NAME;
               this.doRunTask.whatToRun = "loadSheet";
               this.doRunTask.execute();  
               jSheets.setVisible(true);
               this.PROGRESS.showProgress("Loading workbook sheets...");
            } else {
               // Plain delimited files are checked against the template headers directly; only a
               // passing file shows the sample grid and the run controls.
               boolean hasErrors = validate_headers(split, this.FILE_NAME);
               if (hasErrors)
               {
                  jLabel7.setVisible(false);
                  jPanel1.setVisible(false);
                  jRunUpload.setVisible(false);
                  jLabel9.setVisible(false);
                  jScrollPane3.setVisible(false);
               } else {
                  jLabel7.setVisible(true);
                  jPanel1.setVisible(true);
                  jRunUpload.setVisible(true);
                  jLabel9.setVisible(true);
                  jScrollPane3.setVisible(true);
               }
            }
         }
         this.setCursor(null);
      } catch (Exception ex)
      {
         this.setCursor(null);
         Global.logMessage(DelimitExcelUploadDownload.class
               .getName() + " ERROR: " + ex.toString(), "");
         JOptionPane.showMessageDialog(null, "xERROR: "+ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }


   }//GEN-LAST:event_jButton1MouseReleased

   /**
    * Compares row 1 of filename with the template's header line, both split on the delimiter in
    * field 3, and returns true on any mismatch after showing it to the user. On success it sets
    * CSV_NAME to filename and fills the sample grid.
    */
   private boolean validate_headers(String[] split, String filename) throws Exception
   {
      // "N" asks for headers without column ids.
      String headers = getTemplateHeaders(split[0], ((ComboData) jWorkbooks.getSelectedItem()).value, "N"); 
      String fileHeaders = getFileHeaders(filename, split[3]); 
      // The delimiter is taken literally; split drops trailing empty items, so a line ending
      // with the delimiter gives no extra column.
      String[] splitFileHeaders = fileHeaders.split(java.util.regex.Pattern.quote(split[3]));
      String[] splitHeaders = headers.split(java.util.regex.Pattern.quote(split[3]));
      boolean hasErrors = false;
      // A count mismatch lists the expected headers numbered from 1; template "ID,Name,Qty"
      // against file "ID,Name" shows 2 against 3 with "1. ID", "2. Name", "3. Qty".
      if (splitHeaders.length != splitFileHeaders.length)  
      {
         String[] newArr = new String[splitHeaders.length];
         for (int xx = 0; xx < splitHeaders.length; xx++)
            newArr[xx] = (xx+1)+". "+splitHeaders[xx];
         // The input dialog is used only as a list viewer; whatever the user picks has no effect.
         JOptionPane.showInputDialog(null, 
               "ERROR: The file column count ("+splitFileHeaders.length+") and the template column count ("+splitHeaders.length+") are not equal.\nPlease make sure that row 1 in the file has the following header labels:-",
               "Required Headers", JOptionPane.QUESTION_MESSAGE, null,
               newArr, newArr[0]);
         hasErrors = true;
      }
      if (!hasErrors)
      {
         // The if below is the whole loop body; the first column that fails stops the scan.
         for (int k = 0; k < splitFileHeaders.length; k++)
         if (!splitFileHeaders[k].trim().startsWith(splitHeaders[k])) 
         {
              // The counts are known to be equal here, so pairing each template header with the
              // file header at the same index stays in range.
              String[] newArr = new String[splitHeaders.length];
              for (int xx = 0; xx < splitHeaders.length; xx++)
                 newArr[xx] = (xx+1)+". "+splitHeaders[xx]+"-->"+splitFileHeaders[xx];
              JOptionPane.showInputDialog(null, 
              "ERROR: Column: "+(k+1)+". The template header ("+splitHeaders[k]+") does not match the file header ("+splitFileHeaders[k]+")\n"+
                 "Please make sure that row 1 in the file matches the template headers: Template-->File:-\n",
                 "Headers mismatch", JOptionPane.QUESTION_MESSAGE, null,
                 newArr, newArr[k]);
              hasErrors = true;
              break;
         }
         if (!hasErrors)
         {
            this.CSV_NAME = filename;
            // Fills the grid from the file using the argument 50 and the template delimiter.
            DELIMIT_DATA.populateGrid(filename, 50, split[3]);     
            System.out.println("data_type="+split[2]);       
         }
      }
      return hasErrors;
   }

   /**
    * A sheet pick converts that sheet in the background through generateCSV, which also runs the
    * header check.
    */
   private void jSheetsItemStateChanged(ItemEvent evt)//GEN-FIRST:event_jSheetsItemStateChanged
   {//GEN-HEADEREND:event_jSheetsItemStateChanged
      try
      {
         // removeAllItems and re-adding fire DESELECTED events; they are skipped here, so the cast
         // below always sees a selected item.
         if (evt.getStateChange() != ItemEvent.SELECTED)
            return;
         // The "Select...." placeholder has an empty value and starts nothing; it is also selected
         // automatically when getSheets adds it first.
         if (!((ComboData) jSheets.getSelectedItem()).value.equals(""))
         {
            jSheets.hidePopup();
            String val = ((ComboData) jSheets.getSelectedItem()).value;
            System.out.println("val=" + val);
            this.doRunTask = new RunTask();
            this.doRunTask.filepath = this.FILE_NAME;
            this.doRunTask.whatToRun = "generateCSV";
            // Sheet values are numeric strings; a non-number throws NumberFormatException, which
            // the catch reports.
            this.doRunTask.sheetno = Integer.parseInt(val);
            this.doRunTask.execute();
            this.PROGRESS.showProgress("Loading sheet into grid. Please wait..");
         }
      } catch(Exception ex){
         Global.logMessage(DelimitExcelUploadDownload.class
               .getName() + " ERROR: " + ex.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: "+ex.toString(), "Error...", 
                 JOptionPane.ERROR_MESSAGE);
      }
   
   }//GEN-LAST:event_jSheetsItemStateChanged

   /**
    * A template pick shows the workbook controls and reloads the custom-report list for that
    * workbook and template, preselecting the report last used, then saves the new selection.
    */
   private void jTemplatesItemStateChanged(
         ItemEvent evt)//GEN-FIRST:event_jTemplatesItemStateChanged
   {//GEN-HEADEREND:event_jTemplatesItemStateChanged
      try
      {
         if (evt.getStateChange() != ItemEvent.SELECTED)
            return;
         // Any earlier file choices belong to the old template and are cleared.
         jOpenFile.setText("");
         jTemplateFile.setText("");
         String val = ((ComboData) jTemplates.getSelectedItem()).value;
         if (!val.equals(""))
         {
            int sel_idx = 0;
            String lw = get_last_workbook();
            String cusrep_id = "";
            try
            {
               // The saved record is "workbook~#template~#report"; the third field is the report
               // id to preselect. split with -1 keeps empty trailing fields, and a record with
               // fewer fields is simply ignored.
               if (!lw.equals(""))
               {
                  String[] spl = lw.split("~#", -1);
                  cusrep_id = spl[2];
               }
            } catch (Exception e)
            {
            }
            String[] split = val.split("!");
            wb_sel(true);
            // Text templates hide the sheet list and the Upload Workbook button.
            if (split[2].equals("Text"))
            {
               sheet_sel(false);
            }
            URL url = null;
            URLConnection connection = null;

            try
            {
               // Report lines come back as "value~!name", and an ERROR line stops the list after
               // showing it.
               String wb = ((ComboData) jWorkbooks.getSelectedItem()).value;
               url = new URL(Global.URL
                     + "olwb_delimit.get_custom_reports?p_username=" + Global.USERNAME
                     + "&p_session_id=" + Global.SESSION_ID
                     + "&p_tab_pref=" + Global.TAB_PREF
                     + "&p_workbook_id=" + wb
                     + "&p_delimit_main_id=" + split[0]);
               connection = url.openConnection();
               connection.setRequestProperty("User-Agent",
                                             Global.USER_AGENT
               );
               BufferedReader input = new BufferedReader(new InputStreamReader(connection
                     .getInputStream(), "UTF-8"));
               jCusReps.removeAllItems();
               // The placeholder sits at index 0, so cnt, counted from 1, equals each report's
               // combo index; if the saved id matches the second line, sel_idx is 2.
               jCusReps.addItem(new ComboData("Select....", ""));
               try
               {
                  int cnt = 0;
                  String line;
                  while ((line = input.readLine()) != null)
                  {
                     if (line.startsWith("ERROR"))
                     {
                        Global.logMessage(DelimitExcelUploadDownload.class.getName() + line, "");
                        JOptionPane.showMessageDialog(null, line, "ERROR...", JOptionPane.ERROR_MESSAGE);
                        break;
                     }
                     ++cnt;
                     String[] spl = line.split("~!");
                     ComboData cd = new ComboData(spl[1], spl[0]);
                     jCusReps.addItem(cd);
                     if (cusrep_id.equals(spl[0]))
                        sel_idx = cnt;
                  }
               } finally
               {
                  input.close();
               }
               // A change of selection fires jCusRepsItemStateChanged, which restores that
               // report's saved settings.
               jCusReps.setSelectedIndex(sel_idx);
            } catch (Exception me)
            {
               Global.logMessage(DelimitExcelUploadDownload.class
                     .getName() + " ERROR: " + me.toString(), "");
               JOptionPane.showMessageDialog(null, "ERROR: " + me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
            }
            // The report combo always holds at least its placeholder here, so getSelectedItem is
            // not null.
            write_last_workbook(((ComboData) jWorkbooks.getSelectedItem()).value, 
                    val, ((ComboData) jCusReps.getSelectedItem()).value);
         } else
         {
            // The placeholder template hides everything that needs a template.
            wb_sel(false);
         }
         // Any template change hides the sample grid and run controls until a file is checked
         // again.
         jPanel1.setVisible(false);
         jLabel7.setVisible(false);
         jRunUpload.setVisible(false);
         jLabel9.setVisible(false);
         jScrollPane3.setVisible(false);
      } catch(Exception ex){
         Global.logMessage(DelimitExcelUploadDownload.class
                 .getName() + " ERROR: " + ex.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }
   }//GEN-LAST:event_jTemplatesItemStateChanged

   /**
    * A workbook pick reloads the template list from the server and preselects the template saved
    * last time, which in turn loads that template's reports.
    */
   private void jWorkbooksItemStateChanged(
           ItemEvent evt)//GEN-FIRST:event_jWorkbooksItemStateChanged
   {//GEN-HEADEREND:event_jWorkbooksItemStateChanged
      try
      {
         if (evt.getStateChange() != ItemEvent.SELECTED)
            return;
         String val = ((ComboData) jWorkbooks.getSelectedItem()).value;
         // Templates are generated for the chosen workbook.
         jCreateTemplate.setEnabled(!val.equals(""));
         if (!val.equals(""))
         {
            int sel_idx = 0;
            String lw = get_last_workbook();
            String template_id = "";
            try
            {
               if (!lw.equals(""))
               {
                  String[] spl = lw.split("~#", -1);
                  // Second field of the saved record is the full template value, compared against
                  // the value part of each template line.
                  template_id = spl[1];
               }
            } catch (Exception e)
            {
            }
            URL url = null;
            URLConnection connection = null;

            try
            {
               url = new URL(Global.URL
                                    + "olwb_delimit.get_templates?p_username=" + Global.USERNAME
                                    + "&p_session_id=" + Global.SESSION_ID
                                    + "&p_tab_pref=" + Global.TAB_PREF
                                    + "&p_workbook_id=" + val);
               connection = url.openConnection();
               connection.setRequestProperty("User-Agent",
                                             Global.USER_AGENT
               );
               BufferedReader input = new BufferedReader(new InputStreamReader(connection
                     .getInputStream(), "UTF-8"));
               // Clearing and adding the placeholder fires template events: the placeholder is
               // selected first with an empty value, so wb_sel(false) runs before the real list
               // arrives.
               jTemplates.removeAllItems();
               jTemplates.addItem(new ComboData("Select....", ""));
               try
               {
                  int cnt = 0;
                  String line;
                  while ((line = input.readLine()) != null)
                  {
                     if (line.startsWith("ERROR"))
                     {
                        Global.logMessage(DelimitExcelUploadDownload.class.getName() + line, "");
                        JOptionPane.showMessageDialog(null, line, "ERROR...", JOptionPane.ERROR_MESSAGE);
                        break;
                     }
                     ++cnt;
                     // Template lines are "value~!name", where value is the '!'-separated template
                     // record that getTemplateSplit later splits.
                     String[] spl = line.split("~!");
                     ComboData cd = new ComboData(spl[1], spl[0]);
                     jTemplates.addItem(cd);
                     if (template_id.equals(spl[0]))
                        sel_idx = cnt;
                  }
               } finally
               {
                  input.close();
               }
            } catch (Exception me)
            {
               Global.logMessage(DelimitExcelUploadDownload.class
                     .getName() + " ERROR: " + me.toString(), "");
               JOptionPane.showMessageDialog(null, "ERROR: " + me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
            }
            // Outside the fetch try, so it also runs after a failed fetch; index 0 keeps the
            // placeholder and fires nothing.
            jTemplates.setSelectedIndex(sel_idx);
         } else
         {
            // The workbook placeholder hides the template-dependent controls.
            wb_sel(false);
         }
         jPanel1.setVisible(false);
         jLabel7.setVisible(false);
         jRunUpload.setVisible(false);
         jLabel9.setVisible(false);
         jScrollPane3.setVisible(false);
      } catch(Exception ex){
         Global.logMessage(DelimitExcelUploadDownload.class
              .getName() + " ERROR: " + ex.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }

   }//GEN-LAST:event_jWorkbooksItemStateChanged
   
   /**
    * Returns only the first line of the get_headers reply, the template's header line joined by
    * its delimiter; it returns "" on an empty reply, and "" after an error dialog on any failure.
    */
   public String getTemplateHeaders(String id, String workbook_id, String with_col_id)
   {
      URL url = null;
      URLConnection connection = null;
      String line="";
      try
      {
         url = new URL(Global.URL
                            + "olwb_delimit.get_headers?p_id=" + id
                            + "&p_username=" + Global.USERNAME
                            + "&p_session_id=" + Global.SESSION_ID
                            + "&p_tab_pref=" + Global.TAB_PREF
                            + "&p_workbook_id=" + workbook_id
                            + "&p_with_col_id=" + with_col_id); 
         connection = url.openConnection();
         connection.setRequestProperty("User-Agent",
                                       Global.USER_AGENT
         );
         BufferedReader input = new BufferedReader(new InputStreamReader(connection
               .getInputStream(), "UTF-8"));
         String ret = "";
         try
         {
            if ((line = input.readLine()) != null)
            {
               ret = line;
            }
         } finally
         {
            input.close();
         }
         return ret;
      } catch (Exception me)
      {
         Global.logMessage(DelimitExcelUploadDownload.class
               .getName() + " ERROR: " + me.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
         return "";
      }
   }
   
   /**
    * Same one-line protocol as getTemplateHeaders, against the get_download_columns action.
    */
   public String getDownloadColumns(String id, String workbook_id, String with_col_id)
   {
      URL url = null;
      URLConnection connection = null;
      String line="";
      try
      {
         url = new URL(Global.URL
                            + "olwb_delimit.get_download_columns?p_id=" + id
                            + "&p_username=" + Global.USERNAME
                            + "&p_session_id=" + Global.SESSION_ID
                            + "&p_tab_pref=" + Global.TAB_PREF
                            + "&p_workbook_id=" + workbook_id
                            + "&p_with_col_id=" + with_col_id); 
         connection = url.openConnection();
         connection.setRequestProperty("User-Agent",
                                       Global.USER_AGENT
         );
         BufferedReader input = new BufferedReader(new InputStreamReader(connection
               .getInputStream(), "UTF-8"));
         String ret = "";
         try
         {
            if ((line = input.readLine()) != null)
            {
               ret = line;
            }
         } finally
         {
            input.close();
         }
         return ret;
      } catch (Exception me)
      {
         Global.logMessage(DelimitExcelUploadDownload.class
               .getName() + " ERROR: " + me.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
         return "";
      }
   }
   
   /**
    * Returns the first line of the file with every double quote removed, so "ID","Name" becomes
    * ID,Name; the delimiter argument is not read.
    */
   private String getFileHeaders(String filename, String delimit)
   {
      try
      {
         BufferedReader br = new BufferedReader(new FileReader(filename));
         String line = null;
         // The loop exits after reading one line; an empty file leaves line null, which throws on
         // replaceAll and ends in the error dialog with "".
         while ((line = br.readLine()) != null)
            break;
         br.close();
         line = line.replaceAll("\"","");
         return line;
      } catch(Exception me){
         Global.logMessage(DelimitExcelUploadDownload.class
               .getName() + " ERROR: " + me.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
         return "";
      }
   }

   /**
    * Static because jTemplates is static. Fields used: [0] template id, whose part before ';'
    * names the settings files, [1] sheet number, [2] type, [3] delimiter, [4] passed to
    * generateCSVMultiSheet, [5] and [6] upload flags, [7] base name of the downloaded xlsx. The
    * placeholder's empty value splits to one element, so callers that index past 0 throw.
    */
   public static String[] getTemplateSplit()
   {
      String tempVal = ((ComboData) jTemplates.getSelectedItem()).value; 
      String[] split = tempVal.split("!");
      return split;
   }

   /**
    * Needs a workbook; fills the template column grid and shows it in a modal dialog, whose
    * setVisible(true) blocks until the dialog is closed.
    */
   private void jCreateTemplateMouseReleased(MouseEvent evt)//GEN-FIRST:event_jCreateTemplateMouseReleased
   {//GEN-HEADEREND:event_jCreateTemplateMouseReleased
      try
      {
         String val = ((ComboData) jWorkbooks.getSelectedItem()).value;
         if (val.equals(""))
            JOptionPane.showMessageDialog(null, "Please select a workbook from the list", "Need a workbook selected...", JOptionPane.INFORMATION_MESSAGE);
         else {
            CREATE_TEMPLATE.populateGrid(val);
            
            DLG = new JDialog((JFrame) null, Global.SHORT_NAME + 
                         " - Download Master List", true);
            DLG.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            double width = screenSize.getWidth() - 100;
            double height = screenSize.getHeight() - 100;
            // Capped at 550 x 620, or the screen less 100 pixels.
            int w = Math.min((int) width, 550);
            int h = Math.min((int) height, 620);

            DLG.setBounds(0, 0, w, h);
            DLG.setLocationRelativeTo(null);    
            DLG.add(jTemplatePanel);
            DLG.setVisible(true);
         }      
      } catch(Exception ex){
         Global.logMessage(DelimitExcelUploadDownload.class
                 .getName() + " ERROR: " + ex.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }
      
   }//GEN-LAST:event_jCreateTemplateMouseReleased

   /**
    * Splits the typed path into folder and file name, lets the user choose another folder, and
    * rebuilds the path with the same name. C:\t\a.xlsx gives folder C:\t and name \a.xlsx; a bare
    * a.xlsx uses the current directory; an empty field uses SHORT_NAME plus " Template.xlsx".
    */
   private void jButton4MouseReleased(MouseEvent evt)//GEN-FIRST:event_jButton4MouseReleased
   {//GEN-HEADEREND:event_jButton4MouseReleased
     String str = jTemplateFN.getText();
     int lb = str.lastIndexOf("\\");
     String fn = "";
     String dir = "";
     if (lb > -1)
     {
        // The file part keeps its leading backslash, so joining it to the chosen folder needs no
        // extra separator.
        fn = str.substring(lb);
        dir = str.substring(0, lb);
     } else if (!str.equals(""))
     {
        dir = Global.getCurrentDir();
        fn = "\\" + str;
     } else
     {
        dir = Global.getCurrentDir();
        fn = "\\" + Global.SHORT_NAME + " Template.xlsx";
     }

     JFileChooser fc = new JFileChooser();
      fc.setAcceptAllFileFilterUsed(false);
      fc.setCurrentDirectory(new File(dir));
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if(fc.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION)
      {
         File file = fc.getSelectedFile();
         jTemplateFN.setText(file.getAbsolutePath()+fn);
      }
   }//GEN-LAST:event_jButton4MouseReleased

   /**
    * After confirming, runs createTemplate for row 0 and for every row marked "Y", using the id
    * before the first '!' in column 2 of each row.
    */
   private void jTemplateDLMouseReleased(MouseEvent evt)//GEN-FIRST:event_jTemplateDLMouseReleased
   {//GEN-HEADEREND:event_jTemplateDLMouseReleased
      int result = JOptionPane.showConfirmDialog(null, "Are you sure to create template?",
              "Create Template", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);   
      if (result == JOptionPane.YES_OPTION)
      {
         // The dialog is hidden, not disposed, before the templates are built.
         DLG.setVisible(false);
         String sel = "";
         try
         {
            int cnt = 0;
            int rows = CREATE_TEMPLATE.dBCOLMAP.getRowCount();
            for (int i = 0; i < rows; i++)
            {
               // Row 0 is always included; a row whose column 0 is null throws here and ends in
               // the error dialog.
               if (((String) CREATE_TEMPLATE.dBCOLMAP.getValueAt(i, 0)).equals("Y") || i == 0)
               {
                  ++cnt;
                  if (cnt > 1)
                     sel += ",";
                  sel += i;
                  String val = (String) CREATE_TEMPLATE.dBCOLMAP.getValueAt(i, 2);
                  String[] split = val.split("!");
                  // Every call writes the same file, so after the loop that file holds the last
                  // selected row's template.
                  createTemplate(split[0], 
                          ((ComboData) jWorkbooks.getSelectedItem()).value, "N");
               }           
            }

         } catch (Exception ex){
            Global.logMessage(XLSXLoader.class
                  .getName() + " ERROR: " + ex.toString(), "");
            JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
         }
      }   
   }//GEN-LAST:event_jTemplateDLMouseReleased

   /**
    * Builds an xlsx template from the get_headers_for_template reply: header cells in row 0 of the
    * "Data Validation" sheet, and list values in the "hidden" sheet with a dropdown validation on
    * each matching column. Returns the last line read, which is null once the reply is read to the
    * end, or "" after an error dialog.
    */
   private String createTemplate(String id, String workbook_id, String with_col_id)
   {
      URL url = null;
      URLConnection connection = null;
      String line="";
      try
      {
         url = new URL(Global.URL
                            + "olwb_delimit.get_headers_for_template?p_id=" + id
                            + "&p_username=" + Global.USERNAME
                            + "&p_session_id=" + Global.SESSION_ID
                            + "&p_tab_pref=" + Global.TAB_PREF
                            + "&p_workbook_id=" + workbook_id
                            + "&p_with_col_id=" + with_col_id); 
         connection = url.openConnection();
         connection.setRequestProperty("User-Agent",
                                       Global.USER_AGENT
         );
         BufferedReader input = new BufferedReader(new InputStreamReader(connection
               .getInputStream(), "UTF-8"));
        try {
           XSSFWorkbook workbook = new XSSFWorkbook();
           XSSFSheet sheet = workbook.createSheet("Data Validation");
           XSSFSheet hidden = workbook.createSheet("hidden");
           int i;
           int rowstart = 0;
           int colstart = 0;
           while ((line = input.readLine()) != null) 
           {   
              // "3_COL_HEAD=Qty" puts "Qty" in row 0, column 3 (column D); the number before the
              // first underscore is the column index.
              if (line.indexOf("_COL_HEAD=") > -1)
              {
                 // rowstart is never changed, so every header goes to row 0.
                 XSSFRow row = sheet.getRow(rowstart);
                 if (row == null) 
                    row = sheet.createRow(rowstart);
                 colstart = Integer.parseInt(line.substring(0, line.indexOf("_")));
                 XSSFCell cell = row.getCell(colstart);
                 if (cell == null)   
                     cell = row.createCell(colstart);       
                 cell.setCellValue(line.substring(line.indexOf("=")+1));
              } else if (line.indexOf("_COL_LOOKUPS=") > -1)
              {
                 // "2_COL_LOOKUPS=a~#b~#c" writes a, b and c into rows 0 to 2 of column 2 on the
                 // hidden sheet.
                 String[] lookups = line.substring(line.indexOf("=")+1).split("~#", -1);
                 colstart = Integer.parseInt(line.substring(0, line.indexOf("_")));
                 for (i= 0; i< lookups.length; i++) {
                    String name = lookups[i];
                    XSSFRow row = hidden.getRow(i);
                    if (row == null)
                        row = hidden.createRow(i);
                    XSSFCell cell = row.getCell(colstart);
                    if (cell == null)
                         cell = row.createCell(colstart);       
                    cell.setCellValue(name);
                 }
                 DataValidation dataValidation = null;
                 DataValidationConstraint constraint = null;
                 DataValidationHelper validationHelper = null;

                 
                 validationHelper = new XSSFDataValidationHelper(sheet);
                 // The validation covers rows 0 through 1000000 of that column on the visible
                 // sheet.
                 CellRangeAddressList addressList = new CellRangeAddressList(
                         0, 1000000, colstart, colstart);
                 String columnLetter = CellReference.convertNumToColString(colstart);
                 // For column 2 with three values the formula is hidden!$C$1:$C$3, matching the
                 // rows just written.
                 constraint = validationHelper.createFormulaListConstraint("hidden!$" +
                        columnLetter + "$1:$" + columnLetter + "$" + lookups.length);
                 dataValidation = validationHelper.createValidation(
                                                constraint, addressList);
                 dataValidation.setSuppressDropDownArrow(true);
                 dataValidation.setShowErrorBox(true);
                 sheet.addValidationData(dataValidation);                  
              }
           }
           // The file goes to the path in jTemplateFN, or to DropdownLists.xlsx when it is empty.
           FileOutputStream fileOut = new FileOutputStream(jTemplateFN.getText().equals("") ? "DropdownLists.xlsx" : jTemplateFN.getText());
           workbook.write(fileOut);
           fileOut.close();

         } finally {
            input.close();
         }
         return line;
      } catch (Exception me)
      {
         Global.logMessage(DelimitExcelUploadDownload.class
               .getName() + " ERROR: " + me.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
         return "";
      }
   }
   
   /**
    * Needs both a workbook and a template; opens the staging view for the template's sheet number.
    */
   private void jViewUploadsMouseReleased(MouseEvent evt)//GEN-FIRST:event_jViewUploadsMouseReleased
   {//GEN-HEADEREND:event_jViewUploadsMouseReleased
      String workbook_id = ((ComboData) jWorkbooks.getSelectedItem()).value;
      String tempVal = ((ComboData) jTemplates.getSelectedItem()).value; 
      if (workbook_id.equals("") || tempVal.equals(""))
         JOptionPane.showMessageDialog(null, "Please select a workbook and template", 
                                           "Workbook needed...", JOptionPane.INFORMATION_MESSAGE);
      else {
         String[] split = getTemplateSplit(); 
         callBrowser(workbook_id, split[1], "staging");
      }
   }//GEN-LAST:event_jViewUploadsMouseReleased

   /**
    * Remembers the selected report as last used, then loads its saved settings from
    * "<id>_cus_reports.txt", where id is the text before the first ';' of its value.
    */
   private void jCusRepsItemStateChanged(
           ItemEvent evt)//GEN-FIRST:event_jCusRepsItemStateChanged
   {//GEN-HEADEREND:event_jCusRepsItemStateChanged
      if (evt.getStateChange() != ItemEvent.SELECTED)
            return;
      String val = ((ComboData) jCusReps.getSelectedItem()).value;
      // The target file belongs to the previous report and is cleared even for the placeholder.
      jTemplateFile.setText("");
      if (!val.equals(""))
      {
         String[] split = val.split("~!");
         String[] split2 = split[0].split(";");
         try
         {
            write_last_workbook(((ComboData) jWorkbooks.getSelectedItem()).value, 
                    ((ComboData) jTemplates.getSelectedItem()).value, val);
            FileReader inputFile = new FileReader(split2[0]+"_cus_reports.txt");
            BufferedReader bufferReader = new BufferedReader(inputFile); 
            String line = "";
            String ret = "";
            if ((line = bufferReader.readLine()) != null)
            {
               ret = line;
            } 
            inputFile.close();
            if (!ret.equals(""))
            {
               // The record is "tabsExist~#targetFile~#remNonMatched~#parms", as cusRepDownload
               // and call_default_report write it; split with -1 keeps the empty parms field.
               String[] split3 = ret.split("~#", -1);
               if (split3[0].equals("Y"))
                  jCusRepsExist.setSelected(true);
               else
                  jCusRepsExist.setSelected(false);
               if (split3[2].equals("Y"))
                  jRemNonMatched.setSelected(true);
               else
                  jRemNonMatched.setSelected(false);
               jTemplateFile.setText(split3[1]);
               jReportParms.setText(split3[3]);
            } else
            {
               jTemplateFile.setText("");
               jReportParms.setText("");
            }
         } catch (Exception ex)
         {
            jTemplateFile.setText("");
            jReportParms.setText("");
         }
      }
   }//GEN-LAST:event_jCusRepsItemStateChanged

   /**
    * Resolves the download target from jTemplateFile, shows it in jLabel10 marked EXISTS or NOT
    * EXISTS, and opens the download-criteria dialog through a background task.
    */
   private void jCusRepDownloadMouseReleased(MouseEvent evt)//GEN-FIRST:event_jCusRepDownloadMouseReleased
   {//GEN-HEADEREND:event_jCusRepDownloadMouseReleased
      String val = ((ComboData) jWorkbooks.getSelectedItem()).value;
      String cusreps = ((ComboData) jCusReps.getSelectedItem()).value;
      // Runs before the report check, so with the template placeholder selected it throws before
      // any message is shown.
      String templ[] = getTemplateSplit();
      if (cusreps.equals(""))
           JOptionPane.showMessageDialog(null, "Please select a report from the list", 
                                            "Need a workbook selected...", JOptionPane.INFORMATION_MESSAGE);
      else {
         boolean isdir = false;
         boolean doRun = true;
         if (!jTemplateFile.getText().equals(""))
         {
            // An existing folder becomes the workbook's remembered directory, and the target
            // becomes folder\<field 7>.xlsx.
            isdir = new File(jTemplateFile.getText()).isDirectory();
            if (isdir)
            {
               Global.savePathGlobal((jTemplateFile.getText()+"\\").replace("\\", "\\\\"), val);
               jTemplateFile.setText(jTemplateFile.getText()+"\\"+templ[7]+".xlsx");
            } else {
               boolean isfile = new File(jTemplateFile.getText()).isFile();
               if (!isfile)
               {
                  // A missing .xlsx path keeps only its file name and moves it into the workbook's
                  // directory: D:\x\r.xlsx and r.xlsx both become <current dir>r.xlsx.
                  if (jTemplateFile.getText().toLowerCase().endsWith(".xlsx")) {
                     int lastslash = jTemplateFile.getText().lastIndexOf("\\");
                     if (lastslash == -1)
                        jTemplateFile.setText(Global.getCurrentDirGlobal(val)+
                                              jTemplateFile.getText());
                     else
                        jTemplateFile.setText(Global.getCurrentDirGlobal(val)+
                                              jTemplateFile.getText().substring(lastslash+1));
                  } else {
                     // Any other missing path is cut back to the text before its last backslash
                     // and offered as a folder to create; mkdir makes one level only, and a false
                     // result or a No answer stops the download.
                     int lastslash = jTemplateFile.getText().lastIndexOf("\\");
                     if (lastslash > -1)
                         jTemplateFile.setText(jTemplateFile.getText().substring(0, lastslash));
                     File f = new File(jTemplateFile.getText());
                     String save_jtt = f.getAbsolutePath();
                     int result = JOptionPane.showConfirmDialog(null, "Are you sure to create the folder '"+save_jtt+"'?", 
                             "Create Folder", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);   
                     if (result == JOptionPane.YES_OPTION)
                     {                    
                        boolean created = new File(save_jtt).mkdir();
                        if(!created){
                           System.out.print("Did not create the directory "+save_jtt);
                           doRun = false;
                        }
                        else{
                           System.out.print("Created the directory "+save_jtt);
                           Global.savePathGlobal((save_jtt+"\\").replace("\\", "\\\\"), val);
                           jTemplateFile.setText(save_jtt+"\\"+templ[7]+".xlsx");
                           isdir = true;
                        }
                     } else
                        doRun = false;
                  }
               }
            }
         }
         if (doRun)
         {
            // Three label cases: a file target, a folder target, or an empty field, which means
            // <current dir><field 7>.xlsx.
            if (!jTemplateFile.getText().equals("") && !isdir)
            {
               boolean isfile = new File(jTemplateFile.getText()).exists();
               String existsNote = "";
               if (isfile)
                  existsNote = "<b style=\"color:red\"> (EXISTS)</b>";
               else
                  existsNote = "<b style=\"color:green\"> (NOT EXISTS)</b>";
               jLabel10.setText("<html>Download to: <b style=\"color:black\">"+jTemplateFile.getText()+"</b> "+existsNote+"</html>");
            }
            else if (isdir)
            {
               boolean isfile = new File(jTemplateFile.getText()).exists();
               String existsNote = "";
               if (isfile)
                  existsNote = "<b style=\"color:red\"> (EXISTS)</b>";
               else
                  existsNote = "<b style=\"color:green\"> (NOT EXISTS)</b>";            
               jLabel10.setText("<html>Download to: <b style=\"color:black\">"+jTemplateFile.getText()+"</b>"+existsNote+"</html>");
            }
            else
            {
               boolean isfile = new File(Global.getCurrentDirGlobal(val)+templ[7]+".xlsx").exists();
               String existsNote = "";
               if (isfile)
                  existsNote = "<b style=\"color:red\"> (EXISTS)</b>";
               else
                  existsNote = "<b style=\"color:green\"> (NOT EXISTS)</b>";
               jLabel10.setText("<html>Download to: <b style=\"color:black\">"+Global.getCurrentDirGlobal(val)+templ[7]+".xlsx</b>"+existsNote+"</html>");
            }

            // The grid load runs in the background; XLSXDownloadMouseReleased closes the progress
            // dialog itself before opening the modal dialog.
            this.doRunTask = new RunTask();             
            this.doRunTask.whatToRun = "loadDownload";
            this.doRunTask.execute();    
            this.PROGRESS.showProgress("Loading download info. Please wait..");
         }
      }
   }//GEN-LAST:event_jCusRepDownloadMouseReleased
   
   /**
    * Runs on the RunTask thread: fills the download column grid for the workbook and target file,
    * marks rows saved as "Y" in "<report id>_download_colmap.txt", then opens the
    * download-criteria dialog.
    */
   private void XLSXDownloadMouseReleased()
   {
      try
      {
           String val = ((ComboData) jWorkbooks.getSelectedItem()).value;
           String cusreps = ((ComboData) jCusReps.getSelectedItem()).value;
           XLSX_DOWNLOAD.populateGrid(val, jTemplateFile.getText());
           String[] split = cusreps.split("~!");
           String[] split2 = split[0].split(";");
           try
           {
            FileReader inputFile = new FileReader(split2[0]+"_download_colmap.txt");
            BufferedReader bufferReader = new BufferedReader(inputFile); 
            String line = "";
            while ((line = bufferReader.readLine()) != null)
            {
                  // Lines are "row;Y" or "row;N"; only "Y" lines change the grid, so rows not
                  // listed keep the state populateGrid gave them.
                  String[] spl = line.split(";", -1);
                  if (spl[1].equals("Y"))
                     XLSX_DOWNLOAD.dBCOLMAP.setValueAt(spl[1], Integer.parseInt(spl[0]), 0);
            } 
            inputFile.close();
           } catch (IOException e)
           {
           }
           // Must come before setVisible: a modal dialog blocks this thread until it closes, so
           // done() would not run in time to close the progress dialog.
           this.PROGRESS.terminate();
           DLG = new JDialog((JFrame) null, "Select download criteria", true);
           DLG.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
           Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
           double width = screenSize.getWidth() - 100;
           double height = screenSize.getHeight() - 100;
           int w = Math.min((int) width, 700);
           int h = Math.min((int) height, 620);

           DLG.setBounds(0, 0, w, h);
           DLG.setLocationRelativeTo(null);    
           DLG.add(jXLSXDownloadPanel);
           DLG.setVisible(true);
         
      } catch(Exception ex){
            Global.logMessage(DelimitExcelUploadDownload.class
                    .getName() + " ERROR: " + ex.toString(), "");
            JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }
      
   }
   
   /**
    * Saves the report options, then runs the report: report id "0" downloads locally through
    * call_default_report, any other id opens the report page in the browser.
    */
   private void cusRepDownload()
   {
      try
      {
         String val = ((ComboData) jCusReps.getSelectedItem()).value;   
         if (!val.equals(""))
         {
            String[] split = val.split("~!");
            // The value's first part is "id;delimit_main_id;sheet_no", read as split2[0], [1] and
            // [2].
            String[] split2 = split[0].split(";");
            String tabsExist = "N";
            if (jCusRepsExist.isSelected())
               tabsExist = "Y";  
            String remNonMatched = "N";
            if (jRemNonMatched.isSelected())
               remNonMatched = "Y";
            try
            {
               // Writes the same four-field record that jCusRepsItemStateChanged reads; write
               // failures are ignored.
               FileWriter fw = new FileWriter(split2[0]+"_cus_reports.txt");
               fw.write(tabsExist+"~#"+jTemplateFile.getText()+"~#"+remNonMatched+"~#"+jReportParms.getText());
               fw.close();
            } catch (Exception e) {}
            String workbook_id = ((ComboData) jWorkbooks.getSelectedItem()).value;
            if (workbook_id.equals("") || val.equals(""))
               JOptionPane.showMessageDialog(null, "Please select a report download to run", 
                                                 "Dwnload needed...", JOptionPane.INFORMATION_MESSAGE);
            else {
               if (split2[0].equals("0"))
                  call_default_report(workbook_id, split2[2], split2[0], split2[1], tabsExist, remNonMatched);
               else   
                  callReportBrowser(workbook_id, split2[2], split2[0], split2[1], tabsExist, remNonMatched);
            }      
         }
      } catch(Exception ex){
            this.setCursor(null);
            Global.logMessage(DelimitExcelUploadDownload.class
                 .getName() + " ERROR: " + ex.toString(), "");
            JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Picks an xls, xlsx or xlsm file, or a folder, as the download target, and saves its parent
    * folder, doubled backslashes and all, as the workbook's directory.
    */
   private void jButton2MouseReleased(MouseEvent evt)//GEN-FIRST:event_jButton2MouseReleased
   {//GEN-HEADEREND:event_jButton2MouseReleased
      try
      {
         this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         javax.swing.UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
         String workbook_id = ((ComboData) jWorkbooks.getSelectedItem()).value;
         String CURRENT_DIR = "";
         CURRENT_DIR = Global.getCurrentDirGlobal(workbook_id);
         System.out.println(CURRENT_DIR);
         JFileChooser fc = new JFileChooser();
         fc.setAcceptAllFileFilterUsed(false);
         fc.setCurrentDirectory(new File(CURRENT_DIR));
         fc.addChoosableFileFilter(new FileNameExtensionFilter("Spreadsheets",
                      "xls", "xlsx", "xlsm"));           
         fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
         if(fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
         {
            
            File file = fc.getSelectedFile();
            jTemplateFile.setText(file.getAbsolutePath());
            CURRENT_DIR = file.getAbsolutePath();
            // For a chosen folder C:\out\reports this saves its parent, "C:\\out\\", not the
            // folder itself.
            CURRENT_DIR = CURRENT_DIR.substring(0, CURRENT_DIR.lastIndexOf("\\")+1).replace("\\", "\\\\"); 
            Global.savePathGlobal(CURRENT_DIR, workbook_id);
         }  
         this.setCursor(null);
      } catch (Exception ex)
      {
        this.setCursor(null);
        Global.logMessage(DelimitExcelUploadDownload.class
              .getName() + " ERROR: " + ex.toString(), "");
        JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }
   }//GEN-LAST:event_jButton2MouseReleased

   /**
    * Opens the target file with the system's default application; an empty field does nothing.
    */
   private void jButton3MouseReleased(MouseEvent evt)//GEN-FIRST:event_jButton3MouseReleased
   {//GEN-HEADEREND:event_jButton3MouseReleased
      try
      {
         if (!jTemplateFile.getText().equals(""))
            java.awt.Desktop.getDesktop().open(new java.io.File(jTemplateFile.getText()));
      } catch(Exception ex){
            Global.logMessage(DelimitExcelUploadDownload.class
                 .getName() + " ERROR: " + ex.toString(), "");
            JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }    
   }//GEN-LAST:event_jButton3MouseReleased

   /**
    * Both buttons are disabled while the grid loads; XLSXUploadMouseReleased re-enables
    * jXLSXUpload once the grid is filled.
    */
   private void jXLSXUploadMouseReleased(MouseEvent evt)//GEN-FIRST:event_jXLSXUploadMouseReleased
   {//GEN-HEADEREND:event_jXLSXUploadMouseReleased
        this.doRunTask = new RunTask();             
        this.doRunTask.whatToRun = "loadUpload";
        this.doRunTask.execute(); 
        jRunUpload.setEnabled(false);
        jXLSXUpload.setEnabled(false);
        jRunLabel.setText("");
        this.PROGRESS.showProgress("Loading workbook info. Please wait..");
   }//GEN-LAST:event_jXLSXUploadMouseReleased

   /**
    * Runs on the RunTask thread: checks that a file and workbook are chosen, fills the sheet and
    * column tables, restores saved choices from "<template id>_delimit_colmap.txt", and opens the
    * upload-criteria dialog.
    */
   private void XLSXUploadMouseReleased()
   {
          try
          {
             String val = ((ComboData) jWorkbooks.getSelectedItem()).value;
             if (jOpenFile.getText().equals(""))
               JOptionPane.showMessageDialog(null, "Please select a file to open", 
                                             "Need a xlsx file...", JOptionPane.INFORMATION_MESSAGE);
             else if (val.equals(""))
               JOptionPane.showMessageDialog(null, "Please select a workbook from the list", 
                                             "Need a workbook selected...", JOptionPane.INFORMATION_MESSAGE);
             else {
               XLSX_UPLOAD.populateGrid(val, jOpenFile.getText());
               jXLSXUpload.setEnabled(true);
               String[] split = getTemplateSplit();
               String[] split2 = split[0].split(";");
               try
               {
                  FileReader inputFile = new FileReader(split2[0]+"_delimit_colmap.txt");
                  BufferedReader bufferReader = new BufferedReader(inputFile); 
                  String line = "";
                  String ret = "";
                  int cnt = 0;
                  boolean found_file = false;
                  while ((line = bufferReader.readLine()) != null)
                  {
                     ret = line;
                     if (cnt == 0)
                     {
                        if (jOpenFile.getText().startsWith(ret))
                           found_file = true;
                     } else if (found_file) {
                        // "SHEETS;2;Y" marks row 2 of the sheet table and "COLS;5;Y" row 5 of the
                        // column table, as startUpload writes them; a bad line is skipped on its
                        // own.
                        String[] spl = ret.split(";", -1);
                        if (spl[0].equals("SHEETS"))
                        {
                           try
                           {
                              XLSX_UPLOAD.dBCOLMAP2.setValueAt(spl[2], Integer.parseInt(spl[1]), 0);
                           } catch(Exception e) { }
                        } else if (spl[0].equals("COLS"))
                        {
                           try
                           {
                               XLSX_UPLOAD.dBCOLMAP.setValueAt(spl[2], Integer.parseInt(spl[1]), 0);
                           } catch(Exception e) { }
                        }
                     }
                     cnt++;
                  } 
                  inputFile.close();
               } catch (Exception e)
               {
               }
               jLabel6.setText(jOpenFile.getText());
               // Closed before the modal dialog opens, since setVisible(true) blocks this thread
               // until the dialog closes.
               this.PROGRESS.terminate();
               DLG = new JDialog((JFrame) null, "Select upload criteria", true);
               DLG.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
               Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
               double width = screenSize.getWidth() - 100;
               double height = screenSize.getHeight() - 100;
               int w = Math.min((int) width, 700);
               // Capped at 700 x 620, or the screen less 100 pixels.
               int h = Math.min((int) height, 620);

               DLG.setBounds(0, 0, w, h);
               DLG.setLocationRelativeTo(null);    
               DLG.add(jXLSXPanel);
               DLG.setVisible(true);
             }
          } catch(Exception ex){
             Global.logMessage(DelimitExcelUploadDownload.class
                    .getName() + " ERROR: " + ex.toString(), "");
             JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
          }
   }
   
   private void jButton5MouseReleased(MouseEvent evt)//GEN-FIRST:event_jButton5MouseReleased
   {//GEN-HEADEREND:event_jButton5MouseReleased
      // Flips the toggle and icon, then writes the new "Y" or "N" into column 0 of every sheet
      // row.
      String val = "N";
      if (!XLSX_UPLOAD_COLS1)
      {
         jButton5.setIcon(CHECKBOX_ON); 
         val = "Y";
         XLSX_UPLOAD_COLS1 = true;   
      } else {
         jButton5.setIcon(CHECKBOX_OFF); 
         val = "N";
         XLSX_UPLOAD_COLS1 = false;         
      }      
      
      // DBCOLMAP2       
      int rows = XLSX_UPLOAD.dBCOLMAP2.getRowCount();
      // Applies the same value to every row; repaint refreshes the table in the dialog.
      for (int i = 0; i < rows; i++)
      {
         XLSX_UPLOAD.dBCOLMAP2.setValueAt(val, i, 0);
      }
      jXLSXPanel.repaint();
   }//GEN-LAST:event_jButton5MouseReleased

   private void jButton6MouseReleased(MouseEvent evt)//GEN-FIRST:event_jButton6MouseReleased
   {//GEN-HEADEREND:event_jButton6MouseReleased
      // Flips the column toggle; row 0 stays "Y" either way, matching startUpload, which always
      // includes row 0.
      String val = "N";
      if (!XLSX_UPLOAD_COLS2)
      {
         jButton6.setIcon(CHECKBOX_ON); 
         val = "Y";
         XLSX_UPLOAD_COLS2 = true;  
      } else {
         jButton6.setIcon(CHECKBOX_OFF); 
         val = "N";
         XLSX_UPLOAD_COLS2 = false;   
      }        

      // DBCOLMAP       
      int rows = XLSX_UPLOAD.dBCOLMAP.getRowCount();
      for (int i = 0; i < rows; i++)
      {
         if (i == 0)
             XLSX_UPLOAD.dBCOLMAP.setValueAt("Y", i, 0);
         else
             XLSX_UPLOAD.dBCOLMAP.setValueAt(val, i, 0);
      }
      jXLSXPanel.repaint();
   }//GEN-LAST:event_jButton6MouseReleased

   /**
    * After confirmation, runs startUpload in the background on the file in jOpenFile; feedback is
    * cleared even on Cancel.
    */
   private void jStartUploadMouseReleased(MouseEvent evt)//GEN-FIRST:event_jStartUploadMouseReleased
   {//GEN-HEADEREND:event_jStartUploadMouseReleased
      int result = JOptionPane.showConfirmDialog(null, "Are you sure to upload worksheet data to database for verification?",
              "Upload Worksheet", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);   
      jRunLabel.setText("");
      if (result == JOptionPane.OK_OPTION)
      {
         this.doRunTask = new RunTask();         
         this.doRunTask.filepath = this.jOpenFile.getText();
         this.doRunTask.whatToRun = "startUpload";
         this.doRunTask.execute();
         this.PROGRESS.showProgress("Processing and loading data. Please wait..");
      }
   }//GEN-LAST:event_jStartUploadMouseReleased
   

   /**
    * Starts a screen capture; any exception is ignored.
    */
   private void jCaptureMouseReleased(MouseEvent evt)//GEN-FIRST:event_jCaptureMouseReleased
   {//GEN-HEADEREND:event_jCaptureMouseReleased
      try {      
         ScreenCaptureRectangle.captureScreen();
      } catch(Exception e) {}
   }//GEN-LAST:event_jCaptureMouseReleased

   /**
    * Needs a workbook; opens its main page in a new session.
    */
   private void jBrowserMouseReleased(MouseEvent evt)//GEN-FIRST:event_jBrowserMouseReleased
   {//GEN-HEADEREND:event_jBrowserMouseReleased
      String workbook_id = ((ComboData) jWorkbooks.getSelectedItem()).value;
      if (workbook_id.equals(""))
         JOptionPane.showMessageDialog(null, "Please select a workbook from the list", 
                                       "Workbook needed...", JOptionPane.INFORMATION_MESSAGE);
      else
         callBrowser(workbook_id, "", "main");
   }//GEN-LAST:event_jBrowserMouseReleased

   /**
    * jButton7 and jButton8 both open the upload file with the default application; an empty path
    * does nothing.
    */
   private void jButton7MouseReleased(MouseEvent evt)//GEN-FIRST:event_jButton7MouseReleased
   {//GEN-HEADEREND:event_jButton7MouseReleased
      try
      {
         if (!jOpenFile.getText().equals(""))
            java.awt.Desktop.getDesktop().open(new java.io.File(jOpenFile.getText()));
      } catch(Exception ex){
            Global.logMessage(DelimitExcelUploadDownload.class
                 .getName() + " ERROR: " + ex.toString(), "");
            JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }    
   }//GEN-LAST:event_jButton7MouseReleased

   private void jButton8MouseReleased(MouseEvent evt)//GEN-FIRST:event_jButton8MouseReleased
   {//GEN-HEADEREND:event_jButton8MouseReleased
      try
      {
         if (!jOpenFile.getText().equals(""))
            java.awt.Desktop.getDesktop().open(new java.io.File(jOpenFile.getText()));
      } catch(Exception ex){
            Global.logMessage(DelimitExcelUploadDownload.class
                 .getName() + " ERROR: " + ex.toString(), "");
            JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }      
   }//GEN-LAST:event_jButton8MouseReleased

   /**
    * Turns the dialog choices into the static settings of DownloadAndStampXlsx, one "Y" or "N" per
    * grid row for download and for formula removal, saves them to "<report
    * id>_download_colmap.txt", and starts the download if at least one column besides row 0 is
    * chosen.
    */
   private void jRunDownloadMouseReleased(MouseEvent evt)//GEN-FIRST:event_jRunDownloadMouseReleased
   {//GEN-HEADEREND:event_jRunDownloadMouseReleased
      try
      {      
         int rows = XLSX_DOWNLOAD.dBCOLMAP.getRowCount();
         // Lists are replaced, not cleared, so each run starts with exactly one entry per row.
         DownloadAndStampXlsx.DOWNLOAD_COLUMNS = new ArrayList<>();
         DownloadAndStampXlsx.REMOVE_FORMULAS = new ArrayList<>();
         String cusreps = ((ComboData) jCusReps.getSelectedItem()).value;
         String[] split = cusreps.split("~!");
         String[] split2 = split[0].split(";");    
         FileWriter fw = new FileWriter(split2[0]+"_download_colmap.txt");  
         DEFAULT_REPORT_SEL = "";
         REPORT_PARMS = jReportParms.getText();
         int cnt = 0;
         for (int i = 0; i < rows; i++)
         {     
            String sel = (String) XLSX_DOWNLOAD.dBCOLMAP.getValueAt(i, 0);
            String sel3 = (String) XLSX_DOWNLOAD.dBCOLMAP.getValueAt(i, 3);
            // Row 0 is always downloaded and saved as "Y"; other rows need "Y" in column 0. A null
            // cell in column 0 or 3 throws and closes the dialog through the catch.
            if (!sel.equals("Y") && i != 0)
               DownloadAndStampXlsx.DOWNLOAD_COLUMNS.add("N");          
            else {
               DownloadAndStampXlsx.DOWNLOAD_COLUMNS.add("Y");          
               sel = "Y";
               ++cnt;
               if (cnt > 1)
                  DEFAULT_REPORT_SEL += ","; 
               // The counter is 1-based: grid row 0 is column 1.
               DEFAULT_REPORT_SEL += (i+1);
            }           
            fw.write(i+";"+sel+"\n");
            // Column 3 of the grid marks formulas to remove.
            if (sel3.equals("Y"))
               DownloadAndStampXlsx.REMOVE_FORMULAS.add("Y");
            else
               DownloadAndStampXlsx.REMOVE_FORMULAS.add("N");
         } 
         fw.close();
         if (jAutosizeCols.isSelected())
            DownloadAndStampXlsx.AUTOSIZE_COLUMNS = "Y";
         else
            DownloadAndStampXlsx.AUTOSIZE_COLUMNS = "N";
         if (jPreserveStyles.isSelected())
            DownloadAndStampXlsx.PRESERVE_STYLES = "Y";
         else
            DownloadAndStampXlsx.PRESERVE_STYLES = "N";
         // cnt counts row 0 as well, so at least two rows are needed; otherwise the dialog stays
         // open, though the settings file has been written already.
         if (cnt <= 1)
            JOptionPane.showMessageDialog(null, "Please select one of more columns to download", "Error...", JOptionPane.ERROR_MESSAGE); 
         else
         {
            // The dialog is disposed before cusRepDownload runs.
            DLG.dispose();  
            cusRepDownload();
         }
      } catch(Exception ex){
         DLG.dispose();         
         Global.logMessage(DelimitExcelUploadDownload.class
            .getName() + " ERROR: " + ex.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }
   }//GEN-LAST:event_jRunDownloadMouseReleased

   private void jButton9MouseReleased(MouseEvent evt)//GEN-FIRST:event_jButton9MouseReleased
   {//GEN-HEADEREND:event_jButton9MouseReleased
      // Toggles every download row, including row 0, though jRunDownloadMouseReleased includes row
      // 0 anyway.
      String val = "N";
      if (!XLSX_DOWNLOAD_COLS1)
      {
         jButton9.setIcon(CHECKBOX_ON); 
         val = "Y";
         XLSX_DOWNLOAD_COLS1 = true;   
      } else {
         jButton9.setIcon(CHECKBOX_OFF); 
         val = "N";
         XLSX_DOWNLOAD_COLS1 = false;         
      }      
      
      // DBCOLMAP       
      int rows = XLSX_DOWNLOAD.dBCOLMAP.getRowCount();
      for (int i = 0; i < rows; i++)
      {
         XLSX_DOWNLOAD.dBCOLMAP.setValueAt(val, i, 0);
      }
      jXLSXDownloadPanel.repaint();
   }//GEN-LAST:event_jButton9MouseReleased

   /**
    * Opens the workbook's remembered directory in the file manager.
    */
   private void jExplorerMouseReleased(MouseEvent evt)//GEN-FIRST:event_jExplorerMouseReleased
   {//GEN-HEADEREND:event_jExplorerMouseReleased
      String val = ((ComboData) jWorkbooks.getSelectedItem()).value;
      Desktop desktop = Desktop.getDesktop();
      File dirToOpen = null;
      try {
          dirToOpen = new File(Global.getCurrentDirGlobal(val));
          desktop.open(dirToOpen);
      } catch (Exception ex) {
         Global.logMessage(XLSXLoader.class
               .getName() + " ERROR: " + ex.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }
   }//GEN-LAST:event_jExplorerMouseReleased
   
   
   /**
    * Runs on the RunTask thread: gathers the selected sheets and template columns, writes them to
    * one upload file through generateCSVMultiSheet, saves the choices for next time, and sends the
    * file with runUploadWB.
    */
   public void startUpload(int sheetno, String filepath)
   {
      try
      {
         int rows = this.XLSX_UPLOAD.dBCOLMAP2.getRowCount();
         ArrayList<ComboData> sheets = new ArrayList<>();
         // The saved choices start with the workbook path, which XLSXUploadMouseReleased compares
         // before restoring them.
         String saveSel = jOpenFile.getText()+"\n";
         int cnt = 0;
         for (int i = 0; i < rows; i++)
         {     
            String sel = (String) this.XLSX_UPLOAD.dBCOLMAP2.getValueAt(i, 0);
            if (sel.equals("Y"))
            {
               ComboData sh = (ComboData) this.XLSX_UPLOAD.dBCOLMAP2.getValueAt(i, 1);
               saveSel += "SHEETS;"+i+ ";"+sel+"\n";
               sheets.add(sh);
               cnt++;
            }
         } 
         // At least one sheet must be ticked.
         if (cnt == 0)
            jRunLabel.setText("Please select 1 or more workbook sheet(s) to process for upload");
         else {
            rows = this.XLSX_UPLOAD.dBCOLMAP.getRowCount();
            ArrayList<ComboData> cols = new ArrayList<>();
            cnt = 0;
            for (int i = 0; i < rows; i++)
            {     
               String sel = (String) this.XLSX_UPLOAD.dBCOLMAP.getValueAt(i, 0);
               // Row 0 is always sent and saved with its actual value, even "N".
               if (sel.equals("Y") || i == 0)
               {
                  String name = (String) this.XLSX_UPLOAD.dBCOLMAP.getValueAt(i, 1);
                  String val = (String) this.XLSX_UPLOAD.dBCOLMAP.getValueAt(i, 2);
                  saveSel += "COLS;"+i+ ";"+sel+"\n";
                  cols.add(new ComboData(name, val));
                  cnt++;
               }
            } 
            // Row 0 alone gives cnt 1, so at least one more column is required; rows 0 and 3 give
            // 2 and proceed.
            if (cnt < 2)
               jRunLabel.setText("Please select template column(s) to process for upload");
            else {
               System.out.println("Before generateCSVMultiSheet..");
               String[] split = getTemplateSplit();
               jRunLabel.setText("");
               String ret = DELIMIT_DATA.generateCSVMultiSheet(sheets, cols, filepath, split[4], split[5]); 
               // An "ERROR:" reply stays in jRunLabel; any other reply is shown on the progress
               // dialog.
               if (ret.startsWith("ERROR:"))
                  jRunLabel.setText(ret);
               else {
                  this.PROGRESS.setLabel(ret);
                  String[] split2 = split[0].split(";");
                  try
                  {
                     // Choices are saved only after the upload file was built; write failures are
                     // ignored.
                     FileWriter fw = new FileWriter(split2[0]+"_delimit_colmap.txt");
                     fw.write(saveSel);
                     fw.close();
                  } catch (Exception e) {}         
                  // Same rule as runUpload: "Y" in field 5 means upload.gz.
                  String upl_file = "upload.dat";
                  if (split[5].equals("Y"))
                     upl_file = "upload.gz";
                  runUploadWB(upl_file);
               }
            }
         }
         // Re-enabled on every path, including the two validation messages.
         jXLSXUpload.setEnabled(true);
      } catch (Exception ex) {
         Global.logMessage(DelimitExcelUploadDownload.class
            .getName() + " ERROR: " + ex.toString(), "");  
         jRunLabel.setText("ERROR: " + ex.toString());
         jXLSXUpload.setEnabled(true);
      }      
   }
   
   /**
    * Opens a server page in the loader's browser and hides this frame, which keeps its state;
    * nothing happens unless Global.LATEST_CHROMIUM is set.
    */
   private void callBrowser(String workbook_id, String sheet_no, String call_type)
   {
      try
      {
         if (Global.LATEST_CHROMIUM)
         {
            String urlStr="";
            // "main" opens the workbook page with a new session; any other call_type opens the
            // delimited-data page for the given sheet.
            if (call_type.equals("main"))
               urlStr = Global.URL + "olwb_main?p_username=" + Global.USERNAME +
                               "&p_session_id=" + Global.SESSION_ID + 
                               "&p_tab_pref=" + Global.TAB_PREF + 
                               "&p_workbook_id=" + workbook_id + 
                               "&p_create_new_session=Y";
            else
               urlStr = Global.URL +"olwb_delimit.main?p_username="+Global.USERNAME+
                                                            "&p_session_id="+Global.SESSION_ID+
                                                            "&p_workbook_id="+workbook_id+
                                                            "&p_sheet_no="+sheet_no+
                                                            "&p_tab_pref="+Global.TAB_PREF+
                                                            "&p_list_username="+Global.USERNAME;
            LOADER.callBrowser(urlStr, "...");
            this.setVisible(false);
         }
      } catch(Exception ex){
         Global.logMessage(DelimitExcelUploadDownload.class
               .getName() + " ERROR: " + ex.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Local path for report id "0": downloads the chosen columns as CSV, converts it to xlsx,
    * resets the report settings file, and opens the result.
    */
   private void call_default_report(String workbook_id, String sheet_no, String id, String delimit_main_id, 
           String existing_tabs_only, String rem_non_matched_pks )
   {
      URL url = null;
      URLConnection connection = null;
      String csvFile = "", xlsxFile = "";
      String out_dir = Global.getCurrentDirGlobal(workbook_id);
      try
      {
         // A typed target passes through Global.backupFile; an empty field makes the target
         // <workbook dir><field 7>.xlsx.
         if (this.jTemplateFile != null)
         {
            xlsxFile = this.jTemplateFile.getText();
            if (!xlsxFile.equals(""))
               Global.backupFile(xlsxFile);
         }
         if (xlsxFile.equals("")) 
         {
            String[] templ = getTemplateSplit(); 
            xlsxFile = out_dir+templ[7]+".xlsx";
         }
         // The CSV sits beside the target, named without its extension: C:\r\Sales.xlsm gives
         // C:\r\Sales.csv.
         csvFile = xlsxFile.replaceAll("\\.[^.\\\\/]*$", "") + ".csv";
         url = new URL(Global.URL+ "olwb_delimit_ext.download_to_csv?p_username=" + Global.USERNAME +
                           "&p_session_id=" + Global.SESSION_ID + 
                           "&p_tab_pref=" + Global.TAB_PREF + 
                           "&p_workbook_id=" + workbook_id + 
                           "&p_sheet_no=" + sheet_no + 
                           "&p_col_str=" + this.DEFAULT_REPORT_SEL + 
                           "&p_mine_col_only=N&p_mine_row_only=Y"+
                           "&p_wb_filter=N"+
                           "&p_terminal_id="+ URLEncoder.encode(Global.TERMINAL_ID)
         );
         connection = url.openConnection();
         connection.setRequestProperty("User-Agent", Global.USER_AGENT);
         // Connecting may take up to 60 seconds.
         connection.setConnectTimeout(60000);
         BufferedReader input = new BufferedReader(new InputStreamReader(connection
               .getInputStream(), "UTF-8"));
         try
         {
            // Lines are copied as UTF-8 with "\n" endings; the nested finally blocks close the
            // writer first, then the reader.
            Writer output = new BufferedWriter(
               new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"));
            try {
               String line;
               while ((line = input.readLine()) != null)
                  output.append(line+"\n");
            } finally {
               output.flush();
               output.close();
            }
         } finally
         {
            input.close();
         }
         System.out.println("Done writing CSV to disk");
         CSV2XLSX.csvToXLSX(this.LOADER, csvFile, xlsxFile);
         try
         {
            FileWriter fw = new FileWriter(id+"_cus_reports.txt");
            // Rewrites the settings as tabs "N", the target file, non-matched "N", and empty
            // parameters.
            fw.write("N~#"+xlsxFile+"~#N~#");
            fw.close();
         } catch (Exception e) {}            
         if (this.jTemplateFile != null)
            this.jTemplateFile.setText(xlsxFile);
         Desktop.getDesktop().open(new File(xlsxFile));
      } catch (Exception me)
      {
         // Errors here are only shown, not logged.
         JOptionPane.showMessageDialog(null, "ERROR: " + me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Opens the server's direct report run in the loader's browser, passing the report id, the xls
    * flag, both checkbox flags and the encoded parameters, then hides this frame; it does nothing
    * unless Global.LATEST_CHROMIUM is set.
    */
   private void callReportBrowser(String workbook_id, String sheet_no, String id, String delimit_main_id, 
           String existing_tabs_only, String rem_non_matched_pks )
   {
      try
      {
         if (Global.LATEST_CHROMIUM)
         {
            String url = "";
            url = Global.URL + "olwb_reports_template.run_report_direct?p_username=" + Global.USERNAME +
                               "&p_session_id=" + Global.SESSION_ID + 
                               "&p_workbook_id=" + workbook_id +
                               "&p_sheet_no=" + sheet_no +
                               "&p_tab_pref=" + Global.TAB_PREF +
                               "&p_id=" + id +
                               "&p_xls=Y"+
                               "&p_delimit_main_id=" + delimit_main_id +
                               "&p_existing_tabs_only=" + existing_tabs_only +
                               "&p_rem_non_matched_pks=" + rem_non_matched_pks +
                               "&p_vals=" + URLEncoder.encode(this.REPORT_PARMS);
            LOADER.callBrowser(url, "...");
            this.setVisible(false);
         }
      } catch(Exception ex){
         Global.logMessage(DelimitExcelUploadDownload.class
               .getName() + " ERROR: " + ex.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Runs on the RunTask thread after a sheet pick: converts the sheet, checks the headers and
    * shows or hides the sample grid and run controls to match the result.
    */
   public void generateCSV(int sheetno, String filepath)
   {
      try
      {
         this.CSV_NAME = DELIMIT_DATA.generateCSV(sheetno, filepath);
         String[] split = getTemplateSplit(); 
         // The header check reads the sheet's CSV.
         boolean hasErrors = validate_headers(split, this.CSV_NAME);
         if (hasErrors)
         {
            jLabel7.setVisible(false);
            jPanel1.setVisible(false);
            jRunUpload.setVisible(false);
            jLabel9.setVisible(false);
            jScrollPane3.setVisible(false);
         } else
         {
            jLabel7.setVisible(true);
            jPanel1.setVisible(true);
            jRunUpload.setVisible(true);
            jLabel9.setVisible(true);
            jScrollPane3.setVisible(true);
         }
      } catch (Exception ex)
      {
         Global.logMessage(DelimitExcelUploadDownload.class
              .getName() + " ERROR: " + ex.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
      }
   }

/**
 * @param args the command line arguments
 */
   public static void main(String args[])
   {
      // Only tries to switch to Nimbus when it is installed; each failure is logged at SEVERE.
      try
         {
             for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
             {
                 if ("Nimbus".equals(info.getName()))
                 {
                     UIManager.setLookAndFeel(info.getClassName());
                     break;
                 }
             }
         } catch (ClassNotFoundException ex)
         {
             Logger.getLogger(DelimitExcelUploadDownload.class.getName()).log(Level.SEVERE, null, ex);
         } catch (InstantiationException ex)
         {
             Logger.getLogger(DelimitExcelUploadDownload.class.getName()).log(Level.SEVERE, null, ex);
         } catch (IllegalAccessException ex)
         {
             Logger.getLogger(DelimitExcelUploadDownload.class.getName()).log(Level.SEVERE, null, ex);
         } catch (UnsupportedLookAndFeelException ex)
         {
             Logger.getLogger(DelimitExcelUploadDownload.class.getName()).log(Level.SEVERE, null, ex);
         } 

   }

   // Variables declaration - do not modify//GEN-BEGIN:variables
   private JCheckBox jAutosizeCols;
   private JButton jBrowser;
   private JButton jButton1;
   private JButton jButton2;
   private JButton jButton3;
   private JButton jButton4;
   private JButton jButton5;
   private JButton jButton6;
   private JButton jButton7;
   private JButton jButton8;
   private JButton jButton9;
   private JButton jCapture;
   private JButton jCreateTemplate;
   private JButton jCusRepDownload;
   /**
    * Raw combo boxes holding ComboData items; callers cast getSelectedItem and read .name or
    * .value.
    */
   private JComboBox jCusReps;
   private JCheckBox jCusRepsExist;
   private JButton jExplorer;
   private JLabel jLabel1;
   private JLabel jLabel10;
   private JLabel jLabel11;
   private JLabel jLabel12;
   private JLabel jLabel13;
   private JLabel jLabel14;
   private JLabel jLabel2;
   private JLabel jLabel3;
   private JLabel jLabel4;
   private JLabel jLabel5;
   private JLabel jLabel6;
   private JLabel jLabel7;
   private JLabel jLabel8;
   private JLabel jLabel9;
   public JTextField jOpenFile;
   public JPanel jPanel1;
   private JCheckBox jPreserveStyles;
   private JCheckBox jRemNonMatched;
   private JTextField jReportParms;
   private JButton jRunDownload;
   private JTextArea jRunLabel;
   private JLabel jRunLabel2;
   public JButton jRunUpload;
   private JScrollPane jScrollPane1;
   private JScrollPane jScrollPane2;
   private JScrollPane jScrollPane3;
   private JSeparator jSeparator1;
   private JSeparator jSeparator2;
   private JSeparator jSeparator3;
   private JComboBox jSheets;
   private JButton jStartUpload;
   private JButton jTemplateDL;
   private JTextField jTemplateFN;
   /**
    * Static, so every instance shares one field and the last frame built owns it; getTemplateSplit
    * and call_default_report read it.
    */
   public static JTextField jTemplateFile;
   public JPanel jTemplatePanel;
   public JPanel jTemplatePanel1;
   /**
    * Static for the same reason, so that getTemplateSplit can be static.
    */
   public static JComboBox jTemplates;
   private JTextArea jUploadMsg;
   private JTextArea jUploadMsg2;
   private JButton jViewUploads;
   private JComboBox jWorkbooks;
   public JPanel jXLSXColPanel1;
   public JPanel jXLSXDownloadPanel;
   public JPanel jXLSXDownloadPanel1;
   public JPanel jXLSXPanel;
   public JPanel jXLSXPanel1;
   private JButton jXLSXUpload;
   // End of variables declaration//GEN-END:variables

   public void wb_sel(boolean what)
   {
      // Shows or hides everything that needs a template: the upload file picker and the download
      // controls.
      jLabel1.setVisible(what);
      jOpenFile.setVisible(what);
      jButton1.setVisible(what);
      jButton7.setVisible(what);
      jLabel3.setVisible(what);
      jLabel4.setVisible(what);
      jTemplateFile.setVisible(what);
      jCusReps.setVisible(what);
      jCusRepsExist.setVisible(what);
      jButton2.setVisible(what);
      jButton3.setVisible(what);
      jCusRepDownload.setVisible(what);
      jRemNonMatched.setVisible(what);
   }
   
   public void sheet_sel(boolean what)
   {
      // Shows or hides the sheet picker and the Upload Workbook button together.
      jLabel2.setVisible(what);
      jSheets.setVisible(what);
      jXLSXUpload.setVisible(what);
   }
   
   /**
    * Lists the user's workbooks as "name-extra" with the id as value, skips the "Administrator="
    * line, and preselects the workbook saved last time.
    */
   public void get_workbooks()
   {
      URL url = null;
      URLConnection connection = null;

      try
      {
         url = new URL(Global.URL
               + "olwb_utils.get_workbooks?p_username=" + Global.USERNAME
               + "&p_session_id=" + Global.SESSION_ID
               + "&p_tab_pref=" + Global.TAB_PREF);
         connection = url.openConnection();
         connection.setRequestProperty("User-Agent",
                                       Global.USER_AGENT
         );
          BufferedReader input = new BufferedReader(new InputStreamReader(connection
               .getInputStream(), "UTF-8"));
          String admin = "";
          // Clearing both lists first keeps no template from a former workbook; adding the
          // placeholders selects them, and their empty values hide the dependent controls.
          jWorkbooks.removeAllItems();
          jWorkbooks.addItem(new ComboData("Select....", ""));
          jTemplates.removeAllItems();
          jTemplates.addItem(new ComboData("Select....", ""));
          String wb_sh = get_last_workbook();
          String workbook_id = "";
          try
          {
            if (!wb_sh.equals(""))
            {
               String[] spl = wb_sh.split("~#", -1);
               workbook_id = spl[0]; 
            }
          } catch (Exception e) {}
          int set_idx = 0;
          try {
          String line;
          int cnt = 0;
          while ((line = input.readLine()) != null)
          {
             if (line.startsWith("Administrator="))
             {
                admin = line;
             } else {
                cnt++;
                // Line "42#Sales#East" becomes the item "Sales-East" with value "42".
                String[] spl = line.split("#");
                ComboData cd = new ComboData(spl[1]+"-"+spl[2], spl[0]);
                jWorkbooks.addItem(cd);
                if (workbook_id.equals(spl[0]))
                   set_idx = cnt;
             }
          }
          } finally {
             input.close();
          }
          System.out.println("set_idx="+set_idx);
          // A non-zero index fires jWorkbooksItemStateChanged, which loads templates and then
          // reports; index 0 keeps the placeholder.
          jWorkbooks.setSelectedIndex(set_idx);
      } catch (Exception me)
      {
         Global.logMessage(DelimitExcelUploadDownload.class.getName() + " ERROR: " + me.toString(), "");
         JOptionPane.showMessageDialog(null, "ERROR: " + me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
      }
   }
   
   public void getSheets(String filepath) throws Exception
   {
      // The placeholder goes in first, so the list auto-selects an item with an empty value, which
      // jSheetsItemStateChanged ignores.
      ArrayList<ComboData> cdl = DELIMIT_DATA.getSheets(filepath);
      jSheets.removeAllItems();
      jSheets.addItem(new ComboData("Select....", ""));
      for (int i = 0; i < cdl.size(); i++)
         jSheets.addItem(cdl.get(i));
   }
   
   /**
    * Returns the first line of delimit_last_workbook.txt in the working directory, or "" when the
    * file is missing, empty or unreadable.
    */
   public String get_last_workbook()
   {
    try
    {
        FileReader inputFile = new FileReader("delimit_last_workbook.txt");
        BufferedReader bufferReader = new BufferedReader(inputFile); 
        String line = "";
        String ret = "";
        if ((line = bufferReader.readLine()) != null)
        {
           ret = line;
        } 
        inputFile.close();
        return ret;
    } catch (Exception ex)
    {
       return "";
    }
   }
   
   /**
    * Saves "workbook~#template~#report" only when both workbook and template are non-empty;
    * readers take field 0 as workbook id, 1 as full template value and 2 as report id.
    */
   public void write_last_workbook(String wb, String tem, String reps) throws Exception
   {
      if (!wb.equals("") && !tem.equals(""))
      {
         FileWriter fw = new FileWriter("delimit_last_workbook.txt");
         fw.write(wb+"~#"+tem+"~#"+reps);
         fw.close();  
      }
   }
}
