/*
 * Converts a CSV file into a single-sheet XLSX workbook with Apache POI, using the first CSV line
 * as per-column type markers and not as data. The loader-driven variant writes a timestamp row, a
 * bold header row and typed data rows, sizes the columns, saves the file and records the download
 * through LocalDB. The no-argument variant instead takes its column types from lines fetched over
 * HTTP and writes to fixed input and output paths. Both read the CSV with an Excel-style parser
 * split on commas.
 */
package org.alvania.XLSX.main;

import com.Ostermiller.util.ExcelCSVParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.alvania.XLSX.db.LocalDB;

import za.gov.pgwc.DateUtils.DateUtils;

public class CSV2XLSX {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
    }
    
    public static void csvToXLSX(XLSXLoader loader, String csvFileAddress, String xlsxFileAddress) throws Exception
    {
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet sheet = workBook.createSheet("Master List");
        // Freezes sheet rows 0 and 1, the timestamp and the header, so they stay visible while
        // scrolling.
        sheet.createFreezePane(0, 2);        
        CellStyle[] cellStyle = null;
        FileReader fileReader = new FileReader(csvFileAddress);
        // Built from the first character of the string, so fields are split on commas and
        // Excel-style quoting is handled by the parser.
        ExcelCSVParser shredder = new ExcelCSVParser(fileReader,
                ",".charAt(0));
        
        // create style for header cells
        CellStyle style = workBook.createCellStyle();
        XSSFFont font = workBook.createFont();
        font.setColor(IndexedColors.DARK_BLUE.getIndex());        
        font.setBold(true); 
        style.setFont(font);

        
        int cnt = 0;
        int rowNum = 0;
        String[] lineSplit;
        XSSFRow currentRow = sheet.createRow(rowNum);
        XSSFCell cell = currentRow.createCell(0);        
        // Cell A1 gets the export time as text, not as a date value.
        cell.setCellValue(DateUtils.converDateToString(new Date(), "dd/MM/yyyy HH:mm:ss"));
        int headSize=0;
        // Stays null until the first CSV line is read, so for an empty CSV no data rows are
        // written and headSize stays 0.
        while ((lineSplit = shredder.getLine()) != null)
        {
            cnt++;
            // The first line is never written to the sheet; it only sets headSize, which limits
            // every later row to that many filled columns.
            if (cnt == 1) // column types
            {
                headSize=lineSplit.length;
                cellStyle = new CellStyle[lineSplit.length];
               
                for (int i = 0; i < lineSplit.length; i++) 
                {
                    // Only an exact, case-sensitive "DATE" marker gets a date style; any other
                    // marker leaves the column as plain text.
                    if ( lineSplit[i].equals("DATE")) {
                        cellStyle[i] = workBook.createCellStyle();
                        CreationHelper createHelper = workBook.getCreationHelper();
                        cellStyle[i].setDataFormat(createHelper.createDataFormat().getFormat("yyyy/MM/dd"));
                    }
                    else {
                        cellStyle[i] = null;
                    }
                }
            }
            else {               
                rowNum++;
                loader.PROGRESS.setLabel("Creating row " + rowNum + "..");
                currentRow = sheet.createRow(rowNum);
                for (int i = 0; i < lineSplit.length; i++) {
                    cell = currentRow.createCell(i);
                    // Cells beyond headSize are still created but left empty.
                    if (i < headSize) {
                        // rowNum 1 is the second CSV line, which is written as the bold dark-blue
                        // header.
                        if (rowNum == 1) {
                            cell.setCellValue(lineSplit[i]);
                            cell.setCellStyle(style);
                        } 
                        else {
                            if (cellStyle[i] != null) {
                                // Expects 8-digit yyyyMMdd text. A parsed value is stored as a
                                // real date and shown as yyyy/MM/dd, while text that fails to
                                // parse is kept as-is but still gets the date style.
                                Date d = DateUtils.convertStringToDate(lineSplit[i], "yyyyMMdd");
                                if (d != null) {
                                    cell.setCellValue(d);
                                }
                                else {
                                    cell.setCellValue(lineSplit[i]);
                                }
                                cell.setCellStyle(cellStyle[i]);
                            } 
                            else {
                                cell.setCellValue(lineSplit[i]);
                            }
                        }
                    }
                } 
            }
        } 
        shredder.close();
        
        loader.PROGRESS.setLabel("Formatting xlsx file...");
        for (int i=0; i < headSize; i++) {
                sheet.autoSizeColumn(i);
                // cap column width at 10000
                if (sheet.getColumnWidth(i) > (8 * 1250)) {
                    sheet.setColumnWidth(i, 8 * 1250);
                }                
        }
        
        loader.PROGRESS.setLabel("Creating xlsx file...");
        // write file to disk
        FileOutputStream fileOutputStream = new FileOutputStream(xlsxFileAddress);
        workBook.write(fileOutputStream);
        fileOutputStream.close();
        
        // The size is read back from disk after the stream is closed, so it is the final file
        // size.
        long fileSize = new File(xlsxFileAddress).length();
        String fileStr= Global.humanReadableByteCount(fileSize);
        
        XLSXLoader.pnlLabel.setText("Download done..." + fileStr);
        loader.PROGRESS.setLabel("Download done..." + fileStr);
        
        LocalDB.setSqliteConnection();        
        // Both numeric arguments are passed as -1 for this conversion.
        LocalDB.insertDownload(xlsxFileAddress, -1, -1, fileStr);
        LocalDB.closeSqliteConnection();
    }
            
    /**
     * Every failure, including a bad CSV path or a server line with fewer than two comma fields,
     * is caught by the outer handler and only printed.
     */
    public static void csvToXLSX()
    {
        try
        {
        // read column info from server
        URL url = null;
        URLConnection connection = null;
        String inputLine = "";

            ArrayList<String> columnLines = new ArrayList<String>();

        // A failed column-info request is printed and ends the conversion, since without the
        // columns every cell would be left blank.
        try
        {
            url = new URL("http://apps.example/oapps/bbsmis_utils.get_column_attr?p_username=BBSMIS");

            connection = url.openConnection();
            DataInputStream inStream = new DataInputStream(connection.getInputStream());

            while ((inputLine = inStream.readLine()) != null) 
            {
                System.out.println(inputLine);
                columnLines.add(inputLine);
            }

            inStream.close();
        }
        catch (Exception me)
        {
            System.out.println(me.toString());
            return;
        }
        
        String csvFileAddress = "C:\\apps_new\\olwb\\Broadband Site List Master 20150618.csv";
        String xlsxFileAddress = "C:\\apps_new\\olwb\\test.xlsx";

        //create workbook, sheet
        XSSFWorkbook workBook = new XSSFWorkbook();
        XSSFSheet sheet = workBook.createSheet("Site List");         
        
        //set date format 
        CellStyle[] cellStyle = new CellStyle[columnLines.size()];
        // Line i of the server response describes column i, and its second comma field is the
        // type.
        for (int i=0; i<columnLines.size(); i++) 
        {
            String[] split = columnLines.get(i).split(",");
         
            if ( split[1].equals("DATE")) {
                cellStyle[i] = workBook.createCellStyle();
                CreationHelper createHelper = workBook.getCreationHelper();
                // Server-typed date columns use dd/MM/yyyy, unlike the yyyy/MM/dd used by the
                // loader-driven variant.
                cellStyle[i].setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy"));
            } else {
                cellStyle[i]=null;
            }
            
            // set default column widths
            workBook.getSheetAt(0).autoSizeColumn(i);
        }

        // read each csv line and write it as a sheet row
        FileReader fileReader = new FileReader(csvFileAddress);

        ExcelCSVParser shredder = new ExcelCSVParser(fileReader,
                ",".charAt(0));

            System.out.println("here");
            int RowNum = 0;
            String[] lineSplit;
            while ((lineSplit = shredder.getLine()) != null)
            {
                // Incremented before use, so sheet row 0 is never written and the first CSV line
                // lands on row 1.
                RowNum++;
                XSSFRow currentRow = sheet.createRow(RowNum);
                for (int i = 0; i < lineSplit.length; i++) 
                {            
                    XSSFCell cell = currentRow.createCell(i);

                    // Columns beyond the number of server lines are created empty.
                    if (i < (columnLines.size())) 
                    {
                        // From row 4 onward, a date-typed column holds the CSV's yyyyMMdd text as a
                        // date, as in the loader-driven variant; other text is kept. Rows 1 to 3
                        // keep their text.
                        if (cellStyle[i] != null && RowNum > 3) {
                            Date d = DateUtils.convertStringToDate(lineSplit[i], "yyyyMMdd");
                            if (d != null) {
                                cell.setCellValue(d);
                            } else {
                                cell.setCellValue(lineSplit[i]);
                            }
                            cell.setCellStyle(cellStyle[i]);
                        } else {
                            cell.setCellValue(lineSplit[i]);
                        }
                    }
                    
                }
            } 
            shredder.close();

            for (int i=0; i < columnLines.size(); i++) {
                workBook.getSheetAt(0).autoSizeColumn(i);
            }

            //saving to disk
            FileOutputStream fileOutputStream = new FileOutputStream(xlsxFileAddress);
            workBook.write(fileOutputStream);
            fileOutputStream.close();

            System.out.println("Done");
        }
        catch (Exception ex)
        {
            System.out.println(ex.toString() + "Exception in try");
        }    
    }
}
