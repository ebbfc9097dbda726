package org.alvania.DownloadIntercepts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import olwbstub.OlwbServer;

import org.alvania.XLSX.ClientFixture;
import org.alvania.XLSX.login.ProcessLogin;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.XLSXLoader;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class PdfStampTest
{
    @Test
    public void formLinkDownloadsFillsFlattensAndUploads() throws Exception
    {
        ClientFixture.startServer();
        XLSXLoader loader = ClientFixture.loginAsAdmin();
        // CURRENT_DIR, with its trailing separator, sends the stamped file into WORK, where the
        // test reads it.
        FileWriter fw = new FileWriter("savepath.ini");
        fw.write("CURRENT_DIR=" + ClientFixture.WORK.getPath() + File.separator);
        fw.close();
        Global.WORKBOOK_ID = "1";
        File stamped = new File(ClientFixture.WORK, "Staff_2.pdf");
        // A stamped file left from an earlier run is removed, so the checks read only this run's
        // output.
        stamped.delete();

        loader.callBrowser(Global.URL + "olwb_pdf_stamper.get_form?p_file_name=Staff.pdf&p_pdf_stamper_id=1"
                + "&p_workbook_id=1&p_sheet_no=1&p_data_id=2", "...");

        PdfReader reader = new PdfReader(stamped.getPath());
        // No form fields left means the form was flattened and its values became page text.
        assertEquals(0, reader.getAcroFields().getFields().size());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // The seed's 20210301 is expected on the page as 01/03/2021.
        assertTrue(text, text.contains("Bob Jones") && text.contains("01/03/2021"));
        // The upload recorded under the load procedure must match the local file's length.
        byte[] kept = ClientFixture.SERVER.uploads.get("olwb_pdf_stamper.load_to_temp/1");
        assertEquals(stamped.length(), kept.length);

        // the server's refusal reaches the user, and no form is uploaded
        int uploads = ClientFixture.SERVER.uploads.size();
        String session = Global.SESSION_ID;
        // A session id the server doesn't know; the real one is put back right after the call, so
        // the later calls still authenticate.
        Global.SESSION_ID = "expired";
        loader.callBrowser(Global.URL + "olwb_pdf_stamper.get_form?p_file_name=Staff.pdf&p_pdf_stamper_id=1"
                + "&p_workbook_id=1&p_sheet_no=1&p_data_id=2", "...");
        Global.SESSION_ID = session;
        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().startsWith("ERROR: java.io.IOException: ERROR: Invalid or expired session"));

        // a row the workbook does not have fills no form and uploads nothing
        loader.callBrowser(Global.URL + "olwb_pdf_stamper.get_form?p_file_name=Staff.pdf&p_pdf_stamper_id=1"
                + "&p_workbook_id=1&p_sheet_no=1&p_data_id=9", "...");
        assertTrue(ClientFixture.lastMessage(), ClientFixture.lastMessage().startsWith("ERROR: java.io.IOException: ERROR: Unknown row 9"));
        assertEquals(uploads, ClientFixture.SERVER.uploads.size());

        // a value holding ':' or '=' is filled whole, and an empty value leaves its field blank
        OlwbServer server = ClientFixture.serverWithSeed("2~#Bob Jones~#2000~#20210301", "2~#Bob: Jones=Jr~#~#20210301");
        String url = Global.URL;
        // Port 0 lets the second server take a free port, and both URLs are pointed at it.
        Global.URL = Global.SSL_URL = "http://localhost:" + server.start(0) + "/bbook/";
        try
        {
            // Logging in again gets a session id that the second server accepts.
            new ProcessLogin(loader).DBvalidateLogin("admin", "admin".toCharArray());
            loader.callBrowser(Global.URL + "olwb_pdf_stamper.get_form?p_file_name=Staff.pdf&p_pdf_stamper_id=1"
                    + "&p_workbook_id=1&p_sheet_no=1&p_data_id=2", "...");
        }
        finally
        {
            // Restores the shared URLs and session and stops the server even when the call throws.
            Global.URL = Global.SSL_URL = url;
            Global.SESSION_ID = session;
            server.stop();
        }
        text = new PdfTextExtractor(new PdfReader(stamped.getPath())).getTextFromPage(1);
        assertTrue(text, text.contains("Bob: Jones=Jr") && text.contains("01/03/2021"));
        // The second server starts with no uploads, so exactly one means this form was uploaded
        // once.
        assertEquals(1, server.uploads.size());
    }
}
