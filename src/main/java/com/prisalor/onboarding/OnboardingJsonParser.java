package com.prisalor.onboarding;

import com.prisalor.parser.JsonParserCommon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing Onboarding settings and data: UI settings and content.
 */

public class OnboardingJsonParser  extends JsonParserCommon {

    private static OnboardingJsonParser parser;
    private OnboardingSettings mSettings;

    public static OnboardingJsonParser getInstance() {
        if (parser == null) {
            parser = new OnboardingJsonParser();
        }

        return parser;
    }

    private OnboardingJsonParser() {
        // Parsing writes straight into the shared OnboardingSettings instance that the onboarding
        // fragments read.
        mSettings = OnboardingSettings.getInstance();
    }

    public void parseOnboardingData(JSONObject dataObj) {
        // Null data leaves the current settings untouched.
        if (dataObj != null) {
            parseOnboardingContent(getJSONValue(dataObj, "content"));
            parseOnboardingDesign(getJSONValue(dataObj, "design"));
        }
    }

    private void parseOnboardingContent(JSONObject contentObj) {
        // All four contents are replaced together. A missing content object keeps the previous
        // ones.
        if (contentObj != null) {
            mSettings.welcomeContent = new OnboardingContent(getJSONValue(contentObj, "welcome"));
            mSettings.pushContent = new OnboardingContent(getJSONValue(contentObj, "push"));
            mSettings.locationContent = new OnboardingContent(getJSONValue(contentObj, "location"));
            mSettings.signupContent = new OnboardingContent(getJSONValue(contentObj, "signup"));
        }
    }

    private void parseOnboardingDesign(JSONObject designObj) {
        // This flag records only that a design object exists, not that any of its keys were
        // present.
        mSettings.hasCustomDesign = (designObj != null);

        if (mSettings.hasCustomDesign) {
            // A JSONException stops at the failing key. Values set before it stay, and later ones
            // keep their previous values.
            try {
                mSettings.setSectionBarTextColor(getStringValue(designObj, "SectionBarTextColor"));
                mSettings.setTabBgColor(getStringValue(designObj, "TabBackgroundColor"));
                mSettings.setButtonBgColor((getStringValue(designObj, "ButtonBgColor")));
                mSettings.setButtonTextColor(getStringValue(designObj, "ButtonTextColor"));
                mSettings.setTabBgColor(getStringValue(designObj, "TabBackgroundColor"));

                mSettings.brandingUrl = getStringValue(designObj, "branding");
                mSettings.brandingPushUrl = getStringValue(designObj, "branding_push");
                mSettings.brandingLocationUrl = getStringValue(designObj, "branding_location");
                mSettings.brandingSignupUrl = getStringValue(designObj, "branding_signup");

                mSettings.tabBgUrl = getStringValue(designObj, "tab_bg");
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

}
