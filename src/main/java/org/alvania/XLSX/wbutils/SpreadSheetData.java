/*
 * Loads a workbook sheet into an editable DBTable grid and prepares it for upload to a server. The
 * usual path is: getSheets lists the sheets, generateCSV writes one sheet as a CSV beside the
 * workbook, populateGrid parses that CSV into the grid, generateUploadFile rewrites the CSV as
 * upload.dat, and DBRunUpdate posts that file with the session fields from Global. WHAT_MODEL is
 * set once in the constructor and switches both the grid colouring and whether populateGrid sizes
 * and shows the owning dialog's panel. Inner classes supply cell colours, an edit listener, a
 * combo editor and button renderers.
 */
package org.alvania.XLSX.wbutils;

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
import java.util.ArrayList;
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
import org.alvania.XLSX.main.ToCSV;
import org.alvania.XLSX.quicktable.helpers.TableColumnAdjuster;
import org.alvania.XLSX.utils.MultiPartFormOutputStream;
import org.alvania.XLSX.utils.EncryptDecrypt;

import quick.dbtable.CellComponent;
import quick.dbtable.CellPropertiesModel;
import quick.dbtable.Column;
import quick.dbtable.DBTable;
import quick.dbtable.DBTableCellListener;

public class SpreadSheetData {


    //Grid DBTable
    public DBTable dBBROWSE = new DBTable();
    /**
     * Row index of the last grid selection, where -1 means no row has been selected yet.
     */
    private int LAST_BROWSE_SELECTED_ROW = -1; //Nothing selected yet on grid	
    /**
     * Pale stripe colour used by BrowseModel, on odd rows for Model1 and on even columns
     * otherwise.
     */
    private Color gridColor = new Color(253, 249, 222);
    /**
     * Light grey used by BrowseModel only for column 0, and only when the model is not Model1.
     */
    private Color pkColor = new Color(240, 240, 240);

    /**
     * Owning dialog, whose jPanel1 and jRunUpload controls populateGrid resizes, enables and
     * repaints.
     */
    private CreateOLWBSheetFromWB OLWB_SHEET;


    Action view;
    /**
     * Compared against "Model1" to choose the layout and colour behaviour; any other value takes
     * the alternate branches.
     */
    String WHAT_MODEL = "";
    Properties PROPS; //Global properties file

