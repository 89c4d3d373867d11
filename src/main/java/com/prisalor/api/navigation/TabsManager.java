package com.prisalor.api.navigation;

import com.prisalor.app.AppCore;
import com.prisalor.model.Tab;

import java.util.ArrayList;
import java.util.List;

/**
 * All tabs of the app configuration and the ones the user may open (all, or a member's tabs).
 */
public class TabsManager {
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
    }

    public boolean isActiveTab(String tabId) {
        return mActiveTabIds.contains(tabId);
    }
}
