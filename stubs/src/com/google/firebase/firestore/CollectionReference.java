/*
 * Stand-in for com.google.firebase.firestore.CollectionReference (Firebase SDK, not served by the
 * registry), part of the Firestore client of the project's stand-in server (stubs/server): a
 * collection by its path ("Coll" or "Coll/doc/Sub"); a Query over all its documents, and add()
 * through the server's /v1/add (the server makes the id).
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.gson.JsonElement;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(Paths.check(path, true));
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null) {
            throw new NullPointerException("Provided document path must not be null.");
        }
        return new DocumentReference(collectionPath + "/" + documentPath);
    }

    /** Stores data (a map or an app object) as a new document with a server-made id. */
    public Task<DocumentReference> add(Object data) {
        JsonElement encoded = StubClient.encodeDocument(data);
        return StubClient.call(() -> StubClient.add(collectionPath, encoded));
    }
}
