/*
 * Opens out.xlsx from the working directory with Apache POI, prints each sheet's name followed by
 * the text of the first cell of every row, then closes the workbook.
 */
package org.alvania.XLSX.xxxx;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SearchEntireFile
{

  public static void main(String args[]) throws Exception {

    InputStream in_stream = new FileInputStream(new File("out.xlsx"));
    XSSFWorkbook wb = new XSSFWorkbook(in_stream);

    DataFormatter formatter = new DataFormatter();
    FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
    // POI iteration visits only rows and sheets that exist in the file, so blank rows are skipped.
    for (Sheet sheet : wb) {
      System.out.println(sheet.getSheetName());
        for (Row row : sheet) {
               // print the first cell of the current row as it shows, or a blank line when it is empty
               Cell cell = row.getCell(0);
               System.out.println(cell == null ? "" : formatter.formatCellValue(cell, evaluator));
              }
      }

    wb.close();


  }

}
