/*
 * Downloads a PDF form named by a request URL, fills its fields with workbook data from the
 * server, flattens it, then uploads the result. doStamp runs the whole path in order.
 * getTokenValue pulls the query parameters, getCurrentDir and resolveInDir choose where files go,
 * get_workbook_data fills the fields, and DBRunUpdate posts the file. Failures are logged or
 * returned as "ERROR: " strings.
 */
package org.alvania.DownloadIntercepts;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import org.alvania.XLSX.utils.MultiPartFormOutputStream;

public class DownloadAndStampPdf {
	//stamp the sheet
	public static String doStamp(String url) {
		try{			
			//download the pdf!!
			String path = getCurrentDir();
			URL myUrl = new URL(url);
			URLConnection connection = myUrl.openConnection();
			InputStream input = connection.getInputStream( );
			byte[] buffer = new byte[4096];
			int n = -1;		
			// These tokens must be present in the URL. getTokenValue throws when one is missing,
			// and the catch below turns that into an ERROR string.
			String file_name = getTokenValue(url, "p_file_name=");
			String data_id = getTokenValue(url, "p_data_id="); 
			//write the buffer to a file
			File downloadFile = resolveInDir(path, file_name);
			OutputStream output = new FileOutputStream( downloadFile );
			while ( (n = input.read(buffer)) != -1) {
				output.write(buffer, 0, n);
			}
			input.close();
			output.close();

			//now get the pdf and fill in the fields
			Document doc = new Document();
			// The output name is the text before the first dot, plus the data id. For example,
			// sheet.pdf with data id 7 becomes sheet_7.pdf. A name with no dot makes substring
			// throw.
			String stamped_file_name = file_name.substring(0, file_name.indexOf("."))
			+ "_" + data_id + ".pdf";
			File stampedFile = resolveInDir(path, stamped_file_name);
			OutputStream out_stream = new FileOutputStream(stampedFile);
			PdfCopy copy = new PdfCopy(doc,out_stream);
			doc.open();

			InputStream is = new FileInputStream(downloadFile);
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			// The stamper writes to memory so the filled, flattened form can be read back and
			// copied page by page into the output file.
			PdfStamper stamper = new PdfStamper(new PdfReader(is), byteStream);

			String stamper_id = getTokenValue(url, "p_pdf_stamper_id=");
			String sheet_no = getTokenValue(url, "p_sheet_no=");
			get_workbook_data(stamper, sheet_no, data_id);

			stamper.setFormFlattening(true);
			stamper.close();

			PdfReader outReader = new PdfReader(byteStream.toByteArray());
			int npages = outReader.getNumberOfPages();
			for(int i=0; i<npages; i++){
				// iText numbers pages from 1, hence i + 1.
				copy.addPage(copy.getImportedPage(outReader,i + 1));
			}
			copy.close();

			//final stamped page
			BufferedReader br = DBRunUpdate(stampedFile.getPath(), stamper_id);
			if (br!=null){
				String line = "";
				String msg = "";
				while ((line = br.readLine()) != null) {
					msg += line + "\n";
				}
				br.close();
				System.out.println(msg);
				if (msg.startsWith("ERROR")) {
					return msg;
				}
			} else {
				return "ERROR: the stamped form could not be uploaded";
			}

			return "";
		} catch (Exception ex) {
			org.alvania.XLSX.main.Global.logMessage(org.alvania.XLSX.main.XLSXLoader.class.getName() + " ERROR: " + ex.toString(), "");
			return "ERROR: " + ex.toString();
		}
	}

