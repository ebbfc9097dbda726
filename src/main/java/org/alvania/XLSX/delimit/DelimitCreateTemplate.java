/*
 * Loads the list of templates for a workbook from the server and shows them in a three-column grid
 * with a checkbox column. It then sizes and shows the template panels of the
 * DelimitExcelUploadDownload screen it was given. The request is built from the session values in
 * Global. populateGrid must run after the owning screen's jTemplatePanel and jTemplatePanel1
 * exist, since it positions them directly.
 */
package org.alvania.XLSX.delimit;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.quicktable.helpers.TableColumnAdjuster;

import quick.dbtable.Column;
import quick.dbtable.DBTable;

public class DelimitCreateTemplate{
         
          /**
           * Grid filled by populateGrid; each row holds the raw text before "~!", the text after
           * it, and a hidden copy of the first comma-separated field of the first part.
           */
          public DBTable dBCOLMAP=new DBTable();
          private Color gridColor=new Color(253,249,222);
          private DelimitExcelUploadDownload DELIMIT;
          Action view;
          
          public DelimitCreateTemplate(DelimitExcelUploadDownload delimit){
             super();
             DELIMIT=delimit;
             view =new AbstractAction(){
                 public void actionPerformed(ActionEvent e) {
                 }
             };
          }
          
          public void populateGrid(String workbook_id)throws Exception{
              
              URL url=null; 
              URLConnection connection=null;
              String inputLine="";
              
              Vector vv=new Vector();
              
              try{
              url=new URL(Global.URL+"olwb_delimit.get_templates?p_username="+Global.USERNAME+
                      "&p_session_id="+Global.SESSION_ID+
                      "&p_tab_pref="+Global.TAB_PREF+
                      "&p_workbook_id="+workbook_id+
                      "&p_data_type=Excel");
              connection=url.openConnection();
              connection.setRequestProperty("User-Agent", Global.USER_AGENT);
              
	      BufferedReader input=new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
	      try{
                while((inputLine=input.readLine())!= null){
                    
                    // Each response line is split on "~!"; for example "N~!Payroll" gives the row
                    // ["N", "Payroll", "N"], shown unticked. A line without "~!" makes split[1]
                    // throw, and the catch below reports that in a dialog.
                    String[] split=inputLine.split("~!");
                    String[] attr=split[0].split(",");
                            Vector v=new Vector();
                            v.add(split[0]);
                            v.add(split[1]);
                            v.add(attr[0]);
                            vv.add(v);
                }
              }finally{
              input.close();
              }
             }catch(Exception me){
                 // Errors are shown but not rethrown, so the grid below is still refreshed with
                 // whatever rows were read before the failure, possibly none.
                 JOptionPane.showMessageDialog(null, "ERROR: "+me.toString(),"ERROR...",JOptionPane.ERROR_MESSAGE);
              }
              
              dBCOLMAP.refresh(vv);
                   
              
              Column c=dBCOLMAP.getColumn(0);
              c.setHeaderValue("Sel");
              // Maps the stored text "Y" and "N" to checkbox states for the Sel column.
              Hashtable h=new Hashtable();
              h.put("Y",new Boolean(true));
              h.put("N",new Boolean(false));
              dBCOLMAP.setCellComponent(c,1,h);
              c.setMaxWidth (30);
              
              c=dBCOLMAP.getColumn(1);
              c.setHeaderValue("Template(s)");
              c.setMaxWidth(300);
              
              
              c=dBCOLMAP.getColumn(2);
              c.setHeaderValue("");
              c.setVisible(false);
              
              // Turning auto-resize off keeps the widths the adjuster computes instead of
              // squeezing the columns to fit the viewport.
              dBCOLMAP.getTable().setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
              
              TableColumnAdjuster tca2=new TableColumnAdjuster(dBCOLMAP.getTable());
              tca2.adjustColumns();
              tca2.setOnlyAdjustLarger(false);
              
              DELIMIT.jTemplatePanel1.getBounds();
              dBCOLMAP.getTable().getBounds();
              // Fixed pixel sizes: the outer panel, the 230-pixel-high inner panel placed at
              // (15,135), and the 200-pixel-high grid inside it.
              DELIMIT.jTemplatePanel.setBounds(0,0,500,240);DELIMIT.jTemplatePanel1.setBounds(15,135,500,230);dBCOLMAP.setBounds(0,0,500,200);
              DELIMIT.jTemplatePanel1.setVisible(true);
       }
}
