package net.raldetix.quranmp3;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/**
 * The files of stubs/www served in-process, as stubs/serve serves them, on the host and port that
 * the stub_server entity of strings.xml names (read here through the feed URL resource).
 */
final class StubServer implements AutoCloseable {
    private final HttpServer server;
    final String base;
    /** While set, each answer stops after its first 4 KiB until the latch opens (a slow host). */
    volatile CountDownLatch hold;
    /** While set, every answer claims this content type (a host that sends an error page). */
    volatile String contentType;

    StubServer() throws IOException {
        URL feed = new URL(org.robolectric.RuntimeEnvironment.getApplication()
                .getString(R.string.Podcast37190_feed_url));
        base = feed.getProtocol() + "://" + feed.getAuthority();
        HttpServer created;
        try {
            created = HttpServer.create(new InetSocketAddress(feed.getHost(), feed.getPort()), 0);
        } catch (BindException alreadyServed) {
            created = null; // stubs/serve is running: it serves the same files
        }
        server = created;
        if (server == null) {
            return;
        }
        server.createContext("/", exchange -> {
            Path file = Paths.get("stubs/www" + exchange.getRequestURI().getPath());
            String name = file.toString();
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType != null ? contentType
                        : name.endsWith(".mp3") ? "audio/mpeg"
                        : name.endsWith(".xml") ? "application/xml" : "text/html");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    byte[] bytes = Files.readAllBytes(file);
                    CountDownLatch gate = hold;
                    int first = gate != null ? Math.min(4096, bytes.length) : bytes.length;
                    out.write(bytes, 0, first);
                    out.flush();
                    if (gate != null) {
                        gate.await();
                    }
                    out.write(bytes, first, bytes.length - first);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        if (hold != null) {
            hold.countDown();
        }
        if (server != null) {
            server.stop(0);
        }
    }
}
