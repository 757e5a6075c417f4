/*
 * Stand-in for com.google.firebase.firestore.Query (Firebase SDK, not served by the registry), part
 * of the Firestore client of the project's stand-in server (stubs/server): the filters, orderings
 * and limit the app builds, sent to the server's /v1/query, which picks, sorts and cuts the
 * documents. Each builder call gives a new Query; the limit applies after the ordering whatever
 * the order of the calls.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final String collectionPath;
    private final List<JsonObject> filters;
    private final List<JsonObject> orders;
    private final Long limit;

    Query(String collectionPath) {
        this(collectionPath, Collections.emptyList(), Collections.emptyList(), null);
    }

    private Query(String collectionPath, List<JsonObject> filters, List<JsonObject> orders, Long limit) {
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    private Query where(String field, String op, Object value) {
        if (field == null) {
            throw new NullPointerException("Provided field path must not be null.");
        }
        JsonObject filter = new JsonObject();
        filter.addProperty("field", field);
        filter.addProperty("op", op);
        filter.add("value", StubClient.encode(value));
        List<JsonObject> more = new ArrayList<>(filters);
        more.add(filter);
        return new Query(collectionPath, Collections.unmodifiableList(more), orders, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereArrayContains(String field, Object value) {
        return where(field, "array-contains", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, "<=", value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        if (field == null) {
            throw new NullPointerException("Provided field path must not be null.");
        }
        JsonObject order = new JsonObject();
        order.addProperty("field", field);
        order.addProperty("direction", (direction == null ? Direction.ASCENDING : direction).name());
        List<JsonObject> more = new ArrayList<>(orders);
        more.add(order);
        return new Query(collectionPath, filters, Collections.unmodifiableList(more), limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(collectionPath, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        return StubClient.call(() -> StubClient.runQuery(this));
    }

    /** Delivers the result now and again after every change on the server, on the main thread. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return SnapshotWatch.start(() -> StubClient.runQuery(this), listener);
    }

    /** The body of a /v1/query call. */
    JsonObject toJson() {
        JsonObject body = new JsonObject();
        body.addProperty("collection", collectionPath);
        JsonArray filterArray = new JsonArray();
        for (JsonObject filter : filters) filterArray.add(filter.deepCopy());
        body.add("filters", filterArray);
        JsonArray orderArray = new JsonArray();
        for (JsonObject order : orders) orderArray.add(order.deepCopy());
        body.add("orderBy", orderArray);
        if (limit == null) body.add("limit", JsonNull.INSTANCE);
        else body.addProperty("limit", limit);
        return body;
    }
}
