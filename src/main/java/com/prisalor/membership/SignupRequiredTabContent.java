/*
 * Reads the signup trigger mode from an onboarding JSON object, on top of the fields the parent
 * constructor reads.
 */
package com.prisalor.membership;

import com.prisalor.onboarding.OnboardingContent;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupRequiredTabContent extends OnboardingContent {
    public static final int SIGNUP_ALWAYS_REQUIRED = 0;
    public static final int SIGNUP_REDEMPTION_REQUIRED = 1;
    public static final int SIGNUP_NOT_REQUIRED = 2;

    public int trigger;

    public SignupRequiredTabContent(JSONObject obj) {
        super(obj);
        try {
            this.trigger = getIntValue(obj, "trigger");
        } catch (JSONException e) {
            // If "trigger" can't be read, the field stays 0, which equals SIGNUP_ALWAYS_REQUIRED.
            e.printStackTrace();
        }
    }
}
