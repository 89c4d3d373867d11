/*
 * Lenient getters over org.json. A missing key or a JSON null becomes "", false or 0, and for
 * numbers so does a blank string. Present values of an unexpected type still reach the org.json
 * getters, which may throw JSONException.
 */
package com.prisalor.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserCommon {

    public static String getStringValue(JSONObject json, String key) throws JSONException {
        return hasValue(json, key) ? json.getString(key) : "";
    }

    public static String getValue(JSONObject json, String key) throws JSONException {
        return getStringValue(json, key);
    }

    /**
     * Numbers count as true when non-zero, and the strings "1", "0" and blank are handled here.
     * Other values fall through to getBoolean.
     */
    public static boolean getBooleanValue(JSONObject json, String key) throws JSONException {
        if (!hasValue(json, key)) {
            return false;
        }
        Object value = json.get(key);
        if (value instanceof Number) {
            // intValue truncates, so 2 gives true but 0.5 becomes 0 and gives false.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if ("1".equals(text)) {
                return true;
            }
            if ("0".equals(text) || text.length() == 0) {
                return false;
            }
        }
        // Handles true/false values and their string forms; any other text, such as "yes", makes
        // getBoolean throw.
        return json.getBoolean(key);
    }

    public static int getIntValue(JSONObject json, String key) throws JSONException {
        // A blank string gives 0, but non-numeric text such as "abc" reaches getInt and throws.
        return hasNumber(json, key) ? json.getInt(key) : 0;
    }

    public static long getLongValue(JSONObject json, String key) throws JSONException {
        return hasNumber(json, key) ? json.getLong(key) : 0L;
    }

    public static float getFloatValue(JSONObject json, String key) throws JSONException {
        // Read as a double and narrowed to float, so precision beyond float is lost.
        return hasNumber(json, key) ? (float) json.getDouble(key) : 0f;
    }

    public static JSONObject getJSONValue(JSONObject json, String key) {
        // Unlike the other getters, this never throws: a null json or a missing or non-object
        // value gives null.
        return json != null ? json.optJSONObject(key) : null;
    }

    private static boolean hasValue(JSONObject json, String key) {
        return json != null && json.has(key) && !json.isNull(key);
    }

    private static boolean hasNumber(JSONObject json, String key) throws JSONException {
        // getString returns the text form of any value, so stored numbers pass this check and only
        // blank strings are rejected.
        return hasValue(json, key) && !"".equals(json.getString(key).trim());
    }
}
