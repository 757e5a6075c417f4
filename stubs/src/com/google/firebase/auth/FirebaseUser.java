/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase SDK, not served by the registry):
 * the user the plain sign-in stand-in FirebaseAuth makes (the Firestore stand-in client talks to the
 * project's stand-in server, stubs/server, which needs no sign-in).
 */
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final boolean anonymous;

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "FirebaseUser(uid=" + uid + ", anonymous=" + anonymous + ")";
    }
}
