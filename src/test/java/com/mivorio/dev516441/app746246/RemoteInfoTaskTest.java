/*
 * Tests RemoteInfoTask against an in-process RadioServer and a throwaway HttpServer. The first
 * test checks each field parsed from the stream server's status line. The second checks the error
 * code reported for three kinds of failure. Each test goes through fetch, which clears the three
 * captured fields, runs the task, and waits up to 20 seconds for it. It then idles the main looper
 * so that listener callbacks posted there reach the fields before the assertions.
 */
package com.mivorio.dev516441.app746246;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteInfoTaskTest {
    private RadioServer radio;
    /**
     * Holds only the latest server made by serverAnswering, and tearDown stops only that one, so a
     * test that makes a second server must stop the first itself.
     */
    private HttpServer other;
    private TrackMetadata result;
    private String badHtml;
    private int code;

    @Before
    public void setUp() throws Exception {
        radio = RadioServer.start(0);
    }

    @After
    public void tearDown() {
        radio.stop();
        if (other != null) other.stop(0);
    }

    private void fetch(String streamUrl) throws Exception {
        // Reset on every call, so in a test that fetches several times, a value left from an
        // earlier fetch cannot pass a later assertion.
        result = null;
        badHtml = null;
        code = 0;
        new RemoteInfoTask(new RemoteInfoTask.ResultListener() {
            @Override
            public void onResult(TrackMetadata metadata) {
                result = metadata;
            }

            @Override
            public void onError(String html, int errorCode) {
                badHtml = html;
                code = errorCode;
            }
        }).execute(streamUrl).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A server that answers every request with this status and page. */
    private String serverAnswering(int status, String page) throws Exception {
        // Port 0 lets the system pick a free port; the returned URL reads it back, and the "/"
        // context answers every path, including /stream/one.
        other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        return "http://localhost:" + other.getAddress().getPort() + "/stream/one";
    }

    @Test
    public void readsEveryFieldOfTheStreamServersStatusLine() throws Exception {
        // Reading from the stream before fetching makes sure the server has already counted this
        // connection. The counts cover all streams, so listening on stream two shows up as 1
        // current, peak and unique listener in the status of stream one.
        InputStream listener = new URL("http://localhost:" + radio.getPort() + "/stream/two").openStream();
        try {
            listener.read(new byte[64]);
            fetch("http://localhost:" + radio.getPort() + "/stream/one");
        } finally {
            listener.close();
        }
        assertNull(badHtml);
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(1, result.peakListeners);
        // These are the server's fixed values: status 1, 32 maximum listeners and a bitrate of
        // 8000 * 16 / 1000 = 128 kbit/s.
        assertEquals(32, result.maxListeners);
        assertEquals(1, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // The title changes every 30 seconds, so only its shape is checked.
        assertTrue(result.getSongTitle(), result.getSongTitle().matches("\\w+ Tone - [A-G]\\d+"));
    }

    @Test
    public void reportsTheStreamUrlWithTheCodeOfTheFailure() throws Exception {
        // A 200 page with no status line in it is expected to give code -1, with the stream URL,
        // not the page, passed back as the html argument.
        String notStatus = serverAnswering(200, "<html><body><h1>It works!</h1></body></html>");
        fetch(notStatus);
        assertEquals(notStatus, badHtml);
        assertEquals(-1, code);
        assertNull(result);

        // Needed because serverAnswering overwrites other, and tearDown would then stop only the
        // second server.
        other.stop(0);
        String noStatusPage = serverAnswering(404, "<html><body>Not Found</body></html>");
        fetch(noStatusPage);
        assertEquals(noStatusPage, badHtml);
        assertEquals(-3, code);

        int closedPort;
        // Closing the socket frees a port that nothing listens on, so the connection is refused
        // and code -2 is expected.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + closedPort + "/stream/one";
        fetch(unreachable);
        assertEquals(unreachable, badHtml);
        assertEquals(-2, code);
        assertNull(result);
    }
}
