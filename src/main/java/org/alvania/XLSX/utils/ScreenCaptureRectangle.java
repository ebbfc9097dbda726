/*
 * Takes a screenshot and shows a scaled copy in a dialog where the user drags to select a
 * rectangle. The selection, or the whole image if none was made, is saved as a timestamped PNG in
 * screenshot_images and then opened. State is shared through static fields: captureScreen fills
 * screen, width and height; the mouse listeners update captureRect; and repaint draws the
 * selection overlay into screenCopy, which is what the label shows. screen must be set before
 * doScreenCaptureRectangle runs.
 */
package org.alvania.XLSX.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import za.gov.pgwc.DateUtils.DateUtils;

public class ScreenCaptureRectangle {

    /**
     * Selection in the coordinates of the scaled image. It is null until the first drag and, being
     * static, is kept between captures.
     */
    static Rectangle captureRect;
    static Rectangle saveCaptureRect;
    /**
     * screen is the scaled capture that gets saved; screenCopy is the display buffer, redrawn with
     * the overlay on each mouse event.
     */
    static BufferedImage screen;
    static BufferedImage screenCopy;
    static int ret = -1;
    /**
     * The amounts trimmed from the screen size by captureScreen, reused to size the dialog panel.
     */
    static int width = 0;
    static int height = 0;
    /**
     * Relative to the working directory.
     */
    private String dir = "screenshot_images";

    ScreenCaptureRectangle() {

    }

    /**
     * Always returns a TYPE_INT_ARGB image, whatever the input type, scaled with SCALE_SMOOTH to
     * exactly newW by newH, so the aspect ratio is not preserved.
     */
    public static BufferedImage resize(BufferedImage img, int newW, int newH) {
        // Scale the image
        Image tmp = img.getScaledInstance(newW, newH, Image.SCALE_SMOOTH);

        // Create the buffered image
        BufferedImage dimg = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);

        // Draw the image on to the buffered image
        Graphics2D g2d = dimg.createGraphics();
        g2d.drawImage(tmp, 0, 0, null);
        g2d.dispose();

