/*
 * Asks for the online workbook's base URL and stores it as URL=... in BaseURL.settings in the
 * working directory. prompt_url shows the dialog only when that file cannot be found; dsp_panel
 * builds the dialog, optionally prefilled from the file, saves the text and returns a status
 * string: "Ok" with an optional suffix, "CANCEL", or text starting "ERROR".
 */
package org.alvania.XLSX.login;

import java.awt.Dimension;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CaptureURL {

    public static String dsp_panel(boolean loadFile) {
        //returns status="ERROR..."; Ok...; CANCEL
        String status = "ERROR";
        try {
            String txtURL="";

            if (loadFile) {
                Properties PROPS = new Properties();
                // A missing or unreadable file is caught silently and leaves the field empty.
                try {
                    FileInputStream sfa = new FileInputStream( "BaseURL.settings" );  
                    PROPS.load( sfa );
                    sfa.close();  
                    txtURL = PROPS.getProperty("URL");
                } catch (Exception e) {
                }
            }

            JTextField xURL = new JTextField();
            xURL.setText(txtURL);
            xURL.setPreferredSize( new Dimension( 150, 30 ) );

            JPanel myPanel = new JPanel();
            myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
            myPanel.add(new JLabel("<html>Please enter the base URL to run the utility.<br>This is the portion of the URL that you will use to run the online workbook in the browser.<br>eg. <font color='red'>http://localhost:8080/bbook/</font>wblogin</html>"));
            myPanel.add(new JLabel("<html>Example: <font color='red' style='font-weight:bold;font-size:14px'>http://localhost:8080/bbook/</font></html>"));
            myPanel.add(new JLabel(" "));
            myPanel.add(new JLabel("Enter Base URL:-"));
            myPanel.add(xURL);

            // Closing the dialog without either button gives neither OK nor CANCEL and falls to
            // the "Nothing done" error.
            int result = JOptionPane.showConfirmDialog(null, myPanel, 
                    "Please Enter the Base URL to run the utility", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                System.out.println("x value: " + xURL.getText());
                // The text is saved before the checks below, so even a URL flagged with a suffix
                // is kept in the file.
                FileWriter fw = new FileWriter("BaseURL.settings");
                fw.write("URL="+xURL.getText());
                fw.close();

                status="Ok";
                String suf = "";
                // Only the first failing check adds a suffix: "localhost/bbook" gives "Ok-NO
                // SLASH", "localhost/bbook/" gives "Ok-NO HTTP", a valid URL changed from the
                // prefilled one gives "Ok-EXIT", and an unchanged one plain "Ok".
                if (!xURL.getText().endsWith("/")){
                    suf = "-NO SLASH";
                } else if (!xURL.getText().startsWith("http")){
                    suf = "-NO HTTP";
                } else if (!xURL.getText().equals(txtURL)) {
                    suf = "-EXIT";
                }

                status = status + suf;

            } else if (result==JOptionPane.CANCEL_OPTION){
                status="CANCEL";
            } else {
                status = "ERROR: Nothing done";
            }
        } catch (Exception e) {
            // For example, a failed write of the settings file returns "ERROR: " plus the
            // exception text.
            status="ERROR: "+e.toString();
        }
        return status;
    }

    public static String prompt_url() {
        String status;
        // The file is opened only to test that it exists; "Ok" is returned without reading or
        // checking its URL.
        try {

            Properties PROPS = new Properties();
            try

            {

                FileInputStream sfa = new FileInputStream( "BaseURL.settings" );  
                try {
                    PROPS.load( sfa );
                } finally {
                    sfa.close();  
                }
                status = "Ok";

            } catch(FileNotFoundException ex) {
                status = dsp_panel(false);
            }
        } catch(Exception e) {
            status = "ERROR: "+e.toString();
        }
        return status;
    }

}
