/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase SDK, not served by
 * the registry). The values come from the Firestore document RemoteConfig/android on the project's
 * stand-in server (stubs/server), read through the Firestore stand-in client
 * (com.google.firebase.firestore): fetch() reads the document (one field per key) and, as with the
 * SDK, the values it got are the ones getLong() returns only once activateFetched() has made them
 * active. A key that has no value reads as 0; before the first activation every key has no value.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class FirebaseRemoteConfig {

    static final String COLLECTION = "RemoteConfig";
    static final String DOCUMENT = "android";

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    /** Runs the completion on the thread that finished the read, not on the main thread. */
    private static final Executor DIRECT = Runnable::run;

    private volatile Map<String, Object> values = Collections.emptyMap();
    private volatile Map<String, Object> fetched;

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the config document from the server. The cache expiration is moot here: every fetch
     * asks the server. A missing document leaves no value for any key.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        FirebaseFirestore.getInstance().collection(COLLECTION).document(DOCUMENT).get()
                .addOnCompleteListener(DIRECT, task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot snapshot = task.getResult();
                        Map<String, Object> data = snapshot.getData();
                        fetched = data == null ? Collections.emptyMap() : new HashMap<>(data);
                        done.setResult(null);
                    } else {
                        done.setException(task.getException());
                    }
                });
        return done.getTask();
    }

    /** Makes the last fetched values the active ones; false when nothing new was fetched. */
    public boolean activateFetched() {
        Map<String, Object> last = fetched;
        if (last == null) return false;
        values = last;
        fetched = null;
        return true;
    }

    /**
     * The value of key as a long: 0 when it has none; a number or a numeric text is read as a
     * long; any other text throws IllegalArgumentException.
     */
    public long getLong(String key) {
        Object value = values.get(key);
        if (value == null) return 0L;
        if (value instanceof Number) return ((Number) value).longValue();
        String text = value.toString().trim();
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException notWhole) {
            try {
                return (long) Double.parseDouble(text);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[Value: " + text + "] cannot be converted to a long.");
            }
        }
    }
}
