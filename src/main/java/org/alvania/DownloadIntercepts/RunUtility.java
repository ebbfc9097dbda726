/*
 * Routes intercepted URLs to handlers by case-insensitive substring match, and keeps the results
 * in static fields shared by all callers.
 */
package org.alvania.DownloadIntercepts;

public class RunUtility {
	public static boolean didRun = false; 
	
	public static boolean isRun = false;
	public static String saveURL = "";
	
	public static void isRunInterceptRoutine(String url) {
		saveURL = url;
		isRun = false;
		if (url.toLowerCase().indexOf("custom_reports_xlsx_stamp") > -1) {
			isRun = true;
		}
	}
	
	public static String doRunInterceptRoutine(String url) { 
		didRun = false;		
		String msg = "";
		System.out.println("doRunInterceptRoutine");
		// Checks run in order, so a URL matching several keys goes to the first: xlsx stamping,
		// then pdf_stamper, then webcam. If none match, didRun stays false and msg stays empty.
		if (url.toLowerCase().indexOf("custom_reports_xlsx_stamp") > -1) { 
			msg = DownloadAndStampXlsx.doStamp(url);
			didRun = true;
		}
		else {
			if (url.toLowerCase().indexOf("pdf_stamper") > -1) { 
				msg = DownloadAndStampPdf.doStamp(url);
				didRun = true;
			}	
			else {		
				if (url.toLowerCase().indexOf("webcam") > -1) {
					System.out.println("weburl="+url);
					msg = InvokeWebcam.openWebcam(url);
					didRun = true;
				}
			}		
		}
		return msg;		
	}
}
