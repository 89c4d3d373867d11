/*
 * Reports the user's social activity to post_stat.php. One overload sends five usage counters and
 * the other a single changed-type value; both add the app code, the platform, a user name, the
 * joined profile data of logged-in networks and the stored device user id. Each overload defines
 * the same callback: on a successful response it stores the server's device_user_id in the app
 * settings, so later requests send that token. getUserInfo is shared by both overloads and builds
 * the user_info value.
 */
package com.prisalor.setting;

import android.content.Context;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.AppCore;
import com.prisalor.app.AsyncCallback;
import com.prisalor.common.social.BZSocialFieldType;
import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.social.SocialNetworkManager;
import com.prisalor.common.social.facebook.FacebookSocialNetworkHandler;
import com.prisalor.common.social.googleplus.GooglePlusSocialNetworkHandler;
import com.prisalor.common.social.profile.ProfileSocialNetworkHandler;
import com.prisalor.common.social.stats.UserStatsProfile;
import com.prisalor.common.social.twitter.TwitterSocialNetworkHandler;
import com.prisalor.constants.AppConstants;
import com.prisalor.utils.StringUtils;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is helper for sending social stat data.
 */
public class SocialStatUpdater implements AppConstants {

    /**
     * Wraps an already-quoted name in a JSON names array; the %s receives the output of
     * JSONObject.quote, so the quotes and escapes come from that call.
     */
    private static final String USER_VALUE_FORMAT = "{\"names\":[%s]}";

