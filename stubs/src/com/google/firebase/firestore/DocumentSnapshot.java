/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (Firebase SDK, not served by the
 * registry), part of the Firestore client of the project's stand-in server (stubs/server): a
 * document as the server answered it. Values: String, Boolean, Long (whole numbers), Double,
 * Timestamp, DocumentReference, HashMap, ArrayList, null. A missing document has no data.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    /** The fields, or null when the document does not exist. A fresh copy on each call. */
    public Map<String, Object> getData() {
        return data == null ? null : copyMap(data);
    }

    public boolean contains(String field) {
        return lookup(field) != MISSING;
    }

    /** A field's value; field may be a dotted path into nested maps ("a.b"). Null if absent. */
    public Object get(String field) {
        Object value = lookup(field);
        return value == MISSING ? null : copy(value);
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Boolean getBoolean(String field) {
        return typed(field, Boolean.class);
    }

    public DocumentReference getDocumentReference(String field) {
        return typed(field, DocumentReference.class);
    }

    /** The data mapped onto a new object of the class (see StubMapper); null if no document. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : StubMapper.toObject(data, valueType, getReference().getPath());
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }

    private static final Object MISSING = new Object();

    private Object lookup(String field) {
        if (field == null || field.isEmpty()) {
            throw new IllegalArgumentException("Invalid field path. Provided path must not be empty.");
        }
        if (data == null) return MISSING;
        Object current = data;
        for (String segment : field.split("\\.", -1)) {
            if (!(current instanceof Map)) return MISSING;
            Map<?, ?> map = (Map<?, ?>) current;
            if (!map.containsKey(segment)) return MISSING;
            current = map.get(segment);
        }
        return current;
    }

    private static HashMap<String, Object> copyMap(Map<String, Object> map) {
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (value instanceof Map) return copyMap((Map<String, Object>) value);
        if (value instanceof List) {
            ArrayList<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) value) copy.add(copy(item));
            return copy;
        }
        return value;
    }

    /** Same document (path) with the same existence and data. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentSnapshot) || o.getClass() != getClass()) return false;
        DocumentSnapshot other = (DocumentSnapshot) o;
        return reference.equals(other.reference)
                && (data == null ? other.data == null : data.equals(other.data));
    }

    @Override
    public int hashCode() {
        return reference.hashCode() * 31 + (data == null ? 0 : data.hashCode());
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + reference.getPath() + ", data=" + data + "}";
    }
}
