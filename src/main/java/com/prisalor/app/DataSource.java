package com.prisalor.app;

import com.prisalor.api.network.AppHttpUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataSource {
    private static DataSource sInstance;

    public static DataSource getInstance() {
        if (sInstance == null) {
            sInstance = new DataSource();
        }
        return sInstance;
    }

    /**
     * Loads the url with the given params: a form POST when post is set, else a GET with them in the query
     * and the device user (deviceUserId, as the POSTs name it) when there is one.
     * Returns null when the request fails.
     */
    @SafeVarargs
    public final String getData(String url, boolean post, String signatureKey, Map<String, String>... params) {
        Map<String, String> allParams = new LinkedHashMap<>();
        for (Map<String, String> map : params) {
            allParams.putAll(map);
        }
        try {
            if (post) {
                return AppHttpUtils.request(url, allParams, null);
            }
            String deviceUserId = AppCore.getInstance().getAppSettings().getDeviceUserId(AppCore.getInstance().getAppContext());
            if (deviceUserId != null && !url.contains("deviceUserId=")) {
                allParams.put("deviceUserId", deviceUserId);
            }
            if (!allParams.isEmpty()) {
                url += (url.contains("?") ? "&" : "?") + AppHttpUtils.encodeParams(allParams);
            }
            return AppHttpUtils.request(url, null, null);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
