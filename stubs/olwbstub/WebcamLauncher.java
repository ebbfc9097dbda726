/*
 * Starts the main program with the drawn stand-in camera as webcam-capture's driver, for a
 * machine without a camera.
 */
package olwbstub;

import com.github.sarxos.webcam.Webcam;

import org.alvania.XLSX.main.XLSXLoader;

public class WebcamLauncher
{
    public static void main(String[] args)
    {
        Webcam.setDriver(new DrawnWebcamDriver());
        XLSXLoader.main(args);
    }
}
