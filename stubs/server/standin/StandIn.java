// Stand-in for the app's web services (NOT the real server): a small local HTTPS server that
// plays the retail API, the push API, the startup settings, the older XML feed service, the
// hosted pages and the media files, all from in-memory state seeded from catalog.json.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Entry point of the stand-in. Layout on https://localhost:PORT (default 8443, system property
 * {@code standin.port}):
 * <pre>
 *   /api/...                 retail API            (retailApiHost = "localhost:PORT")
 *   /push/api/...            push API              (pushApiHost   = "localhost:PORT/push")
 *   /startup                 startup settings JSON (startupPath)
 *   /feeds/...               older XML feed service (BaseParserFactory base URLs)
 *   /pages/...               hosted pages (card entry, agreement, support, documents, share)
 *   /media/...               generated PNG box art / screenshots, placeholder video bytes
 * </pre>
 */
public final class StandIn {
    static final String KEY_PASSWORD = "standin";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static HttpsServer server;
    private static State state;
    private static int port;
    private static boolean external;

    private StandIn() {}

    /** Starts the server once (idempotent) and returns the host string "localhost:PORT". */
    public static synchronized String start() {
        if (server != null || external) return host();
        try {
            port = Integer.getInteger("standin.port", 8443);
            String data = System.getProperty("standin.data", "stubs/server/catalog.json");
            state = State.load(new File(data));
            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
            } catch (java.net.BindException busy) {
                // Another JVM may already run the stand-in on this port (e.g. a separate runner).
                if (alreadyServing()) { external = true; log("using the stand-in already running on " + host()); return host(); }
                throw busy;
            }
            s.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
            s.createContext("/", StandIn::handle);
            s.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            log("listening on https://" + host() + "/ (data " + data + ")");
            return host();
        } catch (Exception e) {
            throw new RuntimeException("stand-in server failed to start", e);
        }
    }

    private static boolean alreadyServing() {
        try {
            javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(baseUrl() + "/startup").openConnection();
            c.setSSLSocketFactory(trustingSocketFactory());
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized void stop() {
        external = false;
        if (server != null) {
            server.stop(0);
            server = null;
            state = null;
            log("stopped");
        }
    }

    /** Makes a signed-in access token run out: calls with it answer 401 from now on (for tests). */
    public static void expireToken(String accessToken) {
        synchronized (state) {
            Long id = state.tokens.remove(accessToken);
            if (id != null) state.expiredTokens.put(accessToken, id);
        }
    }

    public static String host() { return "localhost:" + port(); }

    public static int port() { return port != 0 ? port : Integer.getInteger("standin.port", 8443); }

    public static String baseUrl() { return "https://" + host(); }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in web services at " + baseUrl() + "/  (Ctrl-C to stop)");
        System.out.println("  retailApiHost = " + host());
        System.out.println("  pushApiHost   = " + host() + "/push");
        System.out.println("  startupPath   = " + baseUrl() + "/startup");
        System.out.println("  XML baseUrl   = " + baseUrl() + "/feeds/Service/XML/1.0/Android/");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------
    // TLS: a key pair made with the JDK's keytool, kept in a PKCS12 file in the temp folder so a
    // second JVM (a test run) can trust the same certificate.

    static File keyStoreFile() {
        return new File(System.getProperty("java.io.tmpdir"), "standin-localhost-" + port() + ".p12");
    }

    private static synchronized KeyStore keyStore() throws Exception {
        File f = keyStoreFile();
        if (!f.isFile() || f.length() == 0) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost, O=Stand-in",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", f.getAbsolutePath(),
                    "-storetype", "PKCS12", "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, KEY_PASSWORD.toCharArray());
        }
        return ks;
    }

    private static SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), KEY_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * An SSLContext that trusts the stand-in's certificate (and everything the JVM already
     * trusts). Makes the key if it is not there yet, so it can be called before start(), or in
     * another JVM on the same machine (same port setting).
     */
    public static SSLContext trustingSslContext() {
        try {
            KeyStore ks = keyStore();
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("standin", ks.getCertificate("standin"));
            TrustManagerFactory own = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            own.init(trust);
            TrustManagerFactory sys = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            sys.init((KeyStore) null);
            X509TrustManager a = (X509TrustManager) own.getTrustManagers()[0];
            X509TrustManager b = (X509TrustManager) sys.getTrustManagers()[0];
            X509TrustManager both = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String t) throws CertificateException {
                    try { a.checkClientTrusted(c, t); } catch (CertificateException e) { b.checkClientTrusted(c, t); }
                }
                public void checkServerTrusted(X509Certificate[] c, String t) throws CertificateException {
                    try { a.checkServerTrusted(c, t); } catch (CertificateException e) { b.checkServerTrusted(c, t); }
                }
                public X509Certificate[] getAcceptedIssuers() {
                    List<X509Certificate> l = new ArrayList<>(List.of(a.getAcceptedIssuers()));
                    l.addAll(List.of(b.getAcceptedIssuers()));
                    return l.toArray(new X509Certificate[0]);
                }
            };
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{both}, null);
            return ctx;
        } catch (Exception e) {
            throw new RuntimeException("cannot build the stand-in trust context", e);
        }
    }

    public static SSLSocketFactory trustingSocketFactory() {
        return trustingSslContext().getSocketFactory();
    }

    // ---------------------------------------------------------------------------------------
    // Dispatch

    private static void handle(HttpExchange ex) throws IOException {
        Req req = null;
        try {
            req = new Req(ex);
            String p = req.lpath;
            synchronized (state) {
                if (p.startsWith("/api/")) RetailApi.handle(state, req);
                else if (p.startsWith("/push/")) PushApi.handle(state, req);
                else if (p.startsWith("/feeds/")) XmlFeeds.handle(state, req);
                else if (p.startsWith("/pages/") || p.startsWith("/media/") || p.equals("/startup")
                        || p.equals("/startup.json") || p.equals("/")) Pages.handle(state, req);
                else throw new ApiError(404, 404, "No such resource: " + req.path);
            }
        } catch (ApiError e) {
            if (req != null && !req.sent) req.json(e.http, e.body());
        } catch (Throwable t) {
            t.printStackTrace();
            if (req != null && !req.sent) {
                req.json(500, J.m("code", 500, "message", "Stand-in server error: " + t, "content", null));
            }
        } finally {
            ex.close();
        }
    }

    static void log(String s) {
        if (!Boolean.getBoolean("standin.quiet")) System.err.println("[standin] " + s);
    }

    // ---------------------------------------------------------------------------------------

    /** An API error: HTTP status plus the app's {code, message, content} body. */
    static final class ApiError extends RuntimeException {
        final int http;
        final int code;
        final Object content;

        ApiError(int http, int code, String message) { this(http, code, message, null); }

        ApiError(int http, int code, String message, Object content) {
            super(message);
            this.http = http;
            this.code = code;
            this.content = content;
        }

        Map<String, Object> body() { return J.m("code", code, "message", getMessage(), "content", content); }
    }

    /** One request: method, path, query args (lower-case keys, repeatable), JSON body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final String lpath;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final byte[] raw;
        boolean sent;
        private JsonElement body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String p = ex.getRequestURI().getRawPath();
            this.path = URLDecoder.decode(p, StandardCharsets.UTF_8);
            String lp = path.toLowerCase(Locale.ROOT);
            while (lp.length() > 1 && lp.endsWith("/") && !lp.equals("/")) lp = lp.substring(0, lp.length() - 1);
            this.lpath = lp;
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) parseForm(q, query);
            this.raw = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded") && raw.length > 0
                    && !text().trim().startsWith("{") && !text().trim().startsWith("[")) {
                parseForm(text(), query);
            }
            StandIn.log(method + " " + ex.getRequestURI());
        }

        static void parseForm(String q, Map<String, List<String>> into) {
            for (String part : q.split("&")) {
                if (part.isEmpty()) continue;
                int i = part.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8);
                into.computeIfAbsent(k.toLowerCase(Locale.ROOT), x -> new ArrayList<>()).add(v);
            }
        }

        String text() { return new String(raw, StandardCharsets.UTF_8); }

        /** The JSON body, or JsonNull when there is none (or it is not JSON). */
        JsonElement body() {
            if (body == null) {
                String t = text().trim();
                try {
                    body = t.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(t);
                } catch (Exception e) {
                    body = JsonNull.INSTANCE;
                }
            }
            return body;
        }

        String q(String key) {
            List<String> l = query.get(key.toLowerCase(Locale.ROOT));
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        List<String> qAll(String key) {
            List<String> l = query.get(key.toLowerCase(Locale.ROOT));
            return l == null ? List.of() : l;
        }

        String header(String name) { return ex.getRequestHeaders().getFirst(name); }

        void json(int status, Object obj) { send(status, "application/json; charset=utf-8", GSON.toJson(obj).getBytes(StandardCharsets.UTF_8)); }

        void html(int status, String html) { send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }

        void xml(String xml) { send(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8)); }

        void redirect(String location) {
            ex.getResponseHeaders().set("Location", location);
            send(302, "text/html; charset=utf-8", ("<a href=\"" + Pages.esc(location) + "\">continue</a>").getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String type, byte[] bytes) {
            try {
                sent = true;
                ex.getResponseHeaders().set("Content-Type", type);
                ex.getResponseHeaders().set("Cache-Control", "no-store");
                if (bytes.length == 0) bytes = " ".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(status, bytes.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Tiny JSON-building helpers. */
    static final class J {
        static Map<String, Object> m(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            return m;
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            in.transferTo(bo);
            return bo.toByteArray();
        }
    }
}
