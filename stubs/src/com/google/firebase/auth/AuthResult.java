/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase SDK, not served by the registry): the
 * result of the plain sign-in stand-in FirebaseAuth.signInAnonymously() (the Firestore stand-in
 * client talks to the project's stand-in server, stubs/server, which needs no sign-in).
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
