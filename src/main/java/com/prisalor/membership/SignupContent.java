/*
 * Reads signup screen options on top of the base onboarding content: guest access, email,
 * Facebook, Twitter and Google choices, and a skip flag.
 */
package com.prisalor.membership;

import com.prisalor.onboarding.OnboardingContent;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupContent extends OnboardingContent {
    public boolean allowGuest;
    public boolean email;
    public boolean facebook;
    public boolean twitter;
    public boolean google;
    public boolean skip;

    public SignupContent(final JSONObject contentObject) {
        super(contentObject);
        // If any read throws JSONException, the flags after it keep the default false and
        // construction still completes.
        try {
            allowGuest = getBooleanValue(contentObject, "allow_guest");
            // The email flag comes from the "show_user_profile" key.
            email = getBooleanValue(contentObject, "show_user_profile");
            facebook = getBooleanValue(contentObject, "facebook");
            twitter = getBooleanValue(contentObject, "twitter");
            google = getBooleanValue(contentObject, "google");
            skip = getBooleanValue(contentObject, "skip");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
