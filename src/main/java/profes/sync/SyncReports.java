/*
 * Declares an empty public class with no fields or methods.
 */
package profes.sync;

public class SyncReports  {
}
