/*
 * Keeps the tab list of the app configuration, read through the cache in AppCore, and the tabs the
 * user may open. setActiveTabs and setActiveTabIds replace lists held in memory, and the ids are
 * also written to the "tabs" preferences as one comma-joined string, so getSavedActiveTabIds can
 * return them after a restart. isActiveTab reads only the in-memory ids, which stay empty until
 * setActiveTabIds runs.
 */
package com.prisalor.api.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prisalor.app.AppCore;
import com.prisalor.model.Tab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All tabs of the app configuration and the ones the user may open (all, or a member's tabs).
 */
public class TabsManager {
    private static final String KEY_ACTIVE_TAB_IDS = "active_tab_ids";
    private static TabsManager sInstance;

    private List<Tab> mActiveTabs = new ArrayList<>();
    private List<String> mActiveTabIds = new ArrayList<>();

    public static TabsManager getInstance() {
        if (sInstance == null) {
            sInstance = new TabsManager();
        }
        return sInstance;
    }

    public List<Tab> getAllTabs() {
        return AppCore.getInstance().getCachingManager().getTabs();
    }

    public Tab getTab(String tabId) {
        return AppCore.getInstance().getCachingManager().findTab(tabId);
    }

    public List<Tab> getActiveTabs() {
        return mActiveTabs;
    }

    public void setActiveTabs(List<Tab> activeTabs) {
        mActiveTabs = activeTabs;
    }

    public void setActiveTabIds(List<String> activeTabIds) {
        mActiveTabIds = activeTabIds;
        prefs().edit().putString(KEY_ACTIVE_TAB_IDS, TextUtils.join(",", activeTabIds)).apply();
    }

    /**
     * The active tab ids last set, kept across starts.
     */
    public List<String> getSavedActiveTabIds() {
        String ids = prefs().getString(KEY_ACTIVE_TAB_IDS, "");
        // An absent key gives "", which yields an empty list rather than a list holding one empty
        // id, while "a,b" gives [a, b]. The list is a fresh copy, so callers may change it.
        return ids.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    private static SharedPreferences prefs() {
        return AppCore.getInstance().getAppContext().getSharedPreferences("tabs", Context.MODE_PRIVATE);
    }

    public boolean isActiveTab(String tabId) {
        return mActiveTabIds.contains(tabId);
    }
}
