package profes.model;

import java.util.ArrayList;

/**
 * Representa un álbum de memorias organizado por fecha
 */
public class MemoriesAlbum implements Comparable<MemoriesAlbum> {

    // este id representa la identificación del álbum año*12 + mes
    public int id, year, month, count;
    public String cover, title, kid;
    // lista de las memorias
    public ArrayList<Memory2> memories;

    /**
     * Sets only the id; year and month stay 0.
     */
    public MemoriesAlbum(int id) {
        memories = new ArrayList<>();
        this.id = id;
    }

    /**
     * Month is 0-based, so January 2016 gives 24192, the same value Memory2.getAlbumId produces
     * for that month.
     */
    public MemoriesAlbum(int year, int month, String kid) {
        memories = new ArrayList<>();
        this.kid = kid;
        this.id = year * 12 + month;
        this.year = year;
        this.month = month;
    }

    public void validateNulls() {
        if (title == null)
            title = "";
        if (cover == null)
            cover = "";
        if (memories == null)
            memories = new ArrayList<>();
    }

    @Override
    public int compareTo(MemoriesAlbum another) {
        return another.id - id;
    }
}
