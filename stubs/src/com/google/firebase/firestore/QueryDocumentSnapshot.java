/*
 * Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (Firebase SDK, not served by the
 * registry), part of the Firestore client of the project's stand-in server (stubs/server): one
 * document of a query result; it always exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        super(reference, data);
    }
}
