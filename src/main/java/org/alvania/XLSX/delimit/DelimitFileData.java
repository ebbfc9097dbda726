/*
 * Turns spreadsheet or delimited text files into an upload.dat file for the server and shows
 * previews of them in a grid. Excel sheets are first converted by ToCSV into a CSV beside
 * the source file and read back with ExcelCSVParser. generateCSVMultiSheet keeps only template
 * columns found under a header row, while generateUploadFile copies every non-empty row. Both
 * write the same leading lines, join fields with "~#" and can gzip the result to upload.gz.
 * DBRunUpdate then posts a chosen file with the session fields to a server procedure, and inner
 * classes supply the grid's colours, edit listener and renderers.
 */
package org.alvania.XLSX.delimit;

import com.Ostermiller.util.ExcelCSVParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import org.alvania.XLSX.formitems.ComboData;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.quicktable.helpers.TableColumnAdjuster;
import org.alvania.XLSX.utils.MultiPartFormOutputStream;
import org.alvania.XLSX.utils.EncryptDecrypt;

import quick.dbtable.CellComponent;
import quick.dbtable.CellPropertiesModel;
import quick.dbtable.Column;
import quick.dbtable.DBTable;
import quick.dbtable.DBTableCellListener;

public class DelimitFileData{
         
          public DBTable dBBROWSE=new DBTable();
          private int LAST_BROWSE_SELECTED_ROW=-1;
          /**
           * Used by BrowseModel for striping; pkColor marks the first column when WHAT_MODEL is
           * not "Model1".
           */
          private Color gridColor=new Color(253,249,222);
          private Color pkColor=new Color(240,240,240);
          private DelimitExcelUploadDownload OLWB_SHEET;
          Action view;
          /**
           * "Model1" selects row striping in BrowseModel and makes populateGrid size the grid to
           * jPanel1 and enable the run button; any other value gives column striping and no layout
           * changes.
           */
          String WHAT_MODEL="";
          Properties PROPS;
          
          public DelimitFileData(DelimitExcelUploadDownload olwb_sheet,String whatModel){
             super();
             OLWB_SHEET=olwb_sheet; 
             dBBROWSE.addTableCellListener(new BrowseCellListener());
             dBBROWSE.setCellPropertiesModel(new BrowseModel(whatModel));
             WHAT_MODEL=whatModel;
             // xlsxloader.ini is read from the working directory; when it is missing or unreadable
             // the error is only printed, and PROPS stays an empty Properties object.
             try{
                 PROPS = new Properties(); 
                 java.io.FileInputStream sf = new  FileInputStream("xlsxloader.ini");
		 PROPS.load(sf);
                 sf.close();
                
              } catch (FileNotFoundException e) {
                 System.out.println("ERROR: File Not Found: xlsxloader.ini...\n");
              } catch (IOException e) {
                 System.out.println("ERROR: "+e.getMessage()+" xlsxloader.ini...\n");
              }
              
              
             view =new AbstractAction(){
                 public void actionPerformed(ActionEvent e) {
                      int modelRow = Integer.valueOf(e.getActionCommand()).intValue();
                      System.out.println(modelRow);
                 }
             };
             
          }
          
          /**
           * Returns the sheet list that ToCSV fills as a side effect of reading the
           * workbook.
           */
          public ArrayList<ComboData> getSheets(String fileName) throws Exception{
              org.alvania.XLSX.main.ToCSV converter = new org.alvania.XLSX.main.ToCSV();
              converter.getSheets(fileName);
              return converter.sheetCombo;
          }
          
          public String generateCSV(int sheetno,String fileName) throws Exception{
                  String csvName="";
                  System.out.println("Sheet no "+sheetno);
                  // The CSV sits beside the workbook with the extension after the last dot
                  // replaced, so "C:\data\book.xlsx" becomes "C:\data\book.csv"; a name with no
                  // dot makes substring throw.
                  csvName=fileName.substring(0,fileName.lastIndexOf("."))+".csv";
                  System.out.println("Generating CSV.."+csvName);
                  org.alvania.XLSX.main.ToCSV converter = new org.alvania.XLSX.main.ToCSV(); 
                  converter.convertExcelToCSVSingle(fileName,csvName,sheetno);
                  return csvName;
          }
          
