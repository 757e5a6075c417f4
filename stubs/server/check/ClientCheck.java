// A plain-Java client check of the stand-in server and of the JVM settings the app's JVM gets
// (-Djdk.net.hosts.file, -Djavax.net.ssl.trustStore): starts the server through testsupport.StubServer,
// calls hosts by name over HTTPS (443 and 8990) and prints what comes back. See ../README.md.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ClientCheck {
    static int failures = 0;

    static String call(String method, String url, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return code + " " + out.toString(StandardCharsets.UTF_8);
    }

    static void expect(String what, String got, String part) {
        boolean ok = got.contains(part);
        if (!ok) failures++;
        System.out.println((ok ? "ok   " : "FAIL ") + what + " -> " + (got.length() > 160 ? got.substring(0, 160) + "..." : got));
    }

    public static void main(String[] a) throws Exception {
        testsupport.StubServer.start();
        testsupport.StubServer.reset();
        System.out.println("api.daycare.example resolves to " + InetAddress.getByName("api.daycare.example").getHostAddress());
        String login = call("POST", "https://api.daycare.example/login", null,
                "{\"user\":\"maestra@pequenospasos.example\",\"password\":\"Maestra2026\",\"location\":null,\"version\":1}");
        expect("login", login, "\"status\":1");
        String token = login.replaceAll("(?s).*?\"token\":\"([0-9a-f]+)\".*", "$1");
        expect("login wrong password", call("POST", "https://api.daycare.example/login", null,
                "{\"user\":\"maestra@pequenospasos.example\",\"password\":\"x\",\"location\":null,\"version\":1}"), "\"status\":0");
        expect("badge without token", call("GET", "https://api.daycare.example/get-badge?userId=11&locationId=1", "nope", null), "401");
        expect("badge", call("GET", "https://api.daycare.example/get-badge?userId=11&locationId=1", token, null), "\"messages\":1");
        expect("events", call("GET", "https://api.agenda.example/appointments-per-user?user_id=11&location-id=1", token, null), "Junta de padres");
        expect("folders", call("GET", "https://api.files-service.example/get-folders?location-id=1&user-id=11", token, null), "Circulares");
        expect("port 8990", call("GET", "https://media.daycare.example:8990/memories/700.png", null, null), "200 ");
        expect("firestore get", call("POST", "https://firestore.example/v1/get", null, "{\"path\":\"Locations/1\"}"), "\"idModule\":\"145\"");
        expect("firestore inbox", call("POST", "https://firestore.example/v1/query", null,
                "{\"collection\":\"Inbox/v1/dataBeta\",\"filters\":[{\"field\":\"idReceiver\",\"op\":\"==\",\"value\":11}],\"orderBy\":[],\"limit\":null}"), "Bienvenida");
        expect("attendance upload", call("POST", "https://core.daycare.example/save-attendance", token,
                "{\"attendance_data\":[{\"kid_id\":\"101\",\"attendance_date\":\"2026-01-01\",\"attendance_status\":1,\"group_id\":\"1\",\"location_id\":1}]}"), "\"success\":true");
        expect("dump", testsupport.StubServer.dump("attendance"), "\"kid_id\":\"101\"");
        testsupport.StubServer.reset();
        expect("dump after reset", testsupport.StubServer.dump("attendance"), "\"kid_id\":\"100\"");
        System.out.println(failures == 0 ? "ALL OK" : failures + " FAILED");
        System.exit(failures == 0 ? 0 : 1);
    }
}
