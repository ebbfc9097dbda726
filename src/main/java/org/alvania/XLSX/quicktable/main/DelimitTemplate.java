/*
 * Fetches the current sheet's column headings over HTTP and shows them as a four-column selection
 * grid in jPanel7. It then overwrites the selection column from a local file of previously chosen
 * download columns. The request's query values are read from Global, so they must be set before
 * populateGrid runs. A failed fetch only shows a dialog: the grid is still refreshed with whatever
 * rows were read, possibly none.
 */
package org.alvania.XLSX.quicktable.main;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.XLSXLoader;
import org.alvania.XLSX.quicktable.helpers.TableColumnAdjuster;

import quick.dbtable.Column;
import quick.dbtable.DBTable;

public class DelimitTemplate
{
	public DBTable dBCOLMAP = new DBTable();
	private Color gridColor = new Color(253,249,222);

	private XLSXLoader  XLSX_LOADER ;
	Action view;

	public DelimitTemplate(XLSXLoader xlsx_loader)
	{
		XLSX_LOADER = xlsx_loader;

		view = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
			}
		};
	}

	public void populateGrid() throws Exception
	{
		URL URL=null;
		URLConnection urlc = null;
		String inputLine="";
		Vector vv = new Vector();

		try
		{

			URL= new URL(Global.URL + "olwb_utils.get_column_head_for_dl?p_username="+Global.USERNAME+"&p_session_id="+Global.SESSION_ID+"&p_workbook_id="+Global.WORKBOOK_ID+"&p_sheet_no="+Global.SHEET_NO +"&p_tab_pref="+Global.TAB_PREF);
			urlc = URL.openConnection();
			urlc.setRequestProperty("User-Agent", Global.USER_AGENT);

			// The stream is closed on leaving the try, also when a line throws.
			try (DataInputStream inStream = new DataInputStream(urlc.getInputStream())) {

				while ((inputLine = inStream.readLine()) != null)
				{
					// Only the first four comma-separated fields are kept. split drops trailing empty
					// fields, so a line such as "N,,NAME," yields three parts and throws. That ends
					// the read with only the rows gathered so far.
					String[] split = inputLine.split(",");
					Vector v = new Vector();
					v.add(split[0]);
					v.add(split[1]);
					v.add(split[2]);
					v.add(split[3]);
					vv.add(v);
				}
			}
		}
		catch (Exception me)
		{
			JOptionPane.showMessageDialog(null, "ERROR: "+me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
		}


		dBCOLMAP.refresh(vv);
		Column c = dBCOLMAP.getColumn(0);
		c.setHeaderValue("Sel");
		Hashtable h = new Hashtable();
		// Column 0 gets a checkbox editor that maps the stored strings Y and N to checked and
		// unchecked.
		h.put("Y", new Boolean(true));
		h.put("N", new Boolean(false));
		dBCOLMAP.setCellComponent(c, 1, h);
		c.setMaxWidth(30);

		c = dBCOLMAP.getColumn(1);
		c.setHeaderValue("");
		c.setMaxWidth(30);

		c = dBCOLMAP.getColumn(2);
		c.setHeaderValue("Column Name");

		c = dBCOLMAP.getColumn(3);
		c.setHeaderValue("Col No");
		c.setMaxWidth(30);

		//
		// Get and map existing download cols from txt file
		//
		try
		{
			// The file is looked up in the working directory. If it is missing, the IOException is
			// only printed and the server's values stay.
			FileReader inputFile = new FileReader( Global.SHORT_NAME + "_download_cols.txt");

			//Instantiate the BufferedReader Class
			BufferedReader bufferReader = new BufferedReader(inputFile);

			//Variable to hold the one line data
			String line;

			// Starting at -1 puts the first file line on row 0, the second on row 1, and so on,
			// for the rows the grid has.
			int cnt=-1;
			// Read file line by line into the select column
			while (cnt + 1 < dBCOLMAP.getRowCount() && (line = bufferReader.readLine()) != null)   {
				cnt++;
				dBCOLMAP.setValueAt(line, cnt, 0);
			}
			bufferReader.close();
		}catch(IOException ex){
			System.out.println(ex.toString());
		}

		dBCOLMAP.getTable().setAutoResizeMode( JTable.AUTO_RESIZE_OFF);
		TableColumnAdjuster tca2 = new TableColumnAdjuster(dBCOLMAP.getTable());	
		tca2.adjustColumns();
		tca2.setOnlyAdjustLarger(false);

		// refresh panel
		XLSX_LOADER.jPanel7.getBounds();
		dBCOLMAP.getTable().getBounds();
		// The layout uses fixed pixels: the panel sits at (15,135) and is 500 by 430, and the
		// table fills 500 by 400 of it.
		XLSX_LOADER.jPanelDownload.setBounds(0,0,500,440);
		XLSX_LOADER.jPanel7.setBounds(15,135,500,430);
		dBCOLMAP.setBounds(0,0,500,400);
		XLSX_LOADER.jPanel7.setVisible(true);
	}


}
