/*
 * Blocking HTTP helpers over HttpURLConnection. DoPost sends a UTF-8 body and returns the reply as
 * text, and DownLoadFile streams a GET reply into a file and reports progress in whole percents.
 * Both use the same ten-second timeouts, treat any status other than 200 as failure, and
 * disconnect in a finally block whichever way they end.
 */
package com.galnodex.MediaSync.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {
    /**
     * Applied separately to connecting and to each read, in milliseconds.
     */
    static final int TIMEOUT_MS = 10000;

    public interface DownLoadFilePercentUpdateListener {
        void OnDownLoadFilePercentUpdate(int iPercent);
    }

    // the response body, or "" when the request fails
    public static String DoPost(String strUrl, String strBody) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(strUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            byte[] body = strBody.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, and lets the body
            // stream out without being buffered whole.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any other status gives "" without the reply being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[8192];
                int r;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((r = in.read(buf)) > 0) {
                    result.write(buf, 0, r);
                }
            }
            return result.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return "";
    }

    // reports each whole percent reached; false (and no file) when the download fails
    public boolean DownLoadFile(String strUrl, File file, DownLoadFilePercentUpdateListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(strUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length; then the listener hears 0 once and the
            // size check below is skipped.
            long lTotal = connection.getContentLengthLong();
            long lRead = 0;
            int iPercent = -1;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) > 0) {
                    out.write(buf, 0, r);
                    lRead += r;
                    // E.g. a 20000-byte reply whose reads each fill the 8192-byte buffer reports
                    // 40, 81 and then 100.
                    int iNow = lTotal > 0 ? (int) (lRead * 100 / lTotal) : 0;
                    if (iNow != iPercent && listener != null) {
                        iPercent = iNow;
                        listener.OnDownLoadFilePercentUpdate(iPercent);
                    }
                }
            }
            // A known length that was not reached means the reply was cut short, so the partial
            // file is removed.
            if (lTotal > 0 && lRead != lTotal) {
                file.delete();
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }
}
