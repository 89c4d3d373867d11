/*
 * Keeps app settings in two private SharedPreferences files. "app_config" mirrors the server's
 * settings object and feeds the feature flags and URLs. "app_settings" holds per-device values
 * such as the device token, device user id and reservations data. Writes use apply, so they show
 * at once in memory and reach disk later.
 */
package com.prisalor.common.entities;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

public class AppSettings {
    private static final String KEY_DEVICE_USER_ID = "device_user_id";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final String KEY_RESERVATIONS_TOKEN = "reservations_token";
    private static final String KEY_COLLECT_PHONE_NUMBER = "reservations_collect_phone_number";

    /**
     * User values live apart from the config, so update can clear the config without touching the
     * token or ids.
     */
    private final SharedPreferences mUserPrefs;
    private final SharedPreferences mConfigPrefs;

    public AppSettings(Context context) {
        mUserPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        mConfigPrefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the flags and URLs of the app configuration's "settings" object.
     */
    public void update(JSONObject settings) {
        // Clearing first replaces the whole config, so keys missing from the new JSON disappear
        // and their getters fall back to defaults. The editor applies clear before the puts.
        SharedPreferences.Editor editor = mConfigPrefs.edit().clear();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = settings.opt(key);
            // Flags must arrive as JSON booleans. A string "true" is stored as a string, and
            // getBoolean on that key throws ClassCastException.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value != null && value != JSONObject.NULL) {
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.apply();
    }

    /**
     * Feature flags default to false when the config lacks them or update has not yet run.
     */
    public boolean isSignupEnabled() {
        return mConfigPrefs.getBoolean("signup_enabled", false);
    }

    public boolean isAccountEnabled() {
        return mConfigPrefs.getBoolean("account_enabled", false);
    }

    public boolean isSocialEnabled() {
        return mConfigPrefs.getBoolean("social_enabled", false);
    }

    public boolean isMessageSubscriptionsUsed() {
        return mConfigPrefs.getBoolean("message_subscriptions", false);
    }

    public boolean useBlurEffectForMessagesTab() {
        return mConfigPrefs.getBoolean("blur_messages_tab", false);
    }

    public boolean useMaterialNotificationIcon() {
        return mConfigPrefs.getBoolean("material_notification_icon", false);
    }

    /**
     * URLs and the timezone default to null when they are not configured.
     */
    public String getPushTokenUrl() {
        return mConfigPrefs.getString("push_token_url", null);
    }

    public String getTokenRegistrationURL() {
        return mConfigPrefs.getString("token_registration_url", null);
    }

    public String getLocationUpdateURL() {
        return mConfigPrefs.getString("location_update_url", null);
    }

    public String getServerTimezone() {
        return mConfigPrefs.getString("server_timezone", null);
    }

    /**
     * Created once as a random UUID on the first call and saved. Later calls return the same value
     * until the app's data is cleared.
     */
    public String getDeviceToken(Context context) {
        String token = mUserPrefs.getString(KEY_DEVICE_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mUserPrefs.edit().putString(KEY_DEVICE_TOKEN, token).apply();
        }
        return token;
    }

    public String getDeviceUserId(Context context) {
        return mUserPrefs.getString(KEY_DEVICE_USER_ID, null);
    }

    public void setDeviceUserId(Context context, String deviceUserId) {
        mUserPrefs.edit().putString(KEY_DEVICE_USER_ID, deviceUserId).apply();
    }

    /**
     * Null and an empty string both count as not set.
     */
    public boolean isDeviceUserIdSet(Context context) {
        String deviceUserId = getDeviceUserId(context);
        return deviceUserId != null && deviceUserId.length() > 0;
    }

    public void clearDeviceUserId(Context context) {
        // Removing the key makes getDeviceUserId return null again.
        mUserPrefs.edit().remove(KEY_DEVICE_USER_ID).apply();
    }

    public String getReservationsToken(Context context) {
        return mUserPrefs.getString(KEY_RESERVATIONS_TOKEN, null);
    }

    public void setReservationsToken(Context context, String token) {
        mUserPrefs.edit().putString(KEY_RESERVATIONS_TOKEN, token).apply();
    }

    public void clearReservationToken(Context context) {
        mUserPrefs.edit().remove(KEY_RESERVATIONS_TOKEN).apply();
    }

    public boolean getReservationsCollectPhoneNumber(Context context) {
        return mUserPrefs.getBoolean(KEY_COLLECT_PHONE_NUMBER, false);
    }

    public void setReservationsCollectPhoneNumber(Context context, boolean collect) {
        mUserPrefs.edit().putBoolean(KEY_COLLECT_PHONE_NUMBER, collect).apply();
    }
}
