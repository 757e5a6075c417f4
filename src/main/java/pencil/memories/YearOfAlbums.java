/*
 * Groups one year's albums; compareTo returns the other year minus this one, which orders newer
 * years first.
 */
package pencil.memories;

import java.util.ArrayList;

import profes.model.MemoriesAlbum;

public class YearOfAlbums implements Comparable<YearOfAlbums>{
    public int id;
    public ArrayList<MemoriesAlbum> albums = new ArrayList<>();

    public YearOfAlbums(int id) {
        this.id = id;
    }

    @Override
    public int compareTo(YearOfAlbums o) {
        return o.id - id;
    }
}
