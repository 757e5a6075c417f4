/*
 * Pairs a contact with whether that contact has read something, and renders this as a short
 * Spanish line.
 */
package profes.model;

import androidx.annotation.NonNull;

public class ParentReader {
    public boolean hasRead;
    public ParentContact parent;

    public ParentReader(boolean hasRead, ParentContact parent) {
        this.hasRead = hasRead;
        this.parent = parent;
    }

    @NonNull
    @Override
    public String toString() {
        // A null parent shows as "Desconocido". Otherwise getName is used, giving for example "A C
        // si leyó!".
        StringBuilder builder = new StringBuilder();
        builder.append(parent == null ? "Desconocido" : parent.getName());
        builder.append(" ").append(hasRead ? "si" : "no").append(" leyó!");
        return builder.toString();
    }
}
