/*
 * Runs ToCSV.main with a fixed workbook file path and a directory path as its two arguments.
 */
package org.alvania.XLSX.main;

public class tester {
    public static void main(String args[])
    {
        String arg[] = new String[2];
        arg[0] = "C:\\apps_new\\olwb\\20150602.xlsm";
        arg[1] = "C:\\apps_new\\olwb";
                
        ToCSV.main(arg);
    }
}
