/*
 * Holds one social account's username, user id, network type, avatar and screen name, read from a
 * JSON object.
 */
package com.prisalor.setting;

import com.prisalor.parser.JsonParserCommon;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialInfo extends JsonParserCommon {
    String username;
    String userId;
    String socialType;
    String avatar;
    String screenName;

    /**
     * A null object leaves every field null. If a lookup throws JSONException, the trace is
     * printed and any fields not yet read stay null. Note that the keys userid, social and
     * screen_name differ from the field names.
     */
    public SocialInfo(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                username = getStringValue(jsonObject, "username");
                userId = getStringValue(jsonObject, "userid");
                socialType = getStringValue(jsonObject, "social");
                avatar = getStringValue(jsonObject, "avatar");
                screenName = getStringValue(jsonObject, "screen_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
