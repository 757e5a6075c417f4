package net.pelravio.pencilprofes.domain.clazz;

/**
 * A document of the Firestore "Locations" collection. Only its id (the document id, set by the
 * repository) is read by the app.
 */
public class Location {

    private String id;

    public Location() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
