/*
 * Holds a document folder's location, counts and timestamps, and sorts folders by name.
 */
package profes.model;

public class Folder implements Comparable<Folder> {

    public long id;
    public int location, resources, visible;
    public String name, created_at, updated_at;

    public void validateNulls() {
        if (name == null)
            name = "";
        if (created_at == null)
            created_at = "";
        if (updated_at == null)
            updated_at = "";
    }

    /**
     * Returns -1 whenever either name is null, even if the two folders are swapped.
     */
    @Override
    public int compareTo(Folder folder) {
        if (name != null && folder.name != null)
            return name.compareTo(folder.name);
        return -1;
    }
}
