/*
 * Lists past downloads from the local DOWNLOADS_LOG table, newest DOWNLOAD_DATE first, in a grid
 * inside jPanel10 with an open button on each row. Clicking the button reads that row's file path
 * and opens it with the desktop's default application. populateGrid must run after construction to
 * query the log, add the button column and size the grid.
 */
package org.alvania.XLSX.quicktable.main;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.alvania.XLSX.db.LocalDB;
import org.alvania.XLSX.main.XLSXLoader;
import org.alvania.XLSX.quicktable.helpers.TableColumnAdjuster;

import quick.dbtable.Column;
import quick.dbtable.DBTable;

public class DownloadsView
{
	public DBTable dBCOLMAP = new DBTable();
	private Color gridColor = new Color(253,249,222);

	private XLSXLoader  XLSX_LOADER ;
	Action view;

	public DownloadsView(XLSXLoader xlsx_loader)
	{
		XLSX_LOADER = xlsx_loader;

		view = new AbstractAction()
		{ 
			public void actionPerformed(ActionEvent e)
			{
				try{
					JTable table = (JTable)e.getSource();
					int modelRow = Integer.valueOf( e.getActionCommand() );
					// Column 2 holds the file path, because each row is built as date, blank
					// button cell, path, size.
					String val = (String) table.getValueAt(modelRow,2);
					// The blank placeholder row has an empty path, so its button does nothing. A
					// path that no longer exists makes Desktop.open throw, and the dialog below
					// reports it.
					if (!val.equals(""))
					{
						Desktop.getDesktop().open( new File(val) );
					}
					
				}catch (Exception ex) {
					JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
				}
			}
		};
	}

	public void populateGrid() throws Exception
	{		
		Vector vv = new Vector();

		try
		{
			// LocalDB.CONN is opened here and closed after the result set is read, so the
			// statement must be prepared between those two steps.
			LocalDB.setSqliteConnection();
			
			String sql = "select DOWNLOAD_DATE,FILE_PATH, FILE_SIZE from DOWNLOADS_LOG "
					+ "  order by 1 desc";
			PreparedStatement psr = LocalDB.CONN.prepareStatement(sql);
			ResultSet rr = psr.executeQuery();
			
			int cnt=0;
			while (rr.next()) {
				cnt++;
				Vector v = new Vector();
				
				v.add(rr.getString(1));
				v.add("");
				v.add(rr.getString(2));
				v.add(rr.getString(3));
								
				vv.add(v);
			}	
			rr.close();
			psr.close();
			LocalDB.closeSqliteConnection();
			
			// When no downloads are logged, one row of four empty strings is added. This gives the
			// grid columns to label and a place to attach the button column.
			if ( cnt == 0)
			{
				Vector v = new Vector();				
				v.add("");
				v.add("");
				v.add("");
				v.add("");
					
				vv.add(v);
			}
		}
		catch (Exception me)
		{
			// Closing the connection also closes its statement; with no rows read, the grid
			// is left as it was.
			LocalDB.closeSqliteConnection();
			JOptionPane.showMessageDialog(null, "ERROR: "+me.toString(), "ERROR...", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		dBCOLMAP.refresh(vv);
		Column col = dBCOLMAP.getColumn(0);	
		col.setHeaderValue("Download Date");
		col.setReadOnly(true);
		
		col = dBCOLMAP.getColumn(1);		
		col.setHeaderValue("");
		col.setPreferredWidth(14);	
		
		new ButtonColumn(dBCOLMAP.getTable(), view, 1, "/images/open.png","/images/open.png");
		
		col = dBCOLMAP.getColumn(2);
		col.setHeaderValue("File Path");		
		col.setVisible(true);
		col.setReadOnly(true);
				
		col = dBCOLMAP.getColumn(3);
		col.setHeaderValue("File Size");
		col.setReadOnly(true);
		
		TableColumnAdjuster tca2 = new TableColumnAdjuster(dBCOLMAP.getTable());	
		tca2.setOnlyAdjustLarger(false);
		tca2.adjustColumns();

		// refresh panel
		Rectangle rec = XLSX_LOADER.jPanel10.getBounds();
		// The table is inset from the panel's bounds, so a 600 by 400 panel gives a 585 by 365
		// table. revalidate and repaint then redraw it.
		dBCOLMAP.setBounds(0,0,rec.width-15,rec.height-35);
		XLSX_LOADER.jPanel10.setVisible(true);
		XLSX_LOADER.jPanel10.revalidate();
		XLSX_LOADER.jPanel10.repaint();
	}
}