          /**
           * Writes only the template columns of each chosen sheet to upload.dat and returns a
           * status text instead of throwing: "ERROR: ..." on failure, otherwise a count of rows
           * sent. Each sheet's value is its sheet number, each cols entry pairs a template value
           * with the exact header text to look for, and pk_label is the text that marks the header
           * row in column one.
           */
          public String generateCSVMultiSheet(ArrayList<ComboData> sheets,ArrayList<ComboData> cols,String fileName,String pk_label,String gzip_file){
                  Writer fwu = null;
                  try{
                  
                  String ret="";
                  String csvName="";
                  csvName=fileName.substring(0,fileName.lastIndexOf("."))+".csv";
                  System.out.println("Generating CSV.."+csvName);
                  // upload.dat and the CSV are both overwritten on every call, and upload.dat is
                  // written as UTF-8 whatever the platform default is.
                  fwu = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("upload.dat"),"UTF-8"));
                  fwu.append(EncryptDecrypt.encrypt(Global.TERMINAL_ID));
                  fwu.append("\n");
                  File xls_file= new File(fileName);
                  Date tDate=new Date(xls_file.lastModified());
                  // "kk" gives hours 1 to 24, so midnight prints as 24.
                  String fileDateStr=new SimpleDateFormat("dd/MM/yyyy kk:mm:ss").format(tDate);
                  fwu.append(Global.USERNAME+"\n");
                  fwu.append(fileName+" (File Date: "+fileDateStr+")"+"\n");
                  // row_cnt counts the rows of all sheets; the no-data check compares it with the
                  // count before each sheet, so a sheet with headers and no rows is an error.
                  int row_cnt=0;
                  
                  for(int i=0;i<sheets.size();i++){
                    org.alvania.XLSX.main.ToCSV converter = new org.alvania.XLSX.main.ToCSV(); 
                    // Every sheet is converted into the same CSV name, replacing the previous
                    // sheet's output before it is parsed.
                    converter.convertExcelToCSVSingle(fileName,csvName,Integer.parseInt(sheets.get(i).value));
                    
                    // Later sheets get their label line here, before their rows; the first sheet's
                    // label is written after the column line below, so that line always comes
                    // first.
                    if(i>0){
                       fwu.append("XLSX_SHEET_LABEL="+sheets.get(i).name+"\n");
                    }
                    
                    FileReader fileReader =  new FileReader(csvName);
                    ExcelCSVParser shredder = new ExcelCSVParser( fileReader,",".charAt(0));
                    String[][] vals = shredder.getAllValues();
                    shredder.close();
                    int rows_before=row_cnt;
                    
                    try{
                    if(vals!=null){
                      boolean found_header=false;
                      ArrayList <Integer> colArr=new ArrayList <Integer>();

                      for(int j=0;j<vals.length;j++){
                          // A row is the header row when its first cell equals pk_label exactly;
                          // rows above it are ignored.
                          if(vals[j][0].equals(pk_label)){//Check for a header row;
                                  found_header=true;
                                  // Positions are collected in template order, not sheet order:
                                  // for template columns Name, Age and a header row ID, Age, Name,
                                  // colArr becomes [2, 1].
                                  for(int k=0;k<cols.size();k++){
                                      boolean found_header_label=false;
                                      for(int l=0;l<vals[j].length;l++){
                                          if(vals[j][l].equals(cols.get(k).name)){
                                            found_header_label=true;
                                            colArr.add(l);
                                            break;
                                          }
                                      }
                                      // A missing column ends this sheet through the
                                      // RuntimeException catch below; any label line already
                                      // written for the sheet stays in upload.dat.
                                      if(!found_header_label){
                                          throw new RuntimeException("The required header '"+cols.get(k).name+"' not found in sheet '"+sheets.get(i).name+"'.\n"+
                                            "The workbook sheet header text must map exactly to the template header text (case sensitive).");
                                      }
                                  }
                                  // The column line is written once, from the first sheet, as
                                  // value:name pairs joined by "~#", such as "1:Name~#2:Age";
                                  // later sheets must have the same headers but do not repeat it.
                                  if(i==0){//Always Output the First sheet columns
                                    for(int k=0;k<cols.size();k++){
                                      if(k>0){
                                        fwu.append("~#");
                                    }
                                      fwu.append(cols.get(k).value+":"+cols.get(k).name);
                                    }
                                    fwu.append("\n");
                                    fwu.append("XLSX_SHEET_LABEL="+sheets.get(i).name+"\n");
                                  }
                          }else{
                              if(found_header){
                                  final StringBuilder str = new StringBuilder();
                                  boolean has_values=false;
                                  for(int k=0;k<colArr.size();k++){
                                      if(k>0){
                                          str.append("~#");
                                      }
                                      int colPos=colArr.get(k);
                                      // Cells are read at the mapped positions, so a data row
                                      // shorter than a mapped position throws an index exception,
                                      // which the catch reports as this sheet's error.
                                      if(vals[j][colPos].length()>0){
                                          has_values=true;
                                      }
                                      // Line breaks inside a cell become "!>" so each record stays
                                      // on one line: cells "a\nb" and "c" give "a!>b~#c".
                                      str.append(vals[j][colPos].replaceAll("[\\r\\n]", "!>"));
                                  }
                                  // Rows whose chosen cells are all empty are neither written nor
                                  // counted.
                                  if(has_values){
                                    fwu.append(str.toString()+"\n");
                                    row_cnt++;
                                  }
                              }
                          }
                      }
                      if(!found_header){
                          throw new RuntimeException("None of the required headers were found in '"+fileName+"', sheet '"+sheets.get(i).name+"'. The workbook sheet header text must map exactly to the template header text (case sensitive).");
                      }
                      if(row_cnt==rows_before){
                          throw new RuntimeException("Headers were found but there is no data in '"+fileName+"', sheet '"+sheets.get(i).name+"'.");
                      }
                  }
                  }catch(RuntimeException ex){
                 // Catching here keeps the loop going, so later sheets are still written; ret
                 // keeps the last error, which stops the gzip step and is what gets returned.
                 Global.logMessage(org.alvania.XLSX.delimit.DelimitExcelUploadDownload.class.getName()+" ERROR: "+ex.toString(),"");
                 ret="ERROR: "+ex.toString();  
                  }
                  } //next Sheet....
                  
