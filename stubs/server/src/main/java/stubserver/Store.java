/*
 * Keeps every service the app talks to in one process and in memory, chosen per request by host: a
 * JSON document store, S3 object uploads, the app's REST calls and the tests' admin calls. Unlike
 * Firestore and S3, which persist what they are given, everything here is lost when the process
 * ends, and /admin/reset puts it back to the seed.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import stubserver.StubServer.Resp;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the real back end holds and does: the seed's entities (daycares, locations, users, groups, kids,
 * report templates, events, folders, documents, memories, notes ...), what the app posts, the uploaded
 * files, the issued tokens and the Firestore documents; every REST endpoint of the app, the Firestore
 * protocol, the S3 object PUTs of the AWS SDK and the admin endpoints used by the tests.
 */
public class Store {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final String FS_HOST = "firestore.example";
    static final String MEDIA = "https://media.daycare.example/";

    final File seedFile;
    JsonObject db;
    Fs fs;
    final Map<String, Integer> tokens = new HashMap<>();
    Map<String, Blob> blobs;
    Set<String> fanned;
    Map<String, Map<Integer, byte[]>> s3Uploads;
    int nextId;

    static class Blob {
        String type;
        byte[] data;

        Blob(String type, byte[] data) { this.type = type; this.data = data; }
    }

    public Store(File seedFile) throws Exception {
        this.seedFile = seedFile;
        System.setProperty("java.awt.headless", "true");
        load();
    }

    // ====================================================================== seed

