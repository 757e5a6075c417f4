/*
 * Holds a group of parent contacts with its director, color, unread count and selection flags, and
 * sorts by name.
 */
package profes.model;

import java.util.ArrayList;

public class KGroup implements Comparable {

    public String id;
    public int active;
    public String name;
    public User director;
    public ArrayList<ParentContact> users;
    public int color, unread;
    public boolean isSelected, isPreselected;

    /**
     * A new group starts out active, with an empty user list.
     */
    public KGroup() {
        active = 1;
        users = new ArrayList<>();
    }

    public KGroup(String id, String name) {
        this();
        this.id = id;
        this.name = name;
    }

    /**
     * A missing director is replaced by User(0) before the director's own nulls are filled in.
     */
    public void validateNulls() {
        if (name == null)
            name = "";

        if (director == null)
            director = new User(0);

        director.validateNulls();
    }

    /**
     * Returns 0 when the other object is not a KGroup or when either name is null.
     */
    @Override
    public int compareTo(Object another) {
        if(another instanceof KGroup){
            KGroup g = ((KGroup) another);
            if (this.name != null && g !=  null && g.name != null) {
                return this.name.compareTo(g.name);
            }
        }

        return 0;
    }

    @Override
    public String toString() {
        return "(" + id + ") " + name;
    }
}
