/*
 * Hands the URL to WebcamViewer.getInstance and returns an empty message.
 */
package org.alvania.DownloadIntercepts;

import org.alvania.WebCam.WebcamViewer;

public class InvokeWebcam {	
	
	public static String openWebcam(String url) {						
		WebcamViewer.getInstance(url);
		return "";
	}
	
	public static void main(String[] args) {
		
	}
}
