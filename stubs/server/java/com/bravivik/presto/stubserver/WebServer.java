package com.bravivik.presto.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the company's web server and media host, for tests and local runs.
 *
 * One HTTPS server answers both host names; requests whose Host is the media host
 * (cdn.media-host.example) get media files, all others the web site. Answers are computed from
 * the data folder (see DataStore).
 *
 * System properties:
 * <ul>
 *   <li>presto.stub.port - port, default 443</li>
 *   <li>presto.stub.bind - address to bind, default the loopback address</li>
 *   <li>presto.stub.data - data folder, default stubs/server/data</li>
 *   <li>presto.stub.keystore - PKCS12 key store with the server key, default target/stub-server.p12
 *       (made by stubs/server/make-cert.sh; start() runs that script when the file is missing)</li>
 *   <li>presto.stub.keystore.password - default changeit</li>
 *   <li>presto.stub.mediahost - media host name, default cdn.media-host.example</li>
 * </ul>
 */
public final class WebServer {

    public static final String DEFAULT_MEDIA_HOST = "cdn.media-host.example";

    private static HttpsServer server;
    private static ExecutorService executor;
    private static State state;

    private WebServer() {
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts the server unless it is already running. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        int port = Integer.getInteger("presto.stub.port", 443);
        String bind = System.getProperty("presto.stub.bind", InetAddress.getLoopbackAddress().getHostAddress());
        Path keystore = Paths.get(System.getProperty("presto.stub.keystore", "target/stub-server.p12"));
        char[] password = System.getProperty("presto.stub.keystore.password", "changeit").toCharArray();
        String mediaHost = System.getProperty("presto.stub.mediahost", DEFAULT_MEDIA_HOST).toLowerCase();

        State st = state();
        try {
            SSLContext ssl = sslContext(keystore, password);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(bind), port), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            ExecutorService ex = Executors.newCachedThreadPool(daemonThreads());
            s.setExecutor(ex);
            WebSite site = new WebSite(st.store, st);
            MediaHost media = new MediaHost(st.store);
            s.createContext("/", exchange -> handle(exchange, st, site, media, mediaHost));
            s.start();
            server = s;
            executor = ex;
        } catch (java.net.BindException e) {
            throw new IllegalStateException("stub web server could not bind " + bind + ":" + port
                    + " (in use? another copy of WebServer, e.g. one loaded by another class loader such as"
                    + " Robolectric's sandbox, may still run there: stop it first, or keep the package"
                    + " com.bravivik.presto.stubserver out of the sandbox): " + e, e);
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stub web server could not start on " + bind + ":" + port + ": " + e, e);
        }
    }

    /** Stops the server if it is running; stored records and settings are kept. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = null;
        executor = null;
    }

    /** The bound port (useful with presto.stub.port=0), or -1 when not running. */
    public static synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(WebServer::stop));
        System.out.println("stub web server listening on " + server.getAddress()
                + ", data " + state().store.root());
        Thread.currentThread().join();
    }

    private static SSLContext sslContext(Path keystore, char[] password) throws IOException, java.security.GeneralSecurityException {
        if (!Files.isRegularFile(keystore)) {
            makeCertificate(keystore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Runs stubs/server/make-cert.sh to make the key store when it is missing. */
    private static void makeCertificate(Path keystore) throws IOException {
        Path script = Paths.get(System.getProperty("presto.stub.certscript", "stubs/server/make-cert.sh"));
        if (!Files.isRegularFile(script)) {
            throw new IOException("key store " + keystore + " missing and no " + script + " to make it");
        }
        Path dir = keystore.toAbsolutePath().getParent();
        ProcessBuilder pb = new ProcessBuilder("sh", script.toString(), dir.toString()).inheritIO();
        try {
            int rc = pb.start().waitFor();
            if (rc != 0 || !Files.isRegularFile(keystore)) {
                throw new IOException(script + " exited " + rc + " without making " + keystore);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while making the certificate", e);
        }
    }

    private static java.util.concurrent.ThreadFactory daemonThreads() {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, "stub-web-server-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    // ------------------------------------------------------------------ request handling

    private static void handle(HttpExchange exchange, State st, WebSite site, MediaHost media, String mediaHost) throws IOException {
        try {
            Http.Request req = new Http.Request(exchange.getRequestMethod(),
                    exchange.getRequestHeaders().getFirst("Host"),
                    exchange.getRequestURI(),
                    exchange.getRequestHeaders(),
                    readBody(exchange));
            st.log(req.toString());
            Http.Reply reply;
            try {
                reply = req.host.equals(mediaHost) ? media.handle(req) : site.handle(req);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                reply = Http.json(500, Collections.singletonMap("error", e.toString()));
            }
            send(exchange, reply, req.method.equals("HEAD"));
        } finally {
            exchange.close();
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, Http.Reply reply, boolean head) throws IOException {
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.status == 304) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        if (head) {
            // a HEAD answer carries the length the GET body would have
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            exchange.sendResponseHeaders(reply.status, -1);
            return;
        }
        if (reply.body.length == 0) {
            exchange.sendResponseHeaders(reply.status, -1);
            return;
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply.body);
        }
    }

    // ------------------------------------------------------------------ state for tests

    /** Settings, stored device records and the request log. */
    static final class State {
        final DataStore store;
        private volatile Settings settings;
        private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
        private final List<String> requests = new ArrayList<>();

        State(DataStore store) {
            this.store = store;
            this.settings = Settings.load(store);
        }

        Settings settings() {
            return settings;
        }

        synchronized void reloadSettings() {
            settings = Settings.load(store);
        }

        /** Stores a device record; true when it is new (no record for its device_id yet, or makeNew). */
        synchronized boolean storeDevice(Map<String, String> record, boolean makeNew) {
            String id = record.get("device_id");
            boolean isNew = makeNew || !devices.containsKey(id);
            devices.remove(id);
            devices.put(id, record);
            return isNew;
        }

        synchronized List<Map<String, String>> devices() {
            List<Map<String, String>> out = new ArrayList<>();
            for (Map<String, String> d : devices.values()) {
                out.add(Collections.unmodifiableMap(new LinkedHashMap<>(d)));
            }
            return out;
        }

        synchronized void clearDevices() {
            devices.clear();
        }

        synchronized void log(String line) {
            requests.add(line);
        }

        synchronized List<String> requests() {
            return new ArrayList<>(requests);
        }

        synchronized void clearRequests() {
            requests.clear();
        }
    }

    /** The state, made on first use from presto.stub.data (default stubs/server/data). */
    static synchronized State state() {
        if (state == null) {
            String data = System.getProperty("presto.stub.data", "stubs/server/data");
            File dir = new File(data);
            if (!dir.isDirectory()) {
                throw new IllegalStateException("stub server data folder " + dir.getAbsolutePath() + " missing");
            }
            state = new State(new DataStore(dir.toPath()));
        }
        return state;
    }

    /** Restores the settings from settings.properties and forgets devices and logged requests. */
    public static void reset() {
        State st = state();
        st.reloadSettings();
        st.clearDevices();
        st.clearRequests();
    }

    /** Device records stored by POST /api/device, oldest first (fields of the posted "device" plus session, make_new). */
    public static List<Map<String, String>> getDeviceRecords() {
        return state().devices();
    }

    /** Requests received, oldest first, as "METHOD host/path?query". */
    public static List<String> getReceivedRequests() {
        return state().requests();
    }

    public static void clearReceivedRequests() {
        state().clearRequests();
    }

    /** Apps whose User-Agent version is below this get 426 from /version_check.php. */
    public static void setMinAppVersion(String version) {
        state().settings().minAppVersion = version;
    }

    /** When set, /api/map_targets answers carry "cancel_geofencing". */
    public static void setCancelGeofencing(boolean cancel) {
        state().settings().cancelGeofencing = cancel;
    }

}
