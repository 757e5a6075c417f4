package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the stand-in back end (module stubs/server) for the tests, as a separate JVM that Robolectric does
 * not touch, once per test JVM, and stops it when the JVM ends. Also re-seeds it and reads or changes what
 * it holds, through its admin endpoints (https://firestore.example/admin/...).
 * The server's program, seed and trust store are found from the working directory upwards
 * (stubs/server/seed.json); -Dstubserver.seed=... picks another seed.
 */
public final class StubServer {
    /** Kept in the system properties so every class loader (Robolectric makes its own) sees one server. */
    private static final String KEY = "testsupport.StubServer.process";

    private StubServer() {
    }

    /** Starts the server unless it already runs (started by this JVM, or already listening on 443). */
    public static synchronized void start() {
        if (System.getProperties().get(KEY) != null) return;
        File top = top();
        File module = new File(top, "stubs/server");
        if (listening(443) && listening(8990)) {
            System.getProperties().put(KEY, "already running");
            return;
        }
        File classes = new File(module, "target/classes");
        if (!new File(classes, "stubserver/StubServer.class").exists())
            throw new IllegalStateException("stub server not built: run mvn -pl stubs/server package first (" + classes + ")");
        String seed = System.getProperty("stubserver.seed", new File(module, "seed.json").getPath());
        List<String> cmd = new ArrayList<>();
        try {
            cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
            cmd.add("-Dstub.ip=" + ip());
            cmd.add("-Dstub.quiet=" + System.getProperty("stubserver.quiet", "false"));
            cmd.add("-cp");
            cmd.add(classes.getPath() + File.pathSeparator + dependencies(module));
            cmd.add("stubserver.StubServer");
            cmd.add(seed);
            cmd.add(new File(module, "target/server.jks").getPath());
            File log = new File(module, "target/stub-server.log");
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
            System.getProperties().put(KEY, p);
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy, "stub-server-stop"));
            long until = System.currentTimeMillis() + 30_000;
            while (!(listening(443) && listening(8990))) {
                if (!p.isAlive())
                    throw new IllegalStateException("stub server exited (" + p.exitValue() + "), see " + log + ":\n"
                            + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                if (System.currentTimeMillis() > until) throw new IllegalStateException("stub server did not start, see " + log);
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("cannot start the stub server", e);
        }
    }

    /** Stops the server this JVM started (the app then finds no network); start() starts it again. */
    public static synchronized void stop() {
        Object p = System.getProperties().get(KEY);
        if (p instanceof Process) {
            ((Process) p).destroy();
            try {
                ((Process) p).waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.getProperties().remove(KEY);
    }

    /** Loads the seed again: everything posted since is gone. */
    public static void reset() {
        start();
        post("/admin/reset", "{}");
    }

    /**
     * What the server holds, as JSON text. what = a table ("attendance", "reportResults", "notes", "memories",
     * "eventResponses", "eventSeen", "docSeen", "devices", "logs", "users", ...), "all", "blobs", "tokens", or
     * "firestore" (then use {@link #firestore(String)}).
     */
    public static String dump(String what) {
        return post("/admin/dump", "{\"what\":\"" + what + "\"}");
    }

    /** A Firestore document ("Coll/doc") as {"exists","id","path","data"}, or a collection's documents as {"docs":[...]}. */
    public static String firestore(String path) {
        int segments = path.split("/").length;
        return post("/admin/dump", "{\"what\":\"firestore\",\"" + (segments % 2 == 0 ? "path" : "collection") + "\":\"" + path + "\"}");
    }

    /** Replaces (or adds) one row of a table, by id: put("users", "{\"id\":11,...}"). Firestore mirrors follow. */
    public static void put(String table, String rowJson) {
        post("/admin/put", "{\"table\":\"" + table + "\",\"row\":" + rowJson + "}");
    }

    /** Sets a Firestore document (seed form: {"__type":"timestamp","date":"yyyy-MM-dd HH:mm:ss"} allowed). */
    public static void putDocument(String path, String dataJson, boolean merge) {
        post("/admin/put", "{\"path\":\"" + path + "\",\"data\":" + dataJson + ",\"merge\":" + merge + "}");
    }

    /** POSTs JSON to the server's document-store/admin side and returns the body (throws on an error status). */
    public static String post(String path, String json) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://firestore.example" + path).openConnection();
            c.setSSLSocketFactory(ssl().getSocketFactory());
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            String body = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code >= 400) throw new IllegalStateException("stub server " + path + " -> " + code + " " + body);
            return body;
        } catch (IOException e) {
            throw new IllegalStateException("stub server " + path, e);
        }
    }

    /** The trust store (stubs/server/target/truststore.jks) the app's JVM also gets. */
    public static File trustStore() {
        return new File(top(), "stubs/server/target/truststore.jks");
    }

    private static SSLContext ssl() throws IOException {
        try (InputStream in = new FileInputStream(trustStore())) {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(in, "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            i.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip(), port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String ip() {
        return System.getProperty("stub.ip", "127.0.0.1");
    }

    /** The project's top directory: the first one upwards from the working directory holding stubs/server/seed.json. */
    private static File top() {
        File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File f = d; f != null; f = f.getParentFile())
            if (new File(f, "stubs/server/seed.json").exists()) return f;
        throw new IllegalStateException("stubs/server/seed.json not found above " + d);
    }

    /** The server's dependencies (gson): the class path the module's build wrote, else gson from the local repository. */
    private static String dependencies(File module) throws IOException {
        File cp = new File(module, "target/classpath.txt");
        if (cp.exists()) return new String(Files.readAllBytes(cp.toPath()), StandardCharsets.UTF_8).trim();
        File gson = new File(System.getProperty("user.home"), ".m2/repository/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar");
        if (gson.exists()) return gson.getPath();
        throw new IllegalStateException("no class path for the stub server (" + cp + ")");
    }
}
