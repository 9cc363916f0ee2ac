/*
 * Sends one RFC 3161 time-stamp request over HTTP POST per post call and returns the raw response
 * bytes. The timeouts set through the setters apply to every later call; if they are never set
 * they stay 0, which HttpURLConnection treats as no timeout. Each call opens and disconnects its
 * own connection, so no connection state is shared between calls.
 */
package com.bradezo.crypto.tsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * TimeStampHttpClient on HttpURLConnection (RFC 3161 HTTP transport).
 */
public class TimeStampHttpClientUrlConnection implements TimeStampHttpClient {

    private int connectTimeout;

    private int readTimeout;

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public byte[] post(String url, byte[] body, String authorization) throws TimeStampException {
        HttpURLConnection conn = null;
        try {
            // The cast fails with an unwrapped ClassCastException when the URL's connection is not
            // an HTTP one.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/timestamp-query");
            conn.setRequestProperty("Accept", "application/timestamp-reply");
            // The header value is sent exactly as given, so the caller supplies the full
            // Authorization value; null sends no header.
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }

            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            int responseCode = conn.getResponseCode();
            // A non-200 status throws before the body is read. This TimeStampException is not an
            // IOException, so it passes the catch below unchanged while the finally still
            // disconnects.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new TimeStampException("TSA HTTP response: " + responseCode + " " + conn.getResponseMessage());
            }

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream res = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Reads until end of stream in 4096-byte chunks, so the whole reply is held in memory
            // before it is returned.
            while ((len = in.read(buf)) != -1) {
                res.write(buf, 0, len);
            }
            in.close();
            return res.toByteArray();
        } catch (IOException e) {
            // A malformed URL and failures while connecting, writing, reading the status or
            // reading the body are all wrapped, with the URL in the message.
            throw new TimeStampException("TSA HTTP error: " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
