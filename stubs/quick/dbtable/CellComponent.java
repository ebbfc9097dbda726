/*
 * Stand-in for the commercial quick.dbtable grid component, which can't be had: a custom cell
 * editor component as the project's code implements it.
 */
package quick.dbtable;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

public interface CellComponent
{
    void setValue(Object value);

    Object getValue();

    JComponent getComponent();

    void addActionListener(ActionListener listener);
}
