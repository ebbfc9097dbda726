/*
 * Stand-in for a camera, which is a device and can't be had here: a webcam-capture driver with one
 * device that draws its frames (a moving bar and the time). The launcher below selects it.
 */
package olwbstub;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

public class DrawnWebcamDriver implements WebcamDriver
{
    static class DrawnDevice implements WebcamDevice
    {
        private Dimension size = new Dimension(320, 240);
        private boolean open;
        private int frame;

        public String getName()
        {
            return "Drawn camera";
        }

        public Dimension[] getResolutions()
        {
            return new Dimension[] {new Dimension(320, 240)};
        }

        public Dimension getResolution()
        {
            return size;
        }

        public void setResolution(Dimension size)
        {
            this.size = size;
        }

        public BufferedImage getImage()
        {
            BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(30, 60, 90));
            g.fillRect(0, 0, size.width, size.height);
            g.setColor(Color.ORANGE);
            g.fillRect((frame++ * 4) % size.width, size.height / 2 - 10, 40, 20);
            g.setColor(Color.WHITE);
            g.drawString(new java.util.Date().toString(), 10, 20);
            g.dispose();
            return image;
        }

        public void open()
        {
            open = true;
        }

        public void close()
        {
            open = false;
        }

        public void dispose()
        {
            open = false;
        }

        public boolean isOpen()
        {
            return open;
        }
    }

    private final List<WebcamDevice> devices = Collections.singletonList(new DrawnDevice());

    public List<WebcamDevice> getDevices()
    {
        return devices;
    }

    public boolean isThreadSafe()
    {
        return true;
    }
}
