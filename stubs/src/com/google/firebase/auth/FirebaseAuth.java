/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase SDK, not served by the registry).
 * A plain sign-in stand-in, like the rest of the project's stand-ins for sign-in services: the
 * Firestore stand-in client talks to the project's stand-in server (stubs/server), which asks for
 * no Firebase credentials, so signInAnonymously() needs no server: it makes an anonymous user with
 * a new random uid, kept for the rest of the process, and succeeds.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Signs in as an anonymous user (the one already signed in, if any). */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 28; i++) {
                uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
            }
            currentUser = new FirebaseUser(uid.toString(), true);
        }
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }

    /** The signed-in user, or null before the sign-in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
