/*
 * Part of the stand-in for the Firebase Firestore SDK (com.google.firebase.firestore, not served by
 * the registry), a client of the project's stand-in server (stubs/server): checks the slash paths
 * of collections ("Coll", "Coll/doc/Sub": an odd number of segments) and documents ("Coll/doc": an
 * even number).
 */
package com.google.firebase.firestore;

final class Paths {

    private Paths() {
    }

    static String check(String path, boolean collection) {
        if (path == null) {
            throw new IllegalArgumentException("Provided path must not be null.");
        }
        String trimmed = path;
        while (trimmed.startsWith("/")) trimmed = trimmed.substring(1);
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        String[] segments = trimmed.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        boolean odd = segments.length % 2 == 1;
        if (collection != odd) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document")
                    + " reference. " + (collection ? "Collection" : "Document") + " references must have an "
                    + (collection ? "odd" : "even") + " number of segments, but " + path + " has "
                    + segments.length);
        }
        return trimmed;
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
