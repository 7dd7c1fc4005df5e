/*
 * Streams a multipart/form-data body straight into an open HttpURLConnection. The constructor sets
 * the headers and opens the output stream. Any number of addFormField and addFilePart calls then
 * append parts, and finish ends the body and reads the reply. finish has to be the last call,
 * since it closes both the stream and the connection.
 */
package com.bh.premium.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST, authorised with the stored access token (user_info/accessToken).
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private final OutputStream outputStream;

    public MultipartUtility(Context context, String requestURL, String charset) throws IOException {
        this.charset = charset;
        // Each part opens with a line "--" + boundary, and the body ends with "--" + boundary +
        // "--".
        boundary = "===" + System.currentTimeMillis() + "===";

        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // With no stored token, the request goes out without an Authorization header.
        String accessToken = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("accessToken", null);
        if (accessToken != null) {
            httpConn.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        // Getting the output stream connects, so every request property has to be set above this
        // line; HttpURLConnection refuses header changes once it is connected.
        outputStream = httpConn.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        // The part is the boundary line, two header lines, one empty line, then the value followed
        // by CRLF.
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED
                + LINE_FEED + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
                + "Content-Type: application/octet-stream" + LINE_FEED
                + LINE_FEED);
        // The file is copied in 4096-byte chunks rather than loaded whole, and it is closed even
        // if the copy fails.
        try (InputStream in = new FileInputStream(uploadFile)) {
            copy(in, outputStream);
        }
        // This CRLF ends the file bytes, so the next boundary starts on its own line.
        write(LINE_FEED);
    }

    /**
     * Ends the request and returns the server's answer, an error answer included.
     */
    public String finish() throws IOException {
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();

        int status = httpConn.getResponseCode();
        // Codes of 400 and up carry their body on the error stream, which may be null, hence the
        // check below; an empty answer comes back as an empty string.
        try (InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? httpConn.getInputStream() : httpConn.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, body);
            }
            return body.toString(charset);
        } finally {
            httpConn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private void write(String text) throws IOException {
        outputStream.write(text.getBytes(charset));
    }
}
