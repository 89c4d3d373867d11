/*
 * Holds one onboarding screen's flag and texts, read from a JSON entry by key. If any read throws
 * JSONException, the trace is printed and the fields from that read onward keep their defaults of
 * false or null.
 */
package com.prisalor.onboarding;

import com.prisalor.parser.JsonParserCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity of onboarding content: Welcome, Push, Location and Sign Up screens.
 */

public class OnboardingContent extends JsonParserCommon {

    public boolean active;
    public String head;
    public String message;
    public String button;

    public OnboardingContent(JSONObject entry) {
        try {
            active = getBooleanValue(entry, "active");
            head = getStringValue(entry, "head");
            message = getStringValue(entry, "msg");
            button = getStringValue(entry, "button");
        } catch (JSONException e) { e.printStackTrace(); }
    }

}
