/*
 * Turns one column of a JTable into icon buttons. Clicking a button stops editing and calls the
 * action with the table as source and the clicked model row number as the action command.
 */
package org.alvania.XLSX.quicktable.main;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * One instance is both renderer and editor for its column: renderButton paints every idle cell,
 * and editButton is live while a cell is edited, so a click reaches fire.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
{
	private final JTable table;
	private final Action action;
	private final JButton renderButton;
	private final JButton editButton;
	/**
	 * The edited cell's value, handed back unchanged so that stopping the edit writes back what
	 * was there.
	 */
	private Object editorValue;

	public ButtonColumn(JTable table, Action action, int column, String icon, String icon2)
	{
		this.table = table;
		this.action = action;
		// Icon paths resolve relative to this class's package unless they begin with '/'; icon
		// paints idle cells and icon2 the one being clicked.
		renderButton = new JButton(new ImageIcon(getClass().getResource(icon)));
		editButton = new JButton(new ImageIcon(getClass().getResource(icon2)));
		editButton.setFocusPainted(false);
		editButton.addActionListener(e -> fire());
		TableColumn tc = table.getColumnModel().getColumn(column);
		tc.setCellRenderer(this);
		tc.setCellEditor(this);
	}

	private void fire()
	{
		// The row is read before fireEditingStopped, which ends editing, and is converted to a
		// model index so a sorted or filtered view still reports the model row.
		int row = table.convertRowIndexToModel(table.getEditingRow());
		fireEditingStopped();
		action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, String.valueOf(row)));
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The same button is returned for every cell, whatever its value.
		return renderButton;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		editorValue = value;
		return editButton;
	}

	public Object getCellEditorValue()
	{
		return editorValue;
	}
}
