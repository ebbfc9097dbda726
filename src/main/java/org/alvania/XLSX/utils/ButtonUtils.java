/*
 * Builds borderless, link-style Swing buttons whose text is underlined HTML: blue at rest and red
 * while the pointer is over them. createSimpleButton sets the resting text, turns off border,
 * focus ring and fill, and then wires the listeners. Releasing the mouse on such a button opens a
 * modal dialog, stored in the loader's DLG field, that holds the loader's jPanelDownloadLog
 * panel.
 */
package org.alvania.XLSX.utils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.XLSXLoader;

public class ButtonUtils {

    /**
     * The empty text set here is replaced at once by tabButtonOut. The fixed bounds of 80 by 16 at
     * x=45 take effect only in a parent with no layout manager.
     */
    public static JButton createSimpleButton(final XLSXLoader loader, final String label) {
        final JButton button = new JButton("");
        tabButtonOut(button, label);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setBounds(45, 0, 80, 16);
        addButtonListeners(loader, button, label);
        return button;
    }

    public static void tabButtonOver(JButton button, String label) {
        // The label goes into the HTML unescaped, so any markup characters in it are rendered as
        // markup rather than shown as text.
        button.setText("<HTML><FONT color=\"red\"><U>" + label + "</U></FONT></HTML>");
    }

    public static void tabButtonOut(JButton button, String label) {
        button.setText("<HTML><FONT color=\"blue\"><U>" + label + "</U></FONT></HTML>");
    }

    public static void addButtonListeners(final XLSXLoader loader, final JButton button, final String label) {
        button.addMouseListener(new MouseListener() {
            public void mouseEntered(MouseEvent me) {
                tabButtonOver(button, label);
            }

            public void mouseExited(MouseEvent me) {
                tabButtonOut(button, label);
            }

            public void mousePressed(MouseEvent me) {
            }

            public void mouseClicked(MouseEvent me) {
            }

            // The dialog is built on release, not on click. Its size is the screen minus 100 on
            // each axis, capped at 1200 by 800, so a 1366x768 screen gives 1200x668. populateGrid
            // runs before the modal setVisible, which blocks until the dialog closes. Any
            // exception is logged and shown.
            public void mouseReleased(MouseEvent me) {

                try {
                    loader.DLG = new JDialog((JFrame) null, "Dowload History", true);
                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    double width = screenSize.getWidth() - 100;
                    double height = screenSize.getHeight() - 100;
                    int w = Math.min((int) width, 1200);
                    int h = Math.min((int) height, 800);
                    loader.DLG.setBounds(0, 0, w, h);
                    loader.DLG.setLocationRelativeTo(null);

                    loader.DLG.add(loader.jPanelDownloadLog);
                    loader.jPanel10.setBounds(0, 30, w - 5, h - 35);
                    loader.DOWNLOADS_VIEW.populateGrid();
                    loader.DLG.setVisible(true);
                } catch (Exception ex) {
                    Global.logMessage(XLSXLoader.class.getName() + " ERROR: " + ex.toString(), "");
                    JOptionPane.showMessageDialog(null, "ERROR: " + ex.toString(), "Error...", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

}