                  fwu.flush();  
                  fwu.close();
                  if(!ret.startsWith("ERROR")){
                    // Compression runs only when no sheet failed and gzip_file is exactly "Y".
                    if(gzip_file.equals("Y")){
                               Global.gzipIt("upload.dat","upload.gz");
	    }
                  ret="Busy uploading and processing "+row_cnt+" row(s).";
                  }
                  return ret;
               }catch(Exception ex){
                 // Checked errors, such as an I/O failure or a sheet value that is not a number,
                 // end the whole run and come back as an error string, after upload.dat is closed.
                 if(fwu!=null){
                   try{fwu.close();}catch(IOException e){}
                 }
                 return "ERROR: "+ex.toString();
               }
          }
          
          /**
           * Shows the file parsed with the first character of delimitStr as the separator; a
           * noOfRows above zero keeps only the first rows, such as 100 of a 500-row file, while
           * zero or less shows all of them. An empty delimitStr makes charAt throw.
           */
          public void populateGrid(String csvFileName,int noOfRows,String delimitStr) throws Exception{
               FileReader fileReader =  new FileReader(csvFileName);
               ExcelCSVParser shredder = new ExcelCSVParser( fileReader,delimitStr.charAt(0));
               String[][] vals = shredder.getAllValues();
               shredder.close();
               System.out.append("length="+vals.length);
               boolean do_run=true;
               
               if(noOfRows>0){
                   String[][] newVals=new String[Math.min(vals.length,noOfRows)][];
                   for(int i=0;i<Math.min(vals.length,noOfRows);i++){
                       newVals[i]=vals[i].clone();
                   }
                   dBBROWSE.refresh(newVals);
               }else{
                   dBBROWSE.refresh(vals);
               }
               
               System.out.println("column cnt="+dBBROWSE.getColumnCount());
               for(int i=0;i<dBBROWSE.getColumnCount();i++){
                   Column column1 =dBBROWSE.getColumn(i);
                   // Column headers come from Global.getEquivColumn by position rather than from
                   // the file's first row, which is shown as data.
                   column1.setHeaderValue(Global.getEquivColumn(i));
                       
               }
               
              dBBROWSE.getTable().setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
              
              TableColumnAdjuster tca2=new TableColumnAdjuster(dBBROWSE.getTable());
              tca2.adjustColumns();
              tca2.setOnlyAdjustLarger(false);
              
              int cols[]={1};//column with the index 1 would be selected as the fixed column
              dBBROWSE.setFixedColumns(cols);
              
              // Only the Model1 screen is resized to jPanel1's current bounds, gets its run button
              // enabled and is revalidated and repainted so the panel lays out and paints the
              // refreshed grid.
              if(WHAT_MODEL.equals("Model1")){
                Rectangle rec = OLWB_SHEET.jPanel1.getBounds();
                System.out.println(rec);
                dBBROWSE.setBounds (0,0,rec.width,rec.height);
                 if(do_run){OLWB_SHEET.jRunUpload.setEnabled(true);}

                   OLWB_SHEET.jPanel1.setVisible(true);
                   OLWB_SHEET.jPanel1.revalidate();
                   OLWB_SHEET.jPanel1.repaint();
              }
              
          }
          
          /**
           * Writes every row of the delimited file to upload.dat, with leading lines like
           * generateCSVMultiSheet except that the third line holds the bare file name with no
           * date. No header row is looked for, so the file's own first row is sent as data if it
           * has any value, and all columns are kept in file order.
           */
          public void generateUploadFile(String csvFileName,int rowStart,String delimitStr,String gzip_file) throws Exception{
               FileReader fileReader =  new FileReader(csvFileName);
               ExcelCSVParser shredder = new ExcelCSVParser( fileReader,delimitStr.charAt(0));
               
               String[][] vals = shredder.getAllValues();
               shredder.close();
               
               Writer fwu = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("upload.dat"),"UTF-8"));
               fwu.append(org.alvania.XLSX.utils.EncryptDecrypt.encrypt(org.alvania.XLSX.main.Global.TERMINAL_ID));fwu.append("\n");
               fwu.append(Global.USERNAME+"\n");
               fwu.append(csvFileName+"\n");
               
               for(int i=0;i<vals.length;i++){
                 StringBuilder str = new StringBuilder();
                 boolean has_values=false;
                 for(int j=0;j<vals[i].length;j++){
                    if((j>0)  && (j<vals[i].length)){
                       str.append("~#");      
                    }
                    if(vals[i][j].length()>0){
                        has_values=true;
                    }
                    // Fields are joined with "~#" and line breaks become "!>", the same format as
                    // the multi-sheet path.
                    str.append(vals[i][j].replaceAll("[\\r\\n]", "!>"));
                 }
                 if(has_values){//Don't add a row where there are no values
                   fwu.append(str.toString()+"\n");//New Line
                 }
               }
               fwu.flush();  
               fwu.close();
	       // Unlike the multi-sheet path, gzip depends only on the flag, since errors here are
	       // thrown to the caller rather than returned.
	       if(gzip_file.equals("Y")){
		Global.gzipIt("upload.dat","upload.gz");
	       }
    } 
    
    /**
     * Posts a multipart form to the server procedure olwb_delimit.<proc_name> with the session
     * fields, the given identifiers and message, and the named file as p_file. It returns a reader
     * over the response for the caller to read and close.
     */
    public static BufferedReader DBRunUpdate(String filename,String proc_name,int row_start,String message,String delimit_id,String workbook_id,String sheet_no,String filenameStr){
     
        try{
            URL url = new URL(Global.URL+"olwb_delimit."+proc_name);
            String boundary =  MultiPartFormOutputStream.createBoundary();
            URLConnection urlConn = MultiPartFormOutputStream.createConnection(url);
            urlConn.setRequestProperty("User-Agent", Global.USER_AGENT);
            urlConn.setRequestProperty("Accept", "*/*");
            urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Cache-Control", "no-cache");
            // This limit covers only opening the connection; no read timeout is set here.
            urlConn.setConnectTimeout(60000); //set timeout to 60 seconds
            MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(),boundary);
            out.writeField("p_delimit_id",delimit_id);
            out.writeField("p_terminal_id",Global.TERMINAL_ID);
            out.writeField("p_username",Global.USERNAME);
            out.writeField("p_session_id",Global.SESSION_ID);
            out.writeField("p_workbook_id",workbook_id);
            out.writeField("p_sheet_no",sheet_no);
            out.writeField("p_tab_pref",Global.TAB_PREF);
            out.writeField("p_message",message);
            out.writeField("p_filename",filenameStr);
            out.writeFile("p_file","text/html", new File(filename));
            // Closing the form finishes the request body, which must happen before the response is
            // read below.
            out.close();
            
            BufferedReader inStream=null;
            // No charset is given, so the reply is decoded with the platform default.
            inStream=new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            return (inStream);
         }catch(IOException ex){
            // I/O errors are shown in a dialog and the method returns null, so callers must check
            // for null before reading.
            JOptionPane.showMessageDialog(null, "ERROR: "+ex.toString(),"Error...",JOptionPane.ERROR_MESSAGE);
            
         }
         return null;
    }
          
          /**
           * Supplies per-cell colours and left alignment to the preview grid according to
           * WHAT_MODEL.
           */
          class BrowseModel extends CellPropertiesModel{
           Font strikethroughFont;
           String WHAT_MODEL=""; 
           
           public BrowseModel(String whatModel){
             Font font=new Font("arial", Font.PLAIN, 12);
             Map attr = font.getAttributes();
             attr.put(TextAttribute.STRIKETHROUGH,TextAttribute.STRIKETHROUGH_ON);
             strikethroughFont = new Font(attr);
             WHAT_MODEL=whatModel;
           }

           public Font getFont(int row, int col){
             return null;
           }
           
           /**
            * Model1 stripes rows: even rows white, odd rows gridColor. Otherwise column 0 is the
            * grey pkColor and the rest stripe by column, so column 2 is gridColor and column 3 is
            * white.
            */
           public Color getBackground(int row, int col){
            if(WHAT_MODEL.equals("Model1")){
                if (row % 2 == 0) return Color.white;
                else return gridColor;
            }else{//Model2....
                if (col==0) return pkColor;
                if (col % 2 == 0) return gridColor;
                else return Color.white;
            }
           }

           public int getAlignment(int row, int col){
             //use this to align left,centre & right
            return SwingConstants.LEFT;
           }
             
          }
          
          class BrowseCellListener implements DBTableCellListener{
          
          /**
           * Hands back the new value as it is, without any check or conversion.
           */
          public Object cellValueChanged(int row,int col,Object oldValue,Object newValue){
          return newValue;
         }
       }
       
       /**
        * Cell editor offering the fixed choices Alive, Dead and Leave; because the combo is not
        * editable, setValue with any other non-null value leaves the current choice selected.
        */
       class MyCell implements CellComponent{

         JComboBox myCombo = new JComboBox();

         MyCell(){
          myCombo.addItem ("Alive");
          myCombo.addItem ("Dead");
          myCombo.addItem ("Leave");
         }


         public void setValue(Object value){
          myCombo.setSelectedItem (value);
         }

         public Object getValue(){
          return myCombo.getSelectedItem ();
         }

         public JComponent getComponent(){
            return myCombo;
         }

         public void addActionListener(ActionListener listener){
              myCombo.addActionListener (listener);
         }

       } 
          
          class JTableButtonRenderer implements TableCellRenderer {
          
          /**
           * The cell value must itself be a JButton, which is returned as the renderer; a value of
           * another type makes the cast throw ClassCastException.
           */
          public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus,int row, int column) {    
            JButton button = (JButton) value;
                        
            return button;
          }
       }
       
      class ButtonRenderer extends JButton implements TableCellRenderer {
        private int mnemonic;
        private Border originalBorder;
        private Border focusBorder;
       
       private JButton renderButton;
       private JButton editButton;
       private Object editorValue;
       private boolean isButtonColumnEditor;
       private String BUTTON_ICON=null;
       
       public ButtonRenderer() {
       
       setOpaque(true);
       
       renderButton = new JButton();
       editButton = new JButton();
       editButton.setFocusPainted( false );
       
       }

       /**
        * Returns the shared renderButton, not this component, recoloured for each cell: selection
        * colours when selected, otherwise the table foreground on the look-and-feel button
        * background.
        */
       public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int column) {
       
       System.out.println("in the renderer");
       
       if(isSelected ) {
       
       renderButton.setForeground(table.getSelectionForeground());
       renderButton.setBackground(table.getSelectionBackground());
       
       } else {
       
       renderButton.setForeground(table.getForeground());
       renderButton.setBackground(UIManager.getColor("Button.background"));
       
       }
       
       System.out.println("in the renderer2");
       System.out.println("in the renderer3");
       return renderButton;
       

          }
      }
}
