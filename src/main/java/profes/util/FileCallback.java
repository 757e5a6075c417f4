/*
 * Callback that reports an integer result code and an associated data object.
 */
package profes.util;

public interface FileCallback {
    void onFinishProcess(int result,Object data);
}
