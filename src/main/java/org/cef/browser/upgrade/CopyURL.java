/*
 * Copies a resource from a URL into a local file and reports the outcome as a string instead of
 * throwing. doCopy opens the connection, streams the body through buffered streams into the file
 * at to, and totals the bytes read. Only the from and to arguments affect the copy.
 */
package org.cef.browser.upgrade;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class CopyURL {

	public static String doCopy(String filename, String from, String to, String overwrite, boolean extractZip) {		
		InputStream is = null;
		OutputStream os = null;
		try {
			System.out.println("to=" + to);
			URL url = new URL(from);
			System.out.println("Opening connection to " + from + "...");
			URLConnection urlC = url.openConnection();
			is = new BufferedInputStream(urlC.getInputStream());
						
			System.out.println("Copying resource (type: " +	urlC.getContentType() + ")");
			System.out.println("");
			System.out.flush();
			// Reads in 256 KiB chunks. A read may return fewer bytes than that, so only the first
			// nread bytes of each chunk are written.
			byte[] buffer = new byte[262144];
			int nread = 0;		
			os = new FileOutputStream(to);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			int count = 0;
			System.out.print("Busy Downloading.....");
			while ((nread = is.read(buffer)) != -1) {
				bos.write(buffer, 0, nread);
				count += nread;
			}		
			is.close();        
			bos.flush();
			os.close();
			System.out.println(count + " byte(s) copied successfully\n");
			return count + " byte(s) copied successfully.";
		}catch (Exception e) {
			System.err.println(e.toString());
			// A failed copy still releases the connection and the partly written file.
			try { if (is != null) is.close(); if (os != null) os.close(); } catch (IOException ce) {}
			return "ERROR: " + e.toString();
		}
	}

	public static void main(String [] args) throws Exception {
	}	
	
}
