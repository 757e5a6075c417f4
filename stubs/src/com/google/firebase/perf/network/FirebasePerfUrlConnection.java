// Stand-in for com.google.firebase:firebase-perf FirebasePerfUrlConnection (the only served
// firebase-perf needs libraries beyond what this build can link): hands the connection back
// unchanged; no performance traces are collected.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /** The URLConnection given, as it is. */
    public static Object instrument(Object connection) {
        return connection;
    }
}
