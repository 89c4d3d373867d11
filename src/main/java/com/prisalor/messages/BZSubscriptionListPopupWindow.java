/*
 * Popup version of the subscription screen: it inflates the same layout but performs the request,
 * parsing and progress display itself instead of relying on a list fragment. The constructor calls
 * initSettingsData, initViews, applyStyles and loadData in that order, because styling needs both
 * the settings and the found views. LoadDataTask posts the parameter map on a background thread,
 * parses the reply there through tryParseData, and on the UI thread calls updateControlsWithData,
 * which binds the list or, after a save, shows a toast and dismisses the popup. mIsSaving, shared
 * between sendSavedStates and updateControlsWithData, selects between those outcomes, and the
 * activity passed in must be a CommonFragmentActivity because every progress and style call casts
 * it.
 */
package com.prisalor.messages;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.app.CachingManager;
import com.prisalor.app.DataSource;
import com.prisalor.app.UnModalAsyncTask;
import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.common.entities.NetworkResultEntity;
import com.prisalor.common.localization.BZLayoutInflater;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZStyleManager;
import com.prisalor.constants.AppConstants;
import com.prisalor.layout.R;
import com.prisalor.model.Tab;
import com.prisalor.model.UiSettings;
import com.prisalor.parser.JsonParser;
import com.prisalor.storage.StorageKeeper;
import com.prisalor.utils.ApiUtils;
import com.prisalor.utils.ColorUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;
import com.prisalor.widgets.RefreshableListView;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BZSubscriptionListPopupWindow extends PopupWindow implements AppConstants {
    /**
     * Holds the most recently started task; updateProgressBar reads its status when no status is
     * passed in.
     */
    private LoadDataTask mLoadDataTask;
    private CardView mVGContentRoot;
    private ImageView mIVLine;
    private TextView mTVDescription;
    private Button mBTSave;
    private RefreshableListView mListView;

    private Activity mActivity;
    private String mTabId;
    private String mSignatureKey;
    private UiSettings mUISettings;
    /**
     * Chooses between translucent and solid section-bar colours for the card and the list item
     * settings.
     */
    private boolean mIsTransparent = true;
    /**
     * Assigned on the background thread inside doInBackground and read on the UI thread in
     * onPostExecute and sendSavedStates.
     */
    protected List<CommonListEntity> mListItems;

    private boolean mIsSaving = false;

    public BZSubscriptionListPopupWindow(final Activity activity, final String tabId, final String signatureKey, boolean transparent) {
        super(BZLayoutInflater.inflate(activity, R.layout.message_subscriptions_setting, (ViewGroup) null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background drawable together with outside touchability lets a touch outside
        // the popup dismiss it on older platform versions.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);

        mActivity = activity;
        mTabId = tabId;
        mSignatureKey = signatureKey;
        mIsTransparent = transparent;
        // The order matters: applyStyles reads mUISettings and the views found by initViews, and
        // loadData starts the request immediately.
        initSettingsData();
        initViews();
        applyStyles();
        loadData();
    }

    private void initSettingsData() {
        // Starts from the per-tab settings and switches to the messages tab settings only when the
        // tab is not in the cache.
        mUISettings = AppCore.getInstance().getUiSettings(mTabId);

        Tab usedTab = AppCore.getInstance().getCachingManager().findTab(mTabId);
        if (usedTab == null) {
            mUISettings = AppCore.getInstance().getMessagesTabUISettings();
        }
        mUISettings.setUseBlurEffect(true);
    }

    private void initViews() {
        ViewGroup root = (ViewGroup) getContentView();

        mVGContentRoot = root.findViewById(R.id.vgContentRoot);
        mVGContentRoot.setCardElevation(0);
        mListView = root.findViewById(R.id.list_view);
        mListView.setDividerHeight(0);
        mListView.setExpandOn(true);
        mBTSave = root.findViewById(R.id.btSave);
        mBTSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendSavedStates();
            }
        });
        mIVLine = root.findViewById(R.id.ivLine);
        mTVDescription = root.findViewById(R.id.tvDescription);
    }

    private void applyStyles() {
        // In transparent mode the section bar colour is passed through ColorUtils with a fixed
        // factor; otherwise it is used unchanged.
        int backgroundColor = mIsTransparent ? ColorUtils.getTransparentColor(mUISettings.getSectionBarColor(), 0.627451f) :
                mUISettings.getSectionBarColor();
        mVGContentRoot.setCardBackgroundColor(backgroundColor);
        BZStyleManager.getInstance(getHoldActivity())
                .applyColor(mUISettings.getSectionTextColor(), mTVDescription, mIVLine);
        BZButtonStyle.getInstance(getHoldActivity()).apply(mUISettings, mBTSave);
    }

    private String getRequestUrl() {
        return "subscriptions.php";
    }

    private CachingManager getCacher() {
        return AppCore.getInstance().getCachingManager();
    }

    private CommonFragmentActivity getHoldActivity() {
        // Throws ClassCastException if the activity is not a CommonFragmentActivity; the null
        // checks on this value only catch a null activity.
        return (CommonFragmentActivity) mActivity;
    }

    private List<WeakReference<View>> getViewsRef() {
        List<WeakReference<View>> viewsRef = new ArrayList<>();
        viewsRef.add(new WeakReference<View>(mBTSave));
        return viewsRef;
    }

    private void sendSavedStates() {
        Map<String, String> params = new LinkedHashMap<>();
        // Builds the selected ids in list order, sent via List.toString such as "[3, 8]", or "[]"
        // when nothing is checked.
        List<String> activeOptions = new ArrayList<>();
        if (mListItems != null) {
            for (CommonListEntity item : mListItems) {
                if (item.isSelected()) {
                    activeOptions.add(item.getId());
                }
            }
        }
        params.put("subscriptions", activeOptions.toString());
        params.put("action", "save");
        // Must be set before loadPostData so the reply is treated as a save confirmation.
        mIsSaving = true;
        loadPostData(params);
    }

    private void loadData() {
        Map<String, String> params = new LinkedHashMap<>();
        // The key has the same format as in the fragment version, so both share one first-run
        // marker per tab in StorageKeeper.
        String key = getRequestUrl() + mTabId + "is_first_time";
        String firstRunKey = StorageKeeper.instance().get(key);
        if (StringUtils.isEmpty(firstRunKey)) {
            params.put("firstRun", "1");
        }
        loadPostData(params);
    }

    private void loadPostData(final Map<String, String> params) {
        CommonBackgroundFragmentActivity holdActivity = getHoldActivity();
        params.put("app_code", getCacher().getAppCode());
        params.put("tab_id", mTabId);
        params.put("platform", "android");
        String deviceToken = AppCore.getInstance().getAppSettings().getDeviceToken(holdActivity);
        params.put("devToken", deviceToken);

        // Each request creates a new task and replaces the reference; an earlier task is not
        // cancelled and can still deliver its result.
        mLoadDataTask = new LoadDataTask(holdActivity, getViewsRef(), mSignatureKey);
        AsyncTaskInstrumentation.execute(mLoadDataTask, params);
    }

    private boolean tryParseData(final String dataToParse) {
        // Runs on the background thread; a null result keeps the old items and does not mark the
        // first run as used.
        List<CommonListEntity> resultList = BZMessageParser.getInstance().getSubscriptions(dataToParse);
        if (resultList != null) {
            mListItems = resultList;
            StorageKeeper.instance().put(getRequestUrl() + mTabId + "is_first_time", "used");
        }
        return true;
    }

    private void plugListView(final List<CommonListEntity> items) {
        boolean hasNoData = ApiUtils.hasNotData(items);
        if (hasNoData) {
            // Unlike handleNoDataEvent, this path clears the list without showing a toast.
            mListView.setAdapter(null);
        } else {
            Context context = getHoldActivity();
            BZSubscriptionAdapter adapter = new BZSubscriptionAdapter(context,
                    ViewUtils.wrapWithItemSettings(items, mUISettings, mIsTransparent), mUISettings);
            mListView.setAdapter(adapter);
            // Re-applies the popup's state after its content changes.
            update();
        }
    }

    private void updateControlsWithData(Activity holdActivity) {
        if (!mIsSaving) {
            plugListView(mListItems);
        } else {
            ViewUtils.showCustomToast(
                    holdActivity,
                    holdActivity.getString(R.string.successfully_saved));
            mIsSaving = false;
            // A successful save closes the popup rather than reloading the list.
            dismiss();
        }

        // Save is shown only when there is at least one item to select.
        if (mListItems == null || mListItems.size() == 0) {
            mBTSave.setVisibility(View.GONE);
        } else {
            mBTSave.setVisibility(View.VISIBLE);
        }
    }

    private void handleNoDataEvent(final Activity holdActivity) {
        mListView.setAdapter(null);
        ViewUtils.showNoDataToast(holdActivity);
    }

    private void updateProgressBar() {
        updateProgressBar(null);
    }

    private void updateProgressBar(AsyncTask.Status loadDataTaskStatus) {
        if (getHoldActivity() != null) {
            // With no explicit status, a missing task counts as FINISHED; the progress is hidden
            // only when the activity is active and the task has finished, and shown otherwise.
            if (loadDataTaskStatus == null) {
                loadDataTaskStatus = (mLoadDataTask != null) ?
                        mLoadDataTask.getStatus() : AsyncTask.Status.FINISHED;
            }
            if (getHoldActivity().isActive() && loadDataTaskStatus == AsyncTask.Status.FINISHED) {
                getHoldActivity().hideProgress();
            } else {
                getHoldActivity().showProgress();
            }
        }
    }

    private class LoadDataTask extends UnModalAsyncTask<Map<String, String>, Void, NetworkResultEntity> {
        private String mRequestSignatureKey = null;

        public LoadDataTask(CommonBackgroundFragmentActivity activity, List<WeakReference<View>> refOfViews, String signatureKey) {
            super(activity, refOfViews);
            mRequestSignatureKey = signatureKey;
        }

        public LoadDataTask(CommonBackgroundFragmentActivity activity, List<WeakReference<View>> refOfViews) {
            this(activity, refOfViews, null);
        }

        public void setSignatureKey(String signatureKey) {
            mRequestSignatureKey = signatureKey;
        }

        @Override
        protected NetworkResultEntity doInBackground(Map<String, String>... params) {
            NetworkResultEntity result = null;

            String url = getRequestUrl();
            if (url != null) {
                String data = DataSource.getInstance().getData(url, true, mRequestSignatureKey, params);
                boolean hasCorrectData = true;
                if (!tryParseData(data) || !StringUtils.isNotEmptyResponse(data)) {
                    hasCorrectData = false;
                }
                result = new NetworkResultEntity();
                result.setHasCorrectData(hasCorrectData);
                result.setBackground(JsonParser.getBackground(data));
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            updateProgressBar();
        }

        @Override
        protected void onPostExecute(NetworkResultEntity result) {
            // A null result still refreshes the controls; with a result, nothing is updated unless
            // the activity is active, and bad data leads to a network toast when there is no
            // connection or a no-data toast otherwise.
            super.onPostExecute(result);

            if (getHoldActivity() != null) {
                if (getHoldActivity() instanceof CommonFragmentActivity) {
                    if (result == null) {
                        updateControlsWithData(activity);
                        // FINISHED is passed explicitly because AsyncTask still reports RUNNING
                        // while onPostExecute is executing, which would otherwise keep the
                        // progress visible.
                        updateProgressBar(AsyncTask.Status.FINISHED);
                        return;
                    }

                    final CommonFragmentActivity holdActivity = getHoldActivity();
                    if (holdActivity.isActive()) {
                        if (result.hasCorrectData()) {
                            updateControlsWithData(getHoldActivity());
                        } else {
                            boolean isInternetAvaible = AppCore.getInstance().isAnyConnectionAvailable();
                            if (!isInternetAvaible) {
                                ViewUtils.showNetwortErrorToast(activity);
                            } else {
                                handleNoDataEvent(activity);
                            }
                        }
                    }
                }
            }
            updateProgressBar(AsyncTask.Status.FINISHED);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Reads the task status, since no final status is known when the task is cancelled.
            updateProgressBar();
        }

        @Override
        protected void placeProgressBar() {
            // Shows the activity's shared progress indicator in place of a progress bar of its
            // own.
            if (getHoldActivity() != null) {
                getHoldActivity().showProgress();
            }
        }
    }
}
