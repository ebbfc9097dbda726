/*
 * Runs the application's modal login sequence: it pre-fills a username and password from
 * login.ini, shows a login dialog in a loop, and checks the entries remotely through
 * DBvalidateLogin, which calls Global.DBrunURLSSL. A valid login may be followed by a
 * change-password dialog driven by DBchangePassword, and the credentials are written back to
 * login.ini when the save box is ticked. The methods pass outcomes to each other as plain strings
 * such as "Ok", "DO_CHANGE" and "XXX", and DBvalidateLogin leaves the username and session id in
 * Global fields. Two checkboxes rewrite proxy.ini and full_screen.ini as soon as they are toggled,
 * whatever the login result.
 */
package org.alvania.XLSX.login;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.alvania.XLSX.formatter.JTextFieldLimit;
import org.alvania.XLSX.formitems.RequestFocusListener;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.XLSXLoader;
import org.alvania.XLSX.utils.EncryptDecrypt;

import za.gov.pgwc.DateUtils.DateUtils;

/** 
* Class ProcessLogin
* to handle the user login
* 
*/

public class ProcessLogin {

	/**
	 * The owning frame: it shows a wait cursor during validation, and each path that ends the
	 * application sends it a WINDOW_CLOSING event.
	 */
	private XLSXLoader  XLSX_LOADER;
	
    /****************************
     * Constructor routines     ****************************************************************************************
     ****************************/
    public ProcessLogin(XLSXLoader p_frame) {
     XLSX_LOADER = p_frame;
    }

    /*****************************
     * doProcessLogin routine    ****************************************************************************************
     *****************************/

	public void doProcessLogin() {

       // If the platform look and feel cannot be set, the error is ignored and the dialogs keep
       // the default look.
       try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
       } catch (Exception e) {}	