    public static void postNewData(final Context context) {
        final UserStatsProfile statsProfile = UserStatsProfile.getInstance(context);

        // The counters are read once, before the request is built, so the request carries their
        // values at this moment.
        int messages = statsProfile.getNumberOfMessages();
        int comments = statsProfile.getNumberOfComments();
        int posts = statsProfile.getNumberOfPosts();
        int shares = statsProfile.getNumberOfShares();
        int rewards = statsProfile.getNumberOfRewards();

        // Expects a JSON array and reads only its first element. When result equals success
        // (ignoring case), a non-empty loginData.device_user_id replaces the stored device user
        // id. A malformed body or a missing key throws JSONException, which is printed and leaves
        // the settings unchanged.
        final AsyncCallback<String> callback = new AsyncCallback<String>() {

            @Override
            public void onResult(final String result) {
                try {
                    JSONArray responseJSONArray = JSONArrayInstrumentation.init(result);
                    if (responseJSONArray != null && responseJSONArray.length() > 0) {
                        JSONObject responseObject = responseJSONArray.getJSONObject(0);
                        String status = responseObject.getString("result");
                        if (status != null && status.equalsIgnoreCase("success")) {
                            JSONObject loginDataObject = responseObject.getJSONObject("loginData");
                            if (loginDataObject != null) {
                                String deviceUserId = loginDataObject.getString("device_user_id");
                                if (StringUtils.isNotEmpty(deviceUserId)) {
                                    AppCore.getInstance().getAppSettings().
                                            setDeviceUserId(context, deviceUserId);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failures are left to the base AsyncCallback, so no settings change on error.
            @Override
            public void onError(String message, Throwable exception) {
                super.onError(message, exception);
            }
        };

        CommonSocialNetworkHandler networkHandler = SocialNetworkManager.getInstance(context).
                getAvailableSocialHandler(true, BZSocialFieldType.BZSocialFieldName);
        // With no matching handler the name is empty, so quote yields a pair of quotation marks
        // and the user value becomes {"names":[""]}; a name Ann gives {"names":["Ann"]}.
        String userValues = JSONObject.quote(networkHandler != null ? networkHandler.getUserName() : "");

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app_code", AppCore.getInstance().getCachingManager().getAppCode());
        // Each counter is sent as a decimal string, e.g. 12 becomes "12"; posts go under the
        // fanwallposts key.
        params.put("messages", "" + messages);
        params.put("shares", "" + shares);
        params.put("rewards", "" + rewards);
        params.put("comments", "" + comments);
        params.put("fanwallposts", "" + posts);
        params.put("device", "android");
        if (userValues != null) {
            userValues = String.format(USER_VALUE_FORMAT, userValues);
            params.put("user", userValues);
        }
        params.put("user_info", getUserInfo(context));
        // This is the same id that the callback may overwrite, so a reply to this request changes
        // the token only for later calls.
        params.put("device_token", AppCore.getInstance().getAppSettings().getDeviceUserId(context));

        AppHttpUtils.executePostRequest("post_stat.php", params, callback, true);
    }

    /**
     * Sends the same request as the counter overload, but the changed value takes the place of the
     * five counters; the response handling is identical.
     */
    public static void postNewData(final Context context, final String changedType) {

        final AsyncCallback<String> callback = new AsyncCallback<String>() {
            @Override
            public void onResult(String result) {
                try {
                    JSONArray responseJSONArray = JSONArrayInstrumentation.init(result);
                    if (responseJSONArray != null && responseJSONArray.length() > 0) {
                        JSONObject responseObject = responseJSONArray.getJSONObject(0);
                        String status = responseObject.getString("result");
                        if (status != null && status.equalsIgnoreCase("success")) {
                            JSONObject loginDataObject = responseObject.getJSONObject("loginData");
                            if (loginDataObject != null) {
                                String deviceUserId = loginDataObject.getString("device_user_id");
                                if (StringUtils.isNotEmpty(deviceUserId)) {
                                    AppCore.getInstance().getAppSettings().
                                            setDeviceUserId(context, deviceUserId);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String message, Throwable exception) {
                super.onError(message, exception);
            }
        };

        // The name lookup matches the counter overload, so the same empty-name result applies when
        // no handler is found.
        CommonSocialNetworkHandler networkHandler = SocialNetworkManager.getInstance(context).
                getAvailableSocialHandler(true, BZSocialFieldType.BZSocialFieldName);
        String userValues = JSONObject.quote(networkHandler != null ? networkHandler.getUserName() : "");

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("app_code", AppCore.getInstance().getCachingManager().getAppCode());
        params.put("changed", changedType);
        params.put("device", "android");
        if (userValues != null) {
            userValues = String.format(USER_VALUE_FORMAT, userValues);
            params.put("user", userValues);
        }
        params.put("user_info", getUserInfo(context));
        params.put("device_token", AppCore.getInstance().getAppSettings().getDeviceUserId(context));

        AppHttpUtils.executePostRequest("post_stat.php", params, callback, true);
    }

    /**
     * Joins the profile JSON strings of the logged-in networks in a fixed order: Facebook,
     * Twitter, Google Plus, then the profile handler. It returns an empty string when none is
     * logged in. For example, Facebook plus profile gives the Facebook JSON, a comma, then an
     * email pair.
     */
    private static String getUserInfo(final Context context) {
        final String mainPattern = "%s";
        StringBuilder userInfoBuilder = new StringBuilder();

        CommonSocialNetworkHandler handler = FacebookSocialNetworkHandler.getInstance(context);
        if (handler.isLoggedIn()) {
            userInfoBuilder.append(handler.getProfileJSONString());
        }

        handler = TwitterSocialNetworkHandler.getInstance(context);
        if (handler.isLoggedIn()) {
            // A comma is added only when something is already in the builder, so there is never a
            // leading or doubled separator.
            if (userInfoBuilder.length() > 0) {
                userInfoBuilder.append(",");
            }
            userInfoBuilder.append(handler.getProfileJSONString());
        }

        handler = GooglePlusSocialNetworkHandler.getInstance(context);
        if (handler.isLoggedIn()) {
            if (userInfoBuilder.length() > 0) {
                userInfoBuilder.append(",");
            }
            userInfoBuilder.append(handler.getProfileJSONString());
        }

        handler = ProfileSocialNetworkHandler.getInstance(context);
        if (handler.isLoggedIn()) {
            if (userInfoBuilder.length() > 0) {
                userInfoBuilder.append(",");
            }

            // The profile handler adds a bare key/value pair rather than a full object, filled
            // with its email account.
            final String pUserInfo = "\"email\":\"%s\"";
            userInfoBuilder.append(String.format(pUserInfo, ((ProfileSocialNetworkHandler)handler).getEmailAccount()));
        }
        // The pattern is only %s, so the builder's text is returned as built.
        return String.format(mainPattern, userInfoBuilder.toString());
    }
}
