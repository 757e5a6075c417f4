package net.pelravio.pencilprofes.domain.clazz;

import java.util.ArrayList;
import java.util.List;

/**
 * A kid as stored in the Firestore "Kids" collection (fields name, lastname, cc, photo, group[],
 * active). The id is the document id, set by the repository after mapping. "selected" is screen
 * state only (multiple selection in the grids), not a stored field.
 */
public class Kid {

    private String id = "";
    private String name;
    private String lastname;
    private String cc;
    private String photo;
    private List<String> group = new ArrayList<>();
    private Boolean active;
    private transient boolean selected;

    public Kid() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    /**
     * The kid's identity document number (field "cc").
     */
    public String getCedula() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    /**
     * A URL, or a local path under /storage/emulated/0/ once a new profile picture was taken. Never
     * null, because the adapters call contains() on it.
     */
    public String getPhoto() {
        return photo == null ? "" : photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public List<String> getGroup() {
        return group;
    }

    public void setGroup(List<String> group) {
        this.group = group;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
