/*
 * Small helpers over org.json: building an object from alternating key and value arguments,
 * parsing where objects fail with an exception but arrays fall back to empty, and checking
 * whitespace-free numeric codes.
 */
package com.fenberen.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {
    static JSONObject object(Object... values) {
        JSONObject result = new JSONObject();
        try { for (int index = 0; index < values.length; index += 2) result.put((String) values[index], values[index + 1]); }
        catch (JSONException unexpected) { throw new IllegalArgumentException(unexpected); }
        return result;
    }

    static JSONObject parse(String text) {
        try { return new JSONObject(text); } catch (JSONException unexpected) { throw new IllegalArgumentException("Invalid response", unexpected); }
    }

    static JSONArray array(String text) {
        try { return new JSONArray(text); } catch (JSONException unexpected) { return new JSONArray(); }
    }

    static String code(String value) { return value.replaceAll("\\s+", ""); }
    static boolean validCode(String value) { return code(value).matches("[1-9][0-9]{8,9}"); }
    /**
     * Inserts a space after every three characters not at the end: 123456789 becomes 123 456 789,
     * and a ten-digit code ends with a lone digit.
     */
    static String groupedCode(String value) { return code(value).replaceAll("(.{3})(?!$)", "$1 "); }
}
