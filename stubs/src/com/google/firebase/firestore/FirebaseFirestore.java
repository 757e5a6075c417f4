/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore (Firebase SDK, not served by the
 * registry): the entry point of a Firestore client of the project's stand-in server (stubs/server),
 * which keeps the documents and answers its https://firestore.example/v1/ endpoints.
 */
package com.google.firebase.firestore;

public final class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** A collection by its path: "Coll" or "Coll/doc/Sub". */
    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null) {
            throw new NullPointerException("Provided collection path must not be null.");
        }
        return new CollectionReference(Paths.check(collectionPath, true));
    }
}
