/*
 * Part of the stand-in for the Firebase Firestore SDK (com.google.firebase.firestore, not served by
 * the registry), a client of the project's stand-in server (stubs/server): snapshot listeners.
 * A listener gets the current result at once; one daemon thread then asks the server's /v1/version
 * about every 300 ms, and each listener whose result may have changed (the version moved) reads it
 * again and gets it again. Deliveries run on the main looper. While the server cannot be reached
 * the listener waits and tries again (as the SDK does offline); an error answer of the server ends
 * the listener with a FirebaseFirestoreException. remove() stops it: nothing more is delivered.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class SnapshotWatch<T> implements ListenerRegistration {

    static final long POLL_MILLIS = 300;

    private static final Set<SnapshotWatch<?>> ACTIVE = ConcurrentHashMap.newKeySet();
    private static Thread poller;

    private final Callable<T> read;
    private final EventListener<T> listener;
    private final AtomicBoolean busy = new AtomicBoolean();
    /** Set by remove(): nothing more is delivered. */
    private volatile boolean removed;
    /** Set when the server answered an error: the error was the last delivery. */
    private volatile boolean ended;
    /** The server version of the last read; -1 before the first delivery. */
    private volatile long readVersion = -1;
    private T delivered;

    private SnapshotWatch(Callable<T> read, EventListener<T> listener) {
        this.read = read;
        this.listener = listener;
    }

    static <T> ListenerRegistration start(Callable<T> read, EventListener<T> listener) {
        if (listener == null) {
            throw new NullPointerException("Provided EventListener must not be null.");
        }
        SnapshotWatch<T> watch = new SnapshotWatch<>(read, listener);
        StubClient.EXECUTOR.execute(() -> {
            try {
                watch.refresh(StubClient.version());
            } catch (IOException | FirebaseFirestoreException e) {
                // not delivered yet: the poller tries again
            }
            watch.register();
        });
        return watch;
    }

    private void register() {
        if (removed || ended) return;
        ACTIVE.add(this);
        ensurePoller();
    }

    @Override
    public void remove() {
        removed = true;
        ACTIVE.remove(this);
    }

    /**
     * Reads again when the server version moved since the last read, and delivers the result when
     * it differs from the last one delivered (the first result is always delivered).
     */
    private void refresh(long version) {
        if (removed || ended || version == readVersion || !busy.compareAndSet(false, true)) return;
        try {
            T result = read.call();
            readVersion = version;
            if (delivered == null || !delivered.equals(result)) {
                delivered = result;
                post(result, null);
            }
        } catch (IOException unreachable) {
            // read again when the server answers
        } catch (Exception e) {
            ended = true;
            ACTIVE.remove(this);
            post(null, e instanceof FirebaseFirestoreException ? (FirebaseFirestoreException) e
                    : new FirebaseFirestoreException(String.valueOf(e.getMessage()), e));
        } finally {
            busy.set(false);
        }
    }

    private void post(T value, FirebaseFirestoreException error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!removed) listener.onEvent(value, error);
        });
    }

    private static synchronized void ensurePoller() {
        if (poller != null && poller.isAlive()) return;
        poller = new Thread(SnapshotWatch::poll, "firestore-stub-listeners");
        poller.setDaemon(true);
        poller.start();
    }

    private static void poll() {
        while (true) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (SnapshotWatch.class) {
                if (ACTIVE.isEmpty()) {
                    poller = null;
                    return;
                }
            }
            long version;
            try {
                version = StubClient.version();
            } catch (IOException | FirebaseFirestoreException e) {
                continue;
            }
            for (SnapshotWatch<?> watch : ACTIVE) {
                watch.refresh(version);
            }
        }
    }
}
