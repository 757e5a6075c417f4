package net.pelravio.pencilprofes.domain.clazz;

/**
 * A document of the Firestore "Daycares" collection. Only its id (the document id, set by the
 * repository) is read by the app.
 */
public class Daycare {

    private String id;

    public Daycare() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
