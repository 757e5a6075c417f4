/*
 * Stand-in for com.google.firebase.firestore.SetOptions (Firebase SDK, not served by the registry),
 * part of the Firestore stand-in client of the project's stand-in server (stubs/server): merge()
 * makes a set() keep the fields of the stored document that the new data does not name.
 */
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions(true);

    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
