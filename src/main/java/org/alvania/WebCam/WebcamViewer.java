/*
 * One window at a time that shows the default camera and posts a picture of it, as a PNG in the
 * p_file field, to the URL it was opened with; the server's reply is shown. A second getInstance
 * brings the window forward with the new URL.
 */
package org.alvania.WebCam;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.utils.MultiPartFormOutputStream;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamPanel;

/**
 * The single window lives in INSTANCE: getInstance builds it on first use, and the window listener
 * clears INSTANCE when the frame is disposed, so the next call builds a fresh frame that opens the
 * camera again.
 */
public class WebcamViewer extends JFrame
{
    /**
     * Null while no window exists; set by getInstance and reset to null in windowClosed.
     */
    private static WebcamViewer INSTANCE;
    /**
     * The target of every upload; each getInstance call overwrites it, so a picture goes to the
     * URL of the latest call.
     */
    private String URL_STR;
    private Webcam WEBCAM;

    private WebcamViewer()
    {
        setTitle("Webcam");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        // Webcam.getDefault gives null when no device is found; the label branch then adds no
        // button, so takePicture can only be reached with a camera.
        WEBCAM = Webcam.getDefault();
        if (WEBCAM == null)
        {
            getContentPane().add(new JLabel("No camera was found on this computer", JLabel.CENTER), BorderLayout.CENTER);
        }
        else
        {
            getContentPane().add(new WebcamPanel(WEBCAM), BorderLayout.CENTER);
            JButton jTake = new JButton("Take picture");
            // The listener runs takePicture on the event thread, so the window waits for the
            // server before the dialog shows the reply or the error text.
            jTake.addActionListener(evt -> JOptionPane.showMessageDialog(this, takePicture(), "Webcam...", JOptionPane.INFORMATION_MESSAGE));
            getContentPane().add(jTake, BorderLayout.SOUTH);
        }
        addWindowListener(new java.awt.event.WindowAdapter()
        {
            public void windowClosed(java.awt.event.WindowEvent e)
            {
                // DISPOSE_ON_CLOSE is what makes windowClosed fire; the camera is released and the
                // instance forgotten.
                if (WEBCAM != null)
                    WEBCAM.close();
                INSTANCE = null;
            }
        });
        setSize(680, 560);
        setLocationRelativeTo(null);
    }

    public static WebcamViewer getInstance(String url)
    {
        if (INSTANCE == null)
            INSTANCE = new WebcamViewer();
        INSTANCE.URL_STR = url;
        INSTANCE.setVisible(true);
        INSTANCE.toFront();
        return INSTANCE;
    }

    /**
     * Posts the camera's current image and returns the server's reply, or the error.
     */
    public String takePicture()
    {
        try
        {
            // The image goes through a temporary PNG file because writeFile sends a File.
            File png = File.createTempFile("webcam", ".png");
            ImageIO.write(WEBCAM.getImage(), "PNG", png);
            String boundary = MultiPartFormOutputStream.createBoundary();
            URLConnection urlConn = MultiPartFormOutputStream.createConnection(new URL(URL_STR));
            urlConn.setRequestProperty("User-Agent", Global.USER_AGENT);
            urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
            MultiPartFormOutputStream out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);
            out.writeFile("p_file", "image/png", png);
            // Closing the multipart stream ends the request body; getInputStream after it reads
            // the server's reply.
            out.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
            String line, msg = "";
            // Each line keeps a trailing newline, so a reply of "OK" and "saved" becomes
            // "OK\nsaved\n".
            while ((line = reader.readLine()) != null)
                msg += line + "\n";
            reader.close();
            png.delete();
            return msg;
        }
        catch (Exception ex)
        {
            Global.logMessage(WebcamViewer.class.getName() + " ERROR: " + ex.toString(), "");
            return "ERROR: " + ex.toString();
        }
    }
}
