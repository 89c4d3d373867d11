/*
 * Fetches the app configuration on start and, in start, applies it in a fixed order: the app code
 * and tabs go into the caching manager, then the active tabs, locations, settings, onboarding and
 * sign-up data are set, and the current location is posted in the background. Only after that does
 * it choose the next screen. A configuration that cannot be parsed, or a missing required key,
 * ends at a network-error toast and leaves the activity in place.
 */
package com.prisalor.main;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.prisalor.api.navigation.TabsManager;
import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.api.network.UrlWrapper;
import com.prisalor.app.AppCore;
import com.prisalor.app.AsyncCallback;
import com.prisalor.app.CachingManager;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.common.entities.AppInfoEntity;
import com.prisalor.location.entities.LocationEntity;
import com.prisalor.membership.MembershipManager;
import com.prisalor.membership.SignupJsonParser;
import com.prisalor.messages.BZMessageEntity;
import com.prisalor.messages.BZMessageHandler;
import com.prisalor.model.Tab;
import com.prisalor.onboarding.OnboardingFragment;
import com.prisalor.onboarding.OnboardingJsonParser;
import com.prisalor.utils.ApiUtils;
import com.prisalor.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: loads the app configuration, then shows the onboarding on a first run, the members' login
 * for a members-only app, else the home.
 */
public class MainActivity extends CommonFragmentActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showProgress();
        // The request carries the app code from UrlWrapper; the code the reply returns is then
        // stored by start.
        String url = "app_config.php?app_code=" + UrlWrapper.getInstance().getConfigAppCode();
        AppHttpUtils.executeGetRequest(url, new AsyncCallback<String>() {
            @Override
            public void onResult(String result) {
                hideProgress();
                try {
                    // A getString, getJSONArray or getJSONObject call on a missing required key
                    // throws a JSONException here as well, so it takes the same toast path as an
                    // unparsable reply.
                    start(new JSONObject(result));
                } catch (JSONException e) {
                    Log.e(TAG, "unreadable app configuration: " + result, e);
                    ViewUtils.showNetwortErrorToast(MainActivity.this);
                }
            }

            @Override
            public void onError(String message, Throwable throwable) {
                // The base onError runs first, then the progress indicator is hidden.
                super.onError(message, throwable);
                hideProgress();
                ViewUtils.showNetwortErrorToast(MainActivity.this);
            }
        });
    }

    /**
     * Throws when "app_code", "tabs", "settings" or any tab's id, label or view controller is
     * missing. Everything stored before the failing key stays stored.
     */
    private void start(JSONObject config) throws JSONException {
        CachingManager cacher = AppCore.getInstance().getCachingManager();
        cacher.setAppCode(config.getString("app_code"));

        List<Tab> tabs = new ArrayList<>();
        List<String> tabIds = new ArrayList<>();
        JSONArray tabsJson = config.getJSONArray("tabs");
        for (int i = 0; i < tabsJson.length(); i++) {
            JSONObject tabJson = tabsJson.getJSONObject(i);
            Tab tab = new Tab(tabJson.getString("tab_id"), tabJson.getString("label"),
                    tabJson.getString("view_controller"));
            tabs.add(tab);
            tabIds.add(tab.getTabId());
        }
        cacher.setTabs(tabs);
        // For a non-member every configured tab is active. For a member, the saved ids replace
        // that list.
        if (MembershipManager.getInstance().isActive()) {
            // a member keeps the tabs the members' login gave
            tabIds = TabsManager.getInstance().getSavedActiveTabIds();
        }
        // The active tabs keep the configuration's order, while the id list keeps the saved order.
        // With config tabs A, B, C and saved ids [C, A], the active tabs are [A, C] and the ids
        // are [C, A].
        List<Tab> activeTabs = new ArrayList<>();
        for (Tab tab : tabs) {
            if (tabIds.contains(tab.getTabId())) {
                activeTabs.add(tab);
            }
        }
        TabsManager.getInstance().setActiveTabs(activeTabs);
        TabsManager.getInstance().setActiveTabIds(tabIds);

        List<LocationEntity> locations = new ArrayList<>();
        JSONArray locationsJson = config.optJSONArray("locations");
        // The "locations" key is optional; when it is absent, AppInfoEntity gets an empty list.
        for (int i = 0; locationsJson != null && i < locationsJson.length(); i++) {
            JSONObject locationJson = locationsJson.getJSONObject(i);
            locations.add(new LocationEntity(locationJson.getDouble("latitude"), locationJson.getDouble("longitude")));
        }
        cacher.setAppInfo(new AppInfoEntity(locations));

        AppCore.getInstance().getAppSettings().update(config.getJSONObject("settings"));
        JSONObject onboarding = config.optJSONObject("onboarding");
        // The parser is called even when the "onboarding" key is absent, in which case it receives
        // null.
        OnboardingJsonParser.getInstance().parseOnboardingData(onboarding);
        SignupJsonParser.getInstance().parseSignupPageData(config.optJSONObject("signup"));
        final Location location = AppCore.getInstance().getLocationFinder().getCurrentLocation();
        if (location != null) {
            // The fix is posted on its own thread so the network call stays off the main thread;
            // it is captured as a final variable for the runnable.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BZMessageHandler.getInstance(getApplicationContext()).postLocation(AppCore.getInstance().getAppCode(), location);
                }
            }).start();
        }

        // Onboarding takes priority over a notification start and over the home. It needs a
        // "content" object and a first showing.
        if (onboarding != null && onboarding.optJSONObject("content") != null
                && !AppCore.getInstance().isOnboardingShown()) {
            showFragment(new OnboardingFragment());
        } else if (getIntent().getBooleanExtra("OPEN_MESSAGE_TAB_PROPERTY", false) && openNotifiedMessage(tabs)) {
            finish();
        } else {
            AfterAppLoadingHandler.openHome(this, false);
        }
    }

    /**
     * A start from a notification opens the messages tab on the message it names.
     */
    private boolean openNotifiedMessage(List<Tab> tabs) {
        BZMessageEntity message = (BZMessageEntity) getIntent().getSerializableExtra(BZMessageHandler.NOTIFICATION_MESSAGE);
        for (Tab tab : tabs) {
            // Only the first tab whose view controller is the messages screen and that is active
            // is opened. A missing message extra passes a null id, and all the intent extras are
            // forwarded.
            if ("MessagesViewController".equals(tab.getViewController()) && TabsManager.getInstance().isActiveTab(tab.getTabId())) {
                ApiUtils.openTab(this, tab.getTabId(), null, message == null ? null : message.getId(), getIntent().getExtras());
                return true;
            }
        }
        return false;
    }
}
