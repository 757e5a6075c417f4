package net.pelravio.pencilprofes.domain.clazz;

/**
 * A document of the Firestore "Staff" collection. Only its id (the document id, set by the
 * repository) is read by the app.
 */
public class Staff {

    private String id;

    public Staff() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
