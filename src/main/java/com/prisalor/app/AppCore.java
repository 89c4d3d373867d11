/*
 * Holds the app-wide objects in one lazily made singleton. init builds the settings, cache, image
 * fetcher and location finder for the application context and sets up the permission and storage
 * helpers; every getter returns null until init has run. Flags that must outlive the process
 * (first launch, onboarding shown, signup skipped, permission dialog ignored) live in the
 * "app_core" preferences. reset drops the instance, so the next getInstance starts uninitialized.
 */
package com.prisalor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prisalor.common.entities.AppSettings;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.location.LocationFinder;
import com.prisalor.model.UiSettings;
import com.prisalor.storage.StorageAccessor;

import net.ralphpina.permissionsmanager.PermissionsManager;

public class AppCore {
    private static final String KEY_LAUNCHED = "launched";
    private static final String KEY_ONBOARDING_SHOWN = "onboarding_shown";
    private static final String KEY_SIGNUP_SKIPPED = "signup_skipped";
    private static final String KEY_IGNORED_PERMISSION_DIALOG = "ignored_permission_dialog";

    private static AppCore sInstance;

    private Context mAppContext;
    private SharedPreferences mPrefs;
    private AppSettings mAppSettings;
    private CachingManager mCachingManager;
    private ImageFetcherAccessor mImageFetcherAccessor;
    private LocationFinder mLocationFinder;
    private boolean mFirstLaunched;
    private boolean mCheckCampaignOnResume;
    private boolean mMessagesScreenActive;

    public static AppCore getInstance() {
        if (sInstance == null) {
            sInstance = new AppCore();
        }
        return sInstance;
    }

    /**
     * After reset, the next init rebuilds everything, but the launched flag is already saved, so
     * isFirstLaunched then reports false.
     */
    public static void reset() {
        sInstance = null;
    }

    public void init(Context context) {
        Context appContext = context.getApplicationContext();
        // Activities call init in each onCreate; comparing application contexts makes every call
        // after the first return early, keeping the same cache and fetcher.
        if (appContext == mAppContext) {
            return;
        }
        mAppContext = appContext;
        mPrefs = appContext.getSharedPreferences("app_core", Context.MODE_PRIVATE);
        // Reads the flag before writing it: on a fresh install the key is absent, so this launch
        // counts as the first and every later one does not.
        mFirstLaunched = !mPrefs.getBoolean(KEY_LAUNCHED, false);
        mPrefs.edit().putBoolean(KEY_LAUNCHED, true).apply();
        mAppSettings = new AppSettings(appContext);
        mCachingManager = new CachingManager();
        mImageFetcherAccessor = new ImageFetcherAccessor(new ImageFetcher(appContext));
        mLocationFinder = new LocationFinder(appContext);
        PermissionsManager.init(appContext);
        StorageAccessor.init(appContext);
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public AppSettings getAppSettings() {
        return mAppSettings;
    }

    public CachingManager getCachingManager() {
        return mCachingManager;
    }

    public ImageFetcherAccessor getImageFetcherAccessor() {
        return mImageFetcherAccessor;
    }

    public LocationFinder getLocationFinder() {
        return mLocationFinder;
    }

    public String getAppCode() {
        return mCachingManager.getAppCode();
    }

    public boolean isAppCodeLive(String appCode) {
        // False for null, and also while no app code is cached, since equals(null) is false.
        return appCode != null && appCode.equals(getAppCode());
    }

    /**
     * The app configuration holds no design per tab, so every screen gets its own copy of the default settings.
     */
    public UiSettings getUiSettings(String tabId) {
        return new UiSettings();
    }

    public UiSettings getMessagesTabUISettings() {
        return new UiSettings();
    }

    public int getDeviceWidth() {
        // Pixels from the current display metrics, which follow the current orientation.
        return mAppContext.getResources().getDisplayMetrics().widthPixels;
    }

    public int getDeviceHeight() {
        return mAppContext.getResources().getDisplayMetrics().heightPixels;
    }

    public boolean isTablet() {
        // Uses the 600 dp smallest-width line: a device at 600 dp counts as a tablet, one at 599
        // dp does not.
        return mAppContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isAnyConnectionAvailable() {
        ConnectivityManager manager = (ConnectivityManager) mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the manager returns null, which counts as no connection.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isFirstLaunched() {
        return mFirstLaunched;
    }

    public void setCheckCampaignOnResume(boolean check) {
        mCheckCampaignOnResume = check;
    }

    public void setMessagesScreenActive(boolean active) {
        mMessagesScreenActive = active;
    }

    /**
     * Read from preferences on each call, so a change made through the setter is seen at once.
     */
    public boolean isOnboardingShown() {
        return mPrefs.getBoolean(KEY_ONBOARDING_SHOWN, false);
    }

    public void setOnboardingShown(boolean shown) {
        mPrefs.edit().putBoolean(KEY_ONBOARDING_SHOWN, shown).apply();
    }

    public boolean isSignupSkipped() {
        return mPrefs.getBoolean(KEY_SIGNUP_SKIPPED, false);
    }

    public void setSignupSkipped(boolean skipped) {
        mPrefs.edit().putBoolean(KEY_SIGNUP_SKIPPED, skipped).apply();
    }

    public boolean isIgnoredPermissionDialog() {
        return mPrefs.getBoolean(KEY_IGNORED_PERMISSION_DIALOG, false);
    }

    public void setIgnoredPermissionDialog(boolean ignored) {
        mPrefs.edit().putBoolean(KEY_IGNORED_PERMISSION_DIALOG, ignored).apply();
    }

    /**
     * Wraps the single ImageFetcher made in init, so screens share it through
     * getImageFetcherAccessor.
     */
    public static class ImageFetcherAccessor {
        private final ImageFetcher mImageFetcher;

        ImageFetcherAccessor(ImageFetcher imageFetcher) {
            mImageFetcher = imageFetcher;
        }

        public ImageFetcher getImageFetcher() {
            return mImageFetcher;
        }
    }
}
