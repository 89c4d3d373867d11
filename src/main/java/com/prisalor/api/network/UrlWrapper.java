package com.prisalor.api.network;

/**
 * The backend's address (a setting given by the run, not fixed in the app) and the app code asked for at the start.
 */
public class UrlWrapper {
    private static UrlWrapper sInstance;

    private String mBaseUrl;

    public static UrlWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new UrlWrapper();
        }
        return sInstance;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getConfigAppCode() {
        return "demo";
    }

    /**
     * Absolute URLs, and any URL while no base is set, come back unchanged. Otherwise exactly one
     * slash joins them: base "api" with "/list" or "list" gives "api/list".
     */
    public String getFullUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://") || mBaseUrl == null) {
            return url;
        }
        String base = mBaseUrl.endsWith("/") ? mBaseUrl : mBaseUrl + "/";
        return base + (url.startsWith("/") ? url.substring(1) : url);
    }

    public String getGalleryThumbplayUrlFormat() {
        return getFullUrl("images/%s.%s");
    }
}
