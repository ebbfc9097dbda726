/*
 * Converts one sheet of a spreadsheet into a CSV file, previews that CSV in a DBTable grid, and
 * then creates user accounts in bulk from its rows by calling remote procedures through
 * Global.DBrunURLSSL. A caller usually lists the sheets with getSheets, converts one with
 * generateCSV, and previews it with populateGrid, which checks the header row and enables the
 * upload button. runUploadUsers then reads the same CSV line by line. For each user it calls the
 * update-user procedure, then add_user_to_workbook, then copy_permissions fed by get_user_ids, and
 * writes every result into the BulkUsers message area. State is shared through the owning
 * BulkUsers form, the Properties loaded from xlsxloader.ini, and the session values held in
 * Global.
 */
package org.alvania.XLSX.bulkusers;

import com.Ostermiller.util.ExcelCSVParser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.URLEncoder;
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

import quick.dbtable.CellComponent;
import quick.dbtable.CellPropertiesModel;
import quick.dbtable.Column;
import quick.dbtable.DBTable;
import quick.dbtable.DBTableCellListener;

import za.gov.pgwc.DateUtils.DateUtils;

public class SpreadSheetData {
    /**
     * Grid that populateGrid fills. It is public so the owning form can place it inside its panel.
     */
    public DBTable dBBROWSE = new DBTable();

    private int LAST_BROWSE_SELECTED_ROW = -1;

    /**
     * Cream colour used for the alternate stripes painted by BrowseModel.getBackground.
     */
    private Color gridColor = new Color(253, 249, 222);
    /**
     * Grey used for column 0 when the model is not "Model1".
     */
    private Color pkColor = new Color(240, 240, 240);

    /**
     * Owning form. Its COLUMN_HEADER, jPanel1, jRunUploadUsers and jMsgUsers are read and written
     * directly by this class.
     */
    private BulkUsers BULK_USERS;
    Action view;

    /**
     * Only the exact value "Model1" turns on row striping and the panel layout in populateGrid.
     * Any other value gives column striping and leaves the panel alone.
     */
    String WHAT_MODEL = "";

    /**
     * Supplies ROLE_ID, TRACK_TYPE_ID, PROV_DEPT_NO, WORK_GROUP_ID and TAB_PREF to the request
     * URLs. If the file is missing, getProperty returns null and the URL text gets the word "null"
     * in that place.
     */
    Properties PROPS;

