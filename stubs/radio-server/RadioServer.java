/*
 * Stand-in for the radio stations' servers (not the real stations): a small live stream server
 * for running and testing the app on this machine.
 *
 *   java stubs/radio-server/RadioServer.java [port]      (default port 8000)
 *
 *   /stream/<name>     an endless generated tone as PCM WAV, with icy-name and icy-br headers;
 *                      every open connection counts as a listener
 *   /7.html            the status line: current listeners, status, peak listeners, max listeners,
 *                      unique listeners, bitrate, the title now playing (it moves on every SONG_MILLIS)
 *   /<name>.pls        a PLS playlist of all streams
 *   /<name>.m3u        an M3U playlist of all streams
 *   /files/<name>.wav  a finite generated WAV file with Content-Length (?seconds=N, default 2)
 *
 * The tests start it in-process with RadioServer.start(port).
 */
package radioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public final class RadioServer {

    public static final int DEFAULT_PORT = 8000;
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE = SAMPLE_RATE * 16 / 1000; // kbit/s of 16-bit mono PCM
    static final int MAX_LISTENERS = 32;
    static final long SONG_MILLIS = 30000;

    /** Stream name -> tone frequency in Hz. */
    private final Map<String, Integer> streams = new LinkedHashMap<>();
    private final String[] songs = {
            "Morning Tone - A440", "Evening Tone - C523", "Night Tone - E659", "Midnight Tone - G784"};
    private final long startTime = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private final HttpServer server;

    private RadioServer(int port) throws IOException {
        streams.put("one", 440);
        streams.put("two", 523);
        streams.put("three", 659);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "radio-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public static RadioServer start(int port) throws IOException {
        return new RadioServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RadioServer radio = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Radio server on http://localhost:" + radio.getPort() + "/ streams " + radio.streams.keySet());
    }

    synchronized String statusLine() {
        String song = songs[(int) ((System.currentTimeMillis() - startTime) / SONG_MILLIS % songs.length)];
        // The status field is fixed at 1 here, so TrackMetadata always reads the stream as on the
        // air, even with no listeners; a station server that serves this status page reports 0
        // while no source feeds its stream.
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + song;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", "<html><body>" + statusLine() + "</body></html>");
            } else if (path.startsWith("/stream/") && streams.containsKey(path.substring(8))) {
                stream(exchange, path.substring(8));
            } else if (path.startsWith("/files/") && path.endsWith(".wav") && path.length() > 11) {
                String query = exchange.getRequestURI().getQuery();
                int seconds = query != null && query.startsWith("seconds=") ? Integer.parseInt(query.substring(8)) : 2;
                byte[] file = wav(Math.floorMod(path.hashCode(), 400) + 300, seconds * SAMPLE_RATE, 0);
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file);
            } else if (path.endsWith(".pls")) {
                StringBuilder pls = new StringBuilder("[playlist]\n");
                int i = 0;
                for (String name : streams.keySet()) {
                    i++;
                    pls.append("File").append(i).append('=').append(base).append("/stream/").append(name).append('\n')
                            .append("Title").append(i).append("=Radio ").append(name).append('\n')
                            .append("Length").append(i).append("=-1\n");
                }
                send(exchange, 200, "audio/x-scpls", pls.append("NumberOfEntries=").append(i).append("\nVersion=2\n").toString());
            } else if (path.endsWith(".m3u")) {
                StringBuilder m3u = new StringBuilder("#EXTM3U\n");
                for (String name : streams.keySet()) {
                    m3u.append("#EXTINF:-1,Radio ").append(name).append('\n').append(base).append("/stream/").append(name).append('\n');
                }
                send(exchange, 200, "audio/x-mpegurl", m3u.toString());
            } else {
                send(exchange, 404, "text/html", "<html><body><h1>404 Not Found</h1>" + path + "</body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange, String name) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.getResponseHeaders().set("icy-name", "Radio " + name);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int frequency = streams.get(name);
            out.write(wav(frequency, 0, -1));
            long sample = 0;
            while (true) { // a quarter of a second at a time, in real time, until the listener leaves
                byte[] chunk = pcm(frequency, sample, SAMPLE_RATE / 4);
                sample += SAMPLE_RATE / 4;
                out.write(chunk);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener left
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** A WAV file of the tone; dataSize -1 gives only the header of an endless stream. */
    static byte[] wav(int frequency, int samples, int dataSize) {
        int size = dataSize < 0 ? -1 : samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        int32(out, size < 0 ? -1 : 36 + size);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        int32(out, 16);
        int16(out, 1); // PCM
        int16(out, 1); // mono
        int32(out, SAMPLE_RATE);
        int32(out, SAMPLE_RATE * 2);
        int16(out, 2);
        int16(out, 16);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        int32(out, size);
        if (size > 0) out.writeBytes(pcm(frequency, 0, samples));
        return out.toByteArray();
    }

    private static byte[] pcm(int frequency, long first, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(count * 2);
        for (long i = first; i < first + count; i++) {
            int16(out, (int) (8000 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void int16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        int16(out, value & 0xffff);
        int16(out, (value >> 16) & 0xffff);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
