/*
 * Opens an HTTP connection, copies the response stream into memory in 4 KiB chunks, decodes it as
 * UTF-8 and disconnects whether or not reading succeeds.
 */
package com.torbeto.mobile.ezuc.chat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the body of a URL as UTF-8 text.
 */
public class DownloadService {

    public String readUrl(String strUrl) throws IOException {
        // The cast throws ClassCastException for a non-HTTP URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
        // getInputStream throws IOException on an error status, so no body is returned then;
        // finally still disconnects.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            // Decoding runs after the whole body is read, so a multibyte character split across
            // chunks stays intact.
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }
}
