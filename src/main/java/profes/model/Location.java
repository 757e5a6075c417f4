/*
 * Holds a location's id, its name and whether it has an audit, and replaces a null name with "".
 */
package profes.model;

public class Location {

    public long id;
    public String name;
    public boolean hasAudit;

    public void validateNulls() {
        if (name == null)
            name = "";
    }
}
