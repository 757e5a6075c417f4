/*
 * Splits urlencoded and multipart bodies into form fields and files keyed by field name; a
 * repeated name keeps only its last value or part, whereas both standards allow one name to appear
 * many times.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One HTTP request as the handlers see it: host (no port), path, query, headers, body; form and multipart parsing. */
public class Req {
    public String method, host, path, rawQuery;
    public int port;
    public Map<String, String> query = new LinkedHashMap<>();
    public Map<String, List<String>> headers;
    public byte[] body;
    /** Form fields (urlencoded or multipart) and multipart files, filled by {@link #parseForm()}. */
    public Map<String, String> form = new LinkedHashMap<>();
    public Map<String, Part> files = new LinkedHashMap<>();

    public static class Part {
        public String name, filename, contentType;
        public byte[] data;
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> e : headers.entrySet())
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
        return null;
    }

    public String q(String name) { return query.get(name); }

    public String text() { return new String(body, StandardCharsets.UTF_8); }

    public JsonObject json() {
        JsonElement e = JsonParser.parseString(text().isBlank() ? "{}" : text());
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Field from the form, else from a JSON body, else from the query. */
    public String param(String name) {
        if (form.containsKey(name)) return form.get(name);
        if (query.containsKey(name)) return query.get(name);
        return null;
    }

    static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    public void parseForm() {
        String ct = header("Content-Type");
        if (ct == null) return;
        String lct = ct.toLowerCase();
        if (lct.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(parseUrlEncoded(text()));
        } else if (lct.startsWith("multipart/")) {
            String boundary = null;
            for (String p : ct.split(";")) {
                p = p.trim();
                if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
            }
            if (boundary != null) parseMultipart(("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    static int indexOf(byte[] a, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (a[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void parseMultipart(byte[] delim) {
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            // Assumes CRLF follows the delimiter at once; the multipart standard also allows
            // spaces or tabs before that CRLF, which would make the part headers start in the
            // wrong place here.
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            int dataEnd = next - 2; // CRLF before the delimiter
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.write(body, headEnd + 4, Math.max(0, dataEnd - headEnd - 4));
            Part part = new Part();
            for (String line : head.split("\r\n")) {
                String l = line.toLowerCase();
                if (l.startsWith("content-disposition:")) {
                    for (String attr : line.substring(line.indexOf(':') + 1).split(";")) {
                        attr = attr.trim();
                        if (attr.startsWith("name=")) part.name = attr.substring(5).replace("\"", "");
                        else if (attr.startsWith("filename=")) part.filename = attr.substring(9).replace("\"", "");
                    }
                } else if (l.startsWith("content-type:")) {
                    part.contentType = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            part.data = data.toByteArray();
            if (part.name != null) {
                if (part.filename != null) files.put(part.name, part);
                else form.put(part.name, new String(part.data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }
}