       // Any exception that escapes the dialogs below, including one thrown by DBvalidateLogin or
       // DBchangePassword, reaches the fatal handler at the end, which closes the frame.
       try {
        System.out.println("Waiting for login....");
        String u = "";
        String p = "";
        String id = "";
        // Set when a password change succeeds during the current pass, so that pass shows no
        // failure message and adds no attempt.
        boolean done_change_password = false;

        Properties PROPS = new Properties();

        /***************************** 
         * read the login.ini file   *****************************************************************************************
         *****************************/
        FileInputStream sf;
        try {
            sf = new FileInputStream("login.ini");
            PROPS.load(sf);
            sf.close();
            u = PROPS.getProperty("USERNAME");
            p = PROPS.getProperty("PASSWORD");
            id = PROPS.getProperty("ID");
            // An ID entry overrides PASSWORD: both save paths below write an empty PASSWORD and
            // put the encrypted password under ID, so the decrypted ID becomes the pre-filled
            // password.
            if (id != null) {
                p = EncryptDecrypt.decrypt(id);
            }
          } catch (FileNotFoundException e) {
            // A missing file is not fatal; the form then opens with the empty defaults set above.
            System.out.println("ERROR: File Not Found: login.ini...\n");
          } catch (IOException e) {
            System.out.println("ERROR: " + e.getMessage() + " login.ini...\n");
          }

        /***************************** 
         * Login form                *****************************************************************************************
         *****************************/
        JPanel loginPanel = new JPanel();
        // With the null layout set below, each component is placed by its setBounds call, so this
        // size must hold the lowest checkbox, which ends at y 195 plus 30, that is 225 within 250.
        loginPanel.setPreferredSize(new Dimension(350, 250));
        JTextField username = new JTextField();
        // The limited document is installed before setText, so the pre-filled name is inserted
        // through it as well.
        username.setDocument(new JTextFieldLimit(30, false));
        username.setText(u);
        JPasswordField password = new JPasswordField(p);

        loginPanel.setLayout(null);
        JLabel jl = new JLabel("Username: ");
        jl.setBounds(50, 40, 80, 30);
        jl.setFont(new Font(jl.getFont().getName(), Font.BOLD, jl.getFont().getSize()));
        loginPanel.add(jl);
        loginPanel.add(username);
        username.setBounds(120, 40, 120, 30);
        jl = new JLabel("Password: ");
        jl.setBounds(50, 80, 80, 30);
        jl.setFont(new Font(jl.getFont().getName(), Font.BOLD, jl.getFont().getSize()));
        loginPanel.add(jl);
        loginPanel.add(password);
        password.setBounds(120, 80, 120, 30);
        JCheckBox saveDetails = new JCheckBox("Save login details?");
        saveDetails.setSelected(true);
        loginPanel.add(saveDetails);
        saveDetails.setBounds(50, 120, 200, 30);
        JCheckBox changeAfterLogin = new JCheckBox("Change password after successfull login");
        loginPanel.add(changeAfterLogin);
        changeAfterLogin.setBounds(50, 145, 250, 30);		
        JCheckBox useProxy = new JCheckBox("Use proxy server?");
        loginPanel.add(useProxy);
        useProxy.setBounds(50, 170, 250, 30);	
        JCheckBox fullScreen = new JCheckBox("Open full screen browser?");
        loginPanel.add(fullScreen);
        fullScreen.setBounds(50, 195, 250, 30);	
        // The initial states copy Global.USE_PROXY and Global.FULL_SCREEN; they are set before the
        // listeners are added, so these calls do not rewrite the ini files.
        if (Global.USE_PROXY.equals("YES")) {
        	useProxy.setSelected(true);
        }
        if (Global.FULL_SCREEN.equals("YES")) {
        	fullScreen.setSelected(true);
        }
        
        useProxy.addItemListener(new ItemListener(){
     	   public void itemStateChanged(ItemEvent e) {
 			  try{
 		   	   if (e.getStateChange() == ItemEvent.SELECTED) {								 
 		   		   // Each toggle overwrites proxy.ini with a single USE_PROXY line straight away,
 		   		   // even if the login later fails; any write error is ignored.
 		   		   FileWriter fw = new FileWriter("proxy.ini");
 		   		   fw.write("USE_PROXY=YES");
 			 	   fw.close();     
 	 		   } else {
 	 			   FileWriter fw = new FileWriter("proxy.ini");
 	 			   fw.write("USE_PROXY=NO");
 	 			   fw.close();     	 			   
 	 		   }       				  
 			  }catch (Exception e1) {
 			  }     
     	   }});
        fullScreen.addItemListener(new ItemListener(){
      	   public void itemStateChanged(ItemEvent e) {
  			  try{
  		   	   if (e.getStateChange() == ItemEvent.SELECTED) {								 
  		   		   // Same pattern as the proxy box: full_screen.ini is replaced with one
  		   		   // FULL_SCREEN line on each change, and any write error is dropped.
  		   		   FileWriter fw = new FileWriter("full_screen.ini");
  		   		   fw.write("FULL_SCREEN=YES");
  			 	   fw.close();     
  	 		   } else {
  	 			   FileWriter fw = new FileWriter("full_screen.ini");
  	 			   fw.write("FULL_SCREEN=NO");
  	 			   fw.close();     	 			   
  	 		   }       				  
  			  }catch (Exception e1) {
  			  }     
      	   }});
        
        // Attached as an AncestorListener, so it is notified when the panel holding the field is
        // placed in the option dialog.
        username.addAncestorListener(new RequestFocusListener());

        /***************************** 
         * change password form      *****************************************************************************************
         *****************************/			
        JPanel changePanel = new JPanel();
        // The change panel also uses absolute bounds; the fields start at x 185, past the 150-wide
        // labels that begin at x 50.
        changePanel.setPreferredSize(new Dimension(350, 200));
        changePanel.setLayout(null);

        JLabel jpl = new JLabel("New Password: ");
        jpl.setBounds(50, 40, 150, 30);
        changePanel.add(jpl);
        JPasswordField password1 = new JPasswordField("");
        password1.setBounds(185, 40, 100, 30);
        changePanel.add(password1);

        JLabel jp2 = new JLabel("Confirm New Password: ");
        jp2.setBounds(50, 80, 150, 30);
        changePanel.add(jp2);
        JPasswordField password2 = new JPasswordField("");
        password2.setBounds(185, 80, 100, 30);
        changePanel.add(password2);

        // As with the username field, the listener fires when the change panel is shown in its
        // dialog.
        password1.addAncestorListener(new RequestFocusListener());

        /***************************** 
         * get icons                 *****************************************************************************************
         *****************************/  	
        ImageIcon ii = new ImageIcon(this.getClass().getResource("/images/system_login.png"));
        new ImageIcon(this.getClass().getResource("/images/ok.png")); 
        new ImageIcon(this.getClass().getResource("/images/cancel.png")); 
        
        /*****************************   
         * loop round login / change *****************************************************************************************
         *****************************/   
        int login_attempts = 0;
        // Decides at the end of each pass whether that pass counts toward the limit; only a
        // rejected login sets it, so empty fields, URL settings and the log button cost no
        // attempt.
        boolean inc_login_attempts = true;
        while (true) {
        	done_change_password=false;
        	inc_login_attempts = false;
        	
            // After three counted failures the user is told, and a WINDOW_CLOSING event is sent to
            // the frame.
            if (login_attempts == 3) {                
               JOptionPane.showMessageDialog(null, "<html><font color='red'>Sorry! Closing down. You have tried to login too many times </font></html>", "Logon Error...", JOptionPane.ERROR_MESSAGE);
               XLSX_LOADER.dispatchEvent(new WindowEvent(XLSX_LOADER, WindowEvent.WINDOW_CLOSING));
            } 

	        // The returned index follows the option array: 0 Login, 1 Exit, 2 URL Settings, 3
	        // Updater Log; closing the dialog with its X returns CLOSED_OPTION, which is -1.
	        int result = JOptionPane.showOptionDialog(null, loginPanel, "Login to Portable Online Workbook Utility", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, ii, 
	        		new String[] {" Login "," Exit "," URL Settings "," Updater Log "}, " Login ");
	        
            /*
             * If "Updater Log" button was pressed, open the update log
             */
            if (result == 3) { 
            	try {
            		Desktop desktop = Desktop.getDesktop();
            		// The log path is relative to the working directory; if the file is missing or
            		// Desktop cannot open it, the exception is logged and shown, and the login
            		// dialog appears again.
            		File fileToOpen = new File("AppUpdater.log");
            		desktop.open(fileToOpen);          
            	} catch (Exception ex) {
                    Global.logMessage(XLSXLoader.class.getName() + " ERROR: " + ex.toString(), "");
                    JOptionPane.showMessageDialog(null, "ERROR: "+ ex.toString() , "Error...", JOptionPane.ERROR_MESSAGE);
            	}
            /*
             * If "URL Settings" button was pressed, open the base URL panel
             */
            } else if (result == 2) { // do base url capture
            	// Starting empty makes the loop below show the URL panel at least once.
            	String pStr = "";  
            	while (true) { 
            		// Exits on any non-empty result that does not start with ERROR, such as
            		// CANCEL, an accepted URL or an Ok status not handled below. For example,
            		// "Ok-NO SLASH" resets pStr to "" and so the panel is shown again.
            		if ((!pStr.equals("")) && (pStr.indexOf("ERROR") != 0)) {
            			break;
            		}
            		pStr = CaptureURL.dsp_panel(true);            		
                    if (pStr.indexOf("CANCEL") == 0) {           
                        // leaves the loop on the next check
                    } else if (pStr.indexOf("ERROR") == 0) {    
                          Global.logMessage(pStr,"");
                          JOptionPane.showMessageDialog(null, pStr, "ERROR...", JOptionPane.ERROR_MESSAGE);
                    } else if (pStr.equals("Ok-NO SLASH")) {    
                        JOptionPane.showMessageDialog(null, "The base URL must end with a '/'", "ERROR...", JOptionPane.ERROR_MESSAGE);
                        pStr = "";                                    
                    } else if (pStr.equals("Ok-NO HTTP")) {
                        JOptionPane.showMessageDialog(null, "The base URL must start with 'http' or 'https'", "ERROR...", JOptionPane.ERROR_MESSAGE);
                        pStr = "";                                      
                    } else if (pStr.equals("Ok-EXIT")) {
                        JOptionPane.showMessageDialog(null, "The base URL has changed. About to close the application.\n"
                    			+ "Please restart to use the new setting.", "Base URL has changed...", JOptionPane.INFORMATION_MESSAGE);		        
                        // The whole process ends here, as the message asks the user to restart so
                        // the new base URL is used.
                        System.exit(0);  
                    }
            	}
            /*
             * If the Cancel or 'X' button was pressed, close down the application
             */
            } else if (result != 0) {
                 // Exit (1) or the window X (-1) closes the frame and leaves the method with no
                 // further prompts.
                 XLSX_LOADER.dispatchEvent(new WindowEvent(XLSX_LOADER, WindowEvent.WINDOW_CLOSING));
                 return;
    	    /*
    	     * If the login button was pressed
    	     */    		 
            } else {
            // Empty fields bring the dialog back without a server call and without counting an
            // attempt.
            if (username.getText().equals("")) {              
               JOptionPane.showMessageDialog(null, "<html><font style='background-color:;color:black'>&nbsp;Please enter a valid username&nbsp;</font></html>", "Username required...", JOptionPane.INFORMATION_MESSAGE);
               inc_login_attempts = false;
            } else if (password.getPassword().length == 0) {
               JOptionPane.showMessageDialog(null, "<html><font style='background-color:;color:black'>&nbsp;Please enter a valid password&nbsp;</font></html>", "Username required...", JOptionPane.INFORMATION_MESSAGE);
               inc_login_attempts = false;
            } else {
              // now check database to see if user is valid    
              XLSX_LOADER.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
              // Returns "Ok", "DO_CHANGE" or "XXX". If it throws, the cursor reset below is
              // skipped and control goes to the fatal handler.
              String valid = DBvalidateLogin(username.getText(),password.getPassword());
              XLSX_LOADER.setCursor(null);
              System.out.println("valid="+valid);
    	      /*
    	       * If the login is valid
    	       */
              if (valid.equals("Ok")) { 
            	  // save details?
                  if (saveDetails.isSelected()) {
                     // Rewrites login.ini from scratch in UTF-8 with CRLF line ends; the plain
                     // password goes only through EncryptDecrypt.encrypt into ID, which the
                     // startup read decrypts. Any failure is ignored and the login still counts as
                     // successful.
                     try { 
                         String plainPassword = String.valueOf(password.getPassword());
                         Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("login.ini"),"UTF-8"));  
                         try {
                           output.append("USERNAME="+username.getText()+"\r\n");
                      	   output.append("PASSWORD="+"\r\n");                      	                      	
                           output.append("ID="+EncryptDecrypt.encrypt(plainPassword));
                         } finally {
                            output.flush();
                            output.close();  
                         }                             
                     } catch (Exception e) {}
                  } 
                  // Global.USERNAME was set by DBvalidateLogin, so the log shows the name in upper
                  // case.
                  Global.logMessage(Global.USERNAME+" logged in successfully at "+DateUtils.getDateTime(),"");
              }
              // A change is forced when the server answered DO_CHANGE, and offered after an Ok
              // login only if the user ticked the change box.
              if ((valid.equals("DO_CHANGE")) || (valid.equals("Ok") && changeAfterLogin.isSelected())) {
            	  while (true) {
		              inc_login_attempts = false;
		              // Repeats until a change succeeds or the user closes the dialog; each
		              // mismatch or server rejection clears both new-password fields and shows the
		              // reason.
		              int result2 = JOptionPane.showOptionDialog(null, changePanel, "Change Password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, ii, 
		            		  new String[] {"Change","Close"}, "Change");
		              if (result2 != 0) {
		                 // Declining sends WINDOW_CLOSING to the frame and leaves only this inner
		                 // loop, so the checks below still run for this pass.
		                 XLSX_LOADER.dispatchEvent(new WindowEvent(XLSX_LOADER, WindowEvent.WINDOW_CLOSING));   
		                 break;
		              } else {
		                 // Returns "Ok", a mismatch message, the server's reply text, or "XXX"
		                 // when no reader was returned.
		                 String valid2 = DBchangePassword(username.getText(),password1.getPassword(),password2.getPassword()); 
		                 if (valid2.equals("Ok")) {
		                     try { 
		                       // update file with the new password
		                       String plainPassword = String.valueOf(password1.getPassword());
		                       // The new password is saved in the same layout as after login, and
		                       // only when the save box is ticked.
		                       if (saveDetails.isSelected()) {
	                           Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("login.ini"),"UTF-8"));  
	                           try {
	                             output.append("USERNAME="+username.getText()+"\r\n");
		                         output.append("PASSWORD="+"\r\n");                      	
	                             output.append("ID="+EncryptDecrypt.encrypt(plainPassword));
	                           } finally {
	                              output.flush();
	                              output.close();  
	                           }                               
		                       }
		                       // The login field takes the new password, so the next login dialog
		                       // shows it already filled in.
		                       password.setText(plainPassword);
		                     } catch (Exception e) {}
		                     // Marks the pass as a change, not a failure: no error is shown, no
		                     // attempt is counted, and the outer loop shows the login dialog again
		                     // with the change box cleared.
		                     done_change_password = true;
		                     JOptionPane.showMessageDialog(null, "<html><font style='background-color:green;color:white;font-weight:bold'>The password has been changed successfully!&nbsp;</font></html>", "Change Password...", JOptionPane.INFORMATION_MESSAGE);
		                     break;
		                 } else {
		                    password1.setText("");
		                    password2.setText("");
		                    JOptionPane.showMessageDialog(null, "<html><font style='background-color:red;color:white;font-weight:bold'>"+valid2+"&nbsp;</font></html>", "Logon Error...", JOptionPane.ERROR_MESSAGE);
		                    // redisplay password panel
		                 }
		              }       	
            	  }
              } 
              // Reached for "XXX", and for "DO_CHANGE" when no change was completed.
              if ((!valid.equals("Ok")) && (!done_change_password)) {          	
                 String msg = "";
                 // Only an empty Global.USER_ID together with DISCONNECTED status selects the
                 // longer message about needing a network; each other failure gets the short one.
                 if (Global.USER_ID.equals("")) { // means first time, we tried to check user and failed
                  if (Global.CONNECT_STATUS.equals(Global.DISCONNECTED)){
                     msg = "Did not match the user "+username.getText()+" with the supplied password in the local database and<br>"+
                           "<b>not connected</b> to the network to verify user details<br>"+
                           "A network connection is required to do a first time login<br>"+
                           "Please try again with your correct username and password";
                     } else { //connect status is connected but user not valid
                       msg = "Invalid Login. Please try again";
                     }                       
                  } else {                 
                    msg = "Invalid Login. Please try again"; 
                  }
                  // Both fields are cleared so the next attempt starts empty instead of reusing
                  // the rejected values.
                  username.setText(""); 
                  password.setText("");                
                  JOptionPane.showMessageDialog(null, "<html><font style='background-color:red;color:white;font-weight:bold'>"+msg+"&nbsp;</font></html>", "Logon Error...", JOptionPane.ERROR_MESSAGE);
                  // This is the only place that marks a pass as counted.
                  inc_login_attempts = true;
             } else if (done_change_password) {
            	 changeAfterLogin.setSelected(false);
             } else {            
                // Only a successful login with no change pending leaves the loop and returns to
                // the caller.
                break;
             }
           } 
          }
         if (inc_login_attempts) {
            // Example: three rejected logins raise the counter to 3, so the next pass shows the
            // closing message before the login dialog.
            login_attempts++; 
         }
        }  // while
       } catch (Exception ex) {
          // The full exception text is logged before the user sees the fatal dialog.
          Global.logMessage("setupGeneralParams  ERROR:"+ex.toString(),"");
          JOptionPane.showMessageDialog(null, 
        		  "<html><font style='background-color:red;color:white;font-weight:bold'>A FATAL ERROR has caused the application to close<br>"+ex.toString()+"</font><br>"+  
                  "Please check the following:-<ol>"+
            	  "<li>Is there another copy of the application open?</li>"+
                  "<ul><li>Close the window and start again</li></ul>"+
                  "<li>If this does not fix the problem then restart the PC or</li>"+
                  "<li>Contact: "+Global.HELP_CONTACT+"</li>"+
                  "</ol></html>", "Fatal Error...", JOptionPane.ERROR_MESSAGE);
                    // Closing the frame is the last step; the method then returns normally.
                    XLSX_LOADER.dispatchEvent(new WindowEvent(XLSX_LOADER, WindowEvent.WINDOW_CLOSING)); 
       }
    }  

    /** 
    * Method DBvalidateLogin
    * validates the username and password against the central database
    * 
    */  

	public String DBvalidateLogin (String p_username, char[] p_password) throws Exception {

        // The password goes in the request body, not the URL that servers and proxies log.
        BufferedReader reader = Global.DBrunURLSSL("olwb_utils.do_login?p_username="+URLEncoder.encode(p_username)+"&p_terminal_id="+URLEncoder.encode(Global.TERMINAL_ID)+"&p_tab_pref="+Global.TAB_PREF,
                                                   "p_password", String.valueOf(p_password));	
         
          // A null reader falls through to "XXX". Only the first line of the reply is read: null
          // or XXX means rejection, DO_CHANGE records the user and asks for a change, a line
          // starting ERROR: is shown and treated as rejection, and any other text is taken as the
          // session id.
          if (reader != null) {       
             String res = reader.readLine();
             reader.close();
             if (res == null || res.equals("XXX")) {                
                return "XXX";
             // the password must be changed
             } else if (res.equals("DO_CHANGE")) {
                // Set here as well, so the change-password path knows the user before any Ok
                // reply.
                Global.USERNAME = p_username.toUpperCase();
                return "DO_CHANGE";
            // if an error    
             } else if (res.startsWith("ERROR:")) {
                // The server's error text is shown here, and the caller then also reports a failed
                // login, the same as for "XXX".
                JOptionPane.showMessageDialog(null, res, "LOGIN ERROR...", JOptionPane.ERROR_MESSAGE);
                return "XXX";
            } else {             
                Global.USERNAME = p_username.toUpperCase();
                System.out.println("Logged on as "+Global.USERNAME);
                // Any other first line is stored unchanged as Global.SESSION_ID, and the login
                // counts as valid.
                Global.SESSION_ID = res;
                return "Ok";
			}

	    }	
	    return "XXX";
	}

    /** 
    * Method DBchangePassword
    * checks that both new passwords match and sends the new password
    * to the central database
    * 
    */  
	
	public String DBchangePassword (String p_username, char[] p_password1, char[] p_password2) throws Exception {

		  BufferedReader reader;
	      // The two entries are compared as strings before any network call; if they differ, the
	      // message returned here is shown by the caller unchanged.
	      if (!String.valueOf(p_password1).equals(String.valueOf(p_password2))) {
	    	  return "Passwords are not equal. Try again";
	      } else {
	         // As in the login call, only the URL-encoded username goes in the query, and the new
	         // password is passed as the p_password parameter.
	         reader = Global.DBrunURLSSL("axs_security.upd_change_password?p_username="+URLEncoder.encode(p_username),
	                                               "p_password", String.valueOf(p_password1));	   	      
	      }
    	 
	      if (reader != null) {      			 
	    	  String res = reader.readLine();
	          reader.close();
	          // Only CHANGED maps to "Ok"; any other first line is returned as the error text that
	          // the caller shows in red.
	          if (res.equals("CHANGED")) {
                return "Ok";
	          } else {
	        	return res;   
	          }   
		   }
		   // With no reader the caller receives "XXX" and shows it as the error text.
		   return "XXX";
	 }
		 
}
