/*
 * Keeps the signed-in member's state in the "membership" shared preferences. Each getter and
 * setter reads or writes one key through the application context, so values persist across
 * launches. addMembershipParamsIfNeeded adds the stored member data to request URLs only while the
 * active flag is set.
 */
package com.prisalor.membership;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.prisalor.app.AppCore;
import com.prisalor.utils.StringUtils;

public class MembershipManager {
    private static final String PREFERENCES_NAME = "membership";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_TYPE = "type";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_TOKEN = "token";

    /**
     * Created lazily on first use; the instance holds no state, since every value lives in the
     * preferences.
     */
    private static MembershipManager sInstance;

    public static MembershipManager getInstance() {
        if (sInstance == null) {
            sInstance = new MembershipManager();
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return AppCore.getInstance().getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isActive() {
        return getPreferences().getBoolean(KEY_ACTIVE, false);
    }

    public void setActive(boolean active) {
        // apply updates the preferences in memory at once and writes to disk in the background.
        getPreferences().edit().putBoolean(KEY_ACTIVE, active).apply();
    }

    public int getType() {
        // Defaults to 0 when no type has been stored.
        return getPreferences().getInt(KEY_TYPE, 0);
    }

    public void setType(int type) {
        getPreferences().edit().putInt(KEY_TYPE, type).apply();
    }

    public String getUsername() {
        return getPreferences().getString(KEY_USERNAME, null);
    }

    public void setUsername(String username) {
        getPreferences().edit().putString(KEY_USERNAME, username).apply();
    }

    public void setEmail(String email) {
        getPreferences().edit().putString(KEY_EMAIL, email).apply();
    }

    public String getPassword() {
        return getPreferences().getString(KEY_PASSWORD, null);
    }

    public void setPassword(String password) {
        getPreferences().edit().putString(KEY_PASSWORD, password).apply();
    }

    public void setToken(String token) {
        getPreferences().edit().putString(KEY_TOKEN, token).apply();
    }

    public void clear() {
        // Removes every key, including the active flag, so isActive returns false afterwards.
        getPreferences().edit().clear().apply();
    }

    public String addMembershipParamsIfNeeded(String url) {
        // An inactive member's URLs are returned unchanged.
        if (!isActive()) {
            return url;
        }
        // Query values are encoded by Uri.Builder. For "feed.php?id=5" with user "ann", type 2 and
        // token "t", the result is "feed.php?id=5&user=ann&type=2&token=t". A null username sends
        // an empty user.
        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("user", getUsername() != null ? getUsername() : "")
                .appendQueryParameter("type", String.valueOf(getType()));
        String token = getPreferences().getString(KEY_TOKEN, null);
        // The token parameter is added only when a non-empty token is stored.
        if (StringUtils.isNotEmpty(token)) {
            builder.appendQueryParameter("token", token);
        }
        return builder.build().toString();
    }
}
