/*
 * Routes each request on the loopback HTTP listener, and on the HTTPS listener when a TLS port is
 * given, by path prefix to the Api or Assets handlers, all on one pool of eight daemon threads.
 * The lists and the uploads map those handlers fill are read back by tests through accessors that
 * return copies. The list copies are taken while holding the list's lock.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the servers the app talks to and that can't be had here: its HTTP API (the
 * meta-data host, or the fixed partner hosts), its CloudFront distribution and its S3 bucket. It
 * listens on this machine only, over HTTP and, with the build's certificate (target/stub-tls.p12),
 * over HTTPS with the same handlers, and prints one line per request.
 */
public final class StubServer {

    static final String KEYSTORE_PASSWORD = "changeit";

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService executor;
    private final File uploadDir;

    final List<JsonObject> users = new ArrayList<>();
    final List<JsonObject> posts = new ArrayList<>();
    final List<JsonObject> postEvents = new ArrayList<>();
    final List<JsonObject> sessionEvents = new ArrayList<>();
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    private StubServer(int httpPort, int tlsPort, File dataDir) throws IOException, GeneralSecurityException {
        uploadDir = Files.createTempDirectory("stub-uploads").toFile();
        Assets assets = new Assets(this, dataDir, uploadDir, tlsPort);
        Api api = new Api(this, dataDir, assets);
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", ex -> route(new Call(ex), api, assets));
        http.setExecutor(executor);
        if (tlsPort > 0) {
            https = HttpsServer.create(new InetSocketAddress(loopback, tlsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", ex -> route(new Call(ex), api, assets));
            https.setExecutor(executor);
        } else {
            https = null;
        }
        http.start();
        if (https != null) {
            https.start();
        }
        log("listening on http://" + loopback.getHostAddress() + ":" + httpPort
                + (https != null ? " and https://" + loopback.getHostAddress() + ":" + tlsPort : "")
                + "; data " + dataDir + "; uploads " + uploadDir);
    }

    /**
     * Starts the server in this JVM. A TLS port of 0 or less serves HTTP alone (and hands out no
     * CloudFront settings).
     */
    public static StubServer start(int httpPort, int tlsPort, File dataDir) throws IOException {
        try {
            return new StubServer(httpPort, tlsPort, dataDir);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Stops listening (letting running exchanges finish) and deletes the uploads folder. */
    public void stop() {
        http.stop(1);
        if (https != null) {
            https.stop(1);
        }
        executor.shutdownNow();
        try (Stream<Path> files = Files.walk(uploadDir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            log("could not delete " + uploadDir + ": " + e);
        }
    }

    /** Registered users: the register body with the userId, deviceId and latest sid issued. */
    public List<JsonObject> users() {
        return copy(users);
    }

    /** Created posts: the post body with the post_id issued. */
    public List<JsonObject> posts() {
        return copy(posts);
    }

    public List<JsonObject> postEvents() {
        return copy(postEvents);
    }

    public List<JsonObject> sessionEvents() {
        return copy(sessionEvents);
    }

    /** Bodies stored by presigned PUTs, by object key (e.g. logs/mobile/...-log.txt). */
    public Map<String, byte[]> uploads() {
        return new HashMap<>(uploads);
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Arguments: HTTP port (18080), data folder (stubs/server/data), TLS port (443). */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        int tlsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        StubServer server = start(httpPort, tlsPort, dataDir);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        File file = new File(System.getProperty("stubs.tls.keystore", "target/stub-tls.p12"));
        if (!file.isFile()) {
            throw new IOException(file + " is missing: the build makes it (mvn test-compile)");
        }
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void route(Call c, Api api, Assets assets) {
        try {
            if (c.path.startsWith("/app/")) {
                api.handle(c);
            } else if (c.path.startsWith("/icons/")) {
                assets.serve(c, c.path.substring(1), "icon");
            } else if (c.path.startsWith("/" + assets.bucket + "/")) {
                assets.s3(c);
            } else {
                // Any path not matched above lands here, so an unknown path gets the CloudFront
                // signed-URL refusal (403) rather than a 404.
                assets.cloudFront(c);
            }
        } catch (Exception e) {
            c.text(500, e.toString(), "failed: " + e);
        }
    }

    static synchronized void log(String line) {
        System.out.println("stub: " + line);
    }

    /** One request and its single reply. */
    static final class Call {
        final HttpExchange ex;
        final String method;
        final String path;
        final boolean https;
        /**
         * One entry per decoded name, kept in sorted order; a name that appears twice keeps only
         * its last value, and a pair without = gets an empty value.
         */
        final Map<String, String> query = new TreeMap<>();
        private byte[] body;

        Call(HttpExchange ex) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.https = ex instanceof HttpsExchange;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String host() {
            return header("Host");
        }

        byte[] body() throws IOException {
            if (body == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                InputStream in = ex.getRequestBody();
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                body = out.toByteArray();
            }
            return body;
        }

        void reply(int status, String contentType, byte[] bytes, String note) {
            try {
                ex.getResponseHeaders().set("Content-Type", contentType);
                ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            } catch (IOException e) {
                note += " (reply failed: " + e + ")";
            } finally {
                ex.close();
            }
            log(method + " " + (https ? "https://" : "http://") + host() + path + " -> " + status + " " + note);
        }

        void text(int status, String text, String note) {
            reply(status, "text/plain", text.getBytes(StandardCharsets.UTF_8), note);
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
