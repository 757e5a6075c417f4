/*
 * Holds one note about a kid written by a professor, with text, optional photo and voice paths,
 * and three SimpleDate stamps.
 */
package profes.model;

import profes.tools.SimpleDate;

public class Note implements Comparable<Note>{
    public long id;
    public long kid;
    public long professor;
    public String description;
    public String photo;
    public String voice;
    public SimpleDate date;
    public SimpleDate created_at;
    public SimpleDate updated_at;

    @Override
    public String toString() {
        return "Note{" +
                "id=" + id +
                ", kid=" + kid +
                ", professor=" + professor +
                ", description='" + description + '\'' +
                ", photo='" + photo + '\'' +
                ", voice='" + voice + '\'' +
                ", date=" + date +
                ", created_at=" + created_at +
                ", updated_at=" + updated_at +
                '}';
    }

    @Override
    public int compareTo(Note note) {
        // Sorts by creation time, oldest first. Both notes must have created_at set, since it is
        // dereferenced without a check.
        return created_at.getDate().compareTo(note.created_at.getDate());
    }
}
