/*
 * Parses a JSON array, reading null or blank text as an empty one, and returns object elements as
 * new KSONObjects for lenient reads.
 */
package profes.tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONArray whose objects come back as lenient KSONObjects (see KSONObject).
 */
public class KSONArray extends JSONArray {

    public KSONArray(String json) throws JSONException {
        super(json == null || json.trim().isEmpty() ? "[]" : json);
    }

    @Override
    public KSONObject getJSONObject(int index) throws JSONException {
        Object value = get(index);
        if (value instanceof JSONObject || value instanceof String) {
            // String elements are parsed as object text; invalid text throws.
            return new KSONObject(value.toString());
        }
        throw new JSONException("Value at " + index + " is not an object");
    }
}
