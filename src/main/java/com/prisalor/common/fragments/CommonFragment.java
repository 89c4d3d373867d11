/*
 * Binds a screen to its hosting CommonFragmentActivity. It reads TAB_ID and TAB_LABEL from that
 * activity's intent, styles the activity's shared title bar and the background from the tab's
 * UiSettings, and runs each load as one UnModalAsyncTask on the thread pool. mUISettings is set
 * early in onCreateView, and anything that reads it must run after that point, including subclass
 * code after super.onCreateView. Subclasses steer a load by overriding the request URL, cache
 * check, parser and view-update hooks.
 */
package com.prisalor.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prisalor.analytics.AppAnalytics;
import com.prisalor.app.AppCore;
import com.prisalor.app.CachingManager;
import com.prisalor.app.DataSource;
import com.prisalor.app.UnModalAsyncTask;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.common.entities.AnalyticEntity;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A screen of the app. onCreateView inflates getLayoutId() into root and sets the tab, the UI settings
 * (initSettingsData) and the title bar; subclasses build their views and call loadData() or
 * loadPostData(params) themselves.
 * Loading: preDataLoading, then the cached data (canUseCachedData) or the response of getRequestUrl(),
 * read by tryParseData, then updateControlsWithData, all on the main thread.
 */
public abstract class CommonFragment extends CommonBackgroundFragment {
    /**
     * The inflated layout, set in onCreateView. Subclasses look up their views in it after calling
     * super.onCreateView.
     */
    protected ViewGroup root;
    /**
     * Taken from the TAB_ID extra without any check, so it is null when the extra is missing. It
     * is passed as is to the settings lookup and to analytics.
     */
    protected String mTabId;
    protected UiSettings mUISettings;
    protected View titleBarRoot;
    protected TextView titleTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        root = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        mTabId = getIntent().getStringExtra("TAB_ID");
        // Settings must load first, because initTitleBar, the background colour and
        // getBackgroundURL all read mUISettings.
        initSettingsData();
        initTitleBar();
        initAds();
        // Only a top-level fragment registers a back listener, and nested fragments leave back
        // handling to their parent. The listener always reports the press as handled after calling
        // onBackButtonPressed, which by default finishes the activity.
        if (getParentFragment() == null) {
            getHoldActivity().addBackPressedListener(new CommonFragmentActivity.BackPressed() {
                @Override
                public boolean onBackPressed() {
                    onBackButtonPressed();
                    return true;
                }
            });
        }
        View backgroundView = getBackgroundView();
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(mUISettings.getBgColor());
        }
        // The background image starts loading here, and updateControlsWithData starts it again
        // once data has arrived.
        loadBackground(getBackgroundURL());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first one, and logs openScreen with the class's
        // simple name and the tab id.
        AppAnalytics.sendAction(getActivity(), "openScreen", getAnalyticData());
    }

    protected abstract int getLayoutId();

    protected void initSettingsData() {
        mUISettings = AppCore.getInstance().getUiSettings(mTabId);
    }

    protected void initTitleBar() {
        if (!hasTitleBar()) {
            return;
        }
        // These views belong to the activity layout, not to root, so every fragment in the
        // activity shares the same title bar and each one restyles it.
        titleBarRoot = getActivity().findViewById(R.id.fw_title_bar);
        titleTextView = getActivity().findViewById(R.id.fw_title_text);
        Button backButton = getActivity().findViewById(R.id.fw_back_button);

        titleBarRoot.setVisibility(View.VISIBLE);
        titleBarRoot.setBackgroundColor(mUISettings.getSectionBarColor());
        titleTextView.setText(getIntent().getStringExtra("TAB_LABEL"));
        titleTextView.setTextColor(mUISettings.getNavigationTextColor());
        backButton.setTextColor(mUISettings.getNavigationTextColor());
        // GONE rather than INVISIBLE, so a hidden button gives up its space in the bar.
        backButton.setVisibility(hasBackButton() ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the activity's back handling, so the registered listener and
                // onBackButtonPressed run just as they do for the system back button.
                getActivity().onBackPressed();
            }
        });
    }

    protected void initViews(ViewGroup root) {
    }

    /**
     * No ad network is used, so no ad is shown.
     */
    protected void initAds() {
    }

    public void initAdsWithAlpha() {
    }

    protected boolean hasTitleBar() {
        return true;
    }

    protected boolean hasBackButton() {
        return false;
    }

    protected void onBackButtonPressed() {
        getActivity().finish();
    }

    public boolean isCampaignReviewEnabled() {
        return true;
    }

    protected AnalyticEntity getAnalyticData() {
        AnalyticEntity data = new AnalyticEntity();
        data.dataType = getClass().getSimpleName();
        data.data = mTabId;
        return data;
    }

    @Override
    public String getBackgroundURL() {
        String url = super.getBackgroundURL();
        // The tab's bgUrl is used only when the inherited URL is null or empty.
        return StringUtils.isNotEmpty(url) ? url : mUISettings.getBgUrl();
    }

    @Override
    public void onBackgroundLoaded(String url, Bitmap bitmap) {
        // For example, a 400x300 bitmap is shrunk with filtering to 50x37 and then scaled back to
        // 400x300, which smooths out fine detail. Math.max keeps each side at least 1 pixel for
        // images narrower or shorter than 8 pixels.
        if (mUISettings.isUseBlurEffect()) {
            // a blur by scaling down and up again
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, width / 8), Math.max(1, height / 8), true);
            bitmap = Bitmap.createScaledBitmap(small, width, height, true);
        }
        super.onBackgroundLoaded(url, bitmap);
    }

    protected void loadData() {
        Activity holdActivity = getActivity();
        preDataLoading(holdActivity);
        // The cache check comes before the network: when it returns true, no request is made and
        // the views are filled from whatever the subclass already holds.
        if (canUseCachedData()) {
            updateControlsWithData(holdActivity);
        } else {
            String url = getRequestUrl();
            if (StringUtils.isEmpty(url)) {
                // nothing to request: the screen has its data already
                updateControlsWithData(holdActivity);
            } else {
                request(url, null);
            }
        }
    }

    protected void loadPostData(Map<String, String> params) {
        preDataLoading(getActivity());
        // Unlike loadData, this skips the cache check and the empty-URL case and always requests.
        // The params are sent as a form POST, while null params turn the request into a GET inside
        // request.
        request(getRequestUrl(), params);
    }

    protected void preDataLoading(Activity holdActivity) {
    }

    protected boolean canUseCachedData() {
        return false;
    }

    protected String getRequestUrl() {
        return null;
    }

    protected String getSignatureKey() {
        return null;
    }

    protected boolean tryParseData(String dataToParse) {
        // The default parser accepts nothing, so a subclass that makes a request without
        // overriding this always ends up in handleNoDataEvent.
        return false;
    }

    protected void updateControlsWithData(Activity holdActivity) {
        loadBackground(getBackgroundURL());
    }

    protected void handleNoDataEvent(Activity holdActivity) {
        ViewUtils.showNoDataToast(holdActivity);
    }

    /**
     * The views disabled while the data loads.
     */
    protected List<WeakReference<View>> getViewsRef() {
        // Returns a new empty list by default, so no view is disabled while the data loads.
        return new ArrayList<>();
    }

    public CommonFragmentActivity getHoldActivity() {
        return (CommonFragmentActivity) getActivity();
    }

    public Intent getIntent() {
        return getActivity().getIntent();
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public CachingManager cacher() {
        return AppCore.getInstance().getCachingManager();
    }

    private void request(final String url, final Map<String, String> params) {
        // Read on the calling thread before the task starts.
        final String signatureKey = getSignatureKey();
        new UnModalAsyncTask<Void, Void, String>(getHoldActivity(), getViewsRef()) {
            @Override
            protected String doInBackground(Void... voids) {
                // With no params this is a GET that also carries the device user id when one
                // exists. With params it is a POST of exactly those params.
                return params == null ? DataSource.getInstance().getData(url, false, signatureKey)
                        : DataSource.getInstance().getData(url, true, signatureKey, params);
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                // The response arrives later on the main thread. If the fragment has been detached
                // in the meantime, its activity and views are gone, so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                // There are three outcomes. A null response means the request threw an
                // IOException, and a network-error toast is shown. A successful parse refreshes
                // the views. A response that fails to parse goes to handleNoDataEvent.
                if (response == null) {
                    ViewUtils.showNetwortErrorToast(activity);
                } else if (tryParseData(response)) {
                    updateControlsWithData(activity);
                } else {
                    handleNoDataEvent(activity);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
