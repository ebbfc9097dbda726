/*
 * Checks that a drag over the captured screen in ScreenCaptureRectangle saves an image of exactly
 * the dragged rectangle, even when the drag runs up and to the left. The screen is replaced by a
 * blank 400 by 300 image, and mouse events are fed straight to the label's motion listeners. The
 * saved file is then read back from screenshot_images.
 */
package org.alvania.XLSX.utils;

import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.alvania.XLSX.ClientFixture;
import org.junit.Test;

public class ScreenCaptureTest
{
    static void mouse(JLabel label, int id, int x, int y)
    {
        // The event goes directly to each listener rather than through the event queue:
        // MOUSE_MOVED is sent as mouseMoved, and any other id as mouseDragged.
        MouseEvent e = new MouseEvent(label, id, System.currentTimeMillis(), 0, x, y, 0, false);
        for (MouseMotionListener l : label.getMouseMotionListeners())
            if (id == MouseEvent.MOUSE_MOVED)
                l.mouseMoved(e);
            else
                l.mouseDragged(e);
    }

    @Test
    public void aDragUpAndLeftCapturesTheRectangleItSpans() throws Exception
    {
        ClientFixture.startServer();
        File dir = new File("screenshot_images");
        File[] before = dir.listFiles();
        // The folder is emptied first so that the only file after the capture is this one;
        // listFiles gives null when the folder does not exist.
        for (File f : before == null ? new File[0] : before)
            f.delete();
        ScreenCaptureRectangle.screen = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        ClientFixture.onNextDialog(d -> {
            for (JLabel label : ClientFixture.all(d, JLabel.class))
                if (label.getIcon() instanceof ImageIcon)
                {
                    // A move to (300, 200) followed by a drag to (100, 50) spans 200 by 150, the
                    // size checked below.
                    mouse(label, MouseEvent.MOUSE_MOVED, 300, 200);
                    mouse(label, MouseEvent.MOUSE_DRAGGED, 100, 50);
                }
            ClientFixture.press(ClientFixture.button(d, "Capture"));
        });
        SwingUtilities.invokeLater(() -> new ScreenCaptureRectangle().doScreenCaptureRectangle());

        ClientFixture.waitFor(() -> dir.list() != null && dir.list().length == 1 && dir.listFiles()[0].length() > 0);
        Thread.sleep(300);
        BufferedImage saved = ImageIO.read(dir.listFiles()[0]);
        assertEquals(200, saved.getWidth());
        assertEquals(150, saved.getHeight());
    }
}
