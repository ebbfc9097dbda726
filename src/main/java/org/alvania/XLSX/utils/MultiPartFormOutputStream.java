/*
 * Writes a multipart/form-data request body: text fields and files, each in its own part between
 * boundary lines, and the closing boundary on close. createConnection opens a URL connection set
 * up for posting such a body.
 */
package org.alvania.XLSX.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MultiPartFormOutputStream {
    private static final String NEWLINE = "\r\n";
    private static final String PREFIX = "--";

    private final DataOutputStream out;
    private final String boundary;

    public MultiPartFormOutputStream(OutputStream os, String boundary) {
        this.out = new DataOutputStream(os);
        this.boundary = boundary;
    }

    public static String createBoundary() {
        // The boundary is the current time in hexadecimal after a run of dashes, so two boundaries
        // made in the same millisecond are equal.
        return "--------------------" + Long.toString(System.currentTimeMillis(), 16);
    }

    public static String getContentType(String boundary) {
        // Must be given the same boundary passed to the constructor, or the receiver can't split
        // the body into parts.
        return "multipart/form-data; boundary=" + boundary;
    }

    public static URLConnection createConnection(URL url) throws IOException {
        URLConnection urlConn = url.openConnection();
        urlConn.setDoInput(true);
        // Output is enabled so the body can be written, and caching is turned off so each post
        // reaches the server.
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setDefaultUseCaches(false);
        return urlConn;
    }

    public void writeField(String name, String value) throws IOException {
        // The header ends in a CRLF and writeHeader adds another, leaving the blank line that
        // separates a part's headers from its content.
        writeHeader("Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE);
        // A null value is sent as an empty field.
        out.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        out.writeBytes(NEWLINE);
        out.flush();
    }

    public void writeFile(String name, String mimeType, File file) throws IOException {
        writeHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + NEWLINE
                + "Content-Type: " + mimeType + NEWLINE);
        // The whole file is read into memory before it is written.
        out.write(Files.readAllBytes(file.toPath()));
        out.writeBytes(NEWLINE);
        out.flush();
    }

    private void writeHeader(String disposition) throws IOException {
        // Every part opens with "--" followed by the boundary; writeBytes keeps the low byte of
        // each char, which keeps ASCII text unchanged.
        out.writeBytes(PREFIX + boundary + NEWLINE);
        out.write(disposition.getBytes(StandardCharsets.UTF_8));
        out.writeBytes(NEWLINE);
    }

    /**
     * Writes the closing boundary and closes the stream.
     */
    public void close() throws IOException {
        // The closing boundary carries a trailing "--" and must come after every part; closing the
        // DataOutputStream also closes the wrapped stream.
        out.writeBytes(PREFIX + boundary + PREFIX + NEWLINE);
        out.flush();
        out.close();
    }
}
