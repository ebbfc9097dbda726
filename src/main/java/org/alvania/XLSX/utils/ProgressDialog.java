/*
 * Shows a borderless, modal "please wait" dialog, centred on screen, with a logo, an animated
 * image and a message line. The JWindow this class extends only carries the wait cursor; the
 * visible window is dlgProgress. showProgress delegates to showSplash, setLabel changes the
 * message, and terminate disposes the dialog. Because the dialog is modal, showing it blocks the
 * calling thread until it is disposed, so terminate has to be called from another thread or from
 * an event handler.
 */
package org.alvania.XLSX.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

public class ProgressDialog extends JWindow {

    private int duration;
    JDialog dlgProgress;
    private boolean TERMINATE = false;

    /**
     * Message label. It stays null until showSplash runs, so calling setLabel before that throws
     * NullPointerException.
     */
    private JLabel messageLabel;

    public void showSplash(String message) {
        try {
            // Choose a look and feel that has a minumum of
            // interference for the splash.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        int width = 350;
        int height = 100;
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the 350x100 dialog: on a 1920x1080 screen it is placed at x=785, y=490.
        int x = (screen.width - width) / 2;
        int y = (screen.height - height) / 2;

        // Both images are loaded from the images folder at the classpath root.
        JLabel label2 = new JLabel(new ImageIcon(getClass().getResource("/images/logonew.png")));
        JLabel label = new JLabel(new ImageIcon(getClass().getResource("/images/progress_lines.gif")));
        messageLabel = new JLabel(message, SwingConstants.CENTER);
        messageLabel.setFont(new Font("Sans-Serif", Font.BOLD, 12));

        dlgProgress = new JDialog((JFrame) null, "Please wait...", true);

        dlgProgress.add(label2, BorderLayout.BEFORE_LINE_BEGINS);
        dlgProgress.add(label, BorderLayout.CENTER);
        dlgProgress.add(messageLabel, BorderLayout.SOUTH);

        dlgProgress.setBounds(x, y, width, height);
        // setUndecorated must be called before the dialog first becomes displayable, which is why
        // it comes before setVisible.
        dlgProgress.setUndecorated(true);
        dlgProgress.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        Color highlightBlue = new Color(208, 222, 235, 255);
        // Raised bevel with a light blue highlight and a gray shadow, which stands in for the
        // removed window frame.
        dlgProgress.getRootPane().setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED, highlightBlue, Color.GRAY));
        Container c = dlgProgress.getContentPane();
        c.setBackground(new Color(231, 246, 249, 255));

        // Modal: this call does not return until the dialog is disposed.
        dlgProgress.setVisible(true);

    }

    public void showProgress(String message) {

        showSplash(message);

    }

    public void setLabel(String message) {

        messageLabel.setText(message);
    }

    /**
     * Clears the wait cursor and then releases the dialog. Calling this before showSplash throws
     * NullPointerException, because dlgProgress is still null.
     */
    public void terminate() {
        setCursor(null);
        dlgProgress.setModal(false);
        dlgProgress.dispose();

    }

    public static void main(String[] args) {
        ProgressDialog splash = new ProgressDialog();
        // Shown from the event thread, since the modal dialog blocks the thread that shows it.
        SwingUtilities.invokeLater(() -> splash.showProgress("tester"));
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            Logger.getLogger(ProgressDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        splash.terminate();
    }
}
