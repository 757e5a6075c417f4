/*
 * Overrides JSONObject getters so absent or null keys give defaults. The typed getters check
 * missing first, then try the parent's read and turn its JSONException into the default. Nested
 * objects come back as new KSONObjects, and arrays come back as stored or parsed from string text.
 */
package profes.tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lenient JSONObject for server answers: a missing key or a JSON null gives null for strings,
 * 0 for numbers, false for booleans and an empty object or array, instead of an exception.
 * Numbers and booleans sent as strings ("12", "1", "true") are read as such.
 */
public class KSONObject extends JSONObject {

    public KSONObject(String json) throws JSONException {
        super(json);
    }

    private boolean missing(String name) {
        // JSON null counts as missing, so {"a":null} reads like a missing a.
        return !has(name) || isNull(name);
    }

    @Override
    public String getString(String name) {
        if (missing(name)) return null;
        return optString(name);
    }

    @Override
    public int getInt(String name) {
        if (missing(name)) return 0;
        Object value = opt(name);
        // Booleans map to 1 or 0, which the parent would reject.
        if (value instanceof Boolean) return ((Boolean) value) ? 1 : 0;
        try {
            // The parent truncates numbers and numeric strings, e.g. 12.7 or "12.7" gives 12.
            return super.getInt(name);
        } catch (JSONException e) {
            return 0;
        }
    }

    @Override
    public long getLong(String name) {
        if (missing(name)) return 0L;
        try {
            return super.getLong(name);
        } catch (JSONException e) {
            return 0L;
        }
    }

    @Override
    public boolean getBoolean(String name) {
        if (missing(name)) return false;
        Object value = opt(name);
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        // Only "1" is caught here; other strings go to the parent, which accepts "true" or "false"
        // and throws otherwise.
        if (value instanceof String && "1".equals(((String) value).trim())) return true;
        try {
            return super.getBoolean(name);
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public JSONArray getJSONArray(String name) {
        Object value = opt(name);
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof String) {
            try {
                return new JSONArray((String) value);
            } catch (JSONException ignored) {
            }
        }
        return new JSONArray();
    }

    @Override
    public KSONObject getJSONObject(String name) {
        Object value = opt(name);
        try {
            if (value instanceof JSONObject || value instanceof String) {
                // Copied through its text, so changes to the result do not reach this object.
                return new KSONObject(value.toString());
            }
            return new KSONObject("{}");
        } catch (JSONException e) {
            try {
                return new KSONObject("{}");
            } catch (JSONException never) {
                // Parsing "{}" does not fail; this only satisfies the checked exception.
                throw new IllegalStateException(never);
            }
        }
    }
}
