/*
 * Pairs a kid, of the Kid type from another package, with whether that kid attended.
 */
package profes.model;

public class KidAttendance {
    public boolean didAttend;
    public net.pelravio.pencilprofes.domain.clazz.Kid kid;

    public KidAttendance() {
    }
}
