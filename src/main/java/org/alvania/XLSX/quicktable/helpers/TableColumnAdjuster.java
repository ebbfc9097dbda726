/*
 * Sizes each column of a JTable to the widest of its header and cell contents.
 */
package org.alvania.XLSX.quicktable.helpers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableColumnAdjuster
{
    /**
     * Padding added once per column in preferredWidth on top of its widest content: a header 40
     * wide and cells whose widest is 50 plus an intercell spacing of 1 give max(40, 51) + 6 = 57.
     */
    private static final int SPACING = 6;

    private final JTable table;
    /**
     * True by default, so a pass only widens columns and never narrows one below its current
     * preferred width; set it false to let columns shrink to fit.
     */
    private boolean onlyAdjustLarger = true;

    public TableColumnAdjuster(JTable table)
    {
        this.table = table;
    }

    /**
     * A column whose maximum width is 0 (a hidden one) is left as it is. Called from a background
     * task, the sizing runs on the event thread, which the renderers need. Returns the columns'
     * total width.
     */
    public int adjustColumns()
    {
        if (!java.awt.EventQueue.isDispatchThread())
        {
            try
            {
                // Re-enters this method on the event thread and blocks until it finishes, so the
                // total read below already reflects the new widths; any failure, including
                // interruption, is rethrown unchecked.
                java.awt.EventQueue.invokeAndWait(this::adjustColumns);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            return table.getColumnModel().getTotalColumnWidth();
        }
        for (int col = 0; col < table.getColumnCount(); col++)
        {
            TableColumn column = table.getColumnModel().getColumn(col);
            if (column.getMaxWidth() > 0)
            {
                // Content width is raised to the minimum and then capped at the maximum: with min
                // 15 and max 75, content 30 stays 30 and content 120 becomes 75.
                int width = Math.min(Math.max(preferredWidth(col), column.getMinWidth()), column.getMaxWidth());
                if (!onlyAdjustLarger || width > column.getPreferredWidth())
                {
                    column.setPreferredWidth(width);
                    // The width is set along with the preferred width so the column takes the new
                    // size now and the total returned below counts it.
                    column.setWidth(width);
                }
            }
        }
        return table.getColumnModel().getTotalColumnWidth();
    }

    private int preferredWidth(int col)
    {
        TableColumn column = table.getColumnModel().getColumn(col);
        TableCellRenderer headerRenderer = column.getHeaderRenderer();
        // With no column renderer and no table header, the header adds nothing and only the cells
        // count.
        if (headerRenderer == null && table.getTableHeader() != null)
        {
            headerRenderer = table.getTableHeader().getDefaultRenderer();
        }
        int width = 0;
        if (headerRenderer != null)
        {
            Component c = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
            width = c.getPreferredSize().width;
        }
        for (int row = 0; row < table.getRowCount(); row++)
        {
            // prepareRenderer applies the cell's value and view settings, so the measured size is
            // what gets painted; intercell spacing is added to cells but not to the header.
            Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
            width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
        }
        return width + SPACING;
    }

    public void setOnlyAdjustLarger(boolean onlyAdjustLarger)
    {
        this.onlyAdjustLarger = onlyAdjustLarger;
    }
}
