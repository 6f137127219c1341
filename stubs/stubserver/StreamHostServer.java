package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote host of the app's remote track and live stream (stubs/): an HTTP server
 * on this machine. It serves the files of a data folder (the remote track), an endless live
 * stream at /live, and the stream's status at /status.json, figured from its own state.
 * The app's track URLs point at http://localhost:18081 (res/values/arrays.xml).
 */
public final class StreamHostServer {
    public static final int DEFAULT_PORT = 18081;
    /** Bytes a second of the live stream: 16 kbit/s. */
    private static final int LIVE_BYTES_PER_SECOND = 2000;

    private final HttpServer server;
    private final File dataDir;
    private final int maxListeners;
    private int listeners;
    private int peakListeners;
    private int totalListeners;
    private volatile String streamTitle = "Live Radio - Morning Song";

    public StreamHostServer(int port, File dataDir, int maxListeners) throws IOException {
        this.dataDir = dataDir;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stream-host");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/status.json", this::serveStatus);
    }

    public StreamHostServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void setStreamTitle(String title) {
        streamTitle = title;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(dataDir, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** Streams until the listener goes away; a listener over the maximum is refused. */
    private void serveLive(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (listeners >= maxListeners) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            listeners++;
            totalListeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", streamTitle);
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] chunk = new byte[LIVE_BYTES_PER_SECOND / 10];
            for (long i = 0; ; i++) {
                for (int j = 0; j < chunk.length; j++) {
                    chunk[j] = (byte) (Math.sin((i * chunk.length + j) * 0.3) * 60);
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener closed the connection.
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String json;
        synchronized (this) {
            json = "{\"online\":1,\"listeners\":" + listeners + ",\"total\":" + totalListeners
                    + ",\"peak\":" + peakListeners + ",\"max\":" + maxListeners
                    + ",\"bitrate\":" + (LIVE_BYTES_PER_SECOND * 8 / 1000)
                    + ",\"title\":\"" + streamTitle.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        }
        send(exchange, 200, "application/json", json);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("stream.port", DEFAULT_PORT);
        new StreamHostServer(port, new File(args.length > 0 ? args[0] : "stubs/data"), 100).start();
        System.out.println("Stream host on http://localhost:" + port);
        Thread.currentThread().join();
    }
}