        return dimg;
    }

    void doScreenCaptureRectangle() {
        // mkdir creates only the last path level and its result is ignored; if it fails, the later
        // write fails and the error dialog is shown.
        if (!new File(dir).exists()) {
            new File(dir).mkdir();
        }
        // Same size and type as screen. The label displays this buffer, so redrawing it and
        // repainting the label updates what the user sees.
        screenCopy = new BufferedImage(screen.getWidth(),
                screen.getHeight(), screen.getType());

        JLabel screenLabel = new JLabel(new ImageIcon(screenCopy));
        JScrollPane screenScroll = new JScrollPane(screenLabel);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        screenScroll.setPreferredSize(new Dimension(screen.getWidth(), screen.getHeight() + 5));
        JPanel panel = new JPanel(new BorderLayout());

        // With a 1920x1080 screen, width=266 and height=150, the panel is 1659 by 985, leaving
        // room for the 1654x930 image plus the button row.
        panel.setPreferredSize(new Dimension((int) (screenSize.getWidth() - width + 5), (int) (screenSize.getHeight() - height + 55)));

        // Three columns and as many rows as needed; selectionLabel, panel3 and selectionLabel2
        // fill one row.
        JPanel panel2 = new JPanel(new GridLayout(0, 3));

        final JLabel selectionLabel = new JLabel("");
        selectionLabel.setFont(new Font("Arial", Font.BOLD, 16));
        panel2.add(selectionLabel);

        final JLabel selectionLabel2 = new JLabel("Drag the mouse to capture portion of the screen.", JLabel.RIGHT);
        selectionLabel2.setFont(new Font("Arial", Font.BOLD, 18));
        selectionLabel2.setForeground(Color.RED);
        selectionLabel2.setOpaque(true);
        selectionLabel2.setBackground(new Color(255, 255, 204));

        JPanel panel3 = new JPanel(new GridLayout(0, 3));

        final JButton btnCapture = new JButton("Capture");
        btnCapture.setPreferredSize(new Dimension(100, 25));
        btnCapture.setIcon(new ImageIcon(getClass().getResource("/images/screencapture24.png")));

        btnCapture.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {

                    // A dialog created with a null parent is owned by the shared root frame, and
                    // disposing that frame also disposes the windows it owns, which closes the
                    // capture dialog.
                    JOptionPane.getRootFrame().dispose();
                    // Names have one-second resolution, so two captures within the same second
                    // write to the same file.
                    File f = new File(dir + File.separator + "capture_" + DateUtils.converDateToString(new Date(), "yyyy_MM_dd_HH_mm_ss") + ".png");

                    if (captureRect != null) {

                        repaintFinal(screen);
                        Thread.sleep(200);

                        // Cuts from screen, not screenCopy, so the red overlay is not saved. An
                        // empty rectangle makes getSubimage throw; the error dialog below reports
                        // it.
                        BufferedImage capture = screen.getSubimage(captureRect.x,
                                captureRect.y, captureRect.width, captureRect.height);
                        ImageIO.write(capture, "png", f);

                    } else {
                        ImageIO.write(screen,
                                "png", f);
                    }
                    // Opens the saved file in the desktop's default viewer for PNG files.
                    Desktop.getDesktop().open(f);

                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(null, "ERROR: wrting image file - " + ex.toString(), "Screen Capture...", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        btnCapture.setOpaque(true);
        btnCapture.setBackground(Color.blue);
        btnCapture.setFont(new Font("Arial", Font.BOLD, 18));

        JButton btnCancel = new JButton("Close");
        btnCancel.setPreferredSize(new Dimension(100, 25));
        btnCancel.setIcon(new ImageIcon(getClass().getResource("/images/cancel_small.png")));
        btnCancel.setFont(new Font("Arial", Font.PLAIN, 18));
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Closes the dialog the same way as Capture does.
                JOptionPane.getRootFrame().dispose();
            }
        });

        JButton btnFolder = new JButton("Folder");
        btnFolder.setPreferredSize(new Dimension(100, 25));
        btnFolder.setIcon(new ImageIcon(getClass().getResource("/images/open.png")));
        btnFolder.setFont(new Font("Arial", Font.PLAIN, 18));

        btnFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // Failure to open the folder is ignored.
                    Desktop.getDesktop().open(new File(dir));
                } catch (IOException ex) {

                }
            }
        });

        panel3.add(btnCapture);
        panel3.add(btnCancel);
        panel3.add(btnFolder);
        panel3.setBackground(new Color(255, 255, 204));

        panel2.add(panel3);
        panel2.add(selectionLabel2);
        panel2.setBackground(new Color(255, 255, 204));

        panel.add(screenScroll, BorderLayout.SOUTH);
        panel.add(panel2, BorderLayout.CENTER);

        // Fills the display buffer before the dialog first appears.
        repaint(screen, screenCopy);

        screenLabel.repaint();
        screenLabel.addMouseMotionListener(new MouseMotionAdapter() {
            // Anchor of the drag. Plain mouse moves keep resetting it, and no move events fire
            // during a drag, so it stays at the last point passed before the button was pressed.
            Point start = new Point();

            @Override
            public void mouseMoved(MouseEvent me) {
                start = me.getPoint();
                repaint(screen, screenCopy);
                String str;

                if (captureRect != null   ) {
                    str = captureRect.toString();
                    // Removes the class name and the brackets from Rectangle.toString, so
                    // "java.awt.Rectangle[x=10,y=20,width=30,height=40]" is shown as
                    // "x=10,y=20,width=30,height=40".
                    str = str.substring(str.indexOf("[") + 1);
                    selectionLabel.setText("" + str.substring(0, str.length() - 1));
                }
                screenLabel.repaint();
            }

            @Override
            public void mouseDragged(MouseEvent me) {
                Point end = me.getPoint();
                // Clamps the end point to the image on every side.
                if(end.x> screen.getWidth()){
                    end.x=screen.getWidth();
                }
                if(end.y> screen.getHeight()){
                    end.y=screen.getHeight();
                }
                end.x = Math.max(end.x, 0);
                end.y = Math.max(end.y, 0);
                // A drag up or to the left spans from the end point to the start.
                captureRect = new Rectangle(Math.min(start.x, end.x), Math.min(start.y, end.y),
                        Math.abs(end.x - start.x), Math.abs(end.y - start.y));
                 repaint(screen, screenCopy);
                screenLabel.repaint();
                String str = captureRect.toString();
                str = str.substring(str.indexOf("[") + 1);
                selectionLabel.setText("" + str.substring(0, str.length() - 1));

            }
        });

        // An empty options array means the pane adds no buttons of its own; the panel's Close and
        // Capture buttons end the dialog.
        JOptionPane op = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE,
                JOptionPane.OK_CANCEL_OPTION, null, new Object[]{}, null);

        op.setOpaque(true);
        op.setBackground(new Color(255, 255, 204));
        op.setIcon(null);
        JDialog dlg = op.createDialog(null,
                "Drag the mouse to capture portion of the screen.");

        // The dialog from createDialog is modal, so this call blocks until the dialog is closed.
        dlg.setVisible(true);
    }

    private static BufferedImage scaleWithInstance(BufferedImage source, int desiredWidth, int desiredHeight, int scaleType) {
        // scaleType is one of the Image.SCALE_* hints
        Image temp1 = source.getScaledInstance(desiredWidth, desiredHeight, scaleType);
        BufferedImage image = new BufferedImage(desiredWidth, desiredHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) image.getGraphics();
        g.drawImage(temp1, 0, 0, null);
        return image;
    }

    private static BufferedImage getScaledImage(BufferedImage src,
            int w, int h) {
        int finalw = w;
        int finalh = h;
        double factor = 1.0d;
        if (src.getWidth() > src.getHeight()) {
            factor = ((double) src.getHeight() / (double) src.getWidth());
            finalh = (int) (finalw * factor);
        } else {
            factor = ((double) src.getWidth() / (double) src.getHeight());
            finalw = (int) (finalh * factor);
        }

        BufferedImage resizedImg = new BufferedImage(finalw, finalh,
                BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D g2 = resizedImg.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(src, 0, 0, finalw, finalh, null);
        g2.dispose();
        return resizedImg;
    }

    private void getComponents(Container c) {

        Component[] m = c.getComponents();
        for (int i = 0; i < m.length; i++) {
            System.out.println("m[i].getClass().getName()=" + m[i].getClass().getName());
            if (m[i].getClass().getName() != "javax.swing.JPanel") {
                if (m[i].getClass().getName().equals("javax.swing.JButton")) {
                    System.out.println("m[i].getClass().getName()=" + m[i].getClass().getName());
                    ((JButton) m[i]).setVisible(false);
                }
            }

            if (c.getClass().isInstance(m[i])) {
            }
            // recurse into the child's own components
            getComponents((Container) m[i]);
        }
    }

    /**
     * Copying orig over the whole buffer first erases the previous rectangle. The selection is
     * then outlined in red and filled with white at alpha 150 of 255, about 59% opaque.
     */
    public void repaint(BufferedImage orig, BufferedImage copy) {

        Graphics2D g = copy.createGraphics();

        g.drawImage(orig, 0, 0, null);
        if (captureRect != null) {
            g.setColor(Color.RED);
            g.draw(captureRect);

            g.setColor(new Color(255, 255, 255, 150));
            g.fill(captureRect);

        }

        g.dispose();

    }

    public void repaintFinal(BufferedImage orig) {

        Graphics2D g = orig.createGraphics();

        g.drawImage(orig, 0, 0, null);
        g.dispose();

    }

    /**
     * Trims a 150-pixel band from the height and a proportional band from the width, keeping the
     * aspect ratio close. For 1920x1080 the ratio is 1.777, width becomes 266, and the image is
     * scaled to 1654x930.
     */
    public static void captureScreen() throws Exception {
        Robot robot = new Robot();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        screen = robot.createScreenCapture(new Rectangle(screenSize));
        double ratio = (double) screen.getWidth() / screen.getHeight();

        height = 150;
        width = (int) (height * ratio);

        screen = resize(screen, screen.getWidth() - width, screen.getHeight() - height);

        // The dialog is built later on the Swing event thread, after the static fields above have
        // been set.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ScreenCaptureRectangle scr = new ScreenCaptureRectangle();
                scr.doScreenCaptureRectangle();
            }
        });
    }

    public static void main(String[] args) throws Exception {
        Robot robot = new Robot();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        screen = robot.createScreenCapture(new Rectangle(screenSize));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new ScreenCaptureRectangle().doScreenCaptureRectangle();
            }
        });
    }
}
