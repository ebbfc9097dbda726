/*
 * Converts the sheets of an Excel workbook into comma-separated files that ExcelCSVParser reads
 * back. getSheets fills sheetCombo with one entry a sheet (name = sheet name, value = its index).
 * Every row is written with as many fields as the sheet's widest row, a missing row too (as "",,
 * in a sheet three columns wide), so line n of the CSV is row n of the sheet. Cells are written as
 * Excel shows them, with formulas evaluated.
 */
package org.alvania.XLSX.main;

import com.Ostermiller.util.ExcelCSVPrinter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import org.alvania.XLSX.formitems.ComboData;

public class ToCSV
{
    public ArrayList<ComboData> sheetCombo = new ArrayList<ComboData>();

    private static Workbook open(String fileName) throws Exception
    {
        FileInputStream in = new FileInputStream(fileName);
        try
        {
            return WorkbookFactory.create(in);
        }
        finally
        {
            in.close();
        }
    }

    public void getSheets(String fileName) throws Exception
    {
        Workbook wb = open(fileName);
        sheetCombo.clear();
        for (int i = 0; i < wb.getNumberOfSheets(); i++)
        {
            sheetCombo.add(new ComboData(wb.getSheetName(i), String.valueOf(i)));
        }
    }

    public void convertExcelToCSVSingle(String source, String dest, int sheetIndex) throws Exception
    {
        Workbook wb = open(source);
        writeSheet(wb, wb.getSheetAt(sheetIndex), dest);
    }

    private static void writeSheet(Workbook wb, Sheet sheet, String dest) throws Exception
    {
        DataFormatter formatter = new DataFormatter();
        FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
        int width = 0;
        for (Row row : sheet)
        {
            width = Math.max(width, row.getLastCellNum());
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8");
        ExcelCSVPrinter printer = new ExcelCSVPrinter(writer);
        for (int r = 0; r <= sheet.getLastRowNum() && width > 0; r++)
        {
            Row row = sheet.getRow(r);
            String[] fields = new String[width];
            for (int c = 0; c < width; c++)
            {
                Cell cell = row == null ? null : row.getCell(c);
                fields[c] = cell == null ? "" : formatter.formatCellValue(cell, evaluator);
            }
            printer.writeln(fields);
        }
        printer.close();
    }

    /**
     * args[0] is the workbook and args[1] the folder: each sheet becomes
     * "<workbook name>_<sheet name>.csv" there.
     */
    public static void main(String[] args)
    {
        try
        {
            Workbook wb = open(args[0]);
            String base = new File(args[0]).getName().replaceFirst("\\.[^.]*$", "");
            for (int i = 0; i < wb.getNumberOfSheets(); i++)
            {
                File out = new File(args[1], base + "_" + wb.getSheetName(i) + ".csv");
                writeSheet(wb, wb.getSheetAt(i), out.getPath());
                System.out.println("Sheet " + wb.getSheetName(i) + " -> " + out.getPath());
            }
        }
        catch (Exception e)
        {
            System.out.println("ERROR: " + e.toString());
        }
    }
}
