/*
 * Shows an icon in every cell of one column of a JTable, in place of the cell's value. The
 * column can't be edited.
 */
package org.alvania.XLSX.quicktable.main;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class LabelColumn extends DefaultTableCellRenderer
{
	public LabelColumn(JTable table, Action action, int column, String icon, String icon2)
	{
		setIcon(new ImageIcon(getClass().getResource(icon)));
		setHorizontalAlignment(JLabel.CENTER);
		TableColumn tc = table.getColumnModel().getColumn(column);
		tc.setCellRenderer(this);
		tc.setCellEditor(null);
	}

	@Override
	protected void setValue(Object value)
	{
		setText("");
	}
}
