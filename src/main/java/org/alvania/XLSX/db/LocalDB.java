/*
 * Keeps one shared SQLite connection in static fields and logs downloaded files in a DOWNLOADS_LOG
 * table. setSqliteConnection must run first, because CONN starts as null and every other method
 * uses it. Auto-commit is off on that connection, so each write method commits its own work before
 * returning.
 */
package org.alvania.XLSX.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;

import za.gov.pgwc.DateUtils.DateUtils;

public class LocalDB {
    public static String MACHINE_NAME = "";
    public static String DATABASE_DRIVER = "org.sqlite.JDBC";
    /**
     * The database file name is relative, so it is opened or created in the process's working
     * directory.
     */
    public static String JDBC_URL = "jdbc:sqlite:olwb64.db";
    public static Connection CONN = null;
    public static String CURRENT_DAY = "";
    
    public static void setSqliteConnection() throws Exception{
            
            Class.forName(DATABASE_DRIVER);
	          SQLiteConfig config = new SQLiteConfig();
	          // SQLite leaves foreign key checks off per connection unless asked, so they are
	          // switched on before connecting.
	          config.enforceForeignKeys(true);
            CONN = DriverManager.getConnection(JDBC_URL,config.toProperties());
            CONN.setAutoCommit(false);
        }

    public static void closeSqliteConnection(){
        try{CONN.close();}catch(Exception e){}   
    }

    /**
     * IF NOT EXISTS lets this run on every start without failing when the table is already there.
     */
    public static void createDownloadsTable() throws Exception{
             
             String sql_stmt = "CREATE TABLE IF NOT EXISTS DOWNLOADS_LOG ( "+
                              "    DOWNLOAD_DATE  VARCHAR(20)    "+
                              "   ,FILE_PATH      VARCHAR(1000)    "+
                              "   ,WORKBOOK_ID    NUMERIC    "+
                              "   ,SHEET_NO       NUMERIC    "+
                              "   ,FILE_SIZE      VARCHAR(50));";
             
             Statement st=CONN.createStatement();
             st.executeUpdate(sql_stmt);
             st.close();
             CONN.commit();  
             System.out.println("DOWNLOADS_LOG table has successfully been created");
    }
    
    public static void insertDownload(String fp,int workbook_id,int sheet_no,String file_size) throws Exception{
        
        PreparedStatement ps2=LocalDB.CONN.prepareStatement(" insert into DOWNLOADS_LOG(DOWNLOAD_DATE,FILE_PATH, WORKBOOK_ID,SHEET_NO, FILE_SIZE) values (?,?,?,?,?)");
        // The date column is filled with the text from DateUtils.getDateTime at insert time, not
        // with a value passed in.
        ps2.setString(1,DateUtils.getDateTime());
        ps2.setString(2,fp);
        ps2.setInt(3,workbook_id);
        ps2.setInt(4,sheet_no);
        ps2.setString(5,file_size);
        ps2.execute();
        ps2.close();
        CONN.commit();
        
    }

    public static void deleteDownload() throws Exception{
        
        PreparedStatement ps2=LocalDB.CONN.prepareStatement("delete from DOWNLOADS_LOG");
        ps2.executeUpdate();
        ps2.close();
        CONN.commit();
        
    }
}
