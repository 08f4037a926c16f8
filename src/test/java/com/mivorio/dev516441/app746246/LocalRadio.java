package com.mivorio.dev516441.app746246;

import org.junit.rules.ExternalResource;
import radioserver.RadioServer;

/**
 * The station data point at the stand-in server on localhost:8000. Tests reach it without taking
 * that port: this rule starts the server on an ephemeral port and routes the JVM's HTTP through it
 * as a proxy (localhost included), and puts the proxy settings back afterwards.
 */
public class LocalRadio extends ExternalResource {

    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    private final String[] saved = new String[PROXY.length];
    private RadioServer server;

    @Override
    protected void before() {
        for (int i = 0; i < PROXY.length; i++) saved[i] = System.getProperty(PROXY[i]);
    }

    @Override
    protected void after() {
        for (int i = 0; i < PROXY.length; i++) {
            if (saved[i] == null) System.clearProperty(PROXY[i]);
            else System.setProperty(PROXY[i], saved[i]);
        }
        if (server != null) server.stop();
    }

    /** Starts the stand-in server and sends every HTTP request of this JVM to it. */
    public RadioServer start() throws Exception {
        server = RadioServer.start(0);
        proxyTo(server.getPort());
        return server;
    }

    /** Sends every HTTP request of this JVM to the given port on this machine. */
    public void proxyTo(int port) {
        System.setProperty(PROXY[0], "localhost");
        System.setProperty(PROXY[1], String.valueOf(port));
        System.setProperty(PROXY[2], ""); // localhost too goes through the proxy
    }
}
