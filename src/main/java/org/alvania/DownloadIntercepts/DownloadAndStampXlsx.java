/*
 * Fills an xlsx workbook from a line-based export file, which may be gzip-compressed, and saves
 * the result as a spreadsheet. doStamp reads the file line by line, and each line either sets a
 * control value or is a data row. An XLSX_DOC_ID line loads a template. That template is a local
 * file or folder named in the UI field, a file fetched from the server, or a fresh blank workbook.
 * Each XLSX_SHEET_LABEL line picks or creates a tab and indexes the key rows that tab already
 * holds. Each data line after that either overwrites the row with a matching key or is appended
 * below the last key. At the end, formulas are recalculated, a WB_CONTROL summary tab is added,
 * and the workbook is saved. The workbook, the current sheet and the styles are shared through
 * static fields, so doStamp must set them up before any writeCell-style helper runs.
 */
package org.alvania.DownloadIntercepts;

import com.lowagie.text.pdf.PdfStamper;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;
import org.alvania.XLSX.delimit.DelimitExcelUploadDownload;
import org.alvania.XLSX.main.Global;

import za.gov.pgwc.DateUtils.DateUtils;

/**
 * All state is static, so each doStamp call reuses and overwrites the same workbook, sheet and
 * style fields. Two stamping runs must never overlap.
 */
public class DownloadAndStampXlsx {
    
    /**
     * Both values are set from the WORKBOOK_ID= line, whose value is split on the colon. They are
     * read back only in set_link, to build hyperlink URLs.
     */
    private static String WORKBOOK_ID = "";
    private static String SHEET_NO = "";
    /**
     * These are the workbook and the current target sheet. writeCell, writeCellSimple,
     * styleCellSimple and set_link all write into them, so doStamp must assign both first.
     */
    private static XSSFWorkbook wb = null;
    private static XSSFSheet sheet = null;
    /**
     * This style and the fonts and styles below are recreated for every template loaded in the
     * XLSX_DOC_ID branch, because a POI cell style belongs to one workbook.
     */
    private static XSSFCellStyle styleDisabled;
    private static XSSFFont fontNormal;
    private static XSSFCellStyle styleLink;
    private static XSSFFont fontLink;
    private static FormulaEvaluator evaluator ;    
    private static XSSFCellStyle dateStyle;
    private static CreationHelper createHelper;
    /**
     * Holds one style per heading position j, rebuilt on each XLSX_HEADER_ATTR line. A null entry
     * makes writeCell leave the cell's existing template style in place.
     */
    private static XSSFCellStyle [] cellStyle = null;
    /**
     * Set by the caller before doStamp and indexed by token position j. "Y" writes the value;
     * anything else leaves the value and may only grey the cell. It needs at least as many entries
     * as there are heading tokens.
     */
    public static ArrayList<String> DOWNLOAD_COLUMNS = null;
    /**
     * Indexed by sheet column number (colstart), not by token position. It is consulted in
     * writeCell only when a cell carries an rf= attribute, and "Y" forces that attribute to Y.
     */
    public static ArrayList<String> REMOVE_FORMULAS = null;
    /**
     * With "Y", the columns 0 to headingAttr.length-1 of each filled sheet are auto-sized and
     * capped at 10000 width units. POI counts 1/256 of a character, so that is about 39
     * characters.
     */
    public static String AUTOSIZE_COLUMNS = "N";
    /**
     * With "N", columns get the bordered style from getNormalStyle. Otherwise new styles are bare,
     * or null so the template's formatting stays.
     */
    public static String PRESERVE_STYLES  = "N";
    private static XSSFColor borderColor = new XSSFColor(Color.decode("#E0E0E0"));
    private static XSSFColor disabledColor = new XSSFColor(Color.decode("#F9F9F9"));
    private static XSSFColor normalColor   = new XSSFColor(Color.decode("#FFFFFF"));
    /**
     * The header style combines a bold dark-blue font with a solid Global.HEADER_COLOR fill and
     * thin borders. It is built in the XLSX_DOC_ID branch.
     */
    private static XSSFCellStyle headerStyle;
    /**
     * Each call adds a new style to wb, with thin borders in borderColor and a solid normalColor
     * fill. It runs once per column for every header-attribute line, so styles pile up in the
     * workbook.
     */
    private static XSSFCellStyle getNormalStyle() {
       XSSFCellStyle style = wb.createCellStyle();
       style.setBorderColor(XSSFCellBorder.BorderSide.TOP,    borderColor);
       style.setBorderColor(XSSFCellBorder.BorderSide.LEFT,   borderColor);
       style.setBorderColor(XSSFCellBorder.BorderSide.RIGHT,  borderColor );
       style.setBorderColor(XSSFCellBorder.BorderSide.BOTTOM, borderColor);
       style.setBorderTop(CellStyle.BORDER_THIN);
       style.setBorderLeft(CellStyle.BORDER_THIN);
       style.setBorderRight(CellStyle.BORDER_THIN);
       style.setBorderBottom(CellStyle.BORDER_THIN);
       style.setFillForegroundColor(normalColor);
       style.setFillPattern(CellStyle.SOLID_FOREGROUND);
       
       return style;
     }

