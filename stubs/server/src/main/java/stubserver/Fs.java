package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The document store that stands for Firestore: documents by path ("Coll/doc[/Sub/doc...]"), values as JSON
 * with the tagged objects of the wire protocol (timestamp, ref, and the write-only sentinels), queries with
 * the filters and orderings the app uses, and a version counter that grows on every write.
 */
public class Fs {
    public final TreeMap<String, JsonObject> docs = new TreeMap<>();
    public long version = 0;
    /** Paths written since the last call of {@link #takeWritten()} (for the server's after-write logic). */
    private final Set<String> written = new LinkedHashSet<>();
    private static final SecureRandom RND = new SecureRandom();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static String newId() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 20; i++) b.append(ID_CHARS.charAt(RND.nextInt(ID_CHARS.length())));
        return b.toString();
    }

    public static String parentOf(String docPath) {
        int i = docPath.lastIndexOf('/');
        return i < 0 ? "" : docPath.substring(0, i);
    }

    public static String idOf(String docPath) {
        return docPath.substring(docPath.lastIndexOf('/') + 1);
    }

    static String clean(String p) {
        p = p.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    public Set<String> takeWritten() {
        Set<String> s = new LinkedHashSet<>(written);
        written.clear();
        return s;
    }

    // ---------------------------------------------------------------- values

    public static JsonObject timestamp(long millis) {
        JsonObject t = new JsonObject();
        t.addProperty("__type", "timestamp");
        t.addProperty("seconds", Math.floorDiv(millis, 1000));
        t.addProperty("nanos", (int) Math.floorMod(millis, 1000) * 1_000_000);
        return t;
    }

    public static JsonObject ref(String path) {
        JsonObject r = new JsonObject();
        r.addProperty("__type", "ref");
        r.addProperty("path", path);
        return r;
    }

    static String tag(JsonElement e) {
        if (e != null && e.isJsonObject() && e.getAsJsonObject().has("__type"))
            return e.getAsJsonObject().get("__type").getAsString();
        return null;
    }

    public static boolean isRef(JsonElement e) { return "ref".equals(tag(e)); }

    public static String refPath(JsonElement e) { return isRef(e) ? e.getAsJsonObject().get("path").getAsString() : null; }

    /** Firestore's order of value types: null, boolean, number, timestamp, string, reference, array, map. */
    static int typeRank(JsonElement e) {
        if (e == null || e.isJsonNull()) return 0;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return 1;
            if (p.isNumber()) return 2;
            return 4;
        }
        String t = tag(e);
        if ("timestamp".equals(t)) return 3;
        if ("ref".equals(t)) return 5;
        if (e.isJsonArray()) return 6;
        return 7;
    }

    static double tsValue(JsonElement e) {
        JsonObject o = e.getAsJsonObject();
        return o.get("seconds").getAsDouble() + (o.has("nanos") ? o.get("nanos").getAsDouble() / 1e9 : 0);
    }

    public static int compare(JsonElement a, JsonElement b) {
        int ra = typeRank(a), rb = typeRank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 0: return 0;
            case 1: return Boolean.compare(a.getAsBoolean(), b.getAsBoolean());
            case 2: return Double.compare(a.getAsDouble(), b.getAsDouble());
            case 3: return Double.compare(tsValue(a), tsValue(b));
            case 4: return a.getAsString().compareTo(b.getAsString());
            case 5: return refPath(a).compareTo(refPath(b));
            case 6: {
                JsonArray x = a.getAsJsonArray(), y = b.getAsJsonArray();
                for (int i = 0; i < Math.min(x.size(), y.size()); i++) {
                    int c = compare(x.get(i), y.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(x.size(), y.size());
            }
            default: return a.toString().compareTo(b.toString());
        }
    }

    public static boolean same(JsonElement a, JsonElement b) {
        int ra = typeRank(a), rb = typeRank(b);
        if (ra != rb) return false;
        if (ra == 6) {
            JsonArray x = a.getAsJsonArray(), y = b.getAsJsonArray();
            if (x.size() != y.size()) return false;
            for (int i = 0; i < x.size(); i++) if (!same(x.get(i), y.get(i))) return false;
            return true;
        }
        if (ra == 7) return a.equals(b);
        return compare(a, b) == 0;
    }

    /** Value at a dotted field path, or null when absent. */
    public static JsonElement field(JsonObject data, String path) {
        JsonElement cur = data;
        for (String part : path.split("\\.")) {
            if (cur == null || !cur.isJsonObject() || tag(cur) != null) return null;
            cur = cur.getAsJsonObject().get(part);
        }
        return cur;
    }

    // ---------------------------------------------------------------- reads

    public JsonObject get(String path) {
        path = clean(path);
        JsonObject d = docs.get(path);
        JsonObject r = new JsonObject();
        r.addProperty("exists", d != null);
        r.addProperty("id", idOf(path));
        r.addProperty("path", path);
        r.add("data", d == null ? JsonNull.INSTANCE : d.deepCopy());
        return r;
    }

    public List<String> docsOf(String collection) {
        collection = clean(collection);
        List<String> out = new ArrayList<>();
        for (String p : docs.keySet()) if (parentOf(p).equals(collection)) out.add(p);
        return out;
    }

    static boolean matches(JsonObject data, JsonObject f) {
        String op = f.get("op").getAsString();
        JsonElement v = f.get("value");
        JsonElement x = field(data, f.get("field").getAsString());
        switch (op) {
            case "==": return x != null && same(x, v);
            case "!=": return x != null && !x.isJsonNull() && !same(x, v);
            case "<": return x != null && typeRank(x) == typeRank(v) && compare(x, v) < 0;
            case "<=": return x != null && typeRank(x) == typeRank(v) && compare(x, v) <= 0;
            case ">": return x != null && typeRank(x) == typeRank(v) && compare(x, v) > 0;
            case ">=": return x != null && typeRank(x) == typeRank(v) && compare(x, v) >= 0;
            case "array-contains":
                if (x == null || !x.isJsonArray()) return false;
                for (JsonElement e : x.getAsJsonArray()) if (same(e, v)) return true;
                return false;
            case "array-contains-any":
                if (x == null || !x.isJsonArray() || v == null || !v.isJsonArray()) return false;
                for (JsonElement e : x.getAsJsonArray()) for (JsonElement w : v.getAsJsonArray()) if (same(e, w)) return true;
                return false;
            case "in":
                if (x == null || v == null || !v.isJsonArray()) return false;
                for (JsonElement w : v.getAsJsonArray()) if (same(x, w)) return true;
                return false;
            case "not-in":
                if (x == null || x.isJsonNull() || v == null || !v.isJsonArray()) return false;
                for (JsonElement w : v.getAsJsonArray()) if (same(x, w)) return false;
                return true;
            default: throw new IllegalArgumentException("unknown op " + op);
        }
    }

    public JsonObject query(JsonObject q) {
        String coll = clean(q.get("collection").getAsString());
        JsonArray filters = q.has("filters") && q.get("filters").isJsonArray() ? q.getAsJsonArray("filters") : new JsonArray();
        JsonArray orderBy = q.has("orderBy") && q.get("orderBy").isJsonArray() ? q.getAsJsonArray("orderBy") : new JsonArray();
        List<String> hits = new ArrayList<>();
        for (String p : docsOf(coll)) {
            JsonObject d = docs.get(p);
            boolean ok = true;
            for (JsonElement f : filters) if (!matches(d, f.getAsJsonObject())) { ok = false; break; }
            for (JsonElement o : orderBy) if (field(d, o.getAsJsonObject().get("field").getAsString()) == null) { ok = false; break; }
            if (ok) hits.add(p);
        }
        Comparator<String> cmp = (a, b) -> {
            for (JsonElement o : orderBy) {
                String fld = o.getAsJsonObject().get("field").getAsString();
                boolean desc = o.getAsJsonObject().has("direction") && "DESCENDING".equals(o.getAsJsonObject().get("direction").getAsString());
                int c = compare(field(docs.get(a), fld), field(docs.get(b), fld));
                if (c != 0) return desc ? -c : c;
            }
            return a.compareTo(b);
        };
        hits.sort(cmp);
        if (q.has("limit") && !q.get("limit").isJsonNull()) {
            int lim = q.get("limit").getAsInt();
            if (hits.size() > lim) hits = hits.subList(0, lim);
        }
        JsonArray arr = new JsonArray();
        for (String p : hits) {
            JsonObject o = new JsonObject();
            o.addProperty("id", idOf(p));
            o.addProperty("path", p);
            o.add("data", docs.get(p).deepCopy());
            arr.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("docs", arr);
        return r;
    }

    // ---------------------------------------------------------------- writes

    /** Resolves a written value against the old one: sentinels become stored values; DELETE marks removal. */
    static final JsonElement DELETE = new JsonPrimitive("\u0000delete");

    static JsonElement resolve(JsonElement v, JsonElement old) {
        String t = tag(v);
        if (t == null) {
            if (v != null && v.isJsonObject()) {
                JsonObject out = new JsonObject();
                for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet()) {
                    JsonElement r = resolve(e.getValue(), null);
                    if (r != DELETE) out.add(e.getKey(), r);
                }
                return out;
            }
            if (v != null && v.isJsonArray()) {
                JsonArray out = new JsonArray();
                for (JsonElement e : v.getAsJsonArray()) out.add(resolve(e, null));
                return out;
            }
            return v == null ? JsonNull.INSTANCE : v.deepCopy();
        }
        JsonObject o = v.getAsJsonObject();
        switch (t) {
            case "serverTimestamp": return timestamp(System.currentTimeMillis());
            case "delete": return DELETE;
            case "arrayUnion": {
                JsonArray out = old != null && old.isJsonArray() ? old.getAsJsonArray().deepCopy() : new JsonArray();
                for (JsonElement e : o.getAsJsonArray("values")) {
                    boolean has = false;
                    for (JsonElement x : out) if (same(x, e)) { has = true; break; }
                    if (!has) out.add(e.deepCopy());
                }
                return out;
            }
            case "arrayRemove": {
                JsonArray out = new JsonArray();
                if (old != null && old.isJsonArray()) for (JsonElement x : old.getAsJsonArray()) {
                    boolean rm = false;
                    for (JsonElement e : o.getAsJsonArray("values")) if (same(x, e)) { rm = true; break; }
                    if (!rm) out.add(x);
                }
                return out;
            }
            case "increment": {
                JsonPrimitive by = o.get("by").getAsJsonPrimitive();
                boolean oldNum = old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber();
                boolean integral = isIntegral(by) && (!oldNum || isIntegral(old.getAsJsonPrimitive()));
                if (integral) return new JsonPrimitive((oldNum ? old.getAsLong() : 0L) + by.getAsLong());
                return new JsonPrimitive((oldNum ? old.getAsDouble() : 0.0) + by.getAsDouble());
            }
            default: return v.deepCopy(); // timestamp, ref
        }
    }

    static boolean isIntegral(JsonPrimitive p) {
        double d = p.getAsDouble();
        return p.isNumber() && d == Math.rint(d) && !p.getAsString().contains(".") && !p.getAsString().contains("e") && !p.getAsString().contains("E");
    }

    /** Deep merge (set with merge): maps are merged key by key, everything else replaced. */
    static void mergeInto(JsonObject target, JsonObject data) {
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            JsonElement v = e.getValue();
            JsonElement old = target.get(e.getKey());
            if (v != null && v.isJsonObject() && tag(v) == null && old != null && old.isJsonObject() && tag(old) == null) {
                mergeInto(old.getAsJsonObject(), v.getAsJsonObject());
                continue;
            }
            if (v != null && v.isJsonObject() && tag(v) == null) {
                JsonObject fresh = new JsonObject();
                mergeInto(fresh, v.getAsJsonObject());
                target.add(e.getKey(), fresh);
                continue;
            }
            JsonElement r = resolve(v, old);
            if (r == DELETE) target.remove(e.getKey());
            else target.add(e.getKey(), r);
        }
    }

    public void set(String path, JsonObject data, boolean merge) {
        path = clean(path);
        JsonObject old = docs.get(path);
        JsonObject doc;
        if (merge && old != null) {
            doc = old.deepCopy();
            mergeInto(doc, data);
        } else {
            doc = new JsonObject();
            for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                JsonElement r = resolve(e.getValue(), old == null ? null : old.get(e.getKey()));
                if (r != DELETE) doc.add(e.getKey(), r);
            }
        }
        docs.put(path, doc);
        touched(path);
    }

    /** Update with dotted keys; false when the document does not exist. */
    public boolean update(String path, JsonObject data) {
        path = clean(path);
        JsonObject old = docs.get(path);
        if (old == null) return false;
        JsonObject doc = old.deepCopy();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            String[] parts = e.getKey().split("\\.");
            JsonObject cur = doc;
            for (int i = 0; i < parts.length - 1; i++) {
                JsonElement n = cur.get(parts[i]);
                if (n == null || !n.isJsonObject() || tag(n) != null) {
                    n = new JsonObject();
                    cur.add(parts[i], n);
                }
                cur = n.getAsJsonObject();
            }
            String last = parts[parts.length - 1];
            JsonElement r = resolve(e.getValue(), cur.get(last));
            if (r == DELETE) cur.remove(last);
            else cur.add(last, r);
        }
        docs.put(path, doc);
        touched(path);
        return true;
    }

    public String add(String collection, JsonObject data) {
        String path = clean(collection) + "/" + newId();
        set(path, data, false);
        return path;
    }

    public void delete(String path) {
        path = clean(path);
        docs.remove(path);
        touched(path);
    }

    private void touched(String path) {
        version++;
        written.add(path);
    }
}
