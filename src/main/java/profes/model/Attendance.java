/*
 * Holds one kid's attendance mark for a date and group, along with the user who recorded it and a
 * sync status.
 */
package profes.model;

public class Attendance {

    /**
     * The status field takes one of these two values.
     */
    public static final int READY_FOR_SYNC = 0;
    public static final int ALREADY_SYNCED = 1;

    public int idUser;
    public int status;
    public String idKid, date, group;
    public int assist;

    /**
     * Leaves out status and group.
     */
    @Override
    public String toString() {
        return "Attendance{" +
                "idUser=" + idUser +
                ", idKid=" + idKid +
                ", assist=" + assist +
                ", date='" + date + '\'' +
                '}';
    }
}
