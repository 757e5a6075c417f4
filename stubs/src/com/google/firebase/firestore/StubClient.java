/*
 * Part of the stand-in for the Firebase Firestore SDK (com.google.firebase.firestore, not served by
 * the registry): a client of the project's stand-in server (stubs/server). This class does the wire
 * work: it POSTs JSON to https://firestore.example/v1/<op> (the protocol in stubs/server/README.md), turns
 * values into their JSON form and back, and runs each call on a background thread, completing a
 * play-services Task whose listeners then run on the main thread.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class StubClient {

    static final String BASE_URL = "https://firestore.example/v1/";

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static final AtomicInteger THREADS = new AtomicInteger();

    /** Background threads for the HTTP calls; daemon threads, so they never keep the JVM up. */
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "firestore-stub-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    private StubClient() {
    }

    /** Runs the work on the background executor; the task fails with a FirebaseFirestoreException. */
    static <T> Task<T> call(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        EXECUTOR.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (FirebaseFirestoreException e) {
                source.setException(e);
            } catch (IOException e) {
                // An unreachable server fails the task at once here, unlike the SDK, which keeps
                // writes pending until it is back online and can answer reads from its local cache
                // while offline.
                source.setException(new FirebaseFirestoreException(
                        "Failed to reach the Firestore server (the client is offline): " + e, e));
            } catch (Exception e) {
                source.setException(new FirebaseFirestoreException(String.valueOf(e.getMessage()), e));
            }
        });
        return source.getTask();
    }

    /**
     * POSTs body to BASE_URL + op. IOException when the server cannot be reached; a
     * FirebaseFirestoreException when it answers with an error.
     */
    static JsonObject post(String op, JsonObject body) throws IOException, FirebaseFirestoreException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + op).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            String text = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) {
                String error = text;
                try {
                    JsonElement parsed = JsonParser.parseString(text);
                    if (parsed.isJsonObject() && parsed.getAsJsonObject().has("error")) {
                        error = parsed.getAsJsonObject().get("error").getAsString();
                    }
                } catch (RuntimeException notJson) {
                    // keep the raw text
                }
                throw new FirebaseFirestoreException(error + " (HTTP " + status + " from /v1/" + op
                        + " " + describe(body) + ")", null);
            }
            if (text.trim().isEmpty()) {
                return new JsonObject();
            }
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            // a broken connection is not kept; answered ones (read to the end) are reused
            connection.disconnect();
            throw e;
        }
    }

    private static String describe(JsonObject body) {
        if (body.has("path")) return body.get("path").getAsString();
        if (body.has("collection")) return body.get("collection").getAsString();
        return "";
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // ---- operations ----

    static long version() throws IOException, FirebaseFirestoreException {
        return post("version", new JsonObject()).get("version").getAsLong();
    }

    static DocumentSnapshot getDocument(String path) throws IOException, FirebaseFirestoreException {
        JsonObject body = new JsonObject();
        body.addProperty("path", path);
        JsonObject answer = post("get", body);
        boolean exists = answer.has("exists") && answer.get("exists").getAsBoolean();
        Map<String, Object> data = exists ? decodeMap(answer.get("data")) : null;
        return new DocumentSnapshot(new DocumentReference(path), exists ? data : null);
    }

    static QuerySnapshot runQuery(Query query) throws IOException, FirebaseFirestoreException {
        JsonObject answer = post("query", query.toJson());
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        JsonElement docs = answer.get("docs");
        if (docs != null && docs.isJsonArray()) {
            for (JsonElement element : docs.getAsJsonArray()) {
                JsonObject doc = element.getAsJsonObject();
                String path = doc.get("path").getAsString();
                documents.add(new QueryDocumentSnapshot(new DocumentReference(path), decodeMap(doc.get("data"))));
            }
        }
        return new QuerySnapshot(documents);
    }

    static void write(String op, String path, JsonElement data, Boolean merge)
            throws IOException, FirebaseFirestoreException {
        JsonObject body = new JsonObject();
        body.addProperty("path", path);
        if (data != null) body.add("data", data);
        if (merge != null) body.addProperty("merge", merge);
        post(op, body);
    }

    static DocumentReference add(String collection, JsonElement data) throws IOException, FirebaseFirestoreException {
        JsonObject body = new JsonObject();
        body.addProperty("collection", collection);
        body.add("data", data);
        JsonObject answer = post("add", body);
        return new DocumentReference(answer.get("path").getAsString());
    }

    // ---- values: Java -> JSON ----

    /** A document's data: a map, or an object whose properties become the fields. */
    static JsonElement encodeDocument(Object data) {
        if (data == null) {
            throw new IllegalArgumentException("Document data must not be null");
        }
        JsonElement element = encode(data);
        if (!element.isJsonObject() || isTagged(element.getAsJsonObject())) {
            throw new IllegalArgumentException("Document data must be a map or an object, not "
                    + data.getClass().getName());
        }
        return element;
    }

    static JsonElement encode(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof String) return new JsonPrimitive((String) value);
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        // A Character is written as a one-letter string here, whereas the SDK refuses Characters
        // and asks for Strings instead.
        if (value instanceof Character) return new JsonPrimitive(value.toString());
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        if (value instanceof Date) return timestamp(new Timestamp((Date) value));
        if (value instanceof Timestamp) return timestamp((Timestamp) value);
        if (value instanceof DocumentReference) {
            JsonObject ref = new JsonObject();
            ref.addProperty("__type", "ref");
            ref.addProperty("path", ((DocumentReference) value).getPath());
            return ref;
        }
        if (value instanceof Enum) return new JsonPrimitive(((Enum<?>) value).name());
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys of any type are turned into text with String.valueOf here, whereas the SDK
                // accepts only maps with String keys and throws for others.
                object.add(String.valueOf(entry.getKey()), encode(entry.getValue()));
            }
            return object;
        }
        // Any Iterable becomes a JSON array here, whereas the SDK stores only Lists and throws for
        // other collections.
        if (value instanceof Iterable) {
            JsonArray array = new JsonArray();
            for (Object item : (Iterable<?>) value) {
                array.add(encode(item));
            }
            return array;
        }
        // Java arrays are stored as lists here, unlike the SDK, which throws on arrays and asks
        // for Lists instead.
        if (value.getClass().isArray()) {
            JsonArray array = new JsonArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.add(encode(Array.get(value, i)));
            }
            return array;
        }
        return encodeBean(value);
    }

    private static JsonObject timestamp(Timestamp t) {
        JsonObject object = new JsonObject();
        object.addProperty("__type", "timestamp");
        object.addProperty("seconds", t.getSeconds());
        object.addProperty("nanos", t.getNanoseconds());
        return object;
    }

    /** An app object: its public getters (getX / isX) and public fields become the fields. */
    private static JsonObject encodeBean(Object bean) {
        JsonObject object = new JsonObject();
        Class<?> type = bean.getClass();
        try {
            for (Method method : type.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                        || method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) {
                    continue;
                }
                String name = method.getName();
                String property;
                if (name.startsWith("get") && name.length() > 3) {
                    property = name.substring(3);
                } else if (name.startsWith("is") && name.length() > 2
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    property = name.substring(2);
                } else {
                    continue;
                }
                property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
                method.setAccessible(true);
                object.add(property, encode(method.invoke(bean)));
            }
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || object.has(field.getName())) {
                    continue;
                }
                object.add(field.getName(), encode(field.get(bean)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not serialize object of class " + type.getName(), e);
        }
        return object;
    }

    // ---- values: JSON -> Java ----

    static Map<String, Object> decodeMap(JsonElement element) {
        if (element == null || !element.isJsonObject()) return new HashMap<>();
        Object decoded = decode(element);
        if (decoded instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) decoded;
            return map;
        }
        return new HashMap<>();
    }

    static Object decode(JsonElement element) {
        if (element == null || element.isJsonNull()) return null;
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isString()) return primitive.getAsString();
            String text = primitive.getAsString();
            if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException tooBig) {
                    return Double.parseDouble(text);
                }
            }
            return Double.parseDouble(text);
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(decode(item));
            }
            return list;
        }
        JsonObject object = element.getAsJsonObject();
        if (isTagged(object)) {
            String type = object.get("__type").getAsString();
            if ("timestamp".equals(type)) {
                long seconds = object.has("seconds") ? object.get("seconds").getAsLong() : 0L;
                int nanos = object.has("nanos") ? object.get("nanos").getAsInt() : 0;
                return new Timestamp(seconds, nanos);
            }
            if ("ref".equals(type)) {
                return new DocumentReference(object.get("path").getAsString());
            }
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            map.put(entry.getKey(), decode(entry.getValue()));
        }
        return map;
    }

    private static boolean isTagged(JsonObject object) {
        JsonElement type = object.get("__type");
        return type != null && type.isJsonPrimitive() && type.getAsJsonPrimitive().isString();
    }
}
