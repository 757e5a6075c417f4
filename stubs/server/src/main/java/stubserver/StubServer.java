package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

/**
 * The stand-in back end: one HTTPS server on 127.0.0.1:443 and :8990 that answers for every host the app
 * names (routed by the Host header) and for the Firestore document store (host firestore.example).
 * Usage: java -cp classes:gson.jar stubserver.StubServer seed.json [keystore.jks]
 * (-Dstub.ports=443,8990 and -Dstub.quiet=true may change the ports and the request log).
 */
public class StubServer {
    static Store store;
    static final boolean QUIET = Boolean.getBoolean("stub.quiet");

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: stubserver.StubServer <seed.json> [server.jks]");
            System.exit(2);
        }
        File seed = new File(args[0]).getAbsoluteFile();
        File ks = args.length > 1 ? new File(args[1]) : new File(seed.getParentFile(), "target/server.jks");
        store = new Store(seed);

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(ks)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        for (String p : System.getProperty("stub.ports", "443,8990").split(",")) {
            int port = Integer.parseInt(p.trim());
            HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), port), 64);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.start();
        }
        System.out.println("stub-server ready on " + System.getProperty("stub.ip", "127.0.0.1") + ":" + System.getProperty("stub.ports", "443,8990") + " seed " + seed);
        System.out.flush();
    }

    static void handle(HttpExchange ex) {
        Resp resp;
        Req req = new Req();
        try {
            req.method = ex.getRequestMethod().toUpperCase();
            URI uri = ex.getRequestURI();
            req.path = uri.getRawPath();
            req.rawQuery = uri.getRawQuery();
            req.query = Req.parseUrlEncoded(req.rawQuery);
            req.headers = ex.getRequestHeaders();
            String host = req.header("Host");
            if (host == null) host = "";
            int colon = host.lastIndexOf(':');
            req.port = ex.getLocalAddress().getPort();
            if (colon > 0 && !host.endsWith("]")) host = host.substring(0, colon);
            req.host = host.toLowerCase();
            try (InputStream in = ex.getRequestBody()) {
                req.body = in.readAllBytes();
            }
            req.parseForm();
            resp = store.handle(req);
        } catch (Throwable t) {
            t.printStackTrace();
            resp = Resp.error(500, "server error: " + t);
        }
        try {
            for (java.util.Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.getResponseHeaders().set("Content-Type", resp.contentType);
            boolean head = "HEAD".equals(req.method);
            ex.sendResponseHeaders(resp.status, head || resp.body.length == 0 ? -1 : resp.body.length);
            if (!head) try (OutputStream out = ex.getResponseBody()) {
                out.write(resp.body);
            }
            if (!QUIET) System.out.println(resp.status + " " + req.method + " " + req.host + ":" + req.port + req.path
                    + (req.rawQuery != null ? "?" + req.rawQuery : "") + " (" + resp.body.length + " bytes)");
        } catch (Exception e) {
            if (!QUIET) System.out.println("send failed: " + e);
        } finally {
            ex.close();
        }
    }

    /** A response: status, content type, body, extra headers. */
    public static class Resp {
        public int status = 200;
        public String contentType = "application/json; charset=utf-8";
        public byte[] body = new byte[0];
        public java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();

        public static Resp json(int status, Object jsonText) {
            Resp r = new Resp();
            r.status = status;
            r.body = String.valueOf(jsonText).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Resp json(Object jsonText) { return json(200, jsonText); }

        public static Resp error(int status, String msg) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("success", false);
            o.addProperty("error", msg);
            return json(status, o);
        }

        public static Resp bytes(String type, byte[] data) {
            Resp r = new Resp();
            r.contentType = type;
            r.body = data;
            return r;
        }
    }
}
