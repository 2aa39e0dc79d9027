/*
 * Serves registered byte bodies to requests that arrive through it as the JVM's proxy: put()
 * stores an entry under the lowercased host plus raw path, and serve() looks up host plus path
 * first, then falls back to the path alone, on a cached thread pool. start() must run before
 * getPort(), useAsProxy() or stop(), since they read the server it creates.
 */
package com.mivorio.dev381207.app648057.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the podcast hosts the app reads from (RSS feeds, episode audio files, and the
 * SHOUTcast status page /7.html of live streams), which can't be reached here.
 *
 * A plain HTTP/1.1 server on 127.0.0.1 and an ephemeral port that serves the bytes registered
 * for a URL. Runs and tests point the JVM at it as the HTTP proxy (useAsProxy()), so the app's
 * HttpURLConnection requests for URLs such as http://feeds.example.com/podcast.xml arrive here
 * with their host and path intact. GET and HEAD are served, with "Range: bytes=N-" answered by
 * 206 Partial Content; anything not registered is 404. A body can be sent slowly, in 8 KB chunks
 * with a pause between them, so a test can act while a download is under way.
 */
public class LocalHttpServer {

    private static final class Entry {
        final byte[] body;
        final String contentType;

        Entry(final byte[] body, final String contentType) {
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** keyed by "host/path" for a full URL, by "/path" for a path alone (any host) */
    private final Map<String, Entry> entries = new ConcurrentHashMap<String, Entry>();
    private volatile int chunkDelayMillis;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * Serve body under a URL.
     *
     * @param url "http://host/path" (that host only) or "/path" (any host)
     * @param body the bytes to send
     * @param contentType the Content-Type header to send
     */
    public void put(final String url, final byte[] body, final String contentType) {
        entries.put(key(url), new Entry(body, contentType));
    }

    /**
     * Stop serving a URL given to put().
     */
    public void remove(final String url) {
        entries.remove(key(url));
    }

    /**
     * Pause this long after each 8 KB of a body; 0 (the default) sends bodies at once.
     */
    public void setChunkDelayMillis(final int millis) {
        chunkDelayMillis = millis;
    }

    /**
     * Start listening on 127.0.0.1 and a free port.
     *
     * @return the port
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return getPort();
    }

    /**
     * @return the port listened on
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Make this server the JVM's HTTP proxy (http.proxyHost/http.proxyPort), so http URLs of
     * any host reach it.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /**
     * Stop listening, and stop being the JVM's HTTP proxy if it was.
     */
    public void stop() {
        if (server != null) {
            // The proxy properties are cleared only while the port still matches, so a different
            // server that has since become the proxy keeps its setting.
            if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
                System.clearProperty("http.proxyHost");
                System.clearProperty("http.proxyPort");
            }
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static String key(final String url) {
        if (url.startsWith("/")) {
            return url;
        }
        final URI uri = URI.create(url);
        return uri.getHost().toLowerCase() + pathOf(uri);
    }

    private static String pathOf(final URI uri) {
        return uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    }

    private void serve(final HttpExchange exchange) throws IOException {
        try {
            final URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.indexOf(':') >= 0) {
                    host = host.substring(0, host.indexOf(':'));
                }
            }
            final String path = pathOf(uri);
            Entry entry = host == null ? null : entries.get(host.toLowerCase() + path);
            if (entry == null) {
                entry = entries.get(path);
            }
            final String method = exchange.getRequestMethod();
            if (entry == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            int from = 0;
            final String range = exchange.getRequestHeaders().getFirst("Range");
            // Only an open-ended range is read: a range such as bytes=0-99, or several ranges, is
            // ignored and the whole body is sent with 200, which HTTP allows a server to do.
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Integer.parseInt(range.substring(6, range.length() - 1).trim());
            }
            if (from > entry.body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + entry.body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", entry.contentType);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            final int length = entry.body.length - from;
            final int code = from > 0 ? 206 : 200;
            if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (entry.body.length - 1) + "/" + entry.body.length);
            }
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
                exchange.sendResponseHeaders(code, -1);
                return;
            }
            exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
            if (length > 0) {
                final OutputStream out = exchange.getResponseBody();
                for (int offset = from; offset < entry.body.length; offset += 8192) {
                    out.write(entry.body, offset, Math.min(8192, entry.body.length - offset));
                    out.flush();
                    if (chunkDelayMillis > 0) {
                        try {
                            Thread.sleep(chunkDelayMillis);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                out.close();
            }
        } finally {
            exchange.close();
        }
    }
}
