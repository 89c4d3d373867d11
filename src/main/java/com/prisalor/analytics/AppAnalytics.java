package com.prisalor.analytics;

import android.content.Context;
import android.util.Log;

import com.prisalor.common.entities.AnalyticEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's actions locally; no analytics service is used.
 */
public class AppAnalytics {
    private static final List<String> sActions = new ArrayList<>();

    public static synchronized void sendAction(Context context, String action, AnalyticEntity data) {
        String record = action + ": " + data;
        sActions.add(record);
        Log.i(AppAnalytics.class.getSimpleName(), record);
    }

    public static synchronized List<String> getRecordedActions() {
        return new ArrayList<>(sActions);
    }
}
