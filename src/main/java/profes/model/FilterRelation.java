/*
 * Pairs a title with a total count, and prints both in toString.
 */
package profes.model;

import java.io.Serializable;

public class FilterRelation implements Serializable {

    public String title;
    public int total;

    @Override
    public String toString() {
        return "FilterRelation{" +
                "title=" + title +
                ", total=" + total +
                '}';
    }
}
