/*
 * Holds the program's shared static settings, session values and colours, plus general helpers
 * used across the application. Network helpers build a URL from the URL or SSL_URL prefix, send a
 * multipart request with USER_AGENT, and hand back a reader over the reply. logMessage prints a
 * message and posts it asynchronously with the current session fields. The other helpers remember
 * a last-used directory in small ini files, copy, back up and gzip files, and format byte counts,
 * column letters and query-string tokens.
 */
package org.alvania.XLSX.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;

import za.gov.pgwc.DateUtils.DateUtils;

public class Global
{
    public static String DATABASE_DRIVER = "org.sqlite.JDBC";
    public static String JDBC_URL = "jdbc:sqlite:database/xxxx.db";
    
    /**
     * Only closeSqliteConnection here closes it, and no method here assigns it.
     */
    public static java.sql.Connection CONN; 
    /**
     * Base prefix that DBrunURL and the logging task append endpoint names to, so it must end
     * where an endpoint name can follow directly.
     */
    public static String URL = "";
    /**
     * Prefix used only by DBrunURLSSL.
     */
    public static String SSL_URL = "";            
        

    public static String COLUMN_LABEL_PROC = "";
    public static String CONTROL = "";
    public static String USER_ID = "";
    public static String USERNAME = "";
    public static String SESSION_ID = "";
    public static String PROV_DEPT_NO = "";
    public static String PROV_DEPT_NAME = "";
    public static String AFR_PROV_DEPT_NAME = "";
    public static String WORK_GROUP_ID = "";
    public static String WORK_GROUP_NAME = "";
    public static String TRACK_TYPE_ID = "";
    public static String USERS_FULLNAME = "";
    public static String TERMINAL_ID = "";
    public static String UPLOAD_PROC = "";
    public static String CONNECT_STATUS = "";
    public static String TERM_CODE = "";
    public static String HELP_CONTACT = "";    
    public static String CONNECTED = "Connected";
    public static String DISCONNECTED = "Not Connected";
    public static java.awt.Color MANDATORY_COLOR = new java.awt.Color(222, 237, 252);
    /**
     * Sent as the User-Agent header on every request made here.
     */
    public static String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11";
    public static String WORKBOOK_ID = "";
    public static String ALT_WORKBOOK_ID = "";
    /**
     * Prefix of the ini file read by getCurrentDir and written by savePath.
     */
    public static String SHORT_NAME = "";
    public static String WORKBOOK_NAME = "";
    public static String SHEET_NAME = "";
    public static String SHEET_NO = "";
    public static String ALT_SHEET_NO = "";
    public static String TAB_PREF = "";    
    public static String MAC_ADDRESS = "";
    public static String LAST_WORKBOOK_ID = "";
    public static String LAST_SHEET_NO = "";      
    public static String IP_ADDRESS = "";
    public static boolean BROWSER_UPGRADE_RUN = false;
    public static boolean BROWSER_LOADED = false;   
    public static java.awt.Color NORMAL_COLOR = new java.awt.Color(255, 255, 255);

    /**
     * Replaced on every logMessage call, so it refers only to the latest task and earlier tasks
     * keep running unaffected.
     */
    private static GlobalRunTask doRunTask;
    
    public static boolean LATEST_CHROMIUM = false;

    public static java.awt.Color GREEN_COLOR = java.awt.Color.decode("#AAFF55");    
    public static java.awt.Color LIGHTRED_COLOR = java.awt.Color.decode("#FF9999");    
    public static java.awt.Color HEADER_COLOR = java.awt.Color.decode("#eaf2ff");
    
    public static String USE_PROXY = "YES";    
    public static String FULL_SCREEN = "YES";    
    
    
    /**
     * Posts one log message in the background so the Swing thread is not blocked. msg must be set
     * before execute, because doInBackground reads it off the event thread.
     */
    static class GlobalRunTask extends javax.swing.SwingWorker<Void, Void>
    {
        String msg = "";
        
