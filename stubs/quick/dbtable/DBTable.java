/*
 * Stand-in for the commercial quick.dbtable grid component, which can't be had. A panel holding a
 * scrolling JTable over rows of any objects, with the members the project calls: refresh from
 * rows, per-column headers, widths, read-only and hidden columns, check-box columns that store a
 * mapped value ("Y"/"N"), cell colours, fonts, alignment and editability from a
 * CellPropertiesModel, and a listener told of each edit whose answer is the value stored.
 */
package quick.dbtable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class DBTable extends JPanel
{
    private final Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    private int columnCount = 0;
    private final Set<Integer> readOnly = new HashSet<Integer>();
    private CellPropertiesModel properties = new CellPropertiesModel();
    private DBTableCellListener listener;
    private final Model model = new Model();
    private final JTable table;

    public DBTable()
    {
        super(new BorderLayout());
        table = new JTable(model)
        {
            @Override
            public boolean isCellEditable(int row, int col)
            {
                int editable = properties.getCellEditable(row, col);
                return editable < 0 ? !readOnly.contains(col) : editable > 0;
            }

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int col)
            {
                Component c = super.prepareRenderer(renderer, row, col);
                if (!isRowSelected(row))
                {
                    java.awt.Color bg = properties.getBackground(row, col);
                    c.setBackground(bg != null ? bg : getBackground());
                    java.awt.Color fg = properties.getForeground(row, col);
                    c.setForeground(fg != null ? fg : getForeground());
                }
                java.awt.Font font = properties.getFont(row, col);
                c.setFont(font != null ? font : getFont());
                int alignment = properties.getAlignment(row, col);
                if (alignment >= 0 && c instanceof JLabel)
                {
                    ((JLabel) c).setHorizontalAlignment(alignment);
                }
                return c;
            }
        };
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    class Model extends AbstractTableModel
    {
        public int getRowCount()
        {
            return rows.size();
        }

        public int getColumnCount()
        {
            return columnCount;
        }

        public Object getValueAt(int row, int col)
        {
            return DBTable.this.getValueAt(row, col);
        }

        @Override
        public void setValueAt(Object value, int row, int col)
        {
            Object old = getValueAt(row, col);
            if (listener != null)
            {
                value = listener.cellValueChanged(row, col, old, value);
            }
            DBTable.this.setValueAt(value, row, col);
        }
    }

    public void refresh(Vector data)
    {
        onEventThread(() -> load(data));
    }

    private void load(Vector data)
    {
        rows.clear();
        columnCount = 0;
        for (Object r : data)
        {
            Vector<Object> row = new Vector<Object>((Vector<?>) r);
            columnCount = Math.max(columnCount, row.size());
            rows.add(row);
        }
        for (Vector<Object> row : rows)
        {
            while (row.size() < columnCount)
            {
                row.add("");
            }
        }
        readOnly.clear();
        model.fireTableStructureChanged();
    }

    /**
     * The project fills its grids from background tasks; the table itself is only changed on the
     * event thread.
     */
    static void onEventThread(Runnable r)
    {
        if (java.awt.EventQueue.isDispatchThread())
        {
            r.run();
            return;
        }
        try
        {
            java.awt.EventQueue.invokeAndWait(r);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void refresh(String[][] data)
    {
        Vector<Vector<Object>> v = new Vector<Vector<Object>>();
        for (String[] r : data)
        {
            Vector<Object> row = new Vector<Object>();
            for (String s : r)
            {
                row.add(s);
            }
            v.add(row);
        }
        refresh(v);
    }

    public JTable getTable()
    {
        return table;
    }

    public Column getColumn(int index)
    {
        return new Column(this, index);
    }

    public int getColumnCount()
    {
        return columnCount;
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public Object getValueAt(int row, int col)
    {
        return rows.get(row).get(col);
    }

    /**
     * A cell the grid does not have is ignored.
     */
    public void setValueAt(Object value, int row, int col)
    {
        onEventThread(() -> {
            if (row >= rows.size() || col >= columnCount)
            {
                return;
            }
            rows.get(row).set(col, value);
            model.fireTableCellUpdated(row, col);
        });
    }

    void setReadOnly(int col, boolean flag)
    {
        if (flag)
        {
            readOnly.add(col);
        }
        else
        {
            readOnly.remove(col);
        }
    }

    public void setCellPropertiesModel(CellPropertiesModel model)
    {
        properties = model;
        table.repaint();
    }

    public void addTableCellListener(DBTableCellListener cellListener)
    {
        listener = cellListener;
    }

    /**
     * With any column named, no column can be dragged to another position; an empty list lets
     * them all move.
     */
    public void setFixedColumns(int[] cols)
    {
        table.getTableHeader().setReorderingAllowed(cols.length == 0);
    }

    /**
     * Shows the column as check boxes whatever the type (the project passes 1): a cell is ticked
     * when values maps its value to true, and ticking or clearing it stores the key that maps to
     * the new state.
     */
    public void setCellComponent(Column column, int type, Hashtable values)
    {
        final Map<?, ?> map = values;
        JCheckBox renderBox = new JCheckBox();
        renderBox.setHorizontalAlignment(JLabel.CENTER);
        column.tableColumn().setCellRenderer((t, value, sel, focus, row, col) -> {
            renderBox.setSelected(Boolean.TRUE.equals(map.get(value)));
            renderBox.setBackground(sel ? t.getSelectionBackground() : t.getBackground());
            return renderBox;
        });
        JCheckBox editBox = new JCheckBox();
        editBox.setHorizontalAlignment(JLabel.CENTER);
        column.tableColumn().setCellEditor(new DefaultCellEditor(editBox)
        {
            @Override
            public Component getTableCellEditorComponent(JTable t, Object value, boolean sel, int row, int col)
            {
                editBox.setSelected(Boolean.TRUE.equals(map.get(value)));
                return editBox;
            }

            @Override
            public Object getCellEditorValue()
            {
                for (Map.Entry<?, ?> e : map.entrySet())
                {
                    if (Boolean.valueOf(editBox.isSelected()).equals(e.getValue()))
                    {
                        return e.getKey();
                    }
                }
                return null;
            }
        });
    }
}
