/*
 * Helpers for starting tab screens and for checking lists. openTab looks the tab up in
 * TabsManager, picks the activity class for the tab's view controller through ActivitySelector,
 * and passes the tab, category and item ids as intent extras.
 */
package com.prisalor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.prisalor.api.navigation.TabsManager;
import com.prisalor.app.ActivitySelector;
import com.prisalor.model.Tab;

import java.util.List;

public class ApiUtils {

    /**
     * Opens the screen of an active tab, on the given category and item when they are set.
     */
    public static void openTab(Context context, String tabId, String categoryId, String itemId, Bundle extras) {
        Tab tab = TabsManager.getInstance().getTab(tabId);
        // An unknown or inactive tab does nothing, and the caller gets no signal.
        if (tab == null || !TabsManager.getInstance().isActiveTab(tabId)) {
            return;
        }
        Intent intent = new Intent(context, ActivitySelector.getActivityClass(tab.getViewController()));
        intent.putExtra("TAB_FRAGMENT", tab.getViewController());
        intent.putExtra("TAB_ID", tab.getTabId());
        intent.putExtra("TAB_LABEL", tab.getLabel());
        intent.putExtra("CATEGORY_ID", categoryId);
        intent.putExtra("ITEM_ID", itemId);
        if (extras != null) {
            // Added after the fixed extras, so any key in extras with the same name overrides
            // them.
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static boolean hasNotData(List<?> items) {
        // Both null and empty count as having no data.
        return items == null || items.isEmpty();
    }
}
