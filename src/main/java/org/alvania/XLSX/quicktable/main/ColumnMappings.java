/*
 * Shows a six-column grid inside the loader's jPanel5 that pairs workbook columns with database
 * columns and has a delete button on each row. The constructor only builds the button action,
 * which passes the clicked row number to the loader's removeFromColList. populateGrid must then be
 * called with the row data to fill, label and size the grid.
 */
package org.alvania.XLSX.quicktable.main;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTable;

import org.alvania.XLSX.main.XLSXLoader;
import org.alvania.XLSX.quicktable.helpers.TableColumnAdjuster;

import quick.dbtable.Column;
import quick.dbtable.DBTable;

public class ColumnMappings 
{
	public DBTable dBCOLMAP = new DBTable();
	private Color gridColor = new Color(253,249,222);

	private XLSXLoader  XLSX_LOADER ;
	Action view;
	
	public ColumnMappings(XLSXLoader xlsx_loader)
	{
		XLSX_LOADER = xlsx_loader;

		view = new AbstractAction()
		{ public void actionPerformed(ActionEvent e)
		{
			// The action command is parsed as the row number, so a non-numeric command throws
			// NumberFormatException.
			int modelRow = Integer.valueOf( e.getActionCommand() );
			XLSX_LOADER.removeFromColList(modelRow);
		}
		};
	}

	public void populateGrid(Vector vv) throws Exception 
	{		
			// Each inner Vector must supply at least six values, because columns 0 to 5 are
			// configured below; columns 1 and 4 are hidden.
			dBCOLMAP.refresh(vv);
			Column col = dBCOLMAP.getColumn(0);
			col.setHeaderValue("Del?");
			col.setMaxWidth(25);
			col = dBCOLMAP.getColumn(1);
			col.setHeaderValue("");
			col.setVisible(false);
			col = dBCOLMAP.getColumn(2);
			col.setHeaderValue("Move Workbook Column");
			col = dBCOLMAP.getColumn(3);
			col.setHeaderValue("");
			col = dBCOLMAP.getColumn(4);
			col.setHeaderValue("");
			col.setVisible(false);
			col = dBCOLMAP.getColumn(5);
			col.setHeaderValue("To Database Column");

			new ButtonColumn(dBCOLMAP.getTable(), view, 0, "/images/cancel.png","/images/cancel.png");	
			new LabelColumn(dBCOLMAP.getTable(), view, 3, "/images/excel_2_db.png","/images/excel_2_db.png");	
			
			dBCOLMAP.getTable().setAutoResizeMode( JTable.AUTO_RESIZE_OFF);
			TableColumnAdjuster tca2 = new TableColumnAdjuster(dBCOLMAP.getTable());	
			tca2.adjustColumns();
			tca2.setOnlyAdjustLarger(false);
			// refresh panel
			Rectangle rec = XLSX_LOADER.jPanel5.getBounds();
			// The table is placed at the panel's origin and takes the panel's full current width
			// and height.
			dBCOLMAP.setBounds(0,0,rec.width,rec.height);
			XLSX_LOADER.jPanel5.setVisible(true);
	}
	
}
