/*
 * Resolves the application's save directory: CURRENT_DIR from savepath.ini in the working
 * directory, with fallbacks when that file cannot be read.
 */
package org.alvania.XLSX.utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class GeneralUtils {

    public static String getCurrentDir() {
        try {
            // read the configured save directory
            Properties props = new Properties();
            FileInputStream sf = new FileInputStream("savepath.ini");
            try {
                props.load(sf);
            } finally {
                sf.close();
            }
            // If the file loads but has no CURRENT_DIR key, this returns null rather than a
            // fallback.
            return props.getProperty("CURRENT_DIR");
        } catch (Exception ex) {
            // Uses Windows-style backslash paths. The WCGApps folder under My Documents is used
            // only when it exists; otherwise the working directory is returned, with a trailing
            // separator.
            String fn = System.getProperty("user.home") + "\\My Documents\\WCGApps\\";

            try {
                File f = new File(fn);
                if (f.exists()) {
                    return fn;
                } else {
                    return System.getProperty("user.dir") + "\\";
                }
            } catch (Exception ex2) {
                return System.getProperty("user.dir") + "\\";
            }
        }
    }

}
