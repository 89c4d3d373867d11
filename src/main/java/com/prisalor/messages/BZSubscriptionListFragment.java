/*
 * Loads the subscription options of a message tab from "subscriptions.php", shows them as a
 * selectable list and posts the selected ids back when Save is tapped. loadData and
 * sendSavedStates both build a parameter map and pass it through loadPostData, which adds the
 * common request fields before the superclass sends it. When the response arrives, tryParseData
 * fills listItems and updateControlsWithData either binds the list or, after a save, confirms and
 * closes the activity. The mIsSaving flag, set before a save request and cleared on its response,
 * is what tells those two outcomes apart.
 */
package com.prisalor.messages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.common.fragments.CommonListFragment;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZStyleManager;
import com.prisalor.layout.R;
import com.prisalor.model.Tab;
import com.prisalor.storage.StorageKeeper;
import com.prisalor.utils.ApiUtils;
import com.prisalor.utils.ColorUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class BZSubscriptionListFragment extends CommonListFragment<CommonListEntity> {
    /**
     * Set by sendSavedStates so that the next updateControlsWithData treats the response as a save
     * confirmation rather than list data; that method resets it.
     */
    private boolean mIsSaving = false;
    private Button mBTSave;

    @Override
    protected void initViews(ViewGroup root) {
        super.initViews(root);

        CardView vgContentRoot = root.findViewById(R.id.vgContentRoot);
        vgContentRoot.setCardElevation(0);
        TextView tvDescription = root.findViewById(R.id.tvDescription);
        ImageView ivLine = root.findViewById(R.id.ivLine);

        mBTSave = root.findViewById(R.id.btSave);
        mBTSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendSavedStates();
            }
        });

        // The card takes the button background colour with a 0.5 transparency factor, while the
        // description text and divider use the feature text colour.
        vgContentRoot.setCardBackgroundColor(ColorUtils.getTransparentColor(
                mUISettings.getButtonBgColor(), 0.5f));
        BZStyleManager.getInstance(getActivity()).applyColor(mUISettings.getFeatureTextColor(), tvDescription, ivLine);

        BZButtonStyle.getInstance(getActivity()).apply(mUISettings, mBTSave);
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected String getRequestUrl() {
        return "subscriptions.php";
    }

    @Override
    protected void loadData() {
        Map<String, String> params = new LinkedHashMap<>();
        // With tab id "7" the key is "subscriptions.php7is_first_time"; it stays empty until
        // tryParseData has once parsed a list for this tab, so only those earlier requests carry
        // firstRun=1.
        String key = getRequestUrl() + mTabId + "is_first_time";
        String firstRunKey = StorageKeeper.instance().get(key);
        if (StringUtils.isEmpty(firstRunKey)) {
            params.put("firstRun", "1");
        }
        loadPostData(params);
    }

    @Override
    protected void loadPostData(final Map<String, String> params) {
        // Both the initial load and the save pass through here, so every request carries the app
        // code, tab id, platform and device token; the LinkedHashMap keeps the fields in insertion
        // order.
        params.put("app_code", cacher().getAppCode());
        params.put("tab_id", mTabId);
        params.put("platform", "android");
        String deviceToken = AppCore.getInstance().getAppSettings().getDeviceToken(getActivity());
        params.put("devToken", deviceToken);

        super.loadPostData(params);
    }

    @Override
    protected void initSettingsData() {
        super.initSettingsData();

        // When the tab id is not in the cache, the messages tab settings replace whatever the
        // superclass set; blur is turned on in both cases.
        Tab usedTab = AppCore.getInstance().getCachingManager().findTab(mTabId);
        if (usedTab == null) {
            mUISettings = AppCore.getInstance().getMessagesTabUISettings();
        }
        mUISettings.setUseBlurEffect(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_subscriptions_setting;
    }

    @Override
    protected List<WeakReference<View>> getViewsRef() {
        List<WeakReference<View>> viewsRef = new ArrayList<>();
        // Only the Save button is handed over, held weakly so this list does not keep the view
        // alive on its own.
        viewsRef.add(new WeakReference<View>(mBTSave));
        return viewsRef;
    }

    @Override
    protected boolean tryParseData(final String dataToParse) {
        // A null parse result leaves the previous listItems and the first-run key untouched; the
        // method still returns true, so parsing is never reported as failed from here.
        List<CommonListEntity> resultList = BZMessageParser.getInstance().getSubscriptions(dataToParse);
        if (resultList != null) {
            listItems = resultList;
            StorageKeeper.instance().put(getRequestUrl() + mTabId + "is_first_time", "used");
        }
        return true;
    }

    @Override
    public void onBackgroundLoaded(String url, Bitmap bitmap) {
        root.setBackground(new BitmapDrawable(getResources(), bitmap));

        // 0xF3 is 243 out of 255, so the background bitmap is drawn almost fully opaque.
        int alphaTranparency = 0xF3;
        root.getBackground().setAlpha(alphaTranparency);
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        super.updateControlsWithData(holdActivity);
        if (!mIsSaving) {
            plugListView(holdActivity, listItems);
        } else {
            ViewUtils.showCustomToast(
                    holdActivity,
                    holdActivity.getString(R.string.successfully_saved));
            mIsSaving = false;
            // A successful save ends the screen instead of reloading the list.
            holdActivity.finish();
        }

        // Save is hidden whenever there is nothing to select, including after a null or empty
        // parse.
        if (listItems == null || listItems.size() == 0) {
            mBTSave.setVisibility(View.GONE);
        } else {
            mBTSave.setVisibility(View.VISIBLE);
        }
    }

    private void plugListView(final Activity holdActivity, final List<CommonListEntity> items) {
        // An empty or missing list goes to the superclass no-data handling; otherwise a fresh
        // adapter wraps the items with the UI settings.
        boolean hasNoData = ApiUtils.hasNotData(items);
        if (hasNoData) {
            handleNoDataEvent(holdActivity);
        } else {
            Context context = holdActivity.getApplicationContext();
            BZSubscriptionAdapter adapter = new BZSubscriptionAdapter(context,
                    ViewUtils.wrapWithItemSettings(items, mUISettings), mUISettings);
            listView.setAdapter(adapter);
            initListViewListener();
        }
    }

    private void sendSavedStates() {
        Map<String, String> params = new LinkedHashMap<>();
        // Collects the ids of the checked items in list order; List.toString sends them as "[3,
        // 8]", or "[]" when nothing is selected or listItems is null.
        List<String> activeOptions = new ArrayList<>();
        if (listItems != null) {
            for (CommonListEntity item : listItems) {
                if (item.isSelected()) {
                    activeOptions.add(item.getId());
                }
            }
        }
        params.put("subscriptions", activeOptions.toString());
        params.put("action", "save");
        // Set before the request starts so its response is routed to the save branch of
        // updateControlsWithData.
        mIsSaving = true;
        loadPostData(params);
    }
}