    /**********************************************************************************************
     * Constructor for spread sheet data class.
     * @param   olwb_sheet      The dialog attached to the sheet.
     **********************************************************************************************/
    public SpreadSheetData(CreateOLWBSheetFromWB olwb_sheet, String whatModel) {

        OLWB_SHEET = olwb_sheet;

        //  Set the DBJTable instance that will listener to the cell changes
        dBBROWSE.addTableCellListener(new BrowseCellListener());

        // BrowseModel keeps its own copy of whatModel, so it is passed here before the outer
        // WHAT_MODEL field is assigned.
        dBBROWSE.setCellPropertiesModel(new BrowseModel(whatModel)); //display format for JTable

        WHAT_MODEL = whatModel;

        try {
            // The Properties object is created before the file is opened, so if xlsxloader.ini is
            // missing from the working directory PROPS stays empty but never null.
            PROPS = new Properties();
            FileInputStream sf = new FileInputStream("xlsxloader.ini");
            PROPS.load(sf);
            sf.close();
        } catch (FileNotFoundException e) {
            System.out.println("ERROR: File Not Found: xlsxloader.ini...\n");
        } catch (IOException e) {
            System.out.println("ERROR: " + e.getMessage() + " xlsxloader.ini...\n");
        }

        // Treats the event's action command as a model row number and prints it. A non-numeric
        // command throws NumberFormatException.
        view = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                int modelRow = Integer.valueOf(e.getActionCommand());
                System.out.println(modelRow);
            }
        };

    }


    /**********************************************************************************************
     * Generate a list of sheets inside this workbook.
     * @param   fileName      The name of the file.
     **********************************************************************************************/
    public ArrayList<ComboData> getSheets(String fileName) throws Exception {

        // A fresh converter fills its sheetCombo list as a side effect of getSheets, and that list
        // is what the caller receives.
        ToCSV converter = new ToCSV();
        converter.getSheets(fileName);

        //Export the list of sheets
        return converter.sheetCombo;
    }

    /**********************************************************************************************
     * Generate a CSV file for this sheet.
     * @param   sheetno    Sheet number.
     * @param   fileName   File name.
     **********************************************************************************************/
    public String generateCSV(int sheetno, String fileName) throws Exception {

        String csvName = "";
        System.out.println("Sheet no " + sheetno);
        //Call the conversion Excel to CSV conversion to generate a CSV version (for this sheet)
        csvName = fileName.substring(0, fileName.lastIndexOf(".")) + ".csv";

        System.out.println("Generating CSV.." + csvName);
        ToCSV converter = new ToCSV();
        converter.convertExcelToCSVSingle(fileName, csvName, sheetno);

        return csvName;
    }

    /**********************************************************************************************
     * Populate the view grid with the excel data.
     * @param   csvFileName     The name of the file.
     * @param   noOfRows        Number of rows to display (or all using -1).
     **********************************************************************************************/
    public void populateGrid(String csvFileName, int noOfRows) throws Exception {

        //Generate Grid contents
        FileReader fileReader = new FileReader(csvFileName);
        // The whole CSV is parsed into memory as rows of strings before anything reaches the grid.
        ExcelCSVParser shredder = new ExcelCSVParser(fileReader, ",".charAt(0));
        String[][] vals = shredder.getAllValues();
        shredder.close();
        System.out.append("length=" + vals.length);

        //Update the dBBROWSE dataset appropriately
        boolean do_run = true;

        // A positive limit copies only the first rows: with noOfRows 10 and 4 parsed rows, newVals
        // has 4 rows. A limit of 0 or -1 loads every row.
        if (noOfRows > 0) {
            String[][] newVals = new String[Math.min(vals.length, noOfRows)][];

            for (int i = 0; i < Math.min(vals.length, noOfRows); i++) {
                newVals[i] = vals[i].clone();
            }
            dBBROWSE.refresh(newVals);
        } else {
            dBBROWSE.refresh(vals);
        }

        System.out.println("column cnt=" + dBBROWSE.getColumnCount());


        // Replaces the grid's default headers with Global.getEquivColumn for each column index,
        // starting at 0.
        for (int i = 0; i < dBBROWSE.getColumnCount(); i++) {
            Column column1 = dBBROWSE.getColumn(i);
            column1.setHeaderValue(Global.getEquivColumn(i));
        }

        // Auto-resize is switched off first so the widths computed by the adjuster are kept and
        // the grid scrolls sideways instead of squeezing columns.
        dBBROWSE.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumnAdjuster tca2 = new TableColumnAdjuster(dBBROWSE.getTable());
        tca2.adjustColumns();
        // The flag is set after the first adjustColumns call, so the initial sizing has already
        // run before it applies.
        tca2.setOnlyAdjustLarger(false);


        //Make first column not move
        int[] cols = {1};
        dBBROWSE.setFixedColumns(cols);

        // Only Model1 fits the grid to jPanel1's current bounds, enables the upload button and
        // shows the panel. revalidate and repaint are needed so Swing lays out and redraws the
        // newly filled panel.
        if (WHAT_MODEL.equals("Model1")) {
            Rectangle rec = OLWB_SHEET.jPanel1.getBounds();
            System.out.println(rec);
            dBBROWSE.setBounds(0, 0, rec.width, rec.height);
            if (do_run) {
                OLWB_SHEET.jRunUpload.setEnabled(true);
            }
            OLWB_SHEET.jPanel1.setVisible(true);
            OLWB_SHEET.jPanel1.revalidate();
            OLWB_SHEET.jPanel1.repaint();
        }


    }

    /**********************************************************************************************
     * Generate the upload file.
     * @param   csvFileName    Name of the CSV file.
     **********************************************************************************************/
    public void generateUploadFile(String csvFileName, int rowStart) throws Exception {

        //Generate Grid contents
        FileReader fileReader = new FileReader(csvFileName);
        ExcelCSVParser shredder = new ExcelCSVParser(fileReader, ",".charAt(0));
        String[][] vals = shredder.getAllValues();
        shredder.close();

        // Always writes upload.dat in the working directory as UTF-8, replacing any earlier file;
        // this is the file DBRunUpdate is later given to send.
        Writer fwu = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("upload.dat"), "UTF-8"));


        //Write page variables
        fwu.append(EncryptDecrypt.encrypt(Global.TERMINAL_ID));
        fwu.append("\n");
        fwu.append(Global.USERNAME + "\n");


        //Now loop through the data grid saving the values, from the heading row on
        for (int i = rowStart - 1; i < vals.length; i++) {
            for (int j = 0; j < vals[i].length; j++) {

                // Puts a "~#" separator before every value except the first, so the row a,b,c
                // becomes "a~#b~#c". A row with no values yields an empty line.
                if (j > 0 && j < vals[i].length) {
                    fwu.append("~#");
                }

                //Replace line breaks inside a value with a marker
                fwu.append(vals[i][j].replaceAll("[\\r\\n]", "!>"));
            }

            fwu.append("\n");

        }

        fwu.flush();
        fwu.close();


    }


    /*******************************************************************************
     * Make a call to the database to submit the upload process.
     *
     * @return                    Reader on the server response, or null on error.
     *******************************************************************************/
    public static BufferedReader DBRunUpdate(String filename, String uk, String append, String ph, int row_start, String message) {


        try {

            // Sends one multipart POST to Global.URL plus the procedure name, with the session
            // fields followed by the file as the p_file part.
            URL url = new URL(Global.URL + "olwb_utils.load_to_workbook");
            String boundary = MultiPartFormOutputStream.createBoundary();

            URLConnection urlConn = MultiPartFormOutputStream.createConnection(url);
            urlConn.setRequestProperty("User-Agent", Global.USER_AGENT);
            urlConn.setRequestProperty("Accept", "*/*");
            urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
            urlConn.setRequestProperty("Connection", "Keep-Alive");
            urlConn.setRequestProperty("Cache-Control", "no-cache");
            // Only the connect timeout is set here, at 60 seconds.
            urlConn.setConnectTimeout(60000);

            MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);

            //Set the server fields
            out.writeField("p_terminal_id", Global.TERMINAL_ID);
            out.writeField("p_username", Global.USERNAME);
            out.writeField("p_session_id", Global.SESSION_ID);
            out.writeField("p_workbook_id", Global.WORKBOOK_ID);
            out.writeField("p_sheet_no", Global.SHEET_NO);
            out.writeField("p_tab_pref", Global.TAB_PREF);
            out.writeField("p_gen_uk", uk);
            out.writeField("p_append", append);
            out.writeField("p_preserve_header", ph);
            out.writeField("p_message", message);
            //Upload file
            out.writeFile("p_file", "text/html", new File(filename));
            // The form body is closed before the response is read, so the full request has been
            // written when getInputStream is called.
            out.close();

            BufferedReader inStream = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

            // The caller owns this reader and must close it. On any IOException the user sees an
            // error dialog and null is returned, so callers have to check for null.
            return inStream;

        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
            return null;
        }

    }


    /**
     * Supplies per-cell display properties for the grid; the font it builds is never returned by
     * getFont.
     */
    class BrowseModel extends CellPropertiesModel {
        Font strikethroughFont;
        String WHAT_MODEL = "";

        public BrowseModel(String whatModel) {
            // Copies the attribute map of a plain Arial 12 font and adds STRIKETHROUGH_ON to
            // derive a struck-through version of the same font.
            Font font = new Font("arial", Font.PLAIN, 12);
            Map attr = font.getAttributes(); // <<< note that we use a Map here, not a HashMap
            attr.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
            strikethroughFont = new Font(attr);
            WHAT_MODEL = whatModel;
        }

        public Font getFont(int row, int col) {
            return null;

        }

        public Color getBackground(int row, int col) {

            // Model1 stripes by row, so row 0 is white and row 1 is gridColor. Other models stripe
            // by column: column 0 is pkColor, column 2 is gridColor and column 1 is white.
            if (WHAT_MODEL.equals("Model1")) {
                if (row % 2 == 0) {
                    return Color.white;
                }
                return gridColor;
            } else {
                if (col == 0) {
                    return pkColor;
                }
                if (col % 2 == 0) {
                    return gridColor;
                } else {
                    return Color.white;
                }
            }


        }

        public int getAlignment(int row, int column) {
            // Every cell is left-aligned, whatever its row or column.
            return SwingConstants.LEFT;
        }

    }

    class BrowseCellListener implements DBTableCellListener {
        public Object cellValueChanged(int row, int col, Object oldValue, Object newValue) {
            // Returns the new value unchanged, so every edit is kept exactly as typed.
            return newValue;
        }
    }


    //  The CellComponent to be added as an editor
    class MyCell implements CellComponent {
        /**
         * Combo editor offering three fixed choices. setValue selects the matching item, and
         * getValue returns whatever is currently selected.
         */
        JComboBox myCombo = new JComboBox();

        MyCell() {
            myCombo.addItem("Alive");
            myCombo.addItem("Dead");
            myCombo.addItem("Leave");
        }

        public void setValue(Object value) {
            myCombo.setSelectedItem(value);
        }

        public Object getValue() {
            return myCombo.getSelectedItem();
        }

        public JComponent getComponent() {
            return myCombo;
        }

        public void addActionListener(ActionListener listener) {
            // Forwards the listener to the combo so the table is notified when the choice changes.
            myCombo.addActionListener(listener);
        }
    }

    class JTableButtonRenderer implements TableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Assumes the cell value already is a JButton; any other value type throws
            // ClassCastException.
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
        private String BUTTON_ICON = null;

        public ButtonRenderer() {
            setOpaque(true);

            renderButton = new JButton();
            editButton = new JButton();
            editButton.setFocusPainted(false);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            System.out.println("in the renderer");
            if (isSelected) {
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
