/*
 * Holds fetched app data in memory (app code, tabs, app info, values by key and attendees per
 * event) for the life of this instance. It also keeps string and long values in the "caching"
 * preferences, which survive restarts. AppCore makes one per init, so the memory part starts empty
 * each time, and lists are stored and returned as given, not copied.
 */
package com.prisalor.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisalor.common.entities.AppInfoEntity;
import com.prisalor.events.v2.EventAttendeeEntity;
import com.prisalor.location.entities.LocationEntity;
import com.prisalor.model.Tab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CachingManager {
    private static final String PREFS = "caching";

    private final Map<String, Object> mData = new HashMap<>();
    private final Map<String, List<EventAttendeeEntity>> mEventAttendees = new HashMap<>();
    private List<Tab> mTabs = new ArrayList<>();
    /**
     * Starts with app info holding an empty location list, so callers get a value before any load.
     */
    private AppInfoEntity mAppInfo = new AppInfoEntity(new ArrayList<LocationEntity>());
    private String mAppCode;

    public String getAppCode() {
        return mAppCode;
    }

    public void setAppCode(String appCode) {
        mAppCode = appCode;
    }

    public List<Tab> getTabs() {
        return mTabs;
    }

    public void setTabs(List<Tab> tabs) {
        mTabs = tabs;
    }

    public Tab findTab(String tabId) {
        // A null id or no match gives null; the first tab with an equal id wins.
        if (tabId != null) {
            for (Tab tab : mTabs) {
                if (tabId.equals(tab.getTabId())) {
                    return tab;
                }
            }
        }
        return null;
    }

    public AppInfoEntity getAppInfo() {
        return mAppInfo;
    }

    public void setAppInfo(AppInfoEntity appInfo) {
        mAppInfo = appInfo;
    }

    public Object getData(String key) {
        return mData.get(key);
    }

    public boolean saveData(String key, Object data) {
        mData.put(key, data);
        // A null value is still stored under the key, and the return says whether anything
        // non-null was saved.
        return data != null;
    }

    public void cacheEventAttendees(String eventId, List<EventAttendeeEntity> attendees) {
        mEventAttendees.put(eventId, attendees);
    }

    public List<EventAttendeeEntity> getCachedEventAttendees(String eventId) {
        return mEventAttendees.get(eventId);
    }

    public String getFromSharedPreferences(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public void saveInSharedPreferences(Context context, String value, String key) {
        // Saving null removes the key, so the string getter then returns its null default.
        if (value == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, value).apply();
        }
    }

    public long getFromSharedPreferences(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public void saveInSharedPreferences(Context context, long value, String key) {
        prefs(context).edit().putLong(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
