package com.mivorio.dev516441.app746246;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (/7.html) of the server of a live stream, given the stream's URL, and
 * reads its statistics into a TrackMetadata for ResultListener.onResult. On failure it calls
 * ResultListener.onError(url, code), where url is the stream URL the task was given (the
 * screens keep it as their last bad "7.html", and fetch nothing more for that stream while it
 * is), and code is one of:
 * <ul>
 * <li>{@link #ERROR_NOT_STATUS_LINE} (-1): the server answered, but the page is not a status line;</li>
 * <li>{@link #ERROR_CONNECTION} (-2): the server could not be reached or the connection broke off,
 * which may pass, so the screens do not record it;</li>
 * <li>{@link #ERROR_HTTP} (-3): the server answered with an HTTP error, e.g. 404 when it has no status page.</li>
 * </ul>
 */
final class RemoteInfoTask extends LoadTask<String, TrackMetadata> {
    static final int ERROR_NOT_STATUS_LINE = -1;
    static final int ERROR_CONNECTION = -2;
    static final int ERROR_HTTP = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    interface ResultListener {
        void onResult(TrackMetadata metadata);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int error;

    RemoteInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    /** How long the status page may take to connect or to send more (screens run one task at a time) */
    private static final int TIMEOUT_MILLIS = 15000;

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                // SHOUTcast servers send the page to browsers only, and the stream to any other client
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            error = ERROR_NOT_STATUS_LINE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onResult(metadata);
        } else {
            listener.onError(url, error);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The statistics in the page's body, or null when the body is not a status line. */
    private static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] values = body.group(1).trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]),
                    Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
