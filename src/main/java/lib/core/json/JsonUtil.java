/*
 * Null-tolerant readers and writers for org.json objects. Each typed getter first asks isMissing,
 * so a null object, an absent key or a JSON null all give the caller's default, and only a present
 * value reaches the opt* call. put is the common writer and turns null into removal. writeToStream
 * and readJsonObject move whole objects through UTF-8 streams, the writer using format's indented
 * text.
 */
package lib.core.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json helpers. Readers take a null object as "missing"; a missing number reads as NaN (or
 * the default given), a missing string as null (or the default).
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    private static boolean isMissing(JSONObject json, String key) {
        // A key that holds JSON null counts as missing, so every getter returns its default for
        // it.
        return json == null || !json.has(key) || json.isNull(key);
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONObject getOrCreateJsonObject(JSONObject json, String key) {
        // Unlike the readers, this needs a non-null json. A key that holds a value other than an
        // object is replaced by a new empty object.
        JSONObject child = json.optJSONObject(key);
        if (child == null) {
            child = new JSONObject();
            put(json, key, child);
        }
        return child;
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static JSONObject getJsonObjectAt(JSONArray array, int index) {
        return array == null ? null : array.optJSONObject(index);
    }

    public static float getFloat(JSONObject json, String key) {
        return getFloat(json, key, Float.NaN);
    }

    public static float getFloat(JSONObject json, String key, float defaultValue) {
        if (isMissing(json, key)) {
            return defaultValue;
        }
        // A present value that optDouble cannot read as a number still falls back to defaultValue.
        // The double is narrowed to float, so 0.1 becomes 0.1f.
        return (float) json.optDouble(key, defaultValue);
    }

    public static int getInt(JSONObject json, String key, int defaultValue) {
        if (isMissing(json, key)) {
            return defaultValue;
        }
        return json.optInt(key, defaultValue);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        if (isMissing(json, key)) {
            return defaultValue;
        }
        return json.optBoolean(key, defaultValue);
    }

    public static String getString(JSONObject json, String key) {
        return getString(json, key, null);
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        if (isMissing(json, key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }

    /** Puts value, or removes key for a null value. */
    public static void put(JSONObject json, String key, Object value) {
        try {
            if (value == null) {
                // Removing the key on null means readers then see it as missing and return their
                // defaults.
                json.remove(key);
            } else {
                json.put(key, value);
            }
        } catch (JSONException e) {
            // Rethrown unchecked so callers need no try block; org.json throws here for a NaN or
            // infinite number, for example.
            throw new IllegalArgumentException("key=" + key + ", value=" + value, e);
        }
    }

    public static String toJsonString(JSONObject json) {
        // A null object is written as the JSON literal null instead of throwing.
        return json == null ? "null" : json.toString();
    }

    /** Indented text of json. */
    public static String format(JSONObject json) {
        try {
            return json.toString(2);
        } catch (JSONException e) {
            // Falls back to the compact form if indenting fails.
            return json.toString();
        }
    }

    public static void writeToStream(OutputStream out, JSONObject json) throws IOException {
        out.write(format(json).getBytes(StandardCharsets.UTF_8));
        // Flushes without closing, so the caller still owns the stream.
        out.flush();
    }

    /** Reads the whole stream as one JSON object; null for empty text. */
    public static JSONObject readJsonObject(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        int n;
        while ((n = in.read(bytes)) != -1) {
            buffer.write(bytes, 0, n);
        }
        // Trimming makes input that is only whitespace count as empty.
        String text = buffer.toString("UTF-8").trim();
        if (text.isEmpty()) {
            return null;
        }
        // Non-empty text that is not a JSON object throws JSONException.
        return new JSONObject(text);
    }
}