	private static File resolveInDir(String dir, String name) throws IOException {
		// Appending x and taking the parent gives dir itself when dir ends in a separator. For
		// example, with dir /tmp/out/ the name a.pdf resolves to /tmp/out/a.pdf and passes, while
		// ../b.pdf resolves to /tmp/b.pdf and is rejected. An empty name resolves to base itself
		// and is also rejected. A folder named without its trailing separator gets one, so its
		// files go inside it.
		if (new File(dir).isDirectory() && !dir.endsWith(File.separator)) dir += File.separator;
		File base = new File(dir + "x").getAbsoluteFile().getParentFile().getCanonicalFile();
		File target = new File(dir + name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	private static void stampPdf(PdfStamper stamp, String tag, String text)  throws Exception {
		stamp.getAcroFields().setField(tag, text);
	}

	public static void main(String[] args) {
		doStamp("test");
	}

	public static String getTokenValue(String line, String token){
		// Takes the text from the first occurrence of token up to the next & or the end, then
		// drops everything up to the first =. For example, token p_data_id= in
		// p_file_name=a.pdf&p_data_id=7 yields 7.
		String tmp = line.substring(line.indexOf(token));
		//the value runs to the next parameter or to the end of the line
		int end = tmp.indexOf("&");
		if (end > -1) {
			tmp = tmp.substring(0, end);
		}
		tmp = tmp.substring(tmp.indexOf("=") + 1);
		return tmp;
	}

	/**
	 * Uses CURRENT_DIR from savepath.ini if that path exists, otherwise the working directory plus
	 * a backslash. If the file or key is missing, it falls back to a folder under the user's home
	 * when that folder exists, otherwise the working directory.
	 */
	public static String getCurrentDir() {
		try {
			Properties props = new Properties();
			FileInputStream sf = new FileInputStream("savepath.ini");
			props.load(sf);
			sf.close();
			String currDir = props.getProperty("CURRENT_DIR");	    
			if (new File(currDir).exists()) {
				return props.getProperty("CURRENT_DIR");
			}
			else {
				return System.getProperty("user.dir") + "\\";
			}
		}
		catch(Exception ex) {
			String fn = System.getProperty("user.home") + "\\My Documents\\WCGApps\\";
			try {
				File f = new File(fn);
				if (f.exists()) return fn;
				else return System.getProperty("user.dir") + "\\";
			}
			catch(Exception ex1) {
				return System.getProperty("user.dir") + "\\";
			}
		}
	}

	/**
	 * Posts the username, session id, stamper id and the PDF as a multipart form, then returns a
	 * reader on the response, which the caller drains. Any I/O failure is logged and yields null,
	 * which the caller reports as an error.
	 */
	public static BufferedReader DBRunUpdate(String filename, String pdf_stamper_id) {
		try{
			URL url = new URL(org.alvania.XLSX.main.Global.URL +
			"olwb_pdf_stamper.load_to_temp");
			String boundary = MultiPartFormOutputStream.createBoundary();
			URLConnection urlConn = MultiPartFormOutputStream.createConnection(url);
			urlConn.setRequestProperty("User-Agent", org.alvania.XLSX.main.Global.USER_AGENT);
			urlConn.setRequestProperty("Accept", "*/*");
			urlConn.setRequestProperty(
					"Content-Type"
					,MultiPartFormOutputStream.getContentType(boundary));
			urlConn.setRequestProperty("Connection", "Keep-Alive");
			urlConn.setRequestProperty("Cache-Control", "no-cache");
			urlConn.setConnectTimeout(60000);
			MultiPartFormOutputStream out = new MultiPartFormOutputStream
			(urlConn.getOutputStream(), boundary);

			out.writeField("p_username", org.alvania.XLSX.main.Global.USERNAME);
			out.writeField("p_session_id",org.alvania.XLSX.main.Global.SESSION_ID);
			out.writeField("p_pdf_stamper_id",pdf_stamper_id);
			out.writeFile("p_file", "application/pdf",new File(filename));
			out.close();
			BufferedReader inStream = new BufferedReader(new InputStreamReader( urlConn.getInputStream() ));
			return inStream;
		}
		catch (IOException ex) {
			org.alvania.XLSX.main.Global.logMessage("runURL ERROR: " + ex.toString(), "");
			return null;
		}
	}

	public static void get_workbook_data(PdfStamper stamp, String sheet_no, String data_id) throws Exception {
		try {							 
			URL url = null;
			URLConnection connection = null;
			String inputLine = "";										

			url = new URL(org.alvania.XLSX.main.Global.URL  + 
										"olwb_pdf_stamper.get_workbook_data" +
										"?p_workbook_id=" + org.alvania.XLSX.main.Global.WORKBOOK_ID +
										"&p_sheet_no=" + sheet_no +
										"&p_data_id=" + data_id +
										"&p_username=" + org.alvania.XLSX.main.Global.USERNAME +
										"&p_session_id=" + org.alvania.XLSX.main.Global.SESSION_ID + 
										"&p_tab_pref=" + org.alvania.XLSX.main.Global.TAB_PREF);
			connection = url.openConnection();							
			connection.setRequestProperty("User-Agent", org.alvania.XLSX.main.Global.USER_AGENT);					
			BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));

			try {
				// Each line is expected as label:field=value. The label only decides date
				// handling, and the field names the form field to set; the value is the rest of
				// the line and may be empty. An ERROR reply or a line lacking : or = throws, and
				// the error goes to the caller, so no partly filled form is uploaded.
				while ((inputLine = input.readLine()) != null) {
					System.out.println(inputLine);
					if (inputLine.startsWith("ERROR")) {
						throw new IOException(inputLine);
					}
					String [] spl_dt = inputLine.split(":", 2);
					String [] spl = spl_dt[1].split("=", 2);

					//convert the date to day/month/year
					if (spl_dt[0].indexOf("DATE") > -1 && !spl[1].isEmpty()) {
						spl[1] = spl[1].substring(6) + "/" + spl[1].substring(4, 6) + "/" + spl[1].substring(0, 4);
					}
					stamp.getAcroFields().setField(spl[0], spl[1]);											
				}
			}
			finally {
				input.close();													
			}


		}catch (Exception me) {
			org.alvania.XLSX.main.Global.logMessage(org.alvania.XLSX.main.XLSXLoader.class.getName() + " ERROR: " + me.toString(), "");
			throw me;
		}
	}

}
