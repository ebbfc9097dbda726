/*
 * Stand-in for the commercial quick.dbtable grid component: told of each edit a user makes in a
 * DBTable; the value it returns is the one stored in the cell.
 */
package quick.dbtable;

public interface DBTableCellListener
{
    Object cellValueChanged(int row, int col, Object oldValue, Object newValue);
}
