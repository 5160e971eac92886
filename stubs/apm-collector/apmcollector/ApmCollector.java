/*
 * Stands in for the APM collector server that com.talrazo.android.apm's DataUploader posts to
 * (POST serverUrl + "android/data", a JSON body); the real one can't be had. It listens on
 * loopback, keeps and prints every upload, and answers as DataUploader reads: "state" true stops
 * uploads for good, else "offset" pauses them for that many milliseconds. Which answer it gives
 * is its mode (ok, pause, stop), set when it starts.
 *
 * Run: java stubs/apm-collector/apmcollector/ApmCollector.java [port] [ok | pause MILLIS | stop]
 * (port 18090 and mode ok by default; port 0 picks a free one).
 */
package apmcollector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class ApmCollector {

    /** One upload as it arrived. */
    public static final class Upload {
        public final String path;
        public final String contentType;
        public final String body;

        Upload(String path, String contentType, String body) {
            this.path = path;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /** Every upload, in the order it arrived. */
    public final BlockingQueue<Upload> uploads = new LinkedBlockingQueue<>();

    private final HttpServer server;
    private final String answer;

    public ApmCollector(int port, String mode, long pauseMillis) throws IOException {
        switch (mode) {
            case "ok":    answer = "{\"state\":false,\"offset\":0}"; break;
            case "pause": answer = "{\"state\":false,\"offset\":" + pauseMillis + "}"; break;
            case "stop":  answer = "{\"state\":true}"; break;
            default: throw new IllegalArgumentException("mode is ok, pause or stop: " + mode);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith("/android/data")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            Upload upload = new Upload(path, exchange.getRequestHeaders().getFirst("Content-Type"),
                    new String(body.toByteArray(), StandardCharsets.UTF_8));
            System.out.println("APM upload to " + path + " (" + upload.contentType + "): " + upload.body
                    + "\n  answered " + answer);
            uploads.add(upload);

            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        String mode = args.length > 1 ? args[1] : "ok";
        long pauseMillis = args.length > 2 ? Long.parseLong(args[2]) : 300000;
        ApmCollector collector = new ApmCollector(port, mode, pauseMillis);
        System.out.println("APM collector: serverUrl http://localhost:" + collector.port() + "/rum/, answers "
                + collector.answer);
    }
}
