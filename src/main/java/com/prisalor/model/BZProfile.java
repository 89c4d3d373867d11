package com.prisalor.model;

import android.text.TextUtils;

import com.prisalor.app.AppCore;
import com.prisalor.app.CachingManager;
import com.prisalor.setting.SocialInfo;
import com.google.gson.Gson;

/**
 * The model of profile for both email and social networks.
 */
public class BZProfile {

    /**
     * The whole profile is stored as a single JSON string under this preferences key.
     */
    private static final String PREFS_KEY_PROFILE = "self_profile";

    private static BZProfile mInstance;

    public static final int AVATAR_TYPE_EMAIL    = 0;
    public static final int AVATAR_TYPE_FACEBOOK = 1;
    public static final int AVATAR_TYPE_TWITTER  = 2;
    public static final int AVATAR_TYPE_GOOGLE  = 3;

    public boolean signedUpWithEmail;

    public String name;
    public String email;
    public String birthday;
    public String avatarImagePath;
    // using the value of AVATAR_TYPE_XXX
    public int avatarType;

    public boolean facebookEnabled;
    public boolean twitterEnabled;
    public boolean googleEnabled;

    public boolean facebookConnected;
    public boolean twitterConnected;
    public boolean googleConnected;

    public SocialInfo facebookInfo;
    public SocialInfo twitterInfo;
    public SocialInfo googleInfo;

    /**
     * Singleton of the model.
     * @return profile of current user
     */
    public static BZProfile getInstance() {
        // Built lazily. The first call reads the cached JSON. If nothing is cached, a blank
        // profile is created and written at once, so the next read finds a value.
        if (mInstance == null) {
            CachingManager cachingManager = AppCore.getInstance().getCachingManager();
            String cachText = cachingManager.getFromSharedPreferences(
                    AppCore.getInstance().getAppContext(), PREFS_KEY_PROFILE);

            if (TextUtils.isEmpty(cachText)) {
                mInstance = new BZProfile();
                mInstance.storeProfile();
            } else {
                Gson gson = new Gson();
                mInstance = gson.fromJson(cachText, BZProfile.class);
            }
        }

        return mInstance;
    }

    /**
     * Store the data in shared preference.
     */
    public void storeProfile() {
        CachingManager cachingManager = AppCore.getInstance().getCachingManager();
        Gson gson = new Gson();
        // Gson writes every non-static, non-transient field, so a field added here is also
        // persisted. The static mInstance is not written.
        String profileText = gson.toJson(this);
        cachingManager.saveInSharedPreferences(
                AppCore.getInstance().getAppContext(), profileText, PREFS_KEY_PROFILE);
    }

    /**
     * Reset to the initial state.
     */
    public void clear() {
        CachingManager cachingManager = AppCore.getInstance().getCachingManager();
        cachingManager.saveInSharedPreferences(
                AppCore.getInstance().getAppContext(), null, PREFS_KEY_PROFILE);
        // Forgetting the instance makes the next getInstance() read preferences again. Callers
        // that kept the old object still hold it.
        mInstance = null;
    }


    /**
     * Check the model is filld up with data.
     * @return true if the model is empty
     */
    public boolean isEmpty() {
        // True only when all four fields are empty. A birthday of zero or one character, such as
        // "x", also counts as empty.
        return TextUtils.isEmpty(name) &&
                TextUtils.isEmpty(email) &&
                TextUtils.isEmpty(avatarImagePath) &&
                (TextUtils.isEmpty(birthday) || birthday.length() <= 1);
    }

    /**
     * Check the social networks is linked or not.
     * @return true if there is at least one social network linked
     */
    public boolean isSocialLinked() {
        return facebookConnected || twitterConnected || googleConnected;
    }
}
