/*
 * Stand-in for the commercial quick.dbtable grid component: per-cell display properties of a
 * DBTable. null colours and fonts and an alignment of -1 keep the table's own; getCellEditable
 * gives 1 (editable), 0 (not editable) or -1 (as the column says).
 */
package quick.dbtable;

import java.awt.Color;
import java.awt.Font;

public class CellPropertiesModel
{
    public Color getForeground(int row, int col)
    {
        return null;
    }

    public Color getBackground(int row, int col)
    {
        return null;
    }

    public Font getFont(int row, int col)
    {
        return null;
    }

    public int getAlignment(int row, int col)
    {
        return -1;
    }

    public int getCellEditable(int row, int col)
    {
        return -1;
    }
}
