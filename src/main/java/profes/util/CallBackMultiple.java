/*
 * Callback that reports a success flag, a result object and a message.
 */
package profes.util;

public interface CallBackMultiple {
    void onFinishProcess(boolean success, Object result,String msg);
}
