/*
 * Stand-in for com.google.firebase.firestore.DocumentReference (Firebase SDK, not served by the
 * registry), part of the Firestore client of the project's stand-in server (stubs/server): a
 * document by its path ("Coll/doc[/Sub/doc...]"); reads, writes and listens through the server's
 * /v1/get, /v1/set, /v1/update endpoints. Two references to the same path are equal.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = Paths.check(path, false);
    }

    public String getId() {
        return Paths.lastSegment(path);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null) {
            throw new NullPointerException("Provided collection path must not be null.");
        }
        return new CollectionReference(Paths.check(path + "/" + collectionPath, true));
    }

    public Task<DocumentSnapshot> get() {
        return StubClient.call(() -> StubClient.getDocument(path));
    }

    /** Replaces the document (creating it if missing) with data: a map or an app object. */
    public Task<Void> set(Object data) {
        JsonElement encoded = StubClient.encodeDocument(data);
        return StubClient.call(() -> {
            StubClient.write("set", path, encoded, false);
            return null;
        });
    }

    /** With SetOptions.merge(): writes the given fields, keeps the others of a stored document. */
    public Task<Void> set(Object data, SetOptions options) {
        JsonElement encoded = StubClient.encodeDocument(data);
        boolean merge = options != null && options.merge;
        return StubClient.call(() -> {
            StubClient.write("set", path, encoded, merge);
            return null;
        });
    }

    /** Writes the given fields (keys may be dotted paths); fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        JsonElement encoded = StubClient.encode(new LinkedHashMap<>(data));
        return StubClient.call(() -> {
            StubClient.write("update", path, encoded, null);
            return null;
        });
    }

    /** update(field, value, field2, value2, ...). */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments that alternate between field names and values");
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            Object name = moreFieldsAndValues[i];
            if (!(name instanceof String)) {
                throw new IllegalArgumentException("Excepted field name at argument position " + (i + 2)
                        + " but got " + name + " in call to update.");
            }
            data.put((String) name, moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    /** Delivers the document now and again after every change on the server, on the main thread. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return SnapshotWatch.start(() -> StubClient.getDocument(path), listener);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentReference(" + path + ")";
    }
}