    synchronized void load() throws Exception {
        String text = new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8);
        // {today}, {today+N}, {today-N}: dates relative to the day the server starts (yyyy-MM-dd)
        Matcher m = Pattern.compile("\\{today([+-]\\d+)?\\}").matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            LocalDate d = LocalDate.now();
            if (m.group(1) != null) d = d.plusDays(Integer.parseInt(m.group(1).replace("+", "")));
            m.appendReplacement(sb, d.toString());
        }
        m.appendTail(sb);
        db = JsonParser.parseString(sb.toString()).getAsJsonObject();
        fs = new Fs();
        blobs = new HashMap<>();
        fanned = new HashSet<>();
        s3Uploads = new HashMap<>();
        nextId = 1000;
        for (String t : new String[]{"daycares", "locations", "users", "groups", "kids", "reports", "reportResults", "reportSeen",
                "events", "eventResponses", "eventSeen", "folders", "documents", "docSeen", "memories", "notes", "attendance",
                "devices", "logs", "notifications"})
            if (!db.has(t)) db.add(t, new JsonArray());
        // blobs given in the seed (documents' contents)
        if (db.has("blobs")) for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("blobs").entrySet()) {
            JsonObject b = e.getValue().getAsJsonObject();
            blobs.put(e.getKey(), new Blob(str(b, "type"), str(b, "text").getBytes(StandardCharsets.UTF_8)));
        }
        // images the seed names on our hosts: a drawn picture each
        Matcher im = Pattern.compile("https://([a-z0-9.-]+\\.example)(?::\\d+)?(/[^\"\\s~]+\\.(?:png|jpg|jpeg))").matcher(sb);
        while (im.find()) {
            String key = im.group(1) + im.group(2);
            if (!blobs.containsKey(key)) blobs.put(key, new Blob(im.group(2).endsWith(".png") ? "image/png" : "image/jpeg", picture(key)));
        }
        for (JsonElement r : arr("reports")) for (JsonElement s : r.getAsJsonObject().getAsJsonArray("subreports"))
            for (JsonElement o : s.getAsJsonObject().getAsJsonArray("options")) for (String k : new String[]{"icon", "icon_on"}) {
                String p = str(o.getAsJsonObject(), k);
                if (p != null && !p.isEmpty()) blobs.putIfAbsent("reports.school.example/" + p, new Blob("image/png", picture(p)));
            }
        // ids already used
        for (Map.Entry<String, JsonElement> e : db.entrySet())
            if (e.getValue().isJsonArray()) for (JsonElement x : e.getValue().getAsJsonArray())
                if (x.isJsonObject() && x.getAsJsonObject().has("id") && x.getAsJsonObject().get("id").isJsonPrimitive()
                        && x.getAsJsonObject().get("id").getAsJsonPrimitive().isNumber())
                    nextId = Math.max(nextId, x.getAsJsonObject().get("id").getAsInt() + 1);
        // Firestore: documents made from the entities, then the seed's own documents
        syncEntitiesToFirestore();
        if (db.has("firestore")) for (Map.Entry<String, JsonElement> e : db.getAsJsonObject("firestore").entrySet())
            fs.set(e.getKey(), seedValues(e.getValue()).getAsJsonObject(), true);
        afterWrites();
        fs.version = 1;
    }

    /** Seed-only form of a timestamp: {"__type":"timestamp","date":"yyyy-MM-dd[ HH:mm:ss]"}. */
    static JsonElement seedValues(JsonElement v) {
        if (v.isJsonObject()) {
            JsonObject o = v.getAsJsonObject();
            if ("timestamp".equals(Fs.tag(o)) && o.has("date")) return Fs.timestamp(parseDate(o.get("date").getAsString()).getTime());
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) out.add(e.getKey(), seedValues(e.getValue()));
            return out;
        }
        if (v.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : v.getAsJsonArray()) out.add(seedValues(e));
            return out;
        }
        return v;
    }

    static Date parseDate(String s) {
        try {
            if (s.length() <= 10) return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad date " + s);
        }
    }

    /** The Firestore documents that mirror the entities (merged, so what the app wrote there stays). */
    void syncEntitiesToFirestore() {
        for (JsonElement e : arr("daycares")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", str(d, "id"));
            o.addProperty("name", str(d, "name"));
            o.addProperty("photo", str(d, "photo"));
            fs.set("Daycares/" + str(d, "id"), o, true);
        }
        for (JsonElement e : arr("locations")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", str(l, "id"));
            o.addProperty("name", str(l, "name"));
            o.addProperty("daycare", str(l, "daycare"));
            o.addProperty("audit", num(l, "audit"));
            JsonArray lic = new JsonArray();
            if (l.has("licenses")) for (JsonElement x : l.getAsJsonArray("licenses")) {
                JsonObject s = x.getAsJsonObject(), t = new JsonObject();
                t.add("idModule", s.get("idModule"));
                t.addProperty("active", s.get("active").getAsBoolean());
                t.add("startDate", Fs.timestamp(parseDate(str(s, "startDate")).getTime()));
                t.add("endDate", Fs.timestamp(parseDate(str(s, "endDate") + " 23:59:59").getTime()));
                lic.add(t);
            }
            o.add("licenses", lic);
            fs.set("Locations/" + str(l, "id"), o, true);
        }
        for (JsonElement e : arr("groups")) {
            JsonObject g = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", str(g, "id"));
            o.addProperty("name", str(g, "name"));
            o.addProperty("colour", str(g, "colour"));
            o.addProperty("color", str(g, "colour"));
            o.addProperty("position", num(g, "position"));
            o.addProperty("active", !g.has("active") || g.get("active").getAsBoolean());
            o.add("location", strings(List.of(num(g, "location"))));
            o.add("staff", strings(ints(g, "staff")));
            o.addProperty("director", str(g, "director"));
            fs.set("Groups/" + str(g, "id"), o, true);
        }
        for (JsonElement e : arr("kids")) {
            JsonObject k = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", str(k, "id"));
            o.addProperty("cc", str(k, "cc"));
            o.addProperty("name", str(k, "name"));
            o.addProperty("lastname", str(k, "lastname"));
            o.addProperty("photo", str(k, "photo"));
            o.addProperty("active", !k.has("active") || k.get("active").getAsBoolean());
            o.addProperty("afternoon", num(k, "afternoon"));
            o.add("group", strings(ints(k, "groups")));
            o.add("location", strings(List.of(num(k, "location"))));
            o.add("parent", strings(ints(k, "parents")));
            fs.set("Kids/" + str(k, "id"), o, true);
        }
        for (JsonElement e : arr("users")) {
            JsonObject u = e.getAsJsonObject();
            boolean parent = num(u, "role") == 7;
            JsonObject o = new JsonObject();
            o.addProperty("id", str(u, "id"));
            o.addProperty("name", str(u, "name"));
            o.addProperty("lastname", str(u, "lastname"));
            o.addProperty("email", str(u, "email"));
            o.addProperty("photo", str(u, "photo"));
            o.addProperty("role", num(u, "role"));
            o.addProperty("active", num(u, "active") == 1);
            if (parent) {
                List<Integer> kids = kidsOfParent(num(u, "id"));
                Set<Integer> groups = new LinkedHashSet<>(), locs = new LinkedHashSet<>();
                for (int kid : kids) {
                    JsonObject k = byId("kids", kid);
                    groups.addAll(ints(k, "groups"));
                    locs.add(num(k, "location"));
                }
                o.addProperty("relation", str(u, "relation"));
                o.addProperty("cellphone", str(u, "cellphone"));
                o.add("kid", strings(kids));
                o.add("group", strings(new ArrayList<>(groups)));
                o.add("location", strings(new ArrayList<>(locs)));
                fs.set("Parents/" + str(u, "id"), o, true);
            } else {
                o.addProperty("charge", str(u, "charge"));
                o.add("location", strings(ints(u, "locations")));
                List<Integer> groups = new ArrayList<>();
                for (JsonElement g : arr("groups")) if (ints(g.getAsJsonObject(), "staff").contains(num(u, "id"))) groups.add(num(g.getAsJsonObject(), "id"));
                o.add("group", strings(groups));
                fs.set("Staff/" + str(u, "id"), o, true);
            }
        }
        if (db.has("roles")) {
            JsonObject roles = db.getAsJsonObject("roles").deepCopy();
            fs.set("0_CONST/Roles Pencil", roles, true);
        }
    }

    // ====================================================================== helpers

    JsonArray arr(String name) { return db.getAsJsonArray(name); }

    static String str(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return null;
        JsonElement e = o.get(k);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String nz(String s) { return s == null ? "" : s; }

    static int num(JsonObject o, String k) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return 0;
        JsonElement e = o.get(k);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean() ? 1 : 0;
        try {
            return (int) Double.parseDouble(e.getAsString().trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    static List<Integer> ints(JsonObject o, String k) {
        List<Integer> out = new ArrayList<>();
        if (o == null || !o.has(k) || !o.get(k).isJsonArray()) return out;
        for (JsonElement e : o.getAsJsonArray(k)) out.add(toInt(e.getAsString(), 0));
        return out;
    }

    static JsonArray strings(List<Integer> l) {
        JsonArray a = new JsonArray();
        for (Integer i : l) a.add(String.valueOf(i));
        return a;
    }

    JsonObject byId(String table, Object id) {
        if (id == null) return null;
        for (JsonElement e : arr(table))
            if (String.valueOf(id).equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        return null;
    }

    List<Integer> kidsOfParent(int parent) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement k : arr("kids")) if (ints(k.getAsJsonObject(), "parents").contains(parent)) out.add(num(k.getAsJsonObject(), "id"));
        return out;
    }

    List<JsonObject> kidsOfLocation(int loc) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement k : arr("kids")) {
            JsonObject o = k.getAsJsonObject();
            if (num(o, "location") == loc && (!o.has("active") || o.get("active").getAsBoolean())) out.add(o);
        }
        return out;
    }

    List<JsonObject> staffOfLocation(int loc) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement u : arr("users")) {
            JsonObject o = u.getAsJsonObject();
            if (num(o, "role") != 7 && ints(o, "locations").contains(loc)) out.add(o);
        }
        return out;
    }

    /** Parents of the location's kids: one entry [parent, kid] per pivot. */
    List<JsonObject[]> parentPivots(int loc) {
        List<JsonObject[]> out = new ArrayList<>();
        for (JsonObject k : kidsOfLocation(loc))
            for (int p : ints(k, "parents")) {
                JsonObject u = byId("users", p);
                if (u != null) out.add(new JsonObject[]{u, k});
            }
        return out;
    }

    String roleName(int role) {
        JsonObject roles = db.has("roles") ? db.getAsJsonObject("roles") : new JsonObject();
        return roles.has(String.valueOf(role)) ? roles.get(String.valueOf(role)).getAsString() : "";
    }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String today() { return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); }

    int newId() { return nextId++; }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    /** A drawn picture (PNG) for an image path named by the seed: a colour from the name, a circle. */
    static byte[] picture(String name) {
        try {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            int h = name.hashCode();
            g.setColor(new Color(120 + (h & 0x7f), 120 + ((h >> 8) & 0x7f), 120 + ((h >> 16) & 0x7f)));
            g.fillRect(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            g.fillOval(24, 24, 48, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Keeps an uploaded file and gives back its URL. */
    String keep(String hostAndDir, String name, Req.Part part) {
        String fname = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String key = hostAndDir + "/" + fname;
        String type = part.contentType;
        if (type == null || type.equals("application/octet-stream")) type = guessType(fname);
        blobs.put(key, new Blob(type, part.data));
        return "https://" + key;
    }

    static String guessType(String n) {
        n = n.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return "audio/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    static String ext(Req.Part p, String dflt) {
        String n = p.filename == null ? "" : p.filename;
        int i = n.lastIndexOf('.');
        return i >= 0 ? n.substring(i) : dflt;
    }

    Integer auth(Req r) {
        String h = r.header("Authorization");
        if (h == null || !h.startsWith("Bearer ")) return null;
        return tokens.get(h.substring(7).trim());
    }

    static Resp unauthorized() { return Resp.error(401, "unauthorized"); }

    // ====================================================================== routing

    public synchronized Resp handle(Req r) throws Exception {
        String h = r.host, p = r.path, m = r.method;
        // the document store and the admin endpoints also answer on the bare address (the tests' helper uses it)
        if (h.equals(FS_HOST) || h.equals("127.0.0.1") || h.equals("localhost")) return firestore(r);
        // the app's S3 client addresses storage.example path-style (profes.sync.Util); its kept files stay served as they are
        if (h.endsWith("amazonaws.com") || (h.equals("storage.example") && !blobs.containsKey(h + p))) return s3(r);
        if (m.equals("GET") || m.equals("HEAD")) {
            Blob b = blobs.get(h + p);
            if (b != null) return Resp.bytes(b.type, b.data);
        }
        // calls made without a token
        switch (h + " " + m + " " + p) {
            case "api.daycare.example POST /login": return login(r);
            case "lts.school-app.example PUT /refresh-fcm":
            case "api.example PUT /refresh-fcm": return refreshFcm(r);
            case "logs.example POST /save-mobile-log": return saveLog(r);
            case "helper.daycare.example POST /s3-video-upload": return saveMemory(r, "V");
        }
        if (h.equals("testcovid.school-app.example") || h.equals("activities.school-app.example")) return page(r);
        Integer me = auth(r);
        if (me == null) {
            if (blobsHost(h)) return Resp.error(404, "not found");
            return unauthorized();
        }
        String[] seg = p.substring(1).split("/");
        switch (h + " " + m + " " + p) {
            case "api.daycare.example GET /get-badge": return badge(r);
            case "api.daycare.example GET /get-audit-setting":
            case "api.notify.example GET /get-audit-setting": return auditSetting(r);
            case "api.daycare.example GET /dash-attendance": return dashAttendance(r);
            case "core.daycare.example POST /reports/results": return reportResults(r, me);
            case "core.daycare.example POST /notes": return saveNote(r);
            case "core.daycare.example GET /notes": return notes(r);
            case "core.daycare.example POST /save-attendance": return saveAttendance(r, me);
            case "core.daycare.example POST /photo": return savePhoto(r);
            case "media.daycare.example POST /memories/save/":
                // a video already put to storage comes with its address (VideoUploader.notifyServerAboutNewVideo2)
                return "V".equals(r.param("type")) && r.files.isEmpty() ? videoMemory(r) : saveMemory(r, "P");
            case "media.daycare.example POST /memories/video/": return videoMemory(r);
            case "media.daycare.example POST /upload": return upload(r);
            case "api.agenda.example GET /appointments-per-user": return appointments(r);
            case "api.agenda.example GET /event-assistance": return eventAssistance(r);
            case "api.agenda.example POST /appointment-response": return appointmentResponse(r);
            case "api.agenda.example PUT /maker-event-as-seen": return eventSeen(r);
            case "api.classnotes.example POST /graph": return graph(r);
            case "api.classnotes.example GET /appointment-users": return appointmentUsers(r);
            case "api.files-service.example GET /get-folders": return folders(r);
            case "api.files-service.example GET /user-documents": return documents(r);
            case "api.files-service.example PUT /mark-doc-as-seen": return docSeen(r);
            case "api.notify.example POST /v1/badge/subtract": return badgeSubtract(r);
            case "api.notify.example POST /v1/notifier":
            case "api.notify.example POST /v1/notifier-by-audit":
            case "api.notify.example POST /v1/notifier-centre": return notifier(r);
            case "reports.school.example GET /results-months-per-kid": return resultMonths(r);
            case "reports.school.example GET /report-results-a": return resultsOfDay(r, me);
            case "api.school-memories.example GET /get-photos-by-date": return photosByDate(r);
            case "api.school-memories.example GET /memory-maker/mykid": return memoriesOfKid(r);
        }
        if (h.equals("api.agenda.example") && m.equals("GET") && seg.length == 2 && seg[0].equals("appointments")) return eventCounters(seg[1]);
        if (h.equals("api.classnotes.example") && m.equals("GET") && seg.length == 3 && seg[0].equals("document-statistics")) return docStatistics(seg[1], seg[2]);
        if (h.equals("api.notify.example") && m.equals("POST") && seg.length == 3 && p.startsWith("/get-family/users/")) return family(r);
        if (h.equals("app.school.example") && m.equals("GET") && seg.length == 4 && p.startsWith("/users/all/")) return contacts(r, seg[2], seg[3]);
        if (h.equals("app.school.example") && m.equals("GET") && seg.length == 2 && seg[0].equals("users")) return oneUser(seg[1]);
        if (h.equals("app.school.example") && m.equals("GET") && seg.length == 2 && seg[0].equals("app-modal-view-url")) return modal(seg[1]);
        if (h.equals("helper.school.example") && m.equals("GET") && seg.length == 3 && seg[0].equals("app-modal-view-url")) return enrollment(seg[1]);
        if (h.equals("lts.portal.example") && m.equals("GET") && seg.length == 3 && seg[0].equals("end-poll")) return endPoll(seg[1]);
        if (h.equals("backend.example") && m.equals("GET") && seg.length == 2 && seg[0].equals("user-info")) return userInfo(seg[1]);
        if (h.equals("api.school-memories.example") && m.equals("GET") && seg.length == 3 && p.startsWith("/kid/albums/")) return albums(seg[2]);
        return Resp.error(404, "no such endpoint: " + m + " " + h + p);
    }

    static boolean blobsHost(String h) {
        return h.startsWith("media.") || h.equals("storage.example") || h.equals("reports.school.example");
    }

    // ====================================================================== login

    Resp login(Req r) {
        JsonObject b = r.json();
        String user = str(b, "user"), pwd = str(b, "password");
        JsonObject u = null;
        for (JsonElement e : arr("users")) {
            JsonObject o = e.getAsJsonObject();
            if (user != null && pwd != null && (user.equalsIgnoreCase(str(o, "user")) || user.equalsIgnoreCase(str(o, "email")))
                    && pwd.equals(str(o, "password")) && num(o, "active") == 1) u = o;
        }
        JsonObject out = new JsonObject();
        if (u == null) {
            out.addProperty("status", 0);
            return Resp.json(out);
        }
        int id = num(u, "id"), role = num(u, "role");
        List<Integer> locs = new ArrayList<>();
        if (role == 7) {
            for (int k : kidsOfParent(id)) if (!locs.contains(num(byId("kids", k), "location"))) locs.add(num(byId("kids", k), "location"));
        } else locs = ints(u, "locations");
        int loc = b.has("location") && !b.get("location").isJsonNull() ? num(b, "location") : (locs.isEmpty() ? 0 : locs.get(0));
        if (!locs.contains(loc)) {
            out.addProperty("status", 0);
            out.addProperty("error", "location " + loc + " is not one of the user's");
            return Resp.json(out);
        }
        JsonObject l = byId("locations", loc);
        JsonObject dc = byId("daycares", num(l, "daycare"));
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id);

        // groups the user sees at this location
        List<JsonObject> groups = new ArrayList<>();
        List<Integer> parentKids = kidsOfParent(id);
        for (JsonElement e : arr("groups")) {
            JsonObject g = e.getAsJsonObject();
            if (num(g, "location") != loc) continue;
            boolean all = role == 1 || role == 2 || role == 11;
            boolean mine = ints(g, "staff").contains(id);
            boolean kidThere = false;
            if (role == 7) for (int k : parentKids) if (ints(byId("kids", k), "groups").contains(num(g, "id"))) kidThere = true;
            if (all || mine || kidThere) groups.add(g);
        }
        JsonObject myGroup = null;
        for (JsonObject g : groups) if (ints(g, "staff").contains(id) || role == 7) { myGroup = g; break; }

        JsonObject me = new JsonObject();
        me.addProperty("id", id);
        me.addProperty("role", role);
        me.addProperty("roleName", roleName(role));
        me.addProperty("name", str(u, "name"));
        me.addProperty("lastname", str(u, "lastname"));
        me.addProperty("email", str(u, "email"));
        me.addProperty("photo", str(u, "photo"));
        me.addProperty("charge", str(u, "charge"));
        me.addProperty("token", token);
        me.addProperty("daycare", num(l, "daycare"));
        me.addProperty("daycarePhoto", str(dc, "photo"));
        me.addProperty("location", loc);
        me.addProperty("locationName", str(l, "name"));
        me.addProperty("group", myGroup == null ? 0 : num(myGroup, "id"));
        me.addProperty("groupName", myGroup == null ? "" : str(myGroup, "name"));
        me.addProperty("groupColor", myGroup == null ? "" : str(myGroup, "colour"));
        me.addProperty("groupStatus", myGroup == null ? 0 : 1);
        me.addProperty("hasAudit", num(l, "audit") == 1);
        me.addProperty("afternoon", num(u, "afternoon"));
        me.addProperty("videotime", num(u, "videotime"));
        me.addProperty("cantidadstaft", staffOfLocation(loc).size() + parentPivots(loc).size());
        me.addProperty("isActive", num(u, "active") == 1);
        out.addProperty("status", 1);
        out.addProperty("token", token);
        out.add("user", me);

        JsonArray locations = new JsonArray();
        for (int li : locs) {
            JsonObject x = byId("locations", li), o = new JsonObject();
            o.addProperty("id", li);
            o.addProperty("name", str(x, "name"));
            o.addProperty("audit", num(x, "audit"));
            o.addProperty("color", str(x, "color"));
            JsonObject dir = null;
            for (JsonObject s : staffOfLocation(li)) if (num(s, "role") == 1) { dir = s; break; }
            o.addProperty("director", dir == null ? "" : str(dir, "name") + " " + str(dir, "lastname"));
            o.addProperty("directorid", dir == null ? 0 : num(dir, "id"));
            locations.add(o);
        }
        out.add("locations", locations);

        JsonArray modules = new JsonArray();
        Set<Integer> on = new HashSet<>(ints(u, "modules"));
        for (int mod : new int[]{1, 2, 3, 4, 5, 6, 7, 8, 35, 36}) {
            JsonObject o = new JsonObject();
            o.addProperty("id", mod);
            o.addProperty("app_module_id", mod);
            o.addProperty("status", on.contains(mod) ? 1 : 0);
            modules.add(o);
        }
        out.add("modules", modules);
        out.addProperty("attendance_popup", str(l, "attendance_popup") == null ? "" : str(l, "attendance_popup"));

        JsonArray gRows = new JsonArray(), kRows = new JsonArray(), pRows = new JsonArray(), krRows = new JsonArray(), rRows = new JsonArray();
        Set<Integer> groupIds = new LinkedHashSet<>();
        for (JsonObject g : groups) {
            groupIds.add(num(g, "id"));
            JsonObject o = new JsonObject();
            o.addProperty("id", num(g, "id"));
            o.addProperty("name", str(g, "name"));
            o.addProperty("color", str(g, "colour"));
            o.addProperty("director", num(g, "director"));
            gRows.add(o);
        }
        Set<Integer> reportIds = new LinkedHashSet<>();
        for (JsonObject k : kidsOfLocation(loc)) {
            Integer gid = null;
            for (int g : ints(k, "groups")) if (groupIds.contains(g)) { gid = g; break; }
            if (gid == null || (role == 7 && !parentKids.contains(num(k, "id")))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", str(k, "id"));
            o.addProperty("cc", str(k, "cc"));
            o.addProperty("groupid", gid);
            o.addProperty("name", str(k, "name"));
            o.addProperty("lastname", str(k, "lastname"));
            o.addProperty("photo", str(k, "photo"));
            o.addProperty("lastupdate", str(k, "lastupdate") == null ? now() : str(k, "lastupdate"));
            o.addProperty("kid_afternoon", num(k, "afternoon"));
            kRows.add(o);
            for (int pid : ints(k, "parents")) {
                JsonObject pu = byId("users", pid);
                if (pu == null) continue;
                JsonObject x = new JsonObject();
                x.addProperty("user", pid);
                x.addProperty("kid", str(k, "id"));
                x.addProperty("name", str(pu, "name"));
                x.addProperty("lastname", str(pu, "lastname"));
                x.addProperty("relation", str(pu, "relation"));
                x.addProperty("phone", str(pu, "cellphone"));
                x.addProperty("email", str(pu, "email"));
                x.addProperty("role", num(pu, "role"));
                x.addProperty("active", num(pu, "active"));
                pRows.add(x);
            }
            if (k.has("reports")) for (JsonElement re : k.getAsJsonArray("reports")) {
                JsonObject x = new JsonObject();
                x.addProperty("kid", str(k, "id"));
                x.addProperty("report", num(re.getAsJsonObject(), "report"));
                x.addProperty("afternoon", num(re.getAsJsonObject(), "afternoon"));
                krRows.add(x);
                reportIds.add(num(re.getAsJsonObject(), "report"));
            }
        }
        for (int rid : reportIds) {
            JsonObject t = byId("reports", rid);
            if (t == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", rid);
            o.addProperty("structure", GSON.toJson(t));
            o.addProperty("afternoon", num(t, "afternoon_report"));
            rRows.add(o);
        }
        out.add("groups", gRows);
        out.add("kids", kRows);
        out.add("parents", pRows);
        out.add("reports", rRows);
        out.add("kidsreports", krRows);
        JsonArray hours = new JsonArray();
        if (l.has("hours")) for (JsonElement x : l.getAsJsonArray("hours")) hours.add(x.deepCopy());
        out.add("hours", hours);
        return Resp.json(out);
    }

    // ====================================================================== dashboard

    int unseenMessages(int user) {
        int n = 0;
        for (String p : fs.docsOf("Inbox/v1/dataBeta")) {
            JsonObject d = fs.docs.get(p);
            if (num(d, "idReceiver") == user && num(d, "status") == 1 && d.has("seen") && !d.get("seen").getAsBoolean()) n++;
        }
        return n;
    }

    boolean has(String table, String a, Object av, String b, Object bv) {
        for (JsonElement e : arr(table)) {
            JsonObject o = e.getAsJsonObject();
            if (String.valueOf(av).equals(str(o, a)) && String.valueOf(bv).equals(str(o, b))) return true;
        }
        return false;
    }

    List<JsonObject> eventsOf(int user, int loc) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr("events")) {
            JsonObject ev = e.getAsJsonObject();
            if (num(ev, "location") == loc && (ints(ev, "invitees").contains(user) || num(ev, "creator") == user)) out.add(ev);
        }
        return out;
    }

    List<JsonObject> visibleFolders(int loc) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr("folders")) {
            JsonObject f = e.getAsJsonObject();
            if (num(f, "location") == loc && num(f, "visible") == 1) out.add(f);
        }
        return out;
    }

    List<JsonObject> docsOfFolder(int folder) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr("documents")) if (num(e.getAsJsonObject(), "folder") == folder) out.add(e.getAsJsonObject());
        return out;
    }

    Resp badge(Req r) {
        int user = toInt(r.q("userId"), 0), loc = toInt(r.q("locationId"), 0);
        int events = 0, files = 0;
        for (JsonObject ev : eventsOf(user, loc)) if (!has("eventSeen", "user", user, "event", num(ev, "id"))) events++;
        for (JsonObject f : visibleFolders(loc))
            for (JsonObject d : docsOfFolder(num(f, "id"))) if (!has("docSeen", "user", user, "doc", num(d, "id"))) files++;
        JsonObject o = new JsonObject();
        o.addProperty("messages", unseenMessages(user));
        o.addProperty("events", events);
        o.addProperty("files", files);
        return Resp.json(o);
    }

    Resp auditSetting(Req r) {
        JsonObject l = byId("locations", toInt(r.q("l"), 0));
        if (l == null) return Resp.error(404, "no such location");
        JsonObject a = new JsonObject(), o = new JsonObject();
        a.addProperty("audit", num(l, "audit"));
        o.add("audit", a);
        return Resp.json(o);
    }

    Resp dashAttendance(Req r) {
        int loc = toInt(r.q("location-id"), 0);
        String day = today();
        JsonArray missing = new JsonArray();
        for (JsonObject k : kidsOfLocation(loc)) {
            boolean here = false;
            for (JsonElement e : arr("attendance")) {
                JsonObject a = e.getAsJsonObject();
                if (str(k, "id").equals(str(a, "kid_id")) && String.valueOf(str(a, "attendance_date")).startsWith(day)
                        && num(a, "attendance_status") == 1) here = true;
            }
            if (!here) {
                JsonObject o = new JsonObject();
                o.addProperty("kid_id", num(k, "id"));
                missing.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("missingKids", missing);
        o.addProperty("everybody_here", missing.size() == 0);
        return Resp.json(o);
    }

    // ====================================================================== sync uploads

    Resp reportResults(Req r, int me) {
        String text = r.param("reports");
        if (text == null) return Resp.error(400, "reports missing");
        JsonArray rows = JsonParser.parseString(text).getAsJsonArray();
        for (JsonElement e : rows) {
            JsonObject x = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("report", num(x, "report"));
            row.addProperty("subreport", num(x, "subreport"));
            row.addProperty("optionn", num(x, "optionn"));
            row.addProperty("kid", str(x, "kid"));
            row.addProperty("value", str(x, "value"));
            String date = str(x, "date");
            row.addProperty("date", date == null ? today() : date.substring(0, Math.min(10, date.length())));
            row.addProperty("professor_id", x.has("professor_id") ? num(x, "professor_id") : me);
            JsonArray all = arr("reportResults");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject o = all.get(i).getAsJsonObject();
                if (str(o, "kid").equals(str(row, "kid")) && str(o, "date").equals(str(row, "date"))
                        && num(o, "optionn") == num(row, "optionn") && num(o, "subreport") == num(row, "subreport")) all.remove(i);
            }
            row.addProperty("id", newId());
            all.add(row);
            // a new result of a day makes that day unseen again
            JsonArray seen = arr("reportSeen");
            for (int i = seen.size() - 1; i >= 0; i--)
                if (str(seen.get(i).getAsJsonObject(), "key").endsWith("|" + str(row, "kid") + "|" + str(row, "date"))) seen.remove(i);
        }
        JsonObject o = ok();
        o.addProperty("saved", rows.size());
        return Resp.json(o);
    }

    Resp saveNote(Req r) {
        String kid = r.param("kid"), prof = r.param("professor");
        if (kid == null || prof == null) return Resp.error(400, "kid and professor are required");
        int id = newId();
        JsonObject n = new JsonObject();
        n.addProperty("id", id);
        n.addProperty("kid", kid);
        n.addProperty("professor", toInt(prof, 0));
        n.addProperty("description", r.param("note") == null ? "" : r.param("note"));
        String date = r.param("date") == null ? now() : r.param("date");
        n.addProperty("date", date);
        Req.Part pic = r.files.get("picture"), voice = r.files.get("voice");
        n.addProperty("photo", pic == null ? "" : keep("media.daycare.example/notes", id + "_foto" + ext(pic, ".jpg"), pic));
        n.addProperty("voice", voice == null ? "" : keep("media.daycare.example/notes", id + "_voz" + ext(voice, ".m4a"), voice));
        n.addProperty("created_at", now());
        n.addProperty("updated_at", now());
        arr("notes").add(n);
        JsonObject o = ok();
        o.add("note", n);
        return Resp.json(o);
    }

    List<JsonObject> notesOfKid(String kid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr("notes")) if (String.valueOf(kid).equals(str(e.getAsJsonObject(), "kid"))) out.add(e.getAsJsonObject());
        out.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
        return out;
    }

    Resp notes(Req r) {
        int y = toInt(r.q("year"), 0), mo = toInt(r.q("month"), 0);
        JsonArray a = new JsonArray();
        for (JsonObject n : notesOfKid(r.q("kid"))) {
            String d = str(n, "date");
            if ((y == 0 || toInt(d.substring(0, 4), 0) == y) && (mo == 0 || toInt(d.substring(5, 7), 0) == mo)) a.add(n.deepCopy());
        }
        JsonObject o = new JsonObject();
        o.add("notes", a);
        return Resp.json(o);
    }

    Resp saveAttendance(Req r, int me) {
        JsonArray rows = r.json().getAsJsonArray("attendance_data");
        if (rows == null) return Resp.error(400, "attendance_data missing");
        for (JsonElement e : rows) {
            JsonObject x = e.getAsJsonObject();
            String kid = str(x, "kid_id"), date = str(x, "attendance_date");
            JsonArray all = arr("attendance");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject o = all.get(i).getAsJsonObject();
                if (kid.equals(str(o, "kid_id")) && String.valueOf(str(o, "attendance_date")).startsWith(date.substring(0, Math.min(10, date.length()))))
                    all.remove(i);
            }
            JsonObject row = new JsonObject();
            row.addProperty("kid_id", kid);
            row.addProperty("attendance_date", date);
            row.addProperty("attendance_status", num(x, "attendance_status"));
            row.addProperty("group_id", str(x, "group_id"));
            row.addProperty("location_id", num(x, "location_id"));
            row.addProperty("taken_by", me);
            all.add(row);
        }
        JsonObject o = ok();
        o.addProperty("saved", rows.size());
        return Resp.json(o);
    }

    Resp savePhoto(Req r) {
        String folder = r.param("folder"), target = r.param("target_id");
        Req.Part f = r.files.get("file");
        if (folder == null || target == null || f == null) return Resp.error(400, "folder, target_id and file are required");
        boolean kid = folder.equals("kids");
        JsonObject who = byId(kid ? "kids" : "users", target);
        if (who == null) return Resp.error(404, "no such " + (kid ? "kid" : "user"));
        String url = keep("media.daycare.example/photos/" + (kid ? "kids" : "staff"), target + "_" + System.currentTimeMillis() + ext(f, ".jpg"), f);
        who.addProperty("photo", url);
        JsonObject upd = new JsonObject();
        upd.addProperty("photo", url);
        fs.set((kid ? "Kids/" : (num(who, "role") == 7 ? "Parents/" : "Staff/")) + target, upd, true);
        afterWrites();
        JsonObject o = ok();
        o.addProperty("photo", url);
        return Resp.json(o);
    }

    static List<Integer> idsIn(String s) {
        List<Integer> out = new ArrayList<>();
        if (s == null) return out;
        Matcher m = Pattern.compile("\\d+").matcher(s);
        while (m.find()) out.add(Integer.parseInt(m.group()));
        return out;
    }

    JsonObject newMemory(Req r, String type) {
        JsonObject mem = new JsonObject();
        mem.addProperty("id", newId());
        mem.addProperty("type", type);
        mem.addProperty("taker", toInt(r.param("taker"), 0));
        mem.addProperty("daycare", toInt(r.param("daycare"), 0));
        mem.addProperty("location", toInt(r.param("location"), 0));
        JsonArray kids = new JsonArray();
        for (int k : idsIn(r.param("kidsArray"))) if (byId("kids", k) != null) kids.add(k);
        mem.add("kids", kids);
        mem.addProperty("date", r.param("date") == null ? now() : r.param("date"));
        mem.addProperty("caption", r.param("caption") == null ? "" : r.param("caption"));
        mem.addProperty("orientation", r.param("orientation") == null ? "P" : r.param("orientation"));
        return mem;
    }

    Resp saveMemory(Req r, String type) {
        Req.Part f = r.files.get(type.equals("V") ? "video" : "file");
        if (f == null) return Resp.error(400, "file missing");
        JsonObject mem = newMemory(r, type);
        int id = num(mem, "id");
        String url = keep("media.daycare.example/memories", id + ext(f, type.equals("V") ? ".mp4" : ".jpg"), f);
        JsonObject ph = new JsonObject();
        if (type.equals("V")) {
            blobs.put("media.daycare.example/memories/" + id + "_thumb.png", new Blob("image/png", picture(url)));
            ph.addProperty("photo", MEDIA + "videos/" + id + "~" + url);
            ph.addProperty("thumbnail", MEDIA + "memories/" + id + "_thumb.png");
        } else {
            ph.addProperty("photo", url);
            ph.addProperty("thumbnail", url);
        }
        JsonArray photos = new JsonArray();
        photos.add(ph);
        mem.add("photos", photos);
        arr("memories").add(mem);
        JsonObject o = ok();
        o.add("memory", mem);
        return Resp.json(o);
    }

    /** After an S3 upload of a video: the memory that points at the stored object. */
    Resp videoMemory(Req r) {
        if (r.form.isEmpty() && r.body.length > 0) for (Map.Entry<String, JsonElement> e : r.json().entrySet())
            r.form.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
        String bucket = r.param("bucket"), key = r.param("key");
        if (bucket == null && r.param("url") != null) {
            String[] u = java.net.URI.create(r.param("url")).getPath().substring(1).split("/", 2);
            if (u.length == 2) { bucket = u[0]; key = u[1]; }
        }
        if (bucket == null || key == null) return Resp.error(400, "bucket and key are required");
        String canon = bucket + ".s3.amazonaws.com/" + key;
        if (!blobs.containsKey(canon)) return Resp.error(404, "no such object " + canon);
        JsonObject mem = newMemory(r, "V");
        int id = num(mem, "id");
        blobs.put("media.daycare.example/memories/" + id + "_thumb.png", new Blob("image/png", picture(canon)));
        JsonObject ph = new JsonObject();
        ph.addProperty("photo", MEDIA + "videos/" + id + "~https://" + canon);
        ph.addProperty("thumbnail", MEDIA + "memories/" + id + "_thumb.png");
        JsonArray photos = new JsonArray();
        photos.add(ph);
        mem.add("photos", photos);
        arr("memories").add(mem);
        JsonObject o = ok();
        o.add("memory", mem);
        return Resp.json(o);
    }

    Resp upload(Req r) {
        Req.Part f = r.files.get("file");
        if (f == null && !r.files.isEmpty()) f = r.files.values().iterator().next();
        if (f == null) return Resp.error(400, "file missing");
        String url = keep("media.daycare.example/uploads", newId() + "_" + (f.filename == null ? "archivo" : f.filename), f);
        JsonObject o = ok();
        o.addProperty("url", url);
        o.addProperty("title", f.filename == null ? "" : f.filename);
        return Resp.json(o);
    }

    // ====================================================================== events

    JsonObject eventRow(JsonObject ev, int user) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(ev, "id"));
        for (String k : new String[]{"title", "description", "place", "start", "end"}) o.addProperty(k, str(ev, k));
        o.addProperty("type", num(ev, "type"));
        o.addProperty("creator", num(ev, "creator"));
        o.addProperty("daycare", num(ev, "daycare"));
        o.addProperty("location", num(ev, "location"));
        o.addProperty("seen", has("eventSeen", "user", user, "event", num(ev, "id")) ? 1 : 0);
        int resp = 0;
        for (JsonElement e : arr("eventResponses"))
            if (num(e.getAsJsonObject(), "user") == user && num(e.getAsJsonObject(), "event") == num(ev, "id")) resp = num(e.getAsJsonObject(), "code");
        o.addProperty("response", resp);
        return o;
    }

    Resp appointments(Req r) {
        int user = toInt(r.q("user_id"), 0), loc = toInt(r.q("location-id"), 0);
        List<JsonObject> evs = eventsOf(user, loc);
        evs.sort((a, b) -> str(a, "start").compareTo(str(b, "start")));
        LinkedHashMap<String, JsonArray> byDay = new LinkedHashMap<>();
        for (JsonObject ev : evs) byDay.computeIfAbsent(str(ev, "start").substring(0, 10), k -> new JsonArray()).add(eventRow(ev, user));
        JsonArray a = new JsonArray();
        for (JsonArray d : byDay.values()) a.add(d);
        JsonObject o = new JsonObject();
        o.add("appointments", a);
        return Resp.json(o);
    }

    Resp eventCounters(String idText) {
        JsonObject ev = byId("events", toInt(idText, -1));
        if (ev == null) return Resp.error(404, "no such event");
        int yes = 0, no = 0, perhaps = 0, answered = 0;
        List<Integer> inv = ints(ev, "invitees");
        for (JsonElement e : arr("eventResponses")) {
            JsonObject x = e.getAsJsonObject();
            if (num(x, "event") != num(ev, "id") || !inv.contains(num(x, "user"))) continue;
            answered++;
            switch (num(x, "code")) {
                case 3: yes++; break;
                case 1: no++; break;
                case 2: perhaps++; break;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", inv.size());
        o.addProperty("yes", yes);
        o.addProperty("no", no);
        o.addProperty("perhaps", perhaps);
        o.addProperty("dontcare", inv.size() - answered);
        return Resp.json(o);
    }

    Resp eventAssistance(Req r) {
        JsonObject ev = byId("events", toInt(r.q("eventId"), -1));
        if (ev == null) return Resp.error(404, "no such event");
        int type = toInt(r.q("type"), 0);
        JsonArray people = new JsonArray();
        for (int u : ints(ev, "invitees")) {
            int code = 0;
            for (JsonElement e : arr("eventResponses"))
                if (num(e.getAsJsonObject(), "event") == num(ev, "id") && num(e.getAsJsonObject(), "user") == u) code = num(e.getAsJsonObject(), "code");
            if (code == type) {
                JsonObject o = new JsonObject();
                o.addProperty("id", u);
                people.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.add("people", people);
        return Resp.json(o);
    }

    Resp appointmentResponse(Req r) {
        JsonObject b = r.json();
        int ev = num(b, "appointment_id"), user = num(b, "user_id"), code = num(b, "response_code");
        if (byId("events", ev) == null) return Resp.error(404, "no such event");
        JsonArray all = arr("eventResponses");
        for (int i = all.size() - 1; i >= 0; i--)
            if (num(all.get(i).getAsJsonObject(), "event") == ev && num(all.get(i).getAsJsonObject(), "user") == user) all.remove(i);
        JsonObject x = new JsonObject();
        x.addProperty("event", ev);
        x.addProperty("user", user);
        x.addProperty("code", code);
        x.addProperty("date", now());
        all.add(x);
        return Resp.json(ok());
    }

    Resp eventSeen(Req r) {
        JsonObject b = r.json();
        int ev = num(b, "eventId"), user = num(b, "userId");
        if (byId("events", ev) == null) return Resp.error(404, "no such event");
        if (!has("eventSeen", "user", user, "event", ev)) {
            JsonObject x = new JsonObject();
            x.addProperty("event", ev);
            x.addProperty("user", user);
            arr("eventSeen").add(x);
        }
        return Resp.json(ok());
    }

    Resp appointmentUsers(Req r) {
        JsonObject ev = byId("events", toInt(r.q("event-id"), -1));
        if (ev == null) return Resp.error(404, "no such event");
        JsonArray a = new JsonArray();
        for (int u : ints(ev, "invitees")) {
            JsonObject x = byId("users", u);
            if (x == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("user_id", u);
            o.addProperty("seen", has("eventSeen", "user", u, "event", num(ev, "id")) ? 1 : 0);
            o.addProperty("name", str(x, "name"));
            o.addProperty("lastname", str(x, "lastname"));
            o.addProperty("role", num(x, "role"));
            o.addProperty("photo", str(x, "photo"));
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("persons", a);
        return Resp.json(o);
    }

    // ====================================================================== files

    Resp folders(Req r) {
        int loc = toInt(r.q("location-id"), 0), user = toInt(r.q("user-id"), 0);
        JsonArray a = new JsonArray();
        for (JsonObject f : visibleFolders(loc)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", num(f, "id"));
            o.addProperty("name", str(f, "name"));
            o.addProperty("created_at", str(f, "created_at"));
            o.addProperty("updated_at", str(f, "updated_at"));
            o.addProperty("location", loc);
            o.addProperty("visible", num(f, "visible"));
            int unseen = 0;
            for (JsonObject d : docsOfFolder(num(f, "id"))) if (!has("docSeen", "user", user, "doc", num(d, "id"))) unseen++;
            o.addProperty("unseenDocs", unseen);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("folders", a);
        return Resp.json(o);
    }

    Resp documents(Req r) {
        int user = toInt(r.q("user-id"), 0), folder = toInt(r.q("folder-id"), 0);
        JsonArray a = new JsonArray();
        for (JsonObject d : docsOfFolder(folder)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", num(d, "id"));
            for (String k : new String[]{"title", "description", "document", "date", "created_at", "updated_at"}) o.addProperty(k, str(d, k));
            Blob b = blobs.get("api.files-service.example/" + str(d, "document"));
            o.addProperty("document_size", b != null ? b.data.length : num(d, "document_size"));
            o.addProperty("seen", has("docSeen", "user", user, "doc", num(d, "id")) ? 1 : 0);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("docs", a);
        return Resp.json(o);
    }

    Resp docSeen(Req r) {
        JsonObject b = r.json();
        int user = num(b, "user-id"), doc = num(b, "doc-id");
        if (byId("documents", doc) == null) return Resp.error(404, "no such document");
        if (!has("docSeen", "user", user, "doc", doc)) {
            JsonObject x = new JsonObject();
            x.addProperty("doc", doc);
            x.addProperty("user", user);
            x.addProperty("date", now());
            arr("docSeen").add(x);
        }
        return Resp.json(ok());
    }

    Resp docStatistics(String docText, String locText) {
        JsonObject d = byId("documents", toInt(docText, -1));
        if (d == null) return Resp.error(404, "no such document");
        int loc = toInt(locText, 0);
        JsonArray a = new JsonArray();
        List<JsonObject> people = new ArrayList<>(staffOfLocation(loc));
        Set<Integer> seenParents = new HashSet<>();
        for (JsonObject[] pk : parentPivots(loc)) if (seenParents.add(num(pk[0], "id"))) people.add(pk[0]);
        for (JsonObject u : people) {
            if (num(u, "active") != 1) continue;
            JsonObject o = new JsonObject();
            o.addProperty("user_id", num(u, "id"));
            o.addProperty("seen", has("docSeen", "user", num(u, "id"), "doc", num(d, "id")) ? 1 : 0);
            o.addProperty("name", str(u, "name"));
            o.addProperty("lastname", str(u, "lastname"));
            o.addProperty("photo", str(u, "photo"));
            o.addProperty("role", num(u, "role"));
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("statistics", a);
        return Resp.json(o);
    }

    // ====================================================================== messages (REST side)

    Resp graph(Req r) {
        JsonObject b = r.json();
        JsonArray a = new JsonArray();
        if (b.has("users")) for (Map.Entry<String, JsonElement> e : b.getAsJsonObject("users").entrySet()) {
            JsonObject u = byId("users", e.getKey());
            if (u == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", num(u, "id"));
            o.addProperty("name", str(u, "name"));
            o.addProperty("lastname", str(u, "lastname"));
            o.addProperty("photo", str(u, "photo"));
            o.addProperty("relation", num(u, "role") == 7 ? str(u, "relation") : str(u, "charge"));
            o.addProperty("role", num(u, "role"));
            o.addProperty("seen", e.getValue().getAsBoolean());
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("info", a);
        return Resp.json(o);
    }

    Resp family(Req r) {
        int fam = 0, staff = 0;
        // {"users":[12,40]}, or a map's toString() such as {users=[12, 40]}
        for (int id : idsIn(r.text())) {
            JsonObject u = byId("users", id);
            if (u == null) continue;
            if (num(u, "role") == 7 || num(u, "role") == 8) fam++;
            else staff++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("countFamily", fam);
        o.addProperty("countStaff", staff);
        return Resp.json(o);
    }

    /** The body is a map's toString(): {userId=12, module=messages}. The count is made again from the inbox. */
    Resp badgeSubtract(Req r) {
        Matcher m = Pattern.compile("userId\\s*[=:]\\s*\"?(\\d+)").matcher(r.text());
        if (!m.find()) return Resp.error(400, "userId missing");
        int user = Integer.parseInt(m.group(1));
        recountBadges();
        afterWrites();
        JsonObject o = ok();
        o.addProperty("messagesUnseen", unseenMessages(user));
        return Resp.json(o);
    }

    Resp notifier(Req r) {
        JsonObject n = new JsonObject();
        n.addProperty("endpoint", r.path);
        n.add("body", JsonParser.parseString(r.text().isBlank() ? "{}" : r.text()));
        n.addProperty("date", now());
        arr("notifications").add(n);
        return Resp.json(ok());
    }

    // ====================================================================== contacts and modals

    JsonObject contactOf(JsonObject u, JsonObject kid) {
        JsonObject o = new JsonObject();
        int role = num(u, "role");
        o.addProperty("id", num(u, "id"));
        o.addProperty("active", num(u, "active"));
        o.addProperty("name", str(u, "name"));
        o.addProperty("lastname", str(u, "lastname"));
        o.addProperty("email", str(u, "email"));
        o.addProperty("photo", str(u, "photo") == null ? "" : str(u, "photo"));
        o.addProperty("charge", role == 7 ? roleName(7) : str(u, "charge"));
        o.addProperty("cellphone", str(u, "cellphone") == null ? "" : str(u, "cellphone"));
        o.addProperty("relation", role == 7 ? str(u, "relation") : str(u, "charge"));
        JsonObject ro = new JsonObject();
        ro.addProperty("id", role);
        ro.addProperty("name", roleName(role));
        ro.addProperty("charge", role == 7 ? roleName(7) : str(u, "charge"));
        ro.addProperty("role", role);
        o.add("role", ro);
        if (kid != null) {
            JsonObject pv = new JsonObject();
            pv.addProperty("kid_id", num(kid, "id"));
            pv.addProperty("user_id", num(u, "id"));
            o.add("pivot", pv);
        }
        return o;
    }

    Resp contacts(Req r, String daycare, String locText) {
        int loc = toInt(locText, 0);
        Set<Integer> roles = new HashSet<>(idsIn(r.q("roles") == null ? "1,2,3,4,7,10,11" : r.q("roles")));
        JsonArray a = new JsonArray();
        for (JsonObject u : staffOfLocation(loc)) if (roles.contains(num(u, "role"))) a.add(contactOf(u, null));
        if (roles.contains(7)) for (JsonObject[] pk : parentPivots(loc)) a.add(contactOf(pk[0], pk[1]));
        JsonObject o = new JsonObject();
        o.add("users", a);
        return Resp.json(o);
    }

    Resp oneUser(String id) {
        JsonObject u = byId("users", id);
        if (u == null) return Resp.error(404, "no such user");
        JsonObject c = contactOf(u, null);
        c.addProperty("role", num(u, "role"));
        JsonObject o = new JsonObject();
        o.add("user", c);
        return Resp.json(o);
    }

    Resp modal(String id) {
        JsonObject u = byId("users", id);
        if (u == null || !u.has("modal") || u.getAsJsonObject("modal").has("ended")) return Resp.json("[]");
        JsonObject md = u.getAsJsonObject("modal"), o = new JsonObject();
        o.addProperty("url", str(md, "url"));
        o.addProperty("external", str(md, "external"));
        return Resp.json(o);
    }

    /** Enrolment page of the user's location; countKids = the kids enrolled there. */
    Resp enrollment(String id) {
        JsonObject u = byId("users", id);
        if (u == null || num(u, "role") == 7 || ints(u, "locations").isEmpty()) return Resp.json("[]");
        int loc = ints(u, "locations").get(0);
        JsonObject l = byId("locations", loc);
        JsonObject o = new JsonObject();
        o.addProperty("urlReturn", "https://helper.school.example/inscripcion?d=" + num(l, "daycare") + "&l=" + loc + "&u=" + id);
        o.addProperty("countKids", String.valueOf(kidsOfLocation(loc).size()));
        return Resp.json(o);
    }

    Resp endPoll(String id) {
        JsonObject u = byId("users", id);
        if (u == null) return Resp.error(404, "no such user");
        if (u.has("modal")) u.getAsJsonObject("modal").addProperty("ended", now());
        return Resp.json(ok());
    }

    Resp userInfo(String id) {
        JsonObject u = byId("users", id);
        if (u == null) return Resp.error(404, "no such user");
        JsonObject o = new JsonObject();
        o.addProperty("id", num(u, "id"));
        o.addProperty("name", str(u, "name"));
        o.addProperty("lastname", str(u, "lastname"));
        o.addProperty("photo", str(u, "photo"));
        return Resp.json(o);
    }

    Resp refreshFcm(Req r) {
        JsonObject b = r.json();
        String token = str(b, "token");
        if (token == null) return Resp.error(400, "token missing");
        JsonArray all = arr("devices");
        for (int i = all.size() - 1; i >= 0; i--) if (token.equals(str(all.get(i).getAsJsonObject(), "token"))) all.remove(i);
        JsonObject d = b.deepCopy();
        d.addProperty("host", r.host);
        d.addProperty("date", now());
        all.add(d);
        return Resp.json(ok());
    }

    Resp saveLog(Req r) {
        JsonElement e = JsonParser.parseString(r.text().isBlank() ? "[]" : r.text());
        int n = 0;
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) { arr("logs").add(x); n++; }
        else { arr("logs").add(e); n++; }
        JsonObject o = ok();
        o.addProperty("saved", n);
        return Resp.json(o);
    }

    /** The web pages the app opens in a WebView (COVID test, activities): a page naming what was asked. */
    Resp page(Req r) {
        String title = r.host.startsWith("testcovid") ? "Prueba COVID" : "Actividades";
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + r.host + r.path + "</p></body></html>";
        return Resp.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ====================================================================== reports history

    List<JsonObject> resultsOfKid(String kid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr("reportResults")) if (kid.equals(str(e.getAsJsonObject(), "kid"))) out.add(e.getAsJsonObject());
        return out;
    }

    Resp resultMonths(Req r) {
        String kid = r.q("kid_id");
        int user = toInt(r.q("user_id"), 0);
        if (kid == null) return Resp.error(400, "kid_id missing");
        TreeMap<String, TreeMap<Integer, Boolean>> months = new TreeMap<>(Collections.reverseOrder());
        for (JsonObject x : resultsOfKid(kid)) {
            String d = str(x, "date");
            boolean seen = has("reportSeen", "key", user + "|" + kid + "|" + d, "key", user + "|" + kid + "|" + d);
            months.computeIfAbsent(d.substring(0, 7), k -> new TreeMap<>(Collections.reverseOrder())).put(toInt(d.substring(8, 10), 0), seen);
        }
        JsonArray a = new JsonArray();
        for (Map.Entry<String, TreeMap<Integer, Boolean>> e : months.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("r_year", toInt(e.getKey().substring(0, 4), 0));
            o.addProperty("r_month", toInt(e.getKey().substring(5, 7), 0));
            JsonArray days = new JsonArray();
            for (Map.Entry<Integer, Boolean> d : e.getValue().entrySet()) {
                JsonObject x = new JsonObject();
                x.addProperty("r_day", d.getKey());
                x.addProperty("seen", d.getValue() ? 1 : 0);
                days.add(x);
            }
            o.add("days", days);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("months", a);
        return Resp.json(o);
    }

    Resp resultsOfDay(Req r, int me) {
        String kid = r.q("kid_id");
        int y = toInt(r.q("r_year"), 0), mo = toInt(r.q("r_month"), 0), day = toInt(r.q("r_day"), 0);
        int user = toInt(r.q("user_id"), me);
        if (kid == null) return Resp.error(400, "kid_id missing");
        String prefix = String.format("%04d-%02d", y, mo);
        // the day asked, or without a day the last day of that month with results
        String date = day > 0 ? prefix + String.format("-%02d", day) : null;
        if (date == null) for (JsonObject x : resultsOfKid(kid))
            if (str(x, "date").startsWith(prefix) && (date == null || str(x, "date").compareTo(date) > 0)) date = str(x, "date");
        LinkedHashMap<Integer, JsonObject> reports = new LinkedHashMap<>();
        JsonArray result = new JsonArray();
        if (date != null) {
            Map<String, String> values = new HashMap<>();
            for (JsonObject x : resultsOfKid(kid))
                if (str(x, "date").equals(date)) values.put(num(x, "report") + "/" + num(x, "subreport") + "/" + num(x, "optionn"), str(x, "value"));
            for (JsonElement te : arr("reports")) {
                JsonObject t = te.getAsJsonObject();
                for (JsonElement se : t.getAsJsonArray("subreports")) {
                    JsonObject s = se.getAsJsonObject();
                    JsonArray opts = new JsonArray();
                    boolean any = false;
                    for (JsonElement oe : s.getAsJsonArray("options")) {
                        JsonObject op = oe.getAsJsonObject();
                        String v = values.get(num(t, "id") + "/" + num(s, "id") + "/" + num(op, "id"));
                        if (v != null) any = true;
                        JsonObject row = new JsonObject(), rep = new JsonObject(), sub = new JsonObject(), opt = new JsonObject();
                        rep.addProperty("id", num(t, "id"));
                        sub.addProperty("id", num(s, "id"));
                        sub.addProperty("name", str(s, "name_subreport"));
                        sub.addProperty("position", num(s, "position_subreport"));
                        opt.addProperty("id", num(op, "id"));
                        opt.addProperty("position", num(op, "position"));
                        opt.addProperty("name", str(op, "name"));
                        opt.addProperty("type", str(op, "type"));
                        opt.addProperty("icon", str(op, "icon") == null ? "" : str(op, "icon"));
                        opt.addProperty("icon_on", str(op, "icon_on") == null ? "" : str(op, "icon_on"));
                        row.add("report", rep);
                        row.add("subreport", sub);
                        row.add("optionn", opt);
                        if ("edittext".equals(str(op, "type"))) row.addProperty("value", v == null ? "" : v);
                        else row.addProperty("value", "true".equalsIgnoreCase(v) || "1".equals(v));
                        opts.add(row);
                    }
                    if (any) {
                        result.add(opts);
                        JsonObject rp = new JsonObject();
                        rp.addProperty("id", num(t, "id"));
                        rp.addProperty("name", str(t, "name_report"));
                        rp.addProperty("colour", str(t, "colour"));
                        rp.addProperty("colourDark", str(t, "colourDark"));
                        reports.put(num(t, "id"), rp);
                    }
                }
            }
            String key = user + "|" + kid + "|" + date;
            if (!has("reportSeen", "key", key, "key", key)) {
                JsonObject s = new JsonObject();
                s.addProperty("key", key);
                arr("reportSeen").add(s);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        JsonArray ra = new JsonArray();
        for (JsonObject x : reports.values()) ra.add(x);
        o.add("reports", ra);
        o.add("result", result);
        return Resp.json(o);
    }

    // ====================================================================== memories

    List<JsonObject> memoriesOf(int kid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr("memories")) if (ints(e.getAsJsonObject(), "kids").contains(kid)) out.add(e.getAsJsonObject());
        out.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
        return out;
    }

    JsonObject memoryRow(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", num(m, "id"));
        o.addProperty("type", str(m, "type"));
        o.addProperty("caption", str(m, "caption"));
        o.addProperty("date", str(m, "date"));
        o.add("photos", m.getAsJsonArray("photos").deepCopy());
        JsonArray kids = new JsonArray();
        for (int k : ints(m, "kids")) {
            JsonObject x = new JsonObject();
            x.addProperty("id", String.valueOf(k));
            kids.add(x);
        }
        o.add("kids", kids);
        return o;
    }

    Resp albums(String kidText) {
        int kid = toInt(kidText, -1);
        LinkedHashMap<String, JsonObject> al = new LinkedHashMap<>();
        for (JsonObject m : memoriesOf(kid)) {
            String ym = str(m, "date").substring(0, 7);
            JsonObject a = al.get(ym);
            if (a == null) {
                a = new JsonObject();
                a.addProperty("year", toInt(ym.substring(0, 4), 0));
                a.addProperty("month", toInt(ym.substring(5, 7), 0));
                a.addProperty("counter", 0);
                a.addProperty("albumCover", str(m.getAsJsonArray("photos").get(0).getAsJsonObject(), "thumbnail"));
                al.put(ym, a);
            }
            a.addProperty("counter", num(a, "counter") + 1);
        }
        JsonArray arr = new JsonArray();
        for (JsonObject a : al.values()) arr.add(a);
        JsonObject o = new JsonObject();
        o.add("albums", arr);
        return Resp.json(o);
    }

    Resp page(List<JsonObject> list, int skip, int take) {
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, skip); i < list.size() && i < skip + take; i++) a.add(memoryRow(list.get(i)));
        JsonObject o = new JsonObject();
        o.add("memories", a);
        return Resp.json(o);
    }

    Resp photosByDate(Req r) {
        String cc = r.q("cc");
        JsonObject kid = null;
        for (JsonElement e : arr("kids")) if (cc != null && cc.equals(str(e.getAsJsonObject(), "cc"))) kid = e.getAsJsonObject();
        if (kid == null) return Resp.error(404, "no such kid");
        String prefix = String.format("%04d-%02d", toInt(r.q("year"), 0), toInt(r.q("month"), 0));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : memoriesOf(num(kid, "id"))) if (str(m, "date").startsWith(prefix)) list.add(m);
        return page(list, toInt(r.q("skip"), 0), 25);
    }

    Resp memoriesOfKid(Req r) {
        return page(memoriesOf(toInt(r.q("kid-id"), -1)), toInt(r.q("skip"), 0), toInt(r.q("take"), 25));
    }

    // ====================================================================== Firestore

    Resp firestore(Req r) {
        if (!r.method.equals("POST")) return Resp.error(405, "POST only");
        JsonObject b = r.json();
        switch (r.path) {
            case "/v1/get": return Resp.json(fs.get(b.get("path").getAsString()));
            case "/v1/query": return Resp.json(fs.query(b));
            case "/v1/set":
                fs.set(b.get("path").getAsString(), data(b), b.has("merge") && b.get("merge").getAsBoolean());
                afterWrites();
                return Resp.json("{}");
            case "/v1/update":
                if (!fs.update(b.get("path").getAsString(), data(b))) return Resp.json(404, "{\"error\":\"NOT_FOUND\"}");
                afterWrites();
                return Resp.json("{}");
            case "/v1/add": {
                String path = fs.add(b.get("collection").getAsString(), data(b));
                afterWrites();
                JsonObject o = new JsonObject();
                o.addProperty("id", Fs.idOf(path));
                o.addProperty("path", path);
                return Resp.json(o);
            }
            case "/v1/delete":
                fs.delete(b.get("path").getAsString());
                afterWrites();
                return Resp.json("{}");
            case "/v1/batch": {
                JsonArray writes = b.getAsJsonArray("writes");
                for (JsonElement we : writes) {
                    JsonObject w = we.getAsJsonObject();
                    String op = w.get("op").getAsString(), path = w.get("path").getAsString();
                    if (op.equals("update") && !fs.docs.containsKey(Fs.clean(path))) return Resp.json(404, "{\"error\":\"NOT_FOUND\"}");
                }
                for (JsonElement we : writes) {
                    JsonObject w = we.getAsJsonObject();
                    String op = w.get("op").getAsString(), path = w.get("path").getAsString();
                    if (op.equals("set")) fs.set(path, data(w), w.has("merge") && w.get("merge").getAsBoolean());
                    else if (op.equals("update")) fs.update(path, data(w));
                    else if (op.equals("delete")) fs.delete(path);
                }
                afterWrites();
                return Resp.json("{}");
            }
            // Clients learn of changes only by polling this counter; there are no snapshot
            // listeners such as Firestore offers.
            case "/v1/version": {
                JsonObject o = new JsonObject();
                o.addProperty("version", fs.version);
                return Resp.json(o);
            }
            case "/admin/reset":
                try {
                    load();
                } catch (Exception e) {
                    return Resp.error(500, "reset failed: " + e);
                }
                return Resp.json(ok());
            case "/admin/dump": return Resp.json(dump(b));
            case "/admin/put": return put(b);
        }
        return Resp.error(404, "no such endpoint " + r.path);
    }

    static JsonObject data(JsonObject b) {
        return b.has("data") && b.get("data").isJsonObject() ? b.getAsJsonObject("data") : new JsonObject();
    }

    /** What the real back end does after Firestore writes: Messages fan out into Inbox, Badges follow the Inbox. */
    void afterWrites() {
        for (int round = 0; round < 10; round++) {
            Set<String> paths = fs.takeWritten();
            if (paths.isEmpty()) return;
            boolean inboxTouched = false;
            for (String p : paths) {
                if (Fs.parentOf(p).equals("Messages/v1/dataBeta")) {
                    fanOut(p);
                    inboxTouched = true;
                }
                if (Fs.parentOf(p).equals("Inbox/v1/dataBeta")) inboxTouched = true;
            }
            if (inboxTouched || round == 0) recountBadges();
        }
    }

    void fanOut(String msgPath) {
        JsonObject msg = fs.docs.get(msgPath);
        if (msg == null || fanned.contains(msgPath) || num(msg, "status") != 1) return;
        if (msg.has("autoInbox") && !msg.get("autoInbox").getAsBoolean()) return;
        fanned.add(msgPath);
        JsonObject msgRef = Fs.ref(msgPath);
        JsonElement rootRef = Fs.isRef(msg.get("mainReference")) ? msg.get("mainReference") : msgRef;
        JsonObject nowTs = Fs.timestamp(System.currentTimeMillis());
        String title = str(msg, "title") == null ? "" : str(msg, "title");
        String desc = str(msg, "description") == null ? "" : str(msg, "description");
        List<Integer> recipients = new ArrayList<>();
        if (msg.has("idToSend")) for (JsonElement e : msg.getAsJsonArray("idToSend")) {
            int id = toInt(e.getAsString(), -1);
            if (id >= 0 && !recipients.contains(id)) recipients.add(id);
        }
        JsonArray chain = new JsonArray();
        chain.add(rootRef.deepCopy());
        if (rootRef != msgRef) chain.add(msgRef);
        for (int rcv : recipients) {
            String existing = null;
            for (String p : fs.docsOf("Inbox/v1/dataBeta")) {
                JsonObject d = fs.docs.get(p);
                if (num(d, "idReceiver") == rcv && Fs.same(d.get("mainMsg"), rootRef)) existing = p;
            }
            if (existing != null && rootRef != msgRef) {
                JsonObject d = fs.docs.get(existing);
                JsonArray ids = d.has("idMsg") && d.get("idMsg").isJsonArray() ? d.getAsJsonArray("idMsg").deepCopy() : new JsonArray();
                ids.add(msgRef);
                JsonObject upd = new JsonObject();
                upd.add("idMsg", ids);
                upd.addProperty("seen", false);
                upd.addProperty("status", 1);
                upd.add("updated", nowTs);
                upd.add("idSender", msg.get("idSender"));
                upd.addProperty("fullName", nz(str(msg, "fullName")));
                upd.addProperty("description", desc.length() > 50 ? desc.substring(0, 50) : desc);
                upd.addProperty("photo", nz(str(msg, "photo")));
                if (msg.has("voice")) upd.add("voice", msg.get("voice"));
                fs.update(existing, upd);
                continue;
            }
            JsonObject in = new JsonObject();
            in.add("mainMsg", rootRef.deepCopy());
            in.add("idMsg", chain.deepCopy());
            in.add("idSender", msg.get("idSender"));
            in.addProperty("fullName", nz(str(msg, "fullName")));
            in.addProperty("title", title.length() > 50 ? title.substring(0, 50) : title);
            in.addProperty("description", desc.length() > 50 ? desc.substring(0, 50) : desc);
            in.add("location_id", msg.get("location_id"));
            in.addProperty("seen", false);
            in.addProperty("status", 1);
            in.addProperty("photo", nz(str(msg, "photo")));
            in.add("hasAttach", msg.has("hasAttach") ? msg.get("hasAttach") : new JsonPrimitive(false));
            in.add("hasAudit", msg.has("hasAudit") ? msg.get("hasAudit") : new JsonPrimitive(false));
            in.add("created", msg.has("created") ? msg.get("created") : nowTs);
            in.add("updated", nowTs);
            in.addProperty("createdFrom", nz(str(msg, "createdFrom")));
            if (msg.has("voice")) in.add("voice", msg.get("voice"));
            in.addProperty("idReceiver", rcv);
            fs.add("Inbox/v1/dataBeta", in);
        }
        JsonObject upd = new JsonObject();
        upd.add("idMsg", chain.deepCopy());
        upd.add("mainMsg", rootRef.deepCopy());
        fs.update(msgPath, upd);
        if (rootRef != msgRef) {
            String rootPath = Fs.refPath(rootRef);
            JsonObject root = fs.docs.get(rootPath);
            if (root != null) {
                JsonArray ids = root.has("idMsg") && root.get("idMsg").isJsonArray() ? root.getAsJsonArray("idMsg").deepCopy() : new JsonArray();
                ids.add(msgRef);
                JsonObject ru = new JsonObject();
                ru.add("idMsg", ids);
                ru.add("updated", nowTs);
                fs.update(rootPath, ru);
            }
        }
    }

    void recountBadges() {
        Set<Integer> users = new LinkedHashSet<>();
        for (JsonElement u : arr("users")) if (num(u.getAsJsonObject(), "role") != 7) users.add(num(u.getAsJsonObject(), "id"));
        for (String p : fs.docsOf("Inbox/v1/dataBeta")) users.add(num(fs.docs.get(p), "idReceiver"));
        for (int u : users) {
            int n = unseenMessages(u);
            JsonObject cur = fs.docs.get("Badges/" + u);
            if (cur != null && cur.has("messagesUnseen") && num(cur, "messagesUnseen") == n) continue;
            JsonObject b = new JsonObject();
            b.addProperty("messagesUnseen", n);
            fs.set("Badges/" + u, b, true);
        }
    }

    // ====================================================================== admin

    JsonElement dump(JsonObject b) {
        String what = str(b, "what");
        if (what == null || what.equals("all")) {
            JsonObject o = db.deepCopy();
            o.remove("blobs");
            o.remove("firestore");
            return o;
        }
        if (what.equals("firestore")) {
            if (b.has("path")) return fs.get(str(b, "path"));
            JsonObject q = new JsonObject();
            q.addProperty("collection", b.has("collection") ? str(b, "collection") : "");
            if (b.has("filters")) q.add("filters", b.get("filters"));
            if (!b.has("collection")) {
                JsonObject all = new JsonObject();
                for (Map.Entry<String, JsonObject> e : fs.docs.entrySet()) all.add(e.getKey(), e.getValue());
                return all;
            }
            return fs.query(q);
        }
        if (what.equals("blobs")) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, Blob> e : new TreeMap<>(blobs).entrySet()) {
                JsonObject x = new JsonObject();
                x.addProperty("type", e.getValue().type);
                x.addProperty("size", e.getValue().data.length);
                x.addProperty("md5", md5(e.getValue().data));
                o.add("https://" + e.getKey(), x);
            }
            return o;
        }
        if (what.equals("tokens")) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, Integer> e : tokens.entrySet()) o.addProperty(e.getKey(), e.getValue());
            return o;
        }
        if (db.has(what)) return db.get(what).deepCopy();
        JsonObject o = new JsonObject();
        o.addProperty("error", "unknown: " + what);
        return o;
    }

    /** {"table":"users","row":{...}} replaces (or adds) the row with that id; {"path":"Coll/doc","data":{...},"merge":bool} sets a document. */
    Resp put(JsonObject b) {
        if (b.has("path")) {
            fs.set(str(b, "path"), seedValues(data(b)).getAsJsonObject(), b.has("merge") && b.get("merge").getAsBoolean());
            afterWrites();
            return Resp.json(ok());
        }
        String table = str(b, "table");
        if (table == null || !b.has("row")) return Resp.error(400, "table and row, or path and data");
        if (!db.has(table)) db.add(table, new JsonArray());
        JsonObject row = b.getAsJsonObject("row");
        JsonArray all = arr(table);
        if (row.has("id")) for (int i = all.size() - 1; i >= 0; i--)
            if (str(row, "id").equals(str(all.get(i).getAsJsonObject(), "id"))) all.remove(i);
        all.add(row);
        syncEntitiesToFirestore();
        afterWrites();
        return Resp.json(ok());
    }

    static String md5(byte[] d) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(d)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ====================================================================== S3 (the AWS SDK's object PUTs)

    Resp s3(Req r) throws Exception {
        String h = r.host, bucket, key;
        int i = h.indexOf(".s3");
        if (i > 0) {
            bucket = h.substring(0, i);
            key = r.path.substring(1);
        } else {
            String p = r.path.substring(1);
            int j = p.indexOf('/');
            bucket = j < 0 ? p : p.substring(0, j);
            key = j < 0 ? "" : p.substring(j + 1);
        }
        key = java.net.URLDecoder.decode(key.replace("+", "%2B"), StandardCharsets.UTF_8);
        String canon = bucket + ".s3.amazonaws.com/" + key;
        String uploadId = r.q("uploadId");
        switch (r.method) {
            case "PUT": {
                byte[] data = decodeChunked(r);
                Resp resp = Resp.bytes("application/xml", new byte[0]);
                resp.headers.put("ETag", "\"" + md5(data) + "\"");
                if (uploadId != null) {
                    Map<Integer, byte[]> parts = s3Uploads.get(uploadId);
                    if (parts == null) return s3Error(404, "NoSuchUpload");
                    // A part PUT without partNumber is stored as part 1 instead of being refused,
                    // as S3 refuses an UploadPart without a part number; a repeated part number
                    // replaces the earlier bytes, as it does in S3.
                    parts.put(toInt(r.q("partNumber"), 1), data);
                } else {
                    String type = r.header("Content-Type");
                    blobs.put(canon, new Blob(type == null ? guessType(key) : type, data));
                }
                return resp;
            }
            case "POST": {
                if (r.query.containsKey("uploads")) {
                    String id = UUID.randomUUID().toString();
                    // The Content-Type sent when the upload starts is not kept: the finished
                    // object's type comes from the key's extension through guessType, unlike S3,
                    // which gives the object the type named at this step.
                    s3Uploads.put(id, new TreeMap<>());
                    return Resp.bytes("application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><InitiateMultipartUploadResult><Bucket>" + bucket
                            + "</Bucket><Key>" + key + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>").getBytes(StandardCharsets.UTF_8));
                }
                if (uploadId != null) {
                    // The request body's list of parts and ETags is never read: every part
                    // uploaded so far is joined in part-number order, which the TreeMap keeps,
                    // whereas S3 builds the object from only the listed parts and rejects a list
                    // whose ETags do not match.
                    Map<Integer, byte[]> parts = s3Uploads.remove(uploadId);
                    if (parts == null) return s3Error(404, "NoSuchUpload");
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    for (byte[] part : parts.values()) all.write(part);
                    blobs.put(canon, new Blob(guessType(key), all.toByteArray()));
                    // The ETag is the MD5 of the whole object followed by "-" and the part count;
                    // S3's multipart ETag is the MD5 of the parts' concatenated binary MD5s
                    // followed by the count, so the two differ for the same bytes.
                    String etag = md5(all.toByteArray()) + "-" + parts.size();
                    return Resp.bytes("application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CompleteMultipartUploadResult><Location>https://" + canon
                            + "</Location><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><ETag>&quot;" + etag + "&quot;</ETag></CompleteMultipartUploadResult>")
                            .getBytes(StandardCharsets.UTF_8));
                }
                return s3Error(400, "InvalidRequest");
            }
            case "DELETE":
                // Aborting an unknown upload id also answers 204 here, unlike S3, which answers
                // 404 NoSuchUpload; deleting a missing key answers 204 in both.
                if (uploadId != null) s3Uploads.remove(uploadId);
                else blobs.remove(canon);
                Resp d = Resp.bytes("application/xml", new byte[0]);
                d.status = 204;
                return d;
            case "GET":
            case "HEAD": {
                Blob b = blobs.get(canon);
                if (b == null) return s3Error(404, "NoSuchKey");
                // No Range header is read, so a ranged GET gets the whole object, unlike S3, which
                // answers 206 with only the bytes asked for.
                Resp g = Resp.bytes(b.type, b.data);
                g.headers.put("ETag", "\"" + md5(b.data) + "\"");
                return g;
            }
        }
        return s3Error(405, "MethodNotAllowed");
    }

    static Resp s3Error(int status, String code) {
        Resp r = Resp.bytes("application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
        r.status = status;
        return r;
    }

    /** The SDK signs object bodies in aws-chunked form ("size;chunk-signature=...\r\n data \r\n" ... "0;...\r\n\r\n"). */
    static byte[] decodeChunked(Req r) {
        String sha = r.header("x-amz-content-sha256"), enc = r.header("Content-Encoding");
        boolean chunked = (sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"));
        if (!chunked) return r.body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = r.body;
        int pos = 0;
        while (pos < b.length) {
            int eol = Req.indexOf(b, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (eol < 0) break;
            String head = new String(b, pos, eol - pos, StandardCharsets.ISO_8859_1);
            int semi = head.indexOf(';');
            int size = Integer.parseInt((semi < 0 ? head : head.substring(0, semi)).trim(), 16);
            // Chunk signatures are never checked, and anything after the zero-length chunk, such
            // as trailing checksum headers, is dropped, whereas S3 verifies each chunk's signature
            // and any trailing checksum.
            if (size == 0) break;
            out.write(b, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }
}
