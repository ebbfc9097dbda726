/*
 * Fills a six-column grid listing a workbook template's download columns and sizes the download
 * panels around it. populateGrid gets the template split and a delimited column description from
 * the DelimitExcelUploadDownload owner, turns each entry into a row, refreshes dBCOLMAP, then sets
 * headers, Y/N mappings, read-only flags and widths. CellModel colours cells from dBCOLMAP's
 * current values, so the grid and its cell model share that table.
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

    public class XLSXDLSetup {

    /**
     * Public so the owner can place it; populateGrid fills it and CellModel reads it when
     * painting.
     */
    public DBTable dBCOLMAP = new DBTable();
    private Color gridColor = new Color(253,249,222);
    private DelimitExcelUploadDownload DELIMIT; 
    Action view;

    CellModel myCellModel = new CellModel();

    public XLSXDLSetup(DelimitExcelUploadDownload delimit) {
            super();
            DELIMIT = delimit;
            dBCOLMAP.setCellPropertiesModel(myCellModel) ;
            view = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                }
            };
    }

    public void populateGrid(String workbook_id, String filepath) throws Exception{
    // split must have at least four elements: element 0 is passed on to getDownloadColumns and
    // element 3 separates the column entries.
    String[] split = DELIMIT.getTemplateSplit();

    System.out.println("Got here 0.1="+split.length);
    for (int k = 0; k < split.length; k++) {
        System.out.println("split="+split[k]);    
    }
    String columns = DELIMIT.getDownloadColumns(split[0],workbook_id,"N");
    // String.split treats split[3] as a regular expression, so a separator with regex
    // metacharacters is read as a pattern.
    String[] splitColumns = columns.split(split[3]);

    Vector vv=new Vector();
    for ( int k =0; k < splitColumns.length; k++){
        // The -1 limit keeps trailing empty fields; each entry still needs at least five
        // '!'-separated fields or the indexing below throws.
        String[] splitHeadAttr = splitColumns[k].split("!", -1);
        Vector v=new Vector();
        // Only the first row starts selected; the others get an empty string, not "N", and
        // CellModel tests only for "Y".
        if (k==0){
            v.add("Y");
        } else {
            v.add("");
        }
        v.add(splitHeadAttr[1]);
        v.add(splitHeadAttr[2]);
        // Only the exact text "Yes" becomes "Y". For example, "3!a!Name!Yes!N" as the first entry
        // gives row [Y, a, Name, Y, N, 3], with the leading field moved to the last "Ord" column.
        if (splitHeadAttr[3].equals("Yes")){
            v.add("Y");
        } else {
            v.add("");
        }
        v.add(splitHeadAttr[4]);
        v.add(splitHeadAttr[0]);
        vv.add(v);
    }
    dBCOLMAP.refresh(vv);

    // Column indexes below follow the element order built above; Sel and Remove Formulas stay
    // editable, the rest are read-only.
    Column  c = dBCOLMAP.getColumn(0);
    c.setHeaderValue("Sel");
    Hashtable h = new Hashtable();
    h.put("Y", new Boolean(true));
    h.put("N", new Boolean(false));
    dBCOLMAP.setCellComponent(c,1, h);
    c.setMaxWidth(30);

    c = dBCOLMAP.getColumn(1);
    c.setHeaderValue("");
    c.setReadOnly(true);
    c.setMaxWidth(30);

    c = dBCOLMAP.getColumn(2);
    c.setHeaderValue("Column");
    c.setReadOnly(true);
    c.setMaxWidth(200);

    c = dBCOLMAP.getColumn(3);
    c.setHeaderValue("Remove\nFormulas");
    h = new Hashtable();
    h.put("Y", new Boolean(true));
    h.put("N", new Boolean(false));
    dBCOLMAP.setCellComponent(c,1, h);
    c.setMaxWidth(70);

    c = dBCOLMAP.getColumn(4);
    c.setHeaderValue("Allow\nUpdate");
    c.setReadOnly(true);
    c.setMaxWidth(70);

    c = dBCOLMAP.getColumn(5);
    c.setHeaderValue("Ord");
    c.setReadOnly(true);
    c.setMaxWidth(30);

    // With auto-resize off, JTable keeps the set column widths instead of squeezing them to the
    // viewport width.
    dBCOLMAP.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    TableColumnAdjuster tca2 = new TableColumnAdjuster (dBCOLMAP.getTable());  
    tca2.adjustColumns();
    tca2.setOnlyAdjustLarger(false);

        // Fixed pixel bounds size both download panels and the grid; the grid panel sits at x=15,
        // y=135.
        DELIMIT.jXLSXDownloadPanel.setBounds(0,0, 450, 440);
        DELIMIT.jXLSXDownloadPanel1.setBounds(15, 135, 450, 430);
        dBCOLMAP.setBounds(0,0, 450, 400);
    DELIMIT.jXLSXDownloadPanel1.setVisible(true);
    }

    /**
     * Uses a fresh ToCSV per call and returns its sheetCombo field after asking it for the
     * file's sheets.
     */
    public ArrayList<ComboData> getSheets(String fileName)throws Exception{
        org.alvania.XLSX.main.ToCSV converter = new org.alvania.XLSX.main.ToCSV();
        converter.getSheets(fileName);
        return converter.sheetCombo;
    }

    class CellModel extends CellPropertiesModel {
        public Color getForeground(int rowIndex, int colIndex) {
            return null;
        }   

        /**
         * Column 0 turns green when it holds "Y" and column 3 light red; other columns get the
         * default.
         */
        public Color getBackground(int rowIndex, int colIndex) {
            //if picks 0 then green
            //if 3 then red
            if (colIndex==0){
                // The cast assumes the cell holds a String, as populateGrid stores.
                Object cellValue = dBCOLMAP.getValueAt(rowIndex, 0);
                if(((String)cellValue).equals("Y")) {
                    return Global.GREEN_COLOR;
                } else {
                    return null;
                }    
            } else if 
                (colIndex==3){
                Object cellValue = dBCOLMAP.getValueAt(rowIndex, 3);
                if(((String)cellValue).equals("Y")) {
                    return Global.LIGHTRED_COLOR;
                } else {
                    // An unmarked Remove Formulas cell is painted white rather than given the
                    // default null.
                    return Color.white;
                }
            } else {
                return null;
           } 
        } // end of getBackground(int, int)

        public int getAlignment(int rowIndex, int colIndex)
        {
                return JLabel.LEFT;
        }   
     } // end of class CellModel

}
