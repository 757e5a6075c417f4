/*
 * Carries one calendar event: its text, start and end times, the daycare and location ids, the
 * attend and not-attend counts, and two colors used to paint it.
 */
package profes.model;

import android.graphics.drawable.GradientDrawable;

import java.io.Serializable;

import profes.tools.SimpleDate;

/**
 * Because the class is Serializable, any field added here must be serializable too.
 */
public class Event implements Serializable {
    public long id;
    public long creator;

    public String title;
    public String description;
    public String place;

    public int type;
    public int seen;
    public int response;

    public SimpleDate start, end;

    public long daycare;
    public long location;
    public long notified;

    // representa a cuantos le "gustó", a cuantos "no" y a cuántos nos les ha puesto atención
    public int willAttend, wontAttend, pendientes;

    // el color
    public int gradient1, gradient2;

    /**
     * Builds a new drawable on every call, running from gradient1 at the bottom-left to gradient2
     * at the top-right.
     */
    public GradientDrawable getColor() {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.BL_TR,
                new int[]{gradient1, gradient2});
        return drawable;
    }

    /**
     * Leaves out notified and the two gradient colors.
     */
    @Override
    public String toString() {
        return "Event{" +
                "id=" + id +
                ", creator=" + creator +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", place='" + place + '\'' +
                ", type=" + type +
                ", seen=" + seen +
                ", response=" + response +
                ", start=" + start +
                ", end=" + end +
                ", daycare=" + daycare +
                ", location=" + location +
                ", willAttend=" + willAttend +
                ", wontAttend=" + wontAttend +
                ", pendientes=" + pendientes +
                '}';
    }
}
