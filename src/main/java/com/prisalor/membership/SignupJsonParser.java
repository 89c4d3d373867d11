/*
 * Turns server JSON into sign-up state. Page data fills the shared SignupSettings object, and a
 * sign-up reply becomes a SignupApiResponse while also updating the stored BZProfile. A single
 * instance is created lazily and keeps the SignupSettings reference it took at construction.
 */
package com.prisalor.membership;

import com.prisalor.model.BZProfile;
import com.prisalor.parser.JsonParserCommon;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton parser for membership
 */

public class SignupJsonParser extends JsonParserCommon {

    private static SignupJsonParser parser;
    private SignupSettings settings;

    public static SignupJsonParser getInstance() {
        // The instance is created on the first call and reused by every later call.
        if (parser == null) {
            parser = new SignupJsonParser();
        }

        return parser;
    }

    private SignupJsonParser() {
        settings = SignupSettings.getInstance();
    }

    public void parseSignupPageData(JSONObject responseJson) {
        // A null object leaves the settings unchanged; content is parsed before design.
        if (responseJson != null) {
            parseSignupContent(getJSONValue(responseJson, "content"));
            parseSignupDesign(getJSONValue(responseJson, "design"));
        }
    }

    public SignupApiResponse parseSignupApiResponse(String responseStr) {
        SignupApiResponse response = new SignupApiResponse();
        try {
            // Any JSONException, whether from the initial parse or a later read, makes the method
            // return null instead of a partial response.
            JSONObject json = JSONObjectInstrumentation.init(responseStr);
            response.success = getBooleanValue(json, "success");
            JSONObject jsonLoginData = getJSONValue(json, "loginData");
            if (jsonLoginData != null) {
                response.deviceUserId = getStringValue(jsonLoginData, "device_user_id");
                response.duih = getStringValue(jsonLoginData, "duih");
                // Profile fields are written and stored before the reload and reservation keys are
                // read, so a failure after this point still leaves the profile saved even though
                // null is returned.
                BZProfile profile = BZProfile.getInstance();
                profile.name = getStringValue(jsonLoginData, "username");
                profile.email = getStringValue(jsonLoginData, "email");
                profile.birthday = getStringValue(jsonLoginData, "birthday");
                profile.avatarImagePath = getStringValue(jsonLoginData, "avatar");
                profile.storeProfile();
            }
            response.reload = getBooleanValue(json, "reload");
            response.reservationsToken = getStringValue(json, "reservations_token");
            response.reservationsCollectPhoneNumber = getBooleanValue(json, "reservations_collect_phone_number");
        } catch (JSONException e) {
            e.printStackTrace();
            response = null;
        }
        return response;
    }

    private void parseSignupContent(JSONObject contentJson) {
        try {
            if (contentJson != null) {
                // member_on picks which content group is rebuilt, and the group not chosen keeps
                // the values from any earlier parse. Password reset and tab contents are rebuilt
                // either way.
                settings.isMembershipEnabled = getBooleanValue(contentJson, "member_on");
                if (settings.isMembershipEnabled) {
                    settings.memberLoginContent = new SignupContent(getJSONValue(contentJson, "member_login"));
                    settings.memberRequestContent = new SignupContent(getJSONValue(contentJson, "member_req"));
                    settings.memberRequestConfirmContent = new SignupContent(getJSONValue(contentJson, "member_req_confirm"));
                } else {
                    settings.signupContent = new SignupContent(getJSONValue(contentJson, "signup"));
                    settings.nameContent = new SignupContent(getJSONValue(contentJson, "name"));
                    settings.dateOfBirthContent = new SignupContent(getJSONValue(contentJson, "dob"));
                }
                settings.passwordResetContent = new SignupContent(getJSONValue(contentJson, "pwd_reset"));
                settings.passwordResetDoneContent = new SignupContent(getJSONValue(contentJson, "pwd_reset_done"));

                settings.loyaltyTabContent = new SignupRequiredTabContent(getJSONValue(contentJson, "loyalty"));
                settings.reservationTabContent = new SignupRequiredTabContent(getJSONValue(contentJson, "reserv"));
            }
        } catch (JSONException e) {
            // An exception stops the assignments where it occurs and keeps the ones already made.
            e.printStackTrace();
        }
    }

    private void parseSignupDesign(JSONObject designJson) {
        // A missing design object only clears hasCustomDesign; earlier colours and URLs stay as
        // they were.
        settings.hasCustomDesign = designJson != null;

        if (settings.hasCustomDesign) {
            try {
                settings.setSectionBarTextColor(getStringValue(designJson, "SectionBarTextColor"));
                settings.setTabBgColor(getStringValue(designJson, "TabBackgroundColor"));
                settings.setButtonBgColor(getStringValue(designJson, "ButtonBgColor"));
                settings.setButtonTextColor(getStringValue(designJson, "ButtonTextColor"));

                settings.setTabBgColor(getStringValue(designJson, "TabBackgroundColor"));

                settings.brandingUrl = getStringValue(designJson, "branding");
                settings.tabBgUrl = getStringValue(designJson, "tab_bg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
