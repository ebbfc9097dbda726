/*
 * Builds two side-by-side selection grids for uploading: one of template headers and one of the
 * workbook's sheets. populateGrid reads the template split and header string from the
 * DelimitExcelUploadDownload owner and fills dBCOLMAP with one row per header, then lists the
 * file's sheets through getSheets and fills dBCOLMAP2, setting headers, Y/N mappings, widths and
 * fixed panel bounds for each. CellModel1 and CellModel2 read back dBCOLMAP and dBCOLMAP2
 * respectively to colour the Sel column, so each model must stay attached to its own table.
 */
package org.alvania.XLSX.delimit;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.alvania.XLSX.formitems.ComboData;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.quicktable.helpers.TableColumnAdjuster;

import quick.dbtable.CellPropertiesModel;
import quick.dbtable.Column;
import quick.dbtable.DBTable;

public class XLSXUploadSetup {

    public DBTable dBCOLMAP = new DBTable();
    public DBTable dBCOLMAP2 = new DBTable();
    private Color gridColor = new Color(253,249,222);
    private DelimitExcelUploadDownload DELIMIT; 
    Action view;

    CellModel1 myCellModel1 = new CellModel1();
    CellModel2 myCellModel2 = new CellModel2();

    public XLSXUploadSetup(DelimitExcelUploadDownload delimit) {
            super();
            DELIMIT = delimit;
            // Each model reads one particular table, so swapping these pairings would colour one
            // grid from the other's values.
            dBCOLMAP.setCellPropertiesModel(myCellModel1) ;
            dBCOLMAP2.setCellPropertiesModel(myCellModel2) ;
            view = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            };
    }

    public void populateGrid(String workbook_id, String filepath) throws Exception{
    String[] split = DELIMIT.getTemplateSplit();
    // split needs at least four elements: element 0 goes to getTemplateHeaders and element 3, read
    // by String.split as a regular expression, separates the header entries.
    String headers = DELIMIT.getTemplateHeaders(split[0],workbook_id,"Y");
    String[] splitHeaders = headers.split(split[3]);

    Vector vv=new Vector();
    for ( int k =0; k < splitHeaders.length; k++){
        // Each entry needs at least two ':'-separated fields; later fields are ignored, so header
        // text containing a colon is cut at it. For example, "12:Customer Name" as the first entry
        // gives row [Y, Customer Name, 12].
        String[] splitHeadAttr = splitHeaders[k].split(":", -1);
        Vector v=new Vector();
        // The first header starts selected; the rest get an empty string, which CellModel1 treats
        // as unselected.
        if (k==0){
            v.add("Y");
        } else {
            v.add("");
        }
        v.add(splitHeadAttr[1]);
        v.add(splitHeadAttr[0]);
        vv.add(v);
    }
    dBCOLMAP.refresh(vv);

    Column  c = dBCOLMAP.getColumn(0);
    c.setHeaderValue("Sel");
    Hashtable h = new Hashtable();
    h.put("Y", new Boolean(true));
    h.put("N", new Boolean(false));
    // "Y" and "N" are mapped to true and false for this column's cell component.
    dBCOLMAP.setCellComponent(c,1, h);
    c.setMaxWidth(30);

    c = dBCOLMAP.getColumn(1);
    c.setHeaderValue("Template Header(s)");
    c.setReadOnly(true);
    c.setMaxWidth(300);

    c = dBCOLMAP.getColumn(2);
    c.setHeaderValue("DB COL ID");
    c.setReadOnly(true);
    c.setMaxWidth(70);

    // Auto-resize off keeps the set widths rather than fitting the columns to the viewport.
    dBCOLMAP.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    TableColumnAdjuster tca2 = new TableColumnAdjuster (dBCOLMAP.getTable());  
    tca2.adjustColumns();
    tca2.setOnlyAdjustLarger(false);

        // The header grid takes a 275-pixel panel at x=15; the sheet panel below is placed at
        // x=300, leaving a 10-pixel gap.
        DELIMIT.jXLSXPanel.setBounds(0,0, 275, 440);
        DELIMIT.jXLSXColPanel1.setBounds(15, 155, 275, 430);
        dBCOLMAP.setBounds(0,0, 275, 400);

        // list the workbook sheets, leaving out the control sheet
        ArrayList<ComboData> cdl = getSheets(filepath);
        vv=new Vector();
        for ( int i =0; i < cdl.size(); i++){
            // The name comparison is exact and case-sensitive, so a sheet named "wb_control" stays
            // listed.
            if (!cdl.get(i).name.equals("WB_CONTROL")){
                Vector v=new Vector();
                // No sheet starts selected, unlike the header grid.
                v.add("");
                // The ComboData itself is stored; its toString returns the sheet name.
                v.add(cdl.get(i));
                vv.add(v); 
            } 
        }
        dBCOLMAP2.refresh(vv);

        c = dBCOLMAP2.getColumn(0);
        c.setHeaderValue("Sel");
        h = new Hashtable();
        h.put("Y", new Boolean(true));
        h.put("N", new Boolean(false));
        dBCOLMAP2.setCellComponent(c,1, h);
        c.setMaxWidth(30);

        c = dBCOLMAP2.getColumn(1);
        c.setHeaderValue("Workbook Sheet(s)");
        c.setReadOnly(true);
        c.setMaxWidth(300);
        dBCOLMAP2.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tca2 = new TableColumnAdjuster (dBCOLMAP2.getTable());  
        tca2.adjustColumns();
        tca2.setOnlyAdjustLarger(false);

        // Fixed bounds put the sheet panel level with the header panel at y=155.
        DELIMIT.jXLSXPanel1.setBounds(300,155, 275, 430);
        dBCOLMAP2.setBounds(0,0, 275, 400);
        DELIMIT.jXLSXPanel1.setVisible(true);
    }

    /**
     * Called by populateGrid with the same filepath; a new ToCSV is used per call and its
     * sheetCombo field returned.
     */
    public ArrayList<ComboData> getSheets(String fileName)throws Exception{
        org.alvania.XLSX.main.ToCSV converter = new org.alvania.XLSX.main.ToCSV();
        converter.getSheets(fileName);
        return converter.sheetCombo;
    }

    class CellModel1 extends CellPropertiesModel {
        public Color getForeground(int rowIndex, int colIndex) {
            return null;
        }   

        public Color getBackground(int rowIndex, int colIndex) {
            //if picks 0 then green
            if (colIndex==0){
                // The cast assumes a String in column 0, as populateGrid stores.
                Object cellValue = dBCOLMAP.getValueAt(rowIndex, 0);
                if(((String)cellValue).equals("Y")) {
                    return Global.GREEN_COLOR;
                } else {
                    return null;
                }    
            } else {
                return null;
           } 
        } // end of getBackground(int, int)

        public int getAlignment(int rowIndex, int colIndex)
        {
                return JLabel.LEFT;
        }   
     } // end of class CellModel1

    class CellModel2 extends CellPropertiesModel {
        public Color getForeground(int rowIndex, int colIndex) {
            return null;
        }   

        public Color getBackground(int rowIndex, int colIndex) {
            if (colIndex==0){
                // Reads dBCOLMAP2, not dBCOLMAP, so this model only suits the sheet grid.
                Object cellValue = dBCOLMAP2.getValueAt(rowIndex, 0);
                if(((String)cellValue).equals("Y")) {
                    return Global.GREEN_COLOR;
                } else {
                    return null;
                }    
            } else {
               return null;
           } 
        } // end of getBackground(int, int)

        /**
         * Always left alignment for any cell.
         */
        public int getAlignment(int rowIndex, int colIndex)
        {
                return JLabel.LEFT;
        }   
     } // end of class CellModel2

}
