/*
 * Builds the same column-selection grid as the download template, but zero-pads the column number
 * and keeps row 0 as a select-all row. The cell listener and the properties model are attached in
 * the constructor, before any data exists. populateGrid fetches the headings, applies the saved
 * selections from the local file and lays out jPanel7. After that, each edit to a row below 0
 * recomputes row 0 and swaps the icon on the loader's jButton5 to match.
 */
package org.alvania.XLSX.quicktable.main;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.XLSXLoader;
import org.alvania.XLSX.quicktable.helpers.TableColumnAdjuster;

import quick.dbtable.CellPropertiesModel;
import quick.dbtable.Column;
import quick.dbtable.DBTable;
import quick.dbtable.DBTableCellListener;

public class DownloadColumns 
{
	public DBTable dBCOLMAP = new DBTable();
	private Color gridColor = new Color(253,249,222);

	private XLSXLoader  XLSX_LOADER ;
	Action view;

	public DownloadColumns(XLSXLoader xlsx_loader)
	{
		XLSX_LOADER = xlsx_loader;

		dBCOLMAP.addTableCellListener(new BrowseCellListener());
		dBCOLMAP.setCellPropertiesModel(new cellProps());


		view = new AbstractAction()
		{ public void actionPerformed(ActionEvent e)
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

		try {
			URL= new URL(Global.URL + "olwb_utils.get_column_head_for_dl?p_username="+Global.USERNAME+"&p_session_id="+Global.SESSION_ID+"&p_workbook_id="+Global.WORKBOOK_ID+"&p_sheet_no="+Global.SHEET_NO +"&p_tab_pref="+Global.TAB_PREF);		
			urlc = URL.openConnection();
			urlc.setRequestProperty("User-Agent", Global.USER_AGENT);

			// The stream is closed on leaving the try, also when a line throws.
			try (BufferedReader inStream = new BufferedReader(new InputStreamReader(urlc.getInputStream(), "UTF-8"))) {

				while ((inputLine = inStream.readLine()) != null)
				{
					String[] split = inputLine.split(",");
					Vector v = new Vector();
					v.add(split[0]);
					v.add(split[1]);
					v.add(split[2]);
					// Pads the number to three digits, so 7 becomes 007 and 42 becomes 042. A
					// non-numeric fourth field throws NumberFormatException, which the catch below
					// reports.
					v.add(String.format("%03d",Integer.parseInt(split[3])));
					vv.add(v);

				}
			}
		}
		catch (Exception me){
			JOptionPane.showMessageDialog(null, "ERROR: "+me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
		}

		dBCOLMAP.refresh(vv);
		Column c = dBCOLMAP.getColumn(0);
		c.setHeaderValue("Sel");
		Hashtable h = new Hashtable();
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
		c.setHeaderValue("Col");
		c.setMaxWidth(35);

		//
		// Get and map existing DL cols from txt file
		//
		try
		{
			// This is the same saved-selection pass as the template grid: file line n overwrites
			// column 0 of row n-1, for the rows the grid has. A missing file leaves the server
			// values in place.
			FileReader inputFile = new FileReader( Global.SHORT_NAME + "_download_cols.txt");

			//Instantiate the BufferedReader Class
			BufferedReader bufferReader = new BufferedReader(inputFile);

			//Variable to hold the one line data
			String line;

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
		XLSX_LOADER.jPanelDownload.setBounds(0,0,500,440);
		XLSX_LOADER.jPanel7.setBounds(15,135,500,430);
		dBCOLMAP.setBounds(0,0,500,400);
		XLSX_LOADER.jPanel7.setVisible(true);
	}


	// Keep the select-all row in step with the column selections
	class BrowseCellListener implements DBTableCellListener
	{
		/**
		 * The col argument is not checked. An edit in any column of a row below 0 reruns the test
		 * using that edit's new value, which must be a String.
		 */
		public Object cellValueChanged(int row, int col, Object oldValue, Object newValue)
		{	
			// Row 0 is the select-all row, so changes to it, including the writes below, never
			// reach this check.
			if ( row > 0)
			{
				boolean all_flag = true;

				// Deselecting a column means not all are selected
				if (((String) newValue).equals("N"))
				{
					all_flag = false;
				}

				// check if any other rows are deselected
				if (all_flag)
				{
					// Scans rows 1 to the last and skips the edited row, because its new value was
					// tested above. For example, with rows 1 to 3, editing row 2 to Y while row 3
					// holds N sets row 0 to N.
					int cnt_rows = dBCOLMAP.getRowCount();
					for(int i=1; i<cnt_rows; i++)
					{
						if ( i!=row)
						{
							// Another row is deselected so set
							// select all row = False and exit loop
							if (((String)dBCOLMAP.getValueAt(i, 0)).equals("N"))
							{
								all_flag = false;
								break;
							}
						}
					}
				}

				if (all_flag)
				{
					dBCOLMAP.setValueAt("Y", 0,0);
					// Row 0 and jButton5 are updated together, so the button's checkbox image
					// follows the select-all cell.
					XLSX_LOADER.jButton5.setIcon(new ImageIcon(getClass().getResource("/images/checkbox_on.png")));
				}
				else
				{
					dBCOLMAP.setValueAt("N", 0,0);
					XLSX_LOADER.jButton5.setIcon(new ImageIcon(getClass().getResource("/images/checkbox.png")));
				}
				
				dBCOLMAP.repaint();
			}
			return newValue;
		}
	}

	// Cell display and editability properties
	class cellProps extends CellPropertiesModel
	{
		public Color getForeground(int row, int col) {return null;}
		public int getAlignment(int row, int col) {return -1;}
		public int getCellEditable(int row, int col) 
		{
			// Every row except 0 gets -1 for the selection column, and all other cells get 0. So
			// row 0 and columns 1 onward share one setting, while the selection cells of data rows
			// take the other.
			if (row!=0 && col<=0 ) {return -1;}
			else {return 0;}
		}
	}
}