        @Override
        public Void doInBackground() throws Exception
        {
            try
            {
                // Session fields are read when the task runs, not when it was created, so values
                // changed in between are the ones sent.
                URL u = new URL(Global.URL + "olwb_utils.log_message");
                String boundary = org.alvania.XLSX.utils.MultiPartFormOutputStream.createBoundary();
                URLConnection urlConn = org.alvania.XLSX.utils.MultiPartFormOutputStream.createConnection(u);
                urlConn.setRequestProperty("User-Agent", Global.USER_AGENT);
                urlConn.setRequestProperty("Accept", "*/*");
                urlConn.setRequestProperty("Content-Type", org.alvania.XLSX.utils.MultiPartFormOutputStream.getContentType(boundary));

                // set some other request headers...
                urlConn.setRequestProperty("Connection", "Keep-Alive");
                urlConn.setRequestProperty("Cache-Control", "no-cache");
                urlConn.setConnectTimeout(30000);

                org.alvania.XLSX.utils.MultiPartFormOutputStream out = new org.alvania.XLSX.utils.MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);
                
                // write a text field element
                out.writeField("p_username", Global.USERNAME);
                out.writeField("p_terminal_id", Global.TERMINAL_ID);
                out.writeField("p_send_ret", "Y");
                out.writeField("p_msg", msg);
                out.writeField("p_tab_pref", Global.TAB_PREF);  
                out.writeField("p_workbook_id", Global.WORKBOOK_ID);
                out.writeField("p_sheet_no", Global.SHEET_NO);
                out.close();                    

                // read response from server
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                // Opening the input stream completes the request; the single reply line is read
                // and discarded. Any failure is printed and the task still returns null.
                reader.readLine();
                reader.close();                        
                
            } catch (Exception ex) {
                System.out.println("e=" + ex.toString());
            }
            return null;
        }
        
