/*
 * Part of the stand-in for a camera, which is a device and can't be had here: starts the main
 * program with the drawn camera (DrawnWebcamDriver) as webcam-capture's driver, for a machine
 * without a camera.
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
