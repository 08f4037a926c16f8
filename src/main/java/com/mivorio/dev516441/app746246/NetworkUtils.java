/*
 * HTTP helpers for downloads. openConnection follows redirects itself and returns a connected
 * response that is not an error. downloadToFile then copies that response's body into a file and
 * disconnects it, so the two are called in that order. The DownloadCallback is told the length,
 * sets how often progress is reported, and can stop the copy at each report.
 */
package com.mivorio.dev516441.app746246;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** HTTP helpers for downloads */
final class NetworkUtils {

    /**
     * The loop makes at most MAX_REDIRECTS + 1 requests, so five redirects are followed and a
     * sixth redirect response ends in the "Too many redirects" IOException.
     */
    private static final int MAX_REDIRECTS = 5;

    /** Progress of a download; onProgress returns true to stop it */
    interface DownloadCallback {
        /**
         * Read again after every report, so the step may change during a download; a step of zero
         * or less makes every read report.
         */
        int getProgressStep();

        /**
         * Receives getContentLength(), which is -1 when the response gives no length.
         */
        void setContentLength(long bytesToDownload);

        boolean onProgress(long progressBytes);
    }

    private NetworkUtils() {
    }

    /** Opens the URL, following redirects also between http and https; an HTTP error throws */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL location = new URL(url);
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            final HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            // The loop follows redirects itself so that a move between http and https, which
            // HttpURLConnection does not follow on its own, is followed too.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);
            final int code = connection.getResponseCode();
            final String redirect = connection.getHeaderField("Location");
            // A 3xx response without a Location header falls through to the last branch and is
            // returned as it is.
            if (code >= 300 && code < 400 && redirect != null) {
                connection.disconnect();
                // Resolving against the current URL lets a relative Location such as /stream keep
                // the scheme and host of the previous request.
                location = new URL(location, redirect);
            } else if (code >= 400) {
                final String message = connection.getResponseMessage();
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + message + ": " + location);
            } else {
                return connection;
            }
        }
        throw new IOException("Too many redirects: " + url);
    }

    /** True when the response's content type starts with one of the types */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        final String contentType = connection.getContentType();
        if (contentType != null) {
            for (String type : mimeTypes) {
                // Prefix match ignoring case, so "text/html" matches a header of "Text/HTML;
                // charset=UTF-8".
                if (contentType.toLowerCase(Locale.ROOT).startsWith(type.toLowerCase(Locale.ROOT)))
                    return true;
            }
        }
        return false;
    }

    /** Copies the response to the file, reporting progress at its start, every step and its end.
     * When the callback asks to stop, the partial file is dropped. */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        callback.setContentLength(connection.getContentLength());
        final File parent = file.getParentFile();
        if (parent != null)
            parent.mkdirs();
        final File part = new File(file.getPath() + ".part");
        // The 0-byte report comes before the body is requested, so the callback can stop early;
        // the empty .part file is then deleted below.
        boolean stopped = callback.onProgress(0);
        final OutputStream out = new FileOutputStream(part);
        final InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            out.close();
            part.delete();
            throw e;
        }
        try {
            final byte[] buffer = new byte[16384];
            long total = 0;
            // With a step of 65536 and full 16384-byte reads, reports come at 65536, 131072 and so
            // on. Each threshold is counted from the total at the last report, so short reads move
            // later reports back.
            long nextReport = callback.getProgressStep();
            int count;
            while (!stopped && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                if (total >= nextReport) {
                    nextReport = total + callback.getProgressStep();
                    stopped = callback.onProgress(total);
                }
            }
            // The closing report carries the final total, even if the last report in the loop
            // already gave the same number.
            if (!stopped)
                stopped = callback.onProgress(total);
        } finally {
            out.close();
            in.close();
            connection.disconnect();
        }
        if (stopped) {
            part.delete();
        } else if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
