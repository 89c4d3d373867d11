package com.prisalor.analytics;

import android.content.Context;
import android.util.Log;

import com.prisalor.common.entities.AnalyticEntity;

/**
 * Logs the app's actions locally; no analytics service is used.
 */
public class AppAnalytics {

    public static void sendAction(Context context, String action, AnalyticEntity data) {
        Log.i(AppAnalytics.class.getSimpleName(), action + ": " + data);
    }
}
