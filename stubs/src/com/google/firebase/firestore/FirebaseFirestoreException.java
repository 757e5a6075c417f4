/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (Firebase SDK, not served by
 * the registry). The failure the Firestore stand-in client (a client of the project's stand-in
 * server, stubs/server) reports: the server's error answer, or the server being out of reach.
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    FirebaseFirestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
