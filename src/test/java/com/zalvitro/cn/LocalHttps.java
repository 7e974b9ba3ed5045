/*
 * Runs a loopback HttpServer and redirects every https URL the JVM opens to it as plain http.
 * Tests register bodies per path with answer and read the requests list afterwards. The port goes
 * through a system property, so the once-installed stream handler always targets the most recently
 * created server; instances should be closed after use.
 */
package com.zalvitro.cn;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for the app's HTTPS servers (update manifest, discovery heartbeat) on loopback:
 * every https:// URL the app opens is answered here, so no run reaches the real hosts.
 */
public final class LocalHttps implements AutoCloseable {
    /**
     * Shared by the instance that writes the port and the static handler that reads it.
     */
    private static final String PORT_PROPERTY = "zalvitro.test.https.port";
    /**
     * Each entry is "METHOD path body", filled on the server's threads.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalHttps() throws IOException {
        // Port 0 lets the system pick a free port on the loopback interface.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestMethod() + " " + path + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String body = bodies.get(path);
            byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // An unregistered path answers 404; a length of -1 means no body, which also covers a
            // registered empty body answered with 200.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // A later instance overwrites the port, redirecting all https traffic to itself.
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        routeHttpsHere();
    }

    public void answer(String path, String body) {
        bodies.put(path, body);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static synchronized void routeHttpsHere() {
        // The URL factory can be set only once per JVM, so the property marks it as done across
        // test classes.
        if (System.getProperty(PORT_PROPERTY + ".routed") != null) return;
        System.setProperty(PORT_PROPERTY + ".routed", "yes");
        // Returning null for other protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                // getFile keeps the path and query; only scheme, host and port change.
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }
}
