/*
 * Stand-in for com.google.firebase.firestore.ListenerRegistration (Firebase SDK, not served by the
 * registry), part of the Firestore stand-in client of the project's stand-in server (stubs/server):
 * remove() stops a snapshot listener (its polling ends, nothing more is delivered).
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
