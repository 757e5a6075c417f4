/*
 * Callback that reports a status flag and an untyped result object.
 */
package profes.util;

public interface DefaultCallback {
    void onFinishProcess(boolean status, Object result);
}
