/*
 * Static readers for particular fields of server JSON. Each one tolerates absent keys and bad
 * input by returning an empty list, null or a default-filled response instead of throwing.
 * getBackground accepts either an object or an array whose first element is an object.
 * getMembership fills a MembershipResponse field by field.
 */
package com.prisalor.parser;

import com.prisalor.membership.MembershipResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {

    public static List<String> getNewSiteLinks(JSONObject object) {
        List<String> links = new ArrayList<>();
        // optJSONArray gives null when the key is absent or is not an array, and the result is
        // then an empty list.
        JSONArray array = object.optJSONArray("new_site_links");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                links.add(array.optString(i));
            }
        }
        return links;
    }

    public static String getBackground(String data) {
        if (data == null) {
            return null;
        }
        try {
            // nextValue returns whichever JSON type the text starts with, so both an object and an
            // array are accepted.
            Object value = new JSONTokener(data).nextValue();
            if (value instanceof JSONArray) {
                // Yields null for an empty array or for a first element that is not an object,
                // which ends in the null return below.
                value = ((JSONArray) value).optJSONObject(0);
            }
            if (value instanceof JSONObject) {
                // Returns null when the object has no "background" key.
                return ((JSONObject) value).optString("background", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static MembershipResponse getMembership(String data) {
        MembershipResponse response = new MembershipResponse();
        if (data == null) {
            return response;
        }
        try {
            // Malformed text throws here, and the response comes back with its defaults untouched.
            JSONObject object = new JSONObject(data);
            response.status = object.optString("status");
            // optInt gives 0 when "type" is absent or not numeric.
            response.type = object.optInt("type");
            JSONArray tabIds = object.optJSONArray("tab_ids");
            if (tabIds != null) {
                response.tabIds = new ArrayList<>();
                for (int i = 0; i < tabIds.length(); i++) {
                    // If this throws partway through, the catch keeps the entries added so far in
                    // tabIds.
                    response.tabIds.add(tabIds.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
}
