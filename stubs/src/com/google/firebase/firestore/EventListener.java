/*
 * Stand-in for com.google.firebase.firestore.EventListener (Firebase SDK, not served by the
 * registry), part of the Firestore stand-in client of the project's stand-in server (stubs/server):
 * receives each snapshot a listener delivers, or the error that ended the listening.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