        @Override
        public void done()
        {

        }
    }    
    
    /**
     * Only loads the driver class named by DATABASE_DRIVER and does not open or assign CONN.
     */
    public static void setSqliteConnection() throws Exception
    {
        Class.forName(Global.DATABASE_DRIVER);
    }
    
    /**
     * Every failure is ignored, including CONN still being null.
     */
    public static void closeSqliteConnection()
    {
        try
        {
            CONN.close();            
        }
        catch (Exception e)
        {
        }
   }
    
    /**
     * form_data is accepted but not used. Each call starts a new background task, so the order in
     * which messages reach the server is not guaranteed.
     */
    public static void logMessage(String msg, String form_data)
    {
        // log error message        
        System.out.println(msg);

        doRunTask = new GlobalRunTask();
        doRunTask.msg = msg;
        doRunTask.execute();
    }
    
    public static void setOracleConnection() throws Exception
    {
        
    }
    
    /**
     * Sends a multipart request to URL followed by url and returns a reader over the reply, which
     * the caller must close. Returns null after showing an error dialog when an IOException
     * occurs.
     */
    public static BufferedReader DBrunURL(String url)
    {
        try
        {
            URL u = new URL(URL + url);
            String boundary = org.alvania.XLSX.utils.MultiPartFormOutputStream.createBoundary();
            URLConnection urlConn = org.alvania.XLSX.utils.MultiPartFormOutputStream.createConnection(u);
            urlConn.setRequestProperty("User-Agent", USER_AGENT);
            // A 3-second connect timeout, shorter than the 30 seconds used by DBrunURLSSL and the
            // logging task.
            urlConn.setConnectTimeout(3000);

            org.alvania.XLSX.utils.MultiPartFormOutputStream out = new org.alvania.XLSX.utils.MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);

            // read response from server
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

            return reader;
        }
        catch (java.io.IOException ex)
        {
            JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }
    
    /**
     * Same as DBrunURL but on the SSL_URL prefix. Failures are also logged to the server and shown
     * in a dialog, and the method returns null. fields are name, value pairs sent in the request
     * body, for values such as passwords that must stay out of the URL.
     */
    public static BufferedReader DBrunURLSSL(String url, String... fields)
    {   
        try
        {
            URL u = new URL(SSL_URL + url);
            String boundary = org.alvania.XLSX.utils.MultiPartFormOutputStream.createBoundary();
            URLConnection urlConn = org.alvania.XLSX.utils.MultiPartFormOutputStream.createConnection(u);
            urlConn.setRequestProperty("User-Agent", USER_AGENT);
            urlConn.setConnectTimeout(30000);
            if (fields.length > 0)
                urlConn.setRequestProperty("Content-Type", org.alvania.XLSX.utils.MultiPartFormOutputStream.getContentType(boundary));

            org.alvania.XLSX.utils.MultiPartFormOutputStream out = new org.alvania.XLSX.utils.MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);
            if (fields.length > 0) {
                for (int i = 0; i + 1 < fields.length; i += 2)
                    out.writeField(fields[i], fields[i + 1]);
                out.close();
            }

            // read response from server
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

            return reader;
        }
        catch (java.io.IOException ex)
        {
            Global.logMessage("runURL ERROR: " + ex.toString() + " - ", "");
            
            String errStr = ex.toString();
            
            // Exception text that mentions a login or security endpoint gets a dialog pointing at
            // URL settings. Note that this dialog shows URL, not SSL_URL.
            if (errStr.indexOf(".do_login?") > -1 || 
                    errStr.indexOf(".upd_change") > -1 || 
                    errStr.indexOf("axs_security") > -1)
            {
                JOptionPane.showMessageDialog(null, "ERROR: while trying to login.\n" +
                    "Please check that your base URL is correct.\n" +
                    "Currently set to:-\n" + Global.URL + "\n\n" +
                    "Please go to 'URL Settings' on the login screen", "Error...", JOptionPane.ERROR_MESSAGE);                
            }
            else {
                JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);                
            }
        }
        return null;
    }   
        

    /**
     * exec does not wait for the command to finish, so the sleep of delay milliseconds is the only
     * pause before returning. Every failure is ignored.
     */
    public static void killPdf(int delay)
    {
        try
        {
            Runtime.getRuntime().exec("pskill -t AcroRd32.exe");
            Thread.sleep(delay);
        }
        catch (Exception e){}
    }
    
    /**
     * Turns a zero-based column index into spreadsheet letters. For example, 0 gives "A", 25 gives
     * "Z", and 27 gives remainder 1 ("B"), then 27/26-1 = 0 gives "A", so the result is "AB". A
     * negative input returns "".
     */
    public static String getEquivColumn(int number) 
    {
        String converted = ""; 
        // Repeatedly divide the number by 26 and convert the
        // remainder into the appropriate letter.
        while (number >= 0)
        {
            int remainder = number % 26;
            converted = (char)(remainder + 'A') + converted;
            // Subtracting 1 makes the scheme bijective, with no zero digit, so 26 becomes "AA"
            // rather than "BA".
            number = (number / 26) - 1;
        }
        return converted;                
    }
    
    
    
    /**
     * Returns the CURRENT_DIR entry of SHORT_NAME + "_savepath.ini". If the file exists but lacks
     * that key, the result is null rather than a fallback.
     */
    public static String getCurrentDir()
    {
        try
        {
            java.util.Properties props = new java.util.Properties();
            java.io.FileInputStream sf = new java.io.FileInputStream(SHORT_NAME + "_savepath.ini");
            try {
                props.load(sf);
            } finally {
                sf.close();
            }
            return props.getProperty("CURRENT_DIR");
        }
        catch (Exception ex)
        {
            // When the file can't be read, the method falls back to the user's "My
            // Documents/WCGApps" folder if it exists, otherwise to the working directory. Both
            // fallbacks end with a separator.
            String fn = System.getProperty("user.home") + File.separator + "My Documents" + File.separator + "WCGApps" + File.separator;
            try
            {
                File f = new File(fn);
                if (f.exists())
                    return fn;
                else 
                    return System.getProperty("user.dir") + File.separator;
            }
            catch (Exception ex2) {
                return System.getProperty("user.dir") + File.separator;
            }                    
        }
    }

    /**
     * Overwrites the ini file with a single CURRENT_DIR line. Failures are ignored silently.
     */
    public static void savePath(String path)
    {
        try
        {
            java.io.FileWriter savePath = new java.io.FileWriter(SHORT_NAME + "_savepath.ini");
            savePath.write("CURRENT_DIR=" + path);
            savePath.close();
        }
        catch (Exception e)
        {
            
        }
    }

    /**
     * Same as getCurrentDir, but the file name comes from prefix. For example, "abc" reads
     * "abc_savepath.ini" and "" reads "savepath.ini". A null prefix throws inside the try and
     * leads to the fallback.
     */
    public static String getCurrentDirGlobal(String prefix)
    {
        try
        {
            String sep = "";
            if (!prefix.equals(""))
                sep = "_";
            java.util.Properties props = new java.util.Properties();
            java.io.FileInputStream sf = new java.io.FileInputStream(prefix + sep + "savepath.ini");            
            props.load(sf);
            sf.close();
            System.out.println("CURRENT_DIR=" + props.getProperty("CURRENT_DIR"));
            return props.getProperty("CURRENT_DIR");
        }
        catch (Exception ex)
        {
            String fn = System.getProperty("user.home") + File.separator + "My Documents" + File.separator + "WCGApps" + File.separator;
            try
            {
                File f = new File(fn);
                if (f.exists())
                    return fn;
                else 
                    return System.getProperty("user.dir") + File.separator;
            }
            catch (Exception ex2) {
                return System.getProperty("user.dir") + File.separator;
            }                    
        }
    }

    /**
     * Writes the file that getCurrentDirGlobal reads for the same prefix. Errors, including a null
     * prefix, are ignored.
     */
    public static void savePathGlobal(String path, String prefix)
    {
        try
        {
            String sep = "";
            if (!prefix.equals(""))
                sep = "_";
            java.io.FileWriter savePath = new java.io.FileWriter(prefix + sep +  "savepath.ini");
            savePath.write("CURRENT_DIR=" + path);
            savePath.close();
        }
        catch (Exception e)
        {
            
        }
    }    
    
    /**
     * Overwrites destFile with the contents of sourceFile, and both channels are closed even on
     * failure. Any IOException reaches the caller.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException 
    {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Transfers from position 0 for the source's size as measured at that moment.
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }    
    
    
    /**
     * Copies fileStr into a "zzz_backup" folder beside it, named "zzz_<timestamp>_<name>". For
     * example, "dir" + separator + "f.xlsx" becomes "dir/zzz_backup/zzz_<timestamp>_f.xlsx".
     * Returns that path, or "" when the file doesn't exist.
     */
    public static String backupFile(String fileStr) throws IOException
    {
        // get directory of file
        int lastInd = fileStr.lastIndexOf(File.separator);
        String saveDir = "";
        String saveDirSuff = "";
        String lastFile = "";
        String backupFile = "zzz_" + DateUtils.getTodayyyyymmddddmmss() + "_UNKNOWN";
        
        // test if last index (File.seperator) found
        if (lastInd > -1) 
        {
            lastFile =fileStr.substring(fileStr.lastIndexOf(File.separator)+1);
            saveDir = fileStr.substring(0, fileStr.lastIndexOf(File.separator)) + File.separator;
            saveDirSuff = "zzz_backup";
            // Creates the backup folder, and any missing parents, even when the source file turns
            // out not to exist.
            new File(saveDir + saveDirSuff).mkdirs();
            backupFile = saveDir + saveDirSuff + File.separator + "zzz_" + 
                    DateUtils.getTodayyyyymmddddmmss() + "_" + lastFile.substring(lastFile.lastIndexOf(File.separator)+1) ;
            
        }
        else {
            // With no separator, the name is treated as relative, and the backup goes beside it in
            // the working directory without a backup folder.
            lastFile=fileStr;
            backupFile = "zzz_" + DateUtils.getTodayyyyymmddddmmss()+ "_" + lastFile;
        }

        File ef = new File(saveDir + lastFile);

        System.out.println("backupFile=" + backupFile);
        if (ef.exists())
        {
            File df = new File(backupFile);

            copyFile(ef, df);
            
            return backupFile;
        } else {
            return "";
        }
    }     
    
    /**
     * Streams inFile into a new gzip file in 8 KB chunks. Returns true on success; on an
     * IOException it logs through logMessage, which also posts to the server, and returns false.
     */
    public static boolean gzipIt(String inFile, String gzipFile)
    {
        byte[] buffer = new byte[8192];

        try (FileOutputStream fos = new FileOutputStream(gzipFile);
    		GZIPOutputStream gzos = 
    			new GZIPOutputStream(fos);

    		FileInputStream in = 
    			new FileInputStream(inFile)) {

    		int len;
    		while ((len = in.read(buffer)) > 0) {
    			gzos.write(buffer, 0, len);
    		}

    		// finish writes the gzip trailer before close; without a complete trailer the archive
    		// can't be read back. The streams are closed on leaving the try, on success or error.
    		gzos.finish();
                return true;
    	} catch(IOException ex){
            Global.logMessage(Global.class.getName() + " ERROR: " + ex.toString(), "");  
            return false;
    	}
       
    }
    
    /**
     * Reverses gzipIt, overwriting outFile. It returns false and logs the error on any
     * IOException, including a corrupt or non-gzip input.
     */
    public static boolean gunzipIt(String gzipFile, String outFile)
    {
        byte[] buffer = new byte[8192];
    	try (FileInputStream fis = new FileInputStream(gzipFile);
    		GZIPInputStream gzis = 
    			new GZIPInputStream(fis);

    		FileOutputStream out = 
    			new FileOutputStream(outFile)) {

    		int len;
    		while ((len = gzis.read(buffer)) > 0) {
    			out.write(buffer, 0, len);
    		}

                return true;
    	} catch (IOException ex){
            Global.logMessage(Global.class.getName() + " ERROR: " + ex.toString(), "");  
            return false;
    	}
   }
    
    /**
     * Formats a count in powers of 1024 with one decimal. For example, 1023 gives "1023 B", and
     * 1536 gives exp 1 and 1536/1024 = 1.5, so "1.5 kB". Negative counts take the first branch.
     */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        // The log ratio picks the largest power of 1024 not above bytes; exp indexes the prefix
        // string from 1, so exp 1 is k.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = "" + ("kMGTPE").charAt(exp-1);
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }    
    
    /**
     * Returns the value after "=" for the first occurrence of token anywhere in line2, up to the
     * next "&". For example, "a=1&b=2" with "b" gives "b=2&", then "b=2", then "2". Returns ""
     * when the token is absent.
     */
    public static String getTokenValue(String line2, String token)
    {
        int pos = line2.indexOf(token);

            if (pos > -1) {
                String tmp = line2.substring(pos);
                // The appended "&" guarantees the following indexOf finds a terminator, so the
                // last pair in the string is handled too.
                tmp = tmp + "&";

                tmp = tmp.substring(0,tmp.indexOf("&"));

                // If the segment has no "=", indexOf gives -1 and the whole segment is returned.
                tmp = tmp.substring(tmp.indexOf("=")+1);
                return tmp;
            }
            else {
                return "";
        }
        
    }
    
}
