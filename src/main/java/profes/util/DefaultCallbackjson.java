/*
 * Callback that reports a status flag and a JSON object result.
 */
package profes.util;

import org.json.JSONObject;

public interface DefaultCallbackjson {
    void onFinishProcess(boolean status, JSONObject result);
}
