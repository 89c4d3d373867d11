/*
 * Five counters live in the "user_stats" file and read as 0 until written. Only comments and
 * shares can be raised here, each by one. The singleton keeps the latest application context and
 * fetches the preferences on every access.
 */
package com.prisalor.common.social.stats;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's activity counts, kept in SharedPreferences.
 */
public class UserStatsProfile {

    private static final String PREFS_NAME = "user_stats";
    private static final String KEY_MESSAGES = "messages";
    private static final String KEY_COMMENTS = "comments";
    private static final String KEY_POSTS = "posts";
    private static final String KEY_REWARDS = "rewards";
    private static final String KEY_SHARES = "shares";

    private static UserStatsProfile mInstance;

    private Context mContext;

    public static UserStatsProfile getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UserStatsProfile();
        }
        // Application context, so the static instance holds no activity.
        mInstance.mContext = context.getApplicationContext();
        return mInstance;
    }

    /**
     * No handle is cached here; the platform returns the same SharedPreferences object for the
     * same file name.
     */
    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getNumberOfMessages() {
        return getPreferences().getInt(KEY_MESSAGES, 0);
    }

    public int getNumberOfComments() {
        return getPreferences().getInt(KEY_COMMENTS, 0);
    }

    public int getNumberOfPosts() {
        return getPreferences().getInt(KEY_POSTS, 0);
    }

    public int getNumberOfRewards() {
        return getPreferences().getInt(KEY_REWARDS, 0);
    }

    public int getNumberOfShares() {
        return getPreferences().getInt(KEY_SHARES, 0);
    }

    public void updateNumberOfComments() {
        increment(KEY_COMMENTS);
    }

    public void updateNumberOfShares() {
        increment(KEY_SHARES);
    }

    private void increment(String key) {
        SharedPreferences preferences = getPreferences();
        // Reads the stored value and writes it back plus one. A missing key becomes 1, and a
        // stored 4 becomes 5.
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
    }
}