    public SpreadSheetData(BulkUsers bulk_users, String whatModel) {


        BULK_USERS = bulk_users;

        // Listener and cell model are attached before any refresh, so the first data load is
        // already striped and edit-checked.
        dBBROWSE.addTableCellListener(new BrowseCellListener());
        dBBROWSE.setCellPropertiesModel(new BrowseModel(whatModel));

        WHAT_MODEL = whatModel;

        // The file is read from the working directory. A failure is only printed, construction
        // continues, and PROPS is left empty.
        try {
            PROPS = new Properties();

            FileInputStream sf = new FileInputStream("xlsxloader.ini");

            PROPS.load(sf);
            sf.close();
        } catch (java.io.FileNotFoundException e) {
            System.out.println("ERROR: File Not Found: xlsxloader.ini...\n");
        } catch (java.io.IOException e) {
            System.out.println("ERROR: " + e.getMessage() + " xlsxloader.ini...\n");
        }

        // Reads the action command as a row number and prints it. A command that is not an integer
        // makes Integer.valueOf throw NumberFormatException.
        view = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                int modelRow = Integer.valueOf(e.getActionCommand());
                System.out.println(modelRow);
            }
        };
    }


    /**
     * Returns the list that ToCSV fills while its getSheets runs, so the call on the converter
     * must come before the field is read.
     */
    public ArrayList<ComboData> getSheets(String fileName) throws Exception {
        ToCSV converter = new ToCSV();

        converter.getSheets(fileName);

        return converter.sheetCombo;
    }

    public String generateCSV(
            int sheetno,
            String fileName) throws Exception {
        String csvName = "";

        // Swaps the text after the last dot for ".csv", so "C:/in/users.xlsx" becomes
        // "C:/in/users.csv". A name with no dot gives lastIndexOf -1, and substring then throws
        // StringIndexOutOfBoundsException.
        csvName = fileName.substring(0, fileName.lastIndexOf(".")) + ".csv";

        ToCSV converter = new ToCSV();

        converter.convertExcelToCSVSingle(fileName, csvName, sheetno);

        return csvName;
    }


    /**
     * Loads the CSV into the grid. A positive noOfRows limits the preview and turns on the header
     * check. Zero or a negative value shows every line with no check.
     */
    public void populateGrid(
            String csvFileName,
            int noOfRows) throws Exception {

        // Builds the list of valid headers for the error dialog, joined with ", ". For headers
        // {"A","B"} this gives "A, B".
        String validHeaders = "";
        for (int i = 0; i < BULK_USERS.COLUMN_HEADER.length; i++) {
            if (i > 0)
                validHeaders += ", ";

            validHeaders += BULK_USERS.COLUMN_HEADER[i];
        }


        FileReader fileReader = new FileReader(csvFileName);
        ExcelCSVParser shredder =
                new ExcelCSVParser(fileReader, ",".charAt(0));

        // Reads the whole file into memory, one inner array per CSV line. Lines may hold different
        // numbers of cells.
        String[][] vals = shredder.getAllValues();
        shredder.close();


        System.out.append("length=" + vals.length);

        boolean do_run = true;
        if (noOfRows > 0) {
            // Takes the smaller of the file length and the limit. With noOfRows 10 and a 4-line
            // file, 4 rows are kept.
            String[][] newVals = new String[Math.min(vals.length, noOfRows)][];
            for (int i = 0; i < Math.min(vals.length, noOfRows); i++) {
                // Each row array is cloned, so the grid gets its own row arrays and not the
                // parser's.
                newVals[i] = vals[i].clone();
            }

            dBBROWSE.refresh(newVals);

            // the first row must hold the expected column headers
            for (int i = 0; i < BULK_USERS.COLUMN_HEADER.length; i++) {
                // Compares by position and ignores case. The first row needs at least as many
                // cells as COLUMN_HEADER has entries. The loop does not stop at a mismatch, so
                // every bad header opens its own dialog.
                if (!BULK_USERS.COLUMN_HEADER[i].toUpperCase().equals(newVals[0][i].toUpperCase())) {
                    String msg = "Column header '" + newVals[0][i] + "' did not match the required value '" + BULK_USERS.COLUMN_HEADER[i] + "'";
                    Global.logMessage("BulkUsers ERROR: " + msg, "");

                    JOptionPane.showMessageDialog(null,
                            msg + "\nValid headers: " + validHeaders,
                            "Error...",
                            JOptionPane.ERROR_MESSAGE);
                    // A mismatch only keeps the upload button from being enabled. The grid is
                    // still filled and shown.
                    do_run = false;
                }
            }

        } else {
            dBBROWSE.refresh(vals);
        }

        System.out.println("column cnt=" + dBBROWSE.getColumnCount());
        for (int i = 0; i < dBBROWSE.getColumnCount(); i++) {
            Column column1 = dBBROWSE.getColumn(i);

            // Header labels come from Global.getEquivColumn by column index, not from the CSV. The
            // CSV's first row stays in the grid as an ordinary data row.
            column1.setHeaderValue(Global.getEquivColumn(i));
        }


        // Auto-resize is turned off so the widths set by the adjuster are kept and do not stretch
        // to fit the viewport.
        dBBROWSE.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        TableColumnAdjuster tca2 = new TableColumnAdjuster(dBBROWSE.getTable());
        tca2.adjustColumns();
        // This flag is set after adjustColumns has run, so it applies only to adjustments made
        // later.
        tca2.setOnlyAdjustLarger(false);


        int[] cols = {1};

        dBBROWSE.setFixedColumns(cols);

        // Only in "Model1" is the grid sized to the panel's current bounds and the panel shown.
        // revalidate and repaint make the change appear at once.
        if (WHAT_MODEL.equals("Model1")) {
            Rectangle rec = BULK_USERS.jPanel1.getBounds();
            System.out.println(rec);
            dBBROWSE.setBounds(0, 0, rec.width, rec.height);

            if (do_run)
                BULK_USERS.jRunUploadUsers.setEnabled(true);
            BULK_USERS.jPanel1.setVisible(true);
            BULK_USERS.jPanel1.revalidate();
            BULK_USERS.jPanel1.repaint();
        }

    }

    /**
     * Uploads every user row of the CSV, then deletes the file. setText clears messages from any
     * earlier run before the new ones are appended.
     */
    public void runUploadUsers(String csvFileName) {


        BULK_USERS.jMsgUsers.setText("Busy loading file " + csvFileName + "\n");
        // Moving the caret to the end of the document scrolls the message area to the newest line.
        // The same step follows every append below.
        BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());

        int error_cnt = 0;
        try {
            FileReader fileReader = new FileReader(csvFileName);

            ExcelCSVParser shredder =
                    new ExcelCSVParser(fileReader, ",".charAt(0));
            int cnt = 0;
            // header line is skipped
            int skip = 1;
            String[] lineSplit;
            while ((lineSplit = shredder.getLine()) != null) {
                if (cnt > skip - 1) {

                    try {
                        // A row with a blank username is passed over without an error count and
                        // without a separator line.
                        String username = lineSplit[0].toUpperCase().trim();
                        if (!username.equals("")) {
                            System.out.println("username=" + lineSplit[0].toUpperCase());

                            // Column layout expected: 0 username, 1 password (lowercased), 2 first
                            // name, 3 last name, 4 persal number, 5 telephone, 6 mobile, 7 email,
                            // 8 address, 9 and 12 job description parts, 13 role. A row with fewer
                            // than 14 cells throws ArrayIndexOutOfBoundsException, which the row's
                            // catch counts as an error.
                            String password = URLEncoder.encode(lineSplit[1].toLowerCase().trim());
                            String telno = URLEncoder.encode(lineSplit[5].trim());
                            String mobile = URLEncoder.encode(lineSplit[6].trim());
                            String firstname = URLEncoder.encode(lineSplit[2].trim());
                            String lastname = URLEncoder.encode(lineSplit[3].trim());
                            String email = URLEncoder.encode(lineSplit[7].trim());
                            String address = URLEncoder.encode(lineSplit[8].trim());

                            // Column 12 comes first. "Clerk" and "Finance" become "Clerk -
                            // Finance", which URL-encodes to "Clerk+-+Finance".
                            String jobdesc = URLEncoder.encode(lineSplit[12].trim() + " - " + lineSplit[9].trim());

                            String persalno = URLEncoder.encode(lineSplit[4].trim());
                            String role = URLEncoder.encode(lineSplit[13].toUpperCase().trim());


                            // Logged-in username and session come from Global, and the target
                            // user's fields from the row. p_id and p_fax_no are sent empty, and
                            // the same password fills both p_password and p_password2.
                            String url =
                                    "olwb_admin_ext.update_user?" +
                                            "p_username=" +
                                            Global.USERNAME +
                                            "&p_session_id=" +
                                            Global.SESSION_ID +
                                            "&p_id=&p_role_id=" +
                                            PROPS.getProperty("ROLE_ID") +
                                            "&p_track_type_id=" +
                                            PROPS.getProperty("TRACK_TYPE_ID") +
                                            "&p_ts=" + DateUtils.getTodayyyyymmddddmmss() +
                                            "&p_username2=" + URLEncoder.encode(username) +
                                            "&p_password=" + password +
                                            "&p_password2=" + password +
                                            "&p_first_name=" + firstname +
                                            "&p_last_name=" + lastname +
                                            "&p_persal_no=" + persalno +
                                            "&p_tel_no=" + telno +
                                            "&p_fax_no=" +
                                            "&p_mobile_no=" + mobile +
                                            "&p_email=" + email +
                                            "&p_address=" + address +
                                            "&p_job_desc=" + jobdesc +
                                            "&p_prov_dept_no=" + PROPS.getProperty("PROV_DEPT_NO") +
                                            "&p_work_group_id=" + PROPS.getProperty("WORK_GROUP_ID");

                            // Only the first line of the response is read. A null reader is
                            // reported as a URL error, and the row then stops.
                            BufferedReader reader = Global.DBrunURLSSL(url);
                            if (reader != null) {
                                String res = reader.readLine();
                                reader.close();
                                // Success is found by searching the reply for a fixed phrase. Both
                                // branches go on to the workbook and permission calls, but only a
                                // failed first call adds to error_cnt here.
                                if (res.indexOf("has been saved successfully") > -1) {
                                    System.out.println("SUCCESS " + res);
                                    BULK_USERS.jMsgUsers.append("SUCCESS: " + res + "\n");
                                    BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());

                                    String res2 = add_user_to_workbook(username);
                                    // add_user_to_workbook's reply counts as success if it
                                    // contains "Ok" anywhere.
                                    if (res2.indexOf("Ok") > -1) {
                                        System.out.println("SUCCESS: " + res2);
                                        BULK_USERS.jMsgUsers.append("SUCCESS: " + username + " added to workbook\n");
                                        BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                                    } else {
                                        error_cnt++;
                                        System.out.println("ERROR: " + res2);
                                        BULK_USERS.jMsgUsers.append("ERROR: " + username + " COULD NOT be added to workbook because..." + res2 + "\n");
                                        BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                                    }


                                    // get_user_ids receives "USERNAME,ROLE". Its one-line reply is
                                    // then split on a comma by copy_permissions into the target id
                                    // and the source id.
                                    String res3 = copy_permissions(get_user_ids(
                                            username + "," + role));

                                    // A reply holding "ERROR" is reported, but it is not added to
                                    // error_cnt.
                                    if (res3.indexOf("ERROR") > -1)
                                    {
                                        BULK_USERS.jMsgUsers.append("ERROR: problem with role " + role + " - " + res3 + "\n");
                                        BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                                    } else {
                                        BULK_USERS.jMsgUsers.append("SUCCESS: "+role+" added. " + res3 + "\n");
                                        BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                                    }
                                } else {
                                    error_cnt++;
                                    System.out.println("ERROR: " + res);
                                    BULK_USERS.jMsgUsers.append("ERROR: " + res + "\n");
                                    BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());

                                    String res2 = add_user_to_workbook(username);
                                    if (res2.indexOf("Ok") > -1) {
                                        System.out.println("SUCCESS: " + res2);
                                        BULK_USERS.jMsgUsers.append("SUCCESS: " + username + " added to workbook\n");
                                        BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                                    } else {
                                        error_cnt++;
                                        System.out.println("ERROR: " + res2);
                                        BULK_USERS.jMsgUsers.append("ERROR: " + username + " COULD NOT be added to workbook because...." + res2 + "\n");
                                        BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                                    }

                                    String res3 = copy_permissions(get_user_ids(
                                            username + "," + role));

                                    if (res3.indexOf("ERROR") > -1)
                                    {
                                        BULK_USERS.jMsgUsers.append("ERROR: " + res3 + "\n");
                                        BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                                    } else {
                                        BULK_USERS.jMsgUsers.append("SUCCESS: " + res3 + "\n");
                                        BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                                    }
                                }
                            } else {
                                error_cnt++;
                                System.out.println("ERROR: reading url");
                                BULK_USERS.jMsgUsers.append("ERROR: reading URL \n" + url + "\n");
                                BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                            }

                            BULK_USERS.jMsgUsers.append("----------------------------------------------\n");
                            BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                        }
                    } catch (Exception ex) {
                        error_cnt++;
                        BULK_USERS.jMsgUsers.append(
                                "ERROR:" + ex.toString() + "\n");
                        BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
                        JOptionPane.showMessageDialog(null,
                                "ERROR:" + ex.toString(),
                                "error...",
                                JOptionPane.ERROR_MESSAGE);
                    }
                } else {
                    System.out.println("Line " + (cnt + 1) + " skipped.");
                }
                // Incremented for every line, including skipped and blank ones, so the skip test
                // stays tied to the line position.
                cnt++;
            }

            shredder.close();
            fileReader.close();

            // The CSV is removed once processing ends, so a new run needs generateCSV again. A
            // failed delete is silent.
            boolean did_delete = new File(csvFileName).delete();
            if (did_delete) {
                BULK_USERS.jMsgUsers.append("Deleted " + csvFileName + " successfully\n");
                BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
            }
            BULK_USERS.jMsgUsers.append("Done.\n\nError Count=" + error_cnt);
            BULK_USERS.jMsgUsers.setCaretPosition(BULK_USERS.jMsgUsers.getDocument().getLength());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(null,
                    "ERROR: " + ex.toString(),
                    "Error...",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the first line of the reply, "ERROR: NO DATA" when no reader comes back, or "ERROR:
     * " plus the exception text. The caller treats any reply containing "Ok" as success.
     */
    public String add_user_to_workbook(String username) {
        try {
            BufferedReader reader2 =
                    Global.DBrunURLSSL(
                            "olwb_admin.add_user_to_workbook?p_workbook_id=" +
                                    Global.WORKBOOK_ID +
                                    "&p_tab_pref=" +
                                    PROPS.getProperty("TAB_PREF") +
                                    "&p_username=" +
                                    Global.USERNAME +
                                    "&p_user_to_add=" +
                                    URLEncoder.encode(username) +
                                    "&p_ts=" + DateUtils.getTodayyyyymmddddmmss());

            if (reader2 == null) {
                return "ERROR: NO DATA";
            }

            String res2 = reader2.readLine();
            reader2.close();
            return res2;
        } catch (Exception ex) {
            return "ERROR: " + ex.toString();
        }
    }
    
    /**
     * Expects ids as "id,fromId". The first part goes to p_id and the second to p_from_id, and
     * p_do_commit is always Y. An ids value with no comma makes spl[1] throw inside the try, and
     * the result is an "ERROR: " string.
     */
    public String copy_permissions(String ids) {
        
        String[] spl = ids.split(",");
         try {
            BufferedReader reader2 =
                    Global.DBrunURLSSL(
                            "olwb_admin.copy_permissions?p_do_commit=Y&p_id=" +
                                    spl[0] +
                                    "&p_from_id=" +
                                    spl[1] +
                                    "&p_workbook_id=" +
                                    Global.WORKBOOK_ID +
                                    "&p_sheet_no=" +
                                    Global.SHEET_NO +
                                    "&p_tab_pref=" +
                                    PROPS.getProperty("TAB_PREF") +
                                    "&p_username=" +
                                    Global.USERNAME +
                                    "&p_session_id=" +
                                    Global.SESSION_ID +
                                    "&p_ts=" +
                                    DateUtils.getTodayyyyymmddddmmss());

            if (reader2 == null) {
                return "ERROR: NO DATA";
            }

            String res2 = reader2.readLine();
            reader2.close();
            return res2;
        } catch (Exception ex) {
            return "ERROR: " + ex.toString();
        }
    }
    

    /**
     * The whole list is trimmed and uppercased before encoding. " jsmith,admin " is sent as
     * "JSMITH%2CADMIN". Returns the first reply line, or an "ERROR: " string when there is no
     * reader or an exception occurs.
     */
    public String get_user_ids(String user_str) {
        try {
            BufferedReader reader2 =
                    Global.DBrunURLSSL(
                            "olwb_admin_ext.get_user_ids?p_workbook_id=" + Global.WORKBOOK_ID + "&p_sheet_no=" + Global.SHEET_NO + "&p_tab_pref=" + PROPS.getProperty("TAB_PREF") + "&p_username=" + Global.USERNAME + "&p_session_id=" + Global.SESSION_ID + "&p_users=" + URLEncoder.encode(user_str.toUpperCase().trim()));

            if (reader2 == null) {
                return "ERROR: NO DATA";
            }

            String res2 = reader2.readLine();
            reader2.close();

            return res2;


        } catch (Exception ex) {
            return "ERROR: " + ex.toString();
        }
    }

    /**
     * Cell appearance for the grid. getFont returns null, so the table keeps its default font.
     */
    class BrowseModel extends CellPropertiesModel {
        Font strikethroughFont;
        /**
         * Shadows the outer WHAT_MODEL and is set from the constructor argument, which both
         * constructors receive from the same caller value.
         */
        String WHAT_MODEL = "";

        public BrowseModel(String whatModel) {
            // Builds a 12-point Arial font with the strikethrough attribute switched on, by
            // copying the plain font's attributes into a new Font.
            Font font = new Font("arial", Font.PLAIN, 12);
            Map attr = font.getAttributes();
            attr.put(TextAttribute.STRIKETHROUGH,
                    TextAttribute.STRIKETHROUGH_ON);
            strikethroughFont = new Font(attr);
            WHAT_MODEL = whatModel;
        }

        public Font getFont(int row, int col) {
            return null;
        }

        /**
         * In "Model1" rows alternate: row 0 is white, row 1 is gridColor. Otherwise column 0 is
         * pkColor, even columns are gridColor and odd columns are white, so column 1 is white and
         * column 2 is cream.
         */
        public Color getBackground(int row, int col) {
            if (WHAT_MODEL.equals("Model1"))
                return row % 2 == 0 ? Color.white : gridColor;
            else {
                if (col == 0)
                    return pkColor;
                else
                    return col % 2 == 0 ? gridColor : Color.white;
            }
        }

        public int getAlignment(int row, int col) {
            return SwingConstants.LEFT;
        }
    }


    /**
     * Returns the new value unchanged, so every cell edit is accepted as typed.
     */
    class BrowseCellListener implements DBTableCellListener {
        public Object cellValueChanged(int row, int col,
                                       Object oldValue, Object newValue) {
            return (newValue);
        }
    }

    /**
     * Combo-box cell editor with three fixed choices. setValue selects the matching entry, and
     * getValue returns whatever is selected.
     */
    class MyCell implements CellComponent {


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
            myCombo.addActionListener(listener);
        }
    }

    /**
     * The cell value must itself be a JButton. Any other value throws ClassCastException when the
     * cell is painted.
     */
    class JTableButtonRenderer implements javax.swing.table.TableCellRenderer {


        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            JButton button = (JButton) value;
            return button;
        }

    }

    /**
     * Always hands back the same renderButton, recoloured from the selection state for each cell.
     * Its own JButton surface is not what gets returned.
     */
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

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            System.out.println("in the renderer");

            // Selected cells take the table's selection colours. Others take the table foreground
            // and the look-and-feel button background.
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
