package net.pelravio.pencilprofes.domain.clazz;

/**
 * A group (class room) as stored in the Firestore "Groups" collection. The id is the document id,
 * set by the repository. The colour is a "#RRGGBB" string; documents carry it as "colour" (the
 * name the rest of the app reads) or "color".
 */
public class Group {

    private String id;
    private String name;
    private String color;
    private String colour;

    public Group() {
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

    public String getColor() {
        return color != null ? color : colour;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }
}