    /**
     * Returns the saved workbook path on success, or text starting "ERROR: " on any failure, so
     * callers must check the prefix. Control keys are matched by line prefix in a fixed order, and
     * the sheet, header and data branches rely on earlier lines having set wb, the key prefixes
     * and the heading definitions.
     */
    public static String doStamp(String file_name) {
        try {
            int sheet_no = 0;            
            String sheet_label = "";            
            String out_dir = "";
            String fileName = "download.xlsx";
            String fileNameOrig = "";
            // Once a sheet is picked, do_headings makes the next XLSX_HEADER_ATTR line and then
            // the next plain line be read as column definitions. do_sheet gates every line after
            // that.
            boolean do_headings = false;
            boolean do_sheet = false;            
            String[] headingTokens = null;
            String [] headingAttr = null;
            
            String error = "";
            
            String WB_PREFIX = "";
            String [] WB_PREFIX_SPLIT = null;
            
            String REPLACE_EXISTING_TABS_ONLY = "N";
            String REMOVE_NON_MATCHED_PKS = "N";
            String CUSTOM_REPORT_PARMS = "";
            // rowcnt is the target row offset below the heading row. maxrow is the largest offset
            // used so far, so unmatched rows append after it.
            int rowcnt = 0;
            int maxrow = 0;
            String CUSTOM_REPORT_ID = "";
            
            String HEADER_ATTR = "";
            String PK_LABEL = "";
            
            // Holds the 0-based row whose column A equals PK_LABEL. While it stays -1, each
            // heading token's own row number is used as the base instead.
            int HEADING_ROW_NUM = -1;
            
            // Collects the "New Rows"/"Updated Rows" lines of each filled sheet for the WB_CONTROL
            // tab.
            ArrayList<String> ctrl = new ArrayList<>();
            int rows_found = 0;
            int new_rows = 0;
            int sheet_cnt = 0;
            int total_data_rows = 0;
            
            String formula_rem_str = "";
            
            // Holds the keys already on the current sheet, each with its row offset. A matched
            // entry is removed, so each existing row is reused at most once.
            ArrayList<XlsxPKInfo> pk = new ArrayList<>();
            
            // replace swaps every ".gz" in the name, so "data.gz" becomes "data.dat". The unpacked
            // copy is what gets read.
            if ( file_name.endsWith(".gz")) {
                String new_file_name = file_name.replace(".gz", ".dat");
                Global.gunzipIt(file_name, new_file_name);
                file_name = new_file_name;
            }
            
            String line = null;
            // InputStreamReader with no charset decodes with the platform default encoding.
            FileInputStream fis = new FileInputStream(file_name);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            while ((line = br.readLine()) != null) {
                // Any exception inside one line's handling ends the loop and returns an error that
                // quotes that line.
                try {
                    // split("=")[1] keeps only the text up to a second "=", so "XLSX_ERROR=bad=x"
                    // yields "ERROR: bad". Reading stops here and nothing is saved.
                    if (line.startsWith("XLSX_ERROR=")) {
                       String [] split = line.split("=");
                       error = "ERROR: " + split[1];
                       break;
                    }
                
                    // The value must be "id:sheet". For example, "WORKBOOK_ID=12:3" gives
                    // WORKBOOK_ID "12" and SHEET_NO "3". A value without a colon throws, and that
                    // error ends the run.
                    if (line.startsWith("WORKBOOK_ID=")) {
                       System.out.println("Start of new sheet");
                       String [] split = get_val(line).split(":");  
                       WORKBOOK_ID = split[0];
                       SHEET_NO = split[1];
                       out_dir = Global.getCurrentDirGlobal(WORKBOOK_ID);
                       System.out.println("out_dir=" + out_dir);
                       continue;
                     }
                     if ( line.startsWith("CUSTOM_REPORT_ID=")) {
                         CUSTOM_REPORT_ID = get_val(line);
                         continue;
                     }
                    if ( line.startsWith("CUSTOM_REPORT_PARMS=")) {
                         CUSTOM_REPORT_PARMS = get_val(line);
                         continue;
                     }  
                     // The prefix line must come before any XLSX_SHEET_LABEL line, because the key
                     // scan there iterates WB_PREFIX_SPLIT. A column-A value starting with any one
                     // prefix counts as a key.
                     if ( line.startsWith("XLSX_PK_PREFIX=")) {
                         WB_PREFIX = get_val(line);
                         WB_PREFIX_SPLIT = WB_PREFIX.split(",");
                         
                         continue;
                     }
                     if ( line.startsWith("XLSX_PK_LABEL=")) {
                         PK_LABEL = get_val(line);
                         continue;
                     }                     
                     // With "Y", a sheet label that matches no tab is skipped together with all of
                     // its data lines, instead of a new tab being created.
                     if ( line.startsWith("XLSX_EXISTING_TABS_ONLY=")) {
                         REPLACE_EXISTING_TABS_ONLY = get_val(line);
                         continue;
                     }
                     if ( line.startsWith("XLSX_REMOVE_NON_MATCHED_PKS=")) {
                         REMOVE_NON_MATCHED_PKS = get_val(line);
                         continue;
                     }
                     // Picks the template source. For a folder in the UI field, the output becomes
                     // folder\templ[7].xlsx, but fileName stays empty, so the template is still
                     // downloaded. For a file, the name returned by Global.backupFile becomes the
                     // source to open.
                     if ( line.startsWith("XLSX_DOC_ID=")) {
                            
                         String [] templ = DelimitExcelUploadDownload.getTemplateSplit();
                         fileName = "";
                         boolean isdir = false;
                         
                         if  (DelimitExcelUploadDownload.jTemplateFile != null) {
                             isdir = new File(DelimitExcelUploadDownload.jTemplateFile.getText()).isDirectory();
                             if ( isdir==true) {
                                 out_dir = DelimitExcelUploadDownload.jTemplateFile.getText() + "\\";
                                 fileNameOrig = out_dir + templ[7] + ".xlsx";
                                 Global.backupFile(fileNameOrig);
                              } else {
                                 fileNameOrig = DelimitExcelUploadDownload.jTemplateFile.getText();   
                                 if ( fileNameOrig.equals("") == false) {
                                    fileName = Global.backupFile(fileNameOrig);
                                 }
                             }
                         }
                         System.out.println("filename after backup=" + fileName + " fileNameOrig=" + fileNameOrig);
                         // An empty fileName means no local source exists, so the template is
                         // fetched from the server with the session's credentials and the doc id
                         // after the "=".
                         if ( fileName.equals("") ) {  
                             System.out.println("Download template from database " + out_dir);
                             String [] split = line.split("=");
                             URL myUrl = new URL(Global.URL + "olwb_xlsx_stamper.download_xlsx?p_username=" + Global.USERNAME + "&p_session_id=" + Global.SESSION_ID + "&p_doc_id=" + split[1]);
                             URLConnection connection = myUrl.openConnection();
                             String contentDisposition = connection.getHeaderField("content-disposition");
                             if (contentDisposition != null) {                                  
                                 // A server file name, when given, becomes the output name inside
                                 // out_dir. Otherwise the name set by the folder case is kept, and
                                 // failing both, templ[7].xlsx is used.
                                 String dispositionName = extractFileNameFromContentDisposition(contentDisposition);
                                 if (dispositionName != null) {
                                     // Strips any folder or drive part, so "..\\r.xlsx" becomes
                                     // "r.xlsx" and the file is written directly in out_dir.
                                     dispositionName = baseFileName(dispositionName);
                                 }
                                 if (dispositionName != null && dispositionName.equals("") == false) {
                                     fileNameOrig = out_dir + dispositionName;
                                 }
                             }
                             if ( fileNameOrig.equals("")) {
                                 fileNameOrig = out_dir + templ[7] + ".xlsx"; 
                             }
                          
                             // Every fetched or blank template is staged as download.xlsx in the
                             // working directory. The finished workbook is written to
                             // fileNameOrig.
                             fileName = "download.xlsx";    
                             System.out.println("filename=" + fileName + " fileNameOrig=" + fileNameOrig);
                             // A content-disposition header means the server sent a file, and its
                             // body is copied to download.xlsx in 4096-byte chunks.
                             if (contentDisposition != null) {
                                System.out.println("No database template found");
                                InputStream input = connection.getInputStream();
                                byte[] buffer = new byte[4096];
                                int n = -1;
                                OutputStream output = new FileOutputStream(fileName);
                                while ((n = input.read(buffer)) != -1) {
                                    output.write(buffer, 0, n);     
                                }
                                input.close();
                                output.close();
                              } else {
                                  // Create new blank workbook
                                  System.out.println("Creating a fresh xlsx template");
                                  // Without that header, a blank workbook with a single "Sheet1"
                                  // tab is written instead. The "Sheet" prefix rule for sheet
                                  // labels will then claim that tab.
                                  XSSFWorkbook wb2 = new XSSFWorkbook();
                                  wb2.createSheet("Sheet1");
                                  FileOutputStream fileOut = new FileOutputStream("download.xlsx");
                                  wb2.write(fileOut);
                                  fileOut.close();
                                  fileName = "download.xlsx";
                              }
                         }
                         // The styles are created after the workbook is opened, because each one
                         // must belong to this workbook.
                         InputStream in_stream = new FileInputStream(new File(fileName));
                         wb  = new XSSFWorkbook(in_stream);                   
                         fontNormal = wb.createFont();
                         styleDisabled = wb.createCellStyle();
                         fontLink = wb.createFont();
                         styleLink = wb.createCellStyle();   
                         headerStyle = wb.createCellStyle();
                         XSSFFont font = wb.createFont();
                         font.setColor(IndexedColors.DARK_BLUE.getIndex());
                         
                         headerStyle.setBorderColor(XSSFCellBorder.BorderSide.TOP,    borderColor);
                         headerStyle.setBorderColor(XSSFCellBorder.BorderSide.LEFT,   borderColor);
                         headerStyle.setBorderColor(XSSFCellBorder.BorderSide.RIGHT,  borderColor );
                         headerStyle.setBorderColor(XSSFCellBorder.BorderSide.BOTTOM, borderColor);
                         headerStyle.setBorderTop(CellStyle.BORDER_THIN);
                         headerStyle.setBorderLeft(CellStyle.BORDER_THIN);
                         headerStyle.setBorderRight(CellStyle.BORDER_THIN);
                         headerStyle.setBorderBottom(CellStyle.BORDER_THIN);
                         headerStyle.setFillForegroundColor(new XSSFColor(Global.HEADER_COLOR));
                         headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
                         
                         font.setBold(true);
                         headerStyle.setFont(font);
                         
                         
                         styleDisabled.setBorderColor(XSSFCellBorder.BorderSide.TOP,    borderColor);
                         styleDisabled.setBorderColor(XSSFCellBorder.BorderSide.LEFT,   borderColor);
                         styleDisabled.setBorderColor(XSSFCellBorder.BorderSide.RIGHT,  borderColor );
                         styleDisabled.setBorderColor(XSSFCellBorder.BorderSide.BOTTOM, borderColor);
                         styleDisabled.setBorderTop(CellStyle.BORDER_THIN);
                         styleDisabled.setBorderLeft(CellStyle.BORDER_THIN);
                         styleDisabled.setBorderRight(CellStyle.BORDER_THIN);
                         styleDisabled.setBorderBottom(CellStyle.BORDER_THIN);
                         styleDisabled.setFillForegroundColor(disabledColor);
                         styleDisabled.setFillPattern(CellStyle.SOLID_FOREGROUND);
                         
                         fontLink.setUnderline(XSSFFont.U_SINGLE);
                         fontLink.setColor(IndexedColors.BLUE.getIndex());
                         styleLink.setFont(fontLink);
                         
                         // Drops the first WB_CONTROL tab, if present, because a fresh one is
                         // appended when the workbook is saved.
                         int tmp_sheet_no = -1;
                         boolean found_sheet = false;
                         for (XSSFSheet sheet : wb) {
                             tmp_sheet_no++;
                             if ( sheet.getSheetName().equals("WB_CONTROL") ) {
                                  sheet_no = tmp_sheet_no;
                                  found_sheet = true;
                                  break;
                             }        
                         }
                            
                         if ( found_sheet ) {
                             wb.removeSheetAt(sheet_no);
                         }
                         
                         do_headings = false;
                         continue;
                     }
                     // Converts the 1-based number to a 0-based index and sets -1 when it is out
                     // of range. For example, "XLSX_SHEET_NO=3" with two tabs gives 2, and since 2
                     // < 3 the result is -1. A later label line picks the sheet again.
                     if ( line.startsWith("XLSX_SHEET_NO=")) {
                         String [] split = line.split("=");
                         sheet_no = Integer.parseInt(split[1]);
                         sheet_no--;  // java index 0
                         if (wb.getNumberOfSheets() < (sheet_no+1) ) {
                           sheet_no = -1;
                         }
                         do_headings = false;
                         continue;
                     }
                     // With tabs [Sheet1, Data] and label "Data", Sheet1 first takes index 0 by
                     // prefix, then Data matches exactly, giving 1 and stopping the loop. With
                     // label "Other", index 0 is kept and Sheet1 is renamed to Other.
                     if ( line.startsWith("XLSX_SHEET_LABEL=")) {
                         String [] split = line.split("=");
                         sheet_label = split[1];
                         
                         int tmp_sheet_no = -1;
                         boolean found_sheet = false;
                         for (XSSFSheet sheet : wb) {
                             tmp_sheet_no++;
                             // A tab named as the label wins; otherwise the first default-named tab is used.
                             if (  sheet_label.equals(sheet.getSheetName()) || (found_sheet == false && sheet.getSheetName().startsWith("Sheet")) ) {
                                  sheet_no = tmp_sheet_no;
                                  found_sheet = true;
                                  if (sheet_label.equals(sheet.getSheetName())) {
                                      break;
                                  }
                             }        
                         }
                         do_sheet = false;
                         // A default "Sheet..." tab counts as found here too, so even in
                         // existing-tabs-only mode it can be taken over and renamed.
                         if ( REPLACE_EXISTING_TABS_ONLY.equals("Y")) {
                             if ( found_sheet == false) {
                                 do_sheet = false; continue;  // SKIP
                             }                     
                         }
                         
                         do_sheet = true;     
                         
                         if ( found_sheet == false ) {
                            wb.createSheet();
                            sheet_no = wb.getNumberOfSheets()-1;
                         } 
                         
                         // The counts and autosizing belong to the sheet just finished, which the
                         // sheet field still points to at this point.
                         if ( sheet_cnt > 0 ) {
                            // Add row counts of the previous sheet to the control list
                            ctrl.add(sheet.getSheetName() + ": New Rows=" + new_rows);
                            ctrl.add(sheet.getSheetName() + ": Updated Rows=" + rows_found);
                            
                            if ( sheet != null && AUTOSIZE_COLUMNS.equals("Y")) {
                               for ( int i=0; i < headingAttr.length; i++) {
                                    sheet.autoSizeColumn(i);
                                    if ( sheet.getColumnWidth(i) > 10000 ) {
                                       sheet.setColumnWidth(i,10000);
                                    }
                                       
                               }
                           }
                         } 
                         // The chosen tab always gets renamed to the label.
                         sheet = wb.getSheetAt(sheet_no);
                         wb.setSheetName(sheet_no, sheet_label);  
                         rows_found = 0;
                         new_rows = 0;
                         
                         sheet_cnt++;
                         
                         evaluator = sheet.getWorkbook().getCreationHelper().createFormulaEvaluator();
                         
                         pk = new ArrayList<>();
                         maxrow = 0;
                         HEADING_ROW_NUM = -1;
                         
                         boolean is_heading_row = false;
                         // Column A of every stored row is read as text, so a numeric or formula
                         // cell there makes POI throw and ends the run.
                         for (Row row : sheet) {
                             Cell cell = row.getCell(0);
                             if (cell != null) {
                                String cellVal = cell.getStringCellValue();
                                // Look for heading row label
                                if ( cellVal.equals(PK_LABEL) ) {
                                    HEADING_ROW_NUM = row.getRowNum();
                                    is_heading_row = true;
                                }
                                if ( HEADING_ROW_NUM > -1 && is_heading_row == false) {
                                    // Look for primary key
                                    boolean foundPK = false;
                                    for ( int zz=0; zz < WB_PREFIX_SPLIT.length; zz++) {
                                        if (cellVal.startsWith(WB_PREFIX_SPLIT[zz])) {
                                           foundPK = true;
                                        }
                                    }
                                    if ( foundPK ) {
                                       // Rows are kept relative to the heading row, as new rows count from it.
                                       pk.add(new XlsxPKInfo(cell.getStringCellValue(), (row.getRowNum() - HEADING_ROW_NUM)));
                                       maxrow = row.getRowNum() - HEADING_ROW_NUM;
                                    }
                                }
                                // Cleared on every row, so only the row right after the heading
                                // row is skipped as a key candidate.
                                is_heading_row = false;
                              }
                         }
                         do_headings = true;
                         continue;
                     }
                                
                     if (do_sheet) {
                        
                            // The value is a "~#"-separated list of column entries. Each entry has
                            // ":"-separated fields whose values follow "=": the first is the type,
                            // the second a Y flag, and the third, for numeric types only, a format
                            // mask. split(":", -1) keeps empty fields.
                            if ( do_headings && line.startsWith("XLSX_HEADER_ATTR=")) {
                                HEADER_ATTR = get_val(line);
                                headingAttr = HEADER_ATTR.split("~#");
                                System.out.println("headingAttr=" + headingAttr.length);
                                cellStyle = new XSSFCellStyle[headingAttr.length];
                                
                                for ( int zz=0; zz < headingAttr.length; zz++) {
                                    String [] spl = headingAttr[zz].split(":", -1);
                                    String splVal = get_val(spl[0]);
                                    
                                    String fr = get_val(spl[1]);
                                    if ( fr.equals("Y") ) {
                                        // The letters come from the entry's position: zz=0 gives
                                        // "A" and zz=27 gives "AB". Wrapping both sides in commas
                                        // makes the test exact, so "A" is not found inside "AB".
                                        // The list reads like "A,AB,".
                                        String colLetters = CellReference.convertNumToColString(zz);
                                        if ( ("," + formula_rem_str + ",").indexOf("," + colLetters + ",") == -1 ) {
                                           formula_rem_str = formula_rem_str + colLetters + ",";
                                        }
                                    }
                                    
                                    // DATE columns always get the dd/MM/yyyy display format. The
                                    // style is bordered or bare, depending on PRESERVE_STYLES.
                                    if ( splVal.startsWith("DATE")) {
                                      if ( PRESERVE_STYLES.equals("N")) {
                                         cellStyle[zz] = getNormalStyle();
                                      } else {
                                          cellStyle[zz] = wb.createCellStyle();
                                      }
                                      cellStyle[zz].setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd/MM/yyyy"));     
                                           
                                    } else if (splVal.equals("N") ) {
                                        String splAttr = get_val(spl[2]).toUpperCase();
                                        // With an empty mask and PRESERVE_STYLES other than "N",
                                        // the entry stays null, so the template's number format is
                                        // kept.
                                        if ( splAttr.equals("") ) {
                                           if ( PRESERVE_STYLES.equals("N")) {
                                                cellStyle[zz] = getNormalStyle();
                                           }
                                        } else {
                                          // The mask is uppercased and then translated: "9"
                                          // becomes "#", "S" a space and "C" a comma. For example,
                                          // "99C999" becomes "##,###".
                                          String newFmt = splAttr.replaceAll("9", "#").replaceAll("S"," ").replaceAll("C",",");
                                          if ( PRESERVE_STYLES.equals("N")) {
                                            cellStyle[zz] = getNormalStyle();
                                          } else {
                                              cellStyle[zz] = wb.createCellStyle();
                                          }
                                          cellStyle[zz].setDataFormat(wb.getCreationHelper().createDataFormat().getFormat(newFmt));     
                                        }
                                    } else {
                                        // Position 0 of the other types always gets the grey
                                        // disabled style, whatever PRESERVE_STYLES says.
                                        if ( zz == 0 ) {
                                            cellStyle[zz] = styleDisabled;
                                        } else {
                                            if ( PRESERVE_STYLES.equals("N")) {   
                                               cellStyle[zz] =  getNormalStyle();
                                            }
                                        }
                                    }
                                } 
                                continue;
                            }
                            // The next line holds the heading tokens, each "row:colLetters:title".
                            // A trailing "~#" is cut first so that split does not add an empty
                            // token.
                            if (do_headings ) {
                               line = rtrim(line);
                               headingTokens = line.split("~#",-1);
                               rowcnt = 0;
                               do_headings = false;
                               continue;
                            }
                            // Group marker lines are consumed here without writing anything.
                            if ( line.startsWith("XXX_GROUP_ABOVE=")) {
                                continue;
                            }                                
                            line = rtrim(line);
                            // The limit -1 keeps trailing empty values, so tokens stay aligned
                            // with the heading positions.
                            String [] tokens = line.split("~#",-1);
                           
                            boolean found_pk = false;
                            // Only the part of the first token before "::" is compared, because
                            // cell attributes follow it. Removing the match means a key that
                            // repeats in the data is appended as a new row.
                            for ( int xx=0; xx < pk.size(); xx++) {
                               String tmp = tokens[0];
                               int idx = tmp.indexOf("::");
                               if (idx > -1) {
                                   tmp = tmp.substring(0,idx);
                               }
                               if ( pk.get(xx).PK.equals(tmp)) {
                                    rowcnt = pk.get(xx).index;
                                    pk.remove(xx);
                                    found_pk = true;
                                    break;
                               }  
                            }
                            // For example, with maxrow 4 an unknown key goes to offset 5, and the
                            // next unknown key to offset 6.
                            if ( found_pk == false) {
                                maxrow++;
                                rowcnt = maxrow;
                                new_rows++;
                            } else {
                                rows_found++;
                            }
                            total_data_rows++;
                            
                            // tokens[j] is paired with heading j, so each data line needs at least
                            // as many tokens as there are headings.
                            for ( int j=0; j < headingTokens.length; j++) {
                                
                               String [] heading= headingTokens[j].split(":");
                               int headrowstart = 0;
                               if ( HEADING_ROW_NUM > -1 ) {
                                   headrowstart = HEADING_ROW_NUM;
                               } else {
                                   headrowstart = Integer.parseInt(heading[0]);
                               }
                               int headcolstart  = getColNum(heading[1]);
                               // For example, with HEADING_ROW_NUM 3 and rowcnt 5, the value goes
                               // to 0-based row 8. The column letters are turned into a column
                               // index by getColNum.
                               int rowstart = headrowstart + rowcnt;
                               int colstart = getColNum(heading[1]);
                               String [] vals = tokens[j].split("::");
                               
                               // The header cells are written only when a data row lands at offset
                               // 1. createFreezePane(0, 1) freezes the sheet's first row, which is
                               // not necessarily the heading row. Only the title reaches the
                               // header cell.
                               if ( rowcnt == 1 ) {
                                  sheet.createFreezePane(0, rowcnt);
                                  String att = "";
                                  if ( vals.length > 1 ) {
                                      att = vals[1];
                                  }
                                  writeCell(headrowstart, headcolstart, heading[2] + "::" + att, true, "::" + headingAttr[j],  j);
                               }
                               // A column not flagged "Y" keeps its existing value. It is only
                               // greyed when styles are not preserved.
                               if ( DOWNLOAD_COLUMNS.get(j).equals("Y") ) {
                                     writeCell(rowstart, colstart, tokens[j], false, "::" + headingAttr[j],  j);
                               } else {
                                  if ( PRESERVE_STYLES.equals("N")) {
                                     styleCellSimple(rowstart, colstart, styleDisabled);
                                  }
                               }
                            }
                        }
                } catch (Exception e) {
                  error = "ERROR: " + e.toString() + " " + line;
                  break;
                }
            }
            br.close();
            // Finishing steps run only if no error stopped the loop. Otherwise nothing is saved
            // and the error text is returned.
            if (error.equals("")) {
              if ( wb != null) {
                            
                  System.out.println("Done with writing data...");
                  
                   if ( sheet != null && AUTOSIZE_COLUMNS.equals("Y")) {
                      for ( int i=0; i < headingAttr.length; i++) {
                           sheet.autoSizeColumn(i);
                           if ( sheet.getColumnWidth(i) > 10000 ) {
                                 sheet.setColumnWidth(i,10000);
                           }
                      }
                  }
                  
                  
                   if ( sheet_cnt > 0 ) {
                      // Add row counts of the last sheet to the control list
                      ctrl.add(sheet.getSheetName() + ": New Rows=" + new_rows);
                      ctrl.add(sheet.getSheetName() + ": Updated Rows=" + rows_found);
                   }
                   // evaluateAll recalculates every formula in the workbook, so the saved cached
                   // results match the stamped data.
                   FormulaEvaluator formulaEvaluator = wb.getCreationHelper().createFormulaEvaluator();

                   formulaEvaluator.evaluateAll();
                   
                   // Write workbook details
                   wb.createSheet("WB_CONTROL");
                   sheet = wb.getSheetAt(wb.getNumberOfSheets()-1); // the last one
                   writeCellSimple(0, 0, "WB_PK_PREFIX");
                   writeCellSimple(0, 1, WB_PREFIX);
                   
                   writeCellSimple(1, 0, "CREATED_BY");
                   writeCellSimple(1, 1, Global.USERNAME);
                   
                   writeCellSimple(2, 0, "LAST_DOWNLOAD");
                   writeCellSimple(2, 1, DateUtils.converDateToString(new Date(), "dd/MM/yyyy HH:mm:ss"));
                   
                   // Write sheet controls
                   int currRow = 4;
                   for ( int zz=0; zz < ctrl.size(); zz++) {
                      writeCellSimple(currRow, 0, ctrl.get(zz));
                      currRow++;
                   }
                   writeCellSimple(currRow, 0, "Total Rows=" + total_data_rows);
                   currRow++;
                   writeCellSimple(currRow, 0, "Formulas removed from: " + formula_rem_str);
                   currRow++;
                   writeCellSimple(currRow, 0, "HEADER_ATTR");
                   // Only the last header-attribute line read is recorded here.
                   writeCellSimple(currRow, 1, HEADER_ATTR);
                                  
                   sheet.autoSizeColumn(0);
                  
                   // The side file is named after CUSTOM_REPORT_ID and joins four settings with
                   // "~#". Any failure writing it is ignored, so the workbook still gets saved.
                   try {
                      FileWriter fw = new FileWriter(CUSTOM_REPORT_ID + "_cus_reports.txt");
                      fw.write(REPLACE_EXISTING_TABS_ONLY + "~#" + fileNameOrig + "~#" + REMOVE_NON_MATCHED_PKS + "~#" + CUSTOM_REPORT_PARMS);
                      fw.close();
                   } catch (Exception e) { }
                     
                   // The output overwrites fileNameOrig. The UI field then points at it, so a
                   // later run starts from this file.
                   FileOutputStream fileOut = new FileOutputStream(fileNameOrig);
                   wb.write(fileOut);
                   fileOut.close();
                   System.out.println("written xlsx file...");
                   if  (DelimitExcelUploadDownload.jTemplateFile != null) {
                        DelimitExcelUploadDownload.jTemplateFile.setText(fileNameOrig);
                   }
              }
              System.out.println("return file=" + fileNameOrig);
              return fileNameOrig;
              
            }
                    
            return (error);
        } catch (Exception ex) {
            Global.logMessage(DownloadAndStampXlsx.class.getName() + " ERROR: " + ex.toString(), "");
            return("ERROR: " + ex.toString());
        }
    }
    /**
     * Gets or creates the row and the cell, then stores text. It is used for the WB_CONTROL tab.
     */
    private static void writeCellSimple(int rowstart, int colstart, String val) {
        XSSFRow row = sheet.getRow(rowstart);
        if ( row == null) {
             row = sheet.createRow(rowstart);
        }            
        XSSFCell cell = row.getCell(colstart);
        if ( cell == null) { 
           cell = row.createCell(colstart);
        }    
        cell.setCellValue(val);
    }
    /**
     * Same get-or-create steps, but only the style is changed and the cell's value stays.
     */
    private static void styleCellSimple(int rowstart, int colstart, CellStyle style) {
        XSSFRow row = sheet.getRow(rowstart);
        if ( row == null) {
             row = sheet.createRow(rowstart);
        }            
        XSSFCell cell = row.getCell(colstart);
        if ( cell == null) { 
           cell = row.createCell(colstart);
        }    
        cell.setCellStyle(style);
        
        
    }
    /**
     * val is "value" or "value::attrs", and headAttr is "::attrs". After joining and splitting on
     * "::", vals[1] holds the cell's own attributes if it has any, or else the heading's. For
     * example, "12" + "::dt=N" gives [12, dt=N].
     */
    private static void writeCell(int rowstart, int colstart, String val, boolean headers, String headAttr, int pos) {
       
        String l_dt = "";
        String l_rlu = "";
        String l_bg = "";
        String l_bgh = "";
        String l_fw = "";
        String l_fwh = "";
        String l_rf = "";
        String l_nf = "";
        
        String [] vals = (val + headAttr).split("::");
        if ( vals.length > 1 ) {
           String [] attr = vals[1].split(":");
           // The attributes are ":"-separated key=value pairs, and unknown keys are ignored. Of
           // the values kept, dt, rf and rlu steer the writes below, and bg is passed to set_link.
           for ( int k=0; k < attr.length; k++) {
              if ( attr[k].startsWith("dt=")) {
                     l_dt = get_val(attr[k]);
              } else if ( attr[k].startsWith("rf=")) { 
                     l_rf = get_val(attr[k]);    
                     // A "Y" at this column in REMOVE_FORMULAS overrides whatever rf value
                     // arrived.
                     if ( REMOVE_FORMULAS.get(colstart).equals("Y")) {
                          l_rf = "Y";
                     }
              } else if ( attr[k].startsWith("rlu=")) {
                     l_rlu = get_val(attr[k]);     
              } else if ( attr[k].startsWith("nf=")) { 
                      l_nf = get_val(attr[k]);    
              } else if ( attr[k].startsWith("bg=")) { 
                      l_bg = get_val(attr[k]);  
              } else if ( attr[k].startsWith("bgh=")) { 
                      l_bgh = get_val(attr[k]);  
              } else if ( attr[k].startsWith("fw=")) { 
                      l_fw = get_val(attr[k]);     
              } else if ( attr[k].startsWith("fwh=")) { 
                      l_fwh = get_val(attr[k]);    
              }
           }
        }      
        XSSFRow row = sheet.getRow(rowstart);
        if ( row == null) {
             row = sheet.createRow(rowstart);
        }            
        XSSFCell cell = row.getCell(colstart);
        if ( cell == null) { 
           cell = row.createCell(colstart);
        }
        
        if ( headers ) {
           cell.setCellValue(vals[0]);   
           cell.setCellStyle(headerStyle);
        } else {
          // A non-empty rlu turns the cell into a hyperlink, and the column style is not applied.
          if ( l_rlu.equals("") == false ) {
              set_link(wb, sheet, rowstart, colstart, vals[0], l_rlu, l_dt, l_bg);
          } else {
             if ( l_dt.startsWith("N")) {  
                // Switching to numeric first drops an existing formula, so the value can be
                // written. Without rf=Y, a formula cell keeps its formula and only gets the style.
                if ( l_rf.startsWith("Y") ) {              
                   cell.setCellType(Cell.CELL_TYPE_NUMERIC);
                }
                if ( cell.getCellType() != Cell.CELL_TYPE_FORMULA ) {
                    // An empty numeric value is stored as empty text, not as 0.
                    if ( vals[0].equals("") == false ) {
                          cell.setCellValue(Double.parseDouble(vals[0]));
                    } else {
                         cell.setCellValue("");
                    }
                } 
                if ( cellStyle[pos] != null ) {
                   cell.setCellStyle(cellStyle[pos]);
                }
             } else  if (l_dt.startsWith("DATE") ) {
                 // The value is expected as yyyyMMdd text. When DateUtils returns null, the raw
                 // text is stored instead.
                 Date d = DateUtils.convertStringToDate(vals[0],"yyyyMMdd");
                  if ( d != null ) {
                      cell.setCellValue(d);
                  } else {
                      cell.setCellValue(vals[0]);
                  }
                  if ( cellStyle[pos] != null ) {
                      cell.setCellStyle(cellStyle[pos]);
                  }
             } else {
              // The "!>!" marker becomes a line break inside the cell text.
              cell.setCellValue(vals[0].replaceAll("!>!", "\n")); 
                if ( cellStyle[pos] != null ) {
                   cell.setCellStyle(cellStyle[pos]);
                }
             }                      
           }
          
           
        }
    }
    /**
     * rlu is parsed by position. The report id runs from after the first "(" to the next ",", and
     * the lookup values are the text inside the next pair of double quotes. For example,
     * f(42,"a|b") gives "42" and "a|b". A missing "(" or quote makes substring throw.
     */
    private static void set_link (XSSFWorkbook wb, XSSFSheet sheet, int rowstart, int colstart, String val, String rlu, String dt, String bg) {
        XSSFRow row = sheet.getRow(rowstart);
        if ( row == null) {
             row = sheet.createRow(rowstart);
        }            
        XSSFCell cell = row.getCell(colstart);
        if ( cell == null) { 
           cell = row.createCell(colstart);
        }
        if (dt.equals("N") && val.equals("")== false ) {
            cell.setCellValue(Double.parseDouble(val));
        }else {
           cell.setCellValue(val);
        }                                                                
        CreationHelper createHelper = wb.getCreationHelper();
        Hyperlink link = createHelper.createHyperlink(Hyperlink.LINK_URL);
        // parse the report id and the quoted lookup values from the expression
        String rest = rlu.substring( rlu.indexOf("(") + 1);
        String rep_id = rest.substring(0, rest.indexOf(",") );
        rest = rest.substring(rest.indexOf("\"") + 1);
        
        String vals = rest.substring(0, rest.indexOf("\""));
        // Single-argument URLEncoder.encode uses the platform default encoding.
        String url = "olwb_reports_template.run_report_lu?p_id=" + rep_id + "&p_username=" + Global.USERNAME + "&p_session_id=" + Global.SESSION_ID + "&p_workbook_id=" + WORKBOOK_ID
          + "&p_sheet_no=" + SHEET_NO + "&p_tab_pref=" + Global.TAB_PREF + "&p_vals=" + URLEncoder.encode(vals);
        link.setAddress(Global.URL + url);
        cell.setHyperlink(link);
        // The link style replaces any column style on this cell.
        cell.setCellStyle(styleLink);
                         
    }
    /**
     * Returns everything after the first "=". With no "=", indexOf gives -1, so the whole string
     * comes back.
     */
    private static String get_val(String val) {
       return val.substring(val.indexOf("=") + 1);
     }
    /**
     * Only one trailing "~#" is removed: "a~#b~#" becomes "a~#b".
     */
    private static String rtrim(String value) {
      if(value.endsWith("~#")){
      value = value.substring(0, value.length()-2);
      }
      return value;
    }
    /**
     * Reads the letters as base 26 with a=1 and returns a 0-based index, ignoring case. "A" gives
     * 0, and "AB" reversed to "ba" gives 2 + 1×26 = 28, minus 1, which is 27.
     */
    public static int getColNum( String colName ) {
    colName = colName.trim();
    StringBuffer buff = new StringBuffer( colName );
    char[] chars = ((buff.reverse()).toString().toLowerCase()).toCharArray();
    int retVal = 0;
    int multiplier = 0;

    for ( int i = 0; i < chars.length; i++ ) {
        multiplier = chars[i] - 96;
        retVal = (int)( retVal + multiplier * Math.pow( 26, i ) );
    }
    return retVal-1;
  }
 /**
  * Returns the value of the first ";"-part whose lowercase text contains "filename", trimmed and
  * with quotes removed, or null if there is none. For example, attachment; filename="r.xlsx" gives
  * r.xlsx.
  */
 private static final String extractFileNameFromContentDisposition(String contentDisposition) {
    String[] attributes = contentDisposition.split(";");
    for (String attribute : attributes) {
        if (attribute.toLowerCase().contains("filename")) {
         return attribute.substring(attribute.indexOf('=') + 1).trim().replace("\"", "");
      }
    }
    return null;
  }
  /**
   * Keeps the text after the last '/', '\\' or ':', so "C:\\t\\x.xlsx" gives "x.xlsx". A name made
   * only of dots and spaces, such as "..", gives "", which the caller treats as no name.
   */
  private static String baseFileName(String name) {
    int idx = Math.max(name.lastIndexOf('/'), Math.max(name.lastIndexOf('\\'), name.lastIndexOf(':')));
    String base = name.substring(idx + 1);
    if (base.replace(".", "").trim().isEmpty()) {
        return "";
    }
    return base;
  }
  /**
   * Puts text into the AcroForm field named by tag on the stamper's document.
   */
  private static void stampPdf(PdfStamper stamp, String tag, String text) throws Exception {
            
    stamp.getAcroFields().setField(tag, text);
             
  }
    public static void main(String[] args) {
         DownloadAndStampPdf.doStamp("test");
    }
    /**
     * Returns the text between "=" and the next "&" after the token. For example, "a=1&p_id=7&b=2"
     * with "p_id" gives "7". The token must be present and followed by "&", or substring throws.
     */
    public static String getTokenValue(String line, String token) {
            String tmp = line.substring(line.indexOf(token));
            tmp = tmp.substring(0,tmp.indexOf("&"));
            tmp = tmp.substring(tmp.indexOf("=")+1);
            return tmp;
     }
    /**
     * Returns CURRENT_DIR from savepath.ini in the working directory, unchanged, when that path
     * exists. Otherwise it returns the working directory plus "\\". Any exception, including a
     * missing file or key, falls back to a fixed folder under the user's home when it exists, or
     * else to the working directory.
     */
    public static String getCurrentDir() {
        try {
          Properties props = new Properties();
          FileInputStream sf =   new FileInputStream ("savepath.ini");    
          props.load(sf); 
          sf.close();
          String currDir = props.getProperty("CURRENT_DIR");
          if (new File(currDir).exists()){  
              return(props.getProperty("CURRENT_DIR"));
          } else {
             return System.getProperty("user.dir") + "\\";   
          }
        } catch (Exception ex) {
          String fn = System.getProperty("user.home") + "\\My Documents\\WCGApps\\";
          try {
              File f = new File(fn);
              if ( f.exists() ) {
                  return fn;
              } else {
                  return System.getProperty("user.dir") + "\\";
              }
          } catch (Exception ex2) {
              return System.getProperty("user.dir") + "\\";
          }
        }
     }
  
}
