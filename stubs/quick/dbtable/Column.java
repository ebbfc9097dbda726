/*
 * Stand-in for the commercial quick.dbtable grid component: one column of a DBTable. A hidden
 * column keeps its place (it is only made zero wide), so column numbers stay the model's.
 */
package quick.dbtable;

import javax.swing.table.TableColumn;

public class Column
{
    private final DBTable table;
    private final int index;

    Column(DBTable table, int index)
    {
        this.table = table;
        this.index = index;
    }

    TableColumn tableColumn()
    {
        return table.getTable().getColumnModel().getColumn(index);
    }

    public void setHeaderValue(Object value)
    {
        tableColumn().setHeaderValue(value);
        table.getTable().getTableHeader().repaint();
    }

    public void setMaxWidth(int width)
    {
        tableColumn().setMaxWidth(width);
    }

    public void setPreferredWidth(int width)
    {
        tableColumn().setPreferredWidth(width);
    }

    public void setReadOnly(boolean readOnly)
    {
        table.setReadOnly(index, readOnly);
    }

    public void setVisible(boolean visible)
    {
        TableColumn tc = tableColumn();
        tc.setMinWidth(0);
        tc.setMaxWidth(visible ? Integer.MAX_VALUE : 0);
        tc.setPreferredWidth(visible ? 75 : 0);
        tc.setWidth(visible ? 75 : 0);
    }
}
