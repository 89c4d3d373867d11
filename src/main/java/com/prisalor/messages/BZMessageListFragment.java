/*
 * Shows the message list of a messages tab, with search, per-item delete through a context menu
 * and an optional subscriptions popup. Server JSON is parsed by BZMessageParser, merged into
 * BZMessageDatabase and cached under the class name plus tab id. The list itself is always rebuilt
 * from the database in updateControlsWithData, then filtered by the search query, sorted newest
 * first and wrapped into the adapter by plugListView. A broadcast receiver is registered in
 * onResume and unregistered in onPause; while registered it triggers reloads that also mark
 * messages read and can open one message. The fields mItemId and markAsReadOnLoad carry state from
 * the receiver into the next list rebuild.
 */
package com.prisalor.messages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.common.fragments.CommonListFragment;
import com.prisalor.common.localization.BZLayoutInflater;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.layout.R;
import com.prisalor.membership.MembershipManager;
import com.prisalor.model.Tab;
import com.prisalor.storage.StorageException;
import com.prisalor.storage.StorageKeeper;
import com.prisalor.utils.ApiUtils;
import com.prisalor.utils.ColorUtils;
import com.prisalor.utils.CommonUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

public class BZMessageListFragment extends CommonListFragment<BZMessageEntity>  {

    /**
     * Passed to listView.setSelection on every rebuild; it starts at 0 and is only read in
     * plugListView.
     */
    private int selectedPosition = 0;
    /**
     * Set by the broadcast receiver and cleared by updateControlsWithData, so only the reload that
     * the broadcast started marks everything read.
     */
    private boolean markAsReadOnLoad = false;
    /**
     * False on the first onResume, so that resume only sets the flag; each later resume calls
     * loadData to refresh the list.
     */
    private boolean resumeCalledTwice = false;

    @Override
    protected boolean useSearchBar() {
        return true;
    }

    @Override
    protected void initListViewListener() {
        super.initListViewListener();
        registerForContextMenu(listView);
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public boolean isCampaignReviewEnabled() {
        // Campaign review is disabled when the screen was opened from a notification, judged by
        // the intent extra (default false, so review is on).
        return (!getIntent().getBooleanExtra(BZMessageHandler.OPEN_PAGE_FROM_NOTIFICATION, false));
    }

    /**
     * Handles list-update broadcasts. For an offer-type message its detail id goes into mItemId,
     * which plugListView compares against each item's id to open that item and scroll to it. The
     * reload then marks all messages read.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (TextUtils.equals(intent.getAction(), BZMessageHandler.MESSAGE_ACTION_UPDATE_MESSAGE_LIST)) {
                    BZMessageEntity richNotification = (BZMessageEntity)intent.getSerializableExtra("RICH_PUSH_PROPERTY");
                    if (richNotification != null && richNotification.getTypeEnum() == BZMessageType.BZMessageOffer) {
                        mItemId = richNotification.getDetailId();
                    }
                    
                    markAsReadOnLoad = true;  
                    loadData();
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BZMessageHandler.MESSAGE_ACTION_UPDATE_MESSAGE_LIST);
        // The permission string means only senders holding it reach this receiver; each
        // registration here must be matched by the unregister in onPause.
        getHoldActivity().registerReceiver(mMessageReceiver, filter, "com.prisalor.permission.UPDATE_MESSAGE_LIST", null);
        // Flags the messages screen as visible to the app core until onPause clears it.
        AppCore.getInstance().setMessagesScreenActive(true);

        if (resumeCalledTwice) {
            loadData();
        }

        resumeCalledTwice = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen marks every stored message read, whether or not the user opened it.
        markAllAsRead();
        AppCore.getInstance().setMessagesScreenActive(false);
        getHoldActivity().unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list view gets the delete menu, so other views produce no context menu here.
        if (v == listView) {
            BZLayoutInflater.inflate(getHoldActivity(), R.menu.common_delete_list_item_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        if (R.id.action_delete_list_item == item.getItemId()) {
            AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

			// The long-pressed position must be inside the adapter's range before the item is read
			// from it.
			Assert.assertTrue(menuinfo.position >= 0
					&& menuinfo.position < listView.getAdapter().getCount());

            BZMessageEntity entity = (BZMessageEntity) listView.getAdapter().getItem(menuinfo.position);
            try {
                BZMessageDatabase.getInstance().removeMessage(entity);
            } catch (StorageException e) {
                e.printStackTrace();
            }
            loadData();
        } else {
            // Other menu ids return false so the default handling can process them.
            result = false;
        }

        return result;
    }

    @Override
    protected void doSearch(String query) {
        super.doSearch(query);
    }

    @Override
    protected String getRequestUrl() {
        // Builds a relative URL such as
        // messages.php?app_code=A&tab_id=T&dev_token=D&platform=android, then lets the membership
        // manager add its parameters when needed.
        String deviceToken = AppCore.getInstance().getAppSettings().getDeviceToken(getActivity());
        String url = String.format("messages.php?app_code=%s&tab_id=%s&dev_token=%s&platform=android",
                cacher().getAppCode(), mTabId, deviceToken);
        url = MembershipManager.getInstance().addMembershipParamsIfNeeded(url);
        return url;
    }

    @Override
    protected boolean canUseCachedData() {
        // Side effect: listItems is replaced by the cached list (or null), and the method reports
        // whether a cache entry exists for this tab.
        listItems = (List<BZMessageEntity>) cacher().getData(BZMessageListFragment.class.getSimpleName() + mTabId);
        return listItems != null;
    }

    @Override
    protected boolean tryParseData(String dataToParse) {
        List<BZMessageEntity> parsedMessages = BZMessageParser.getInstance().parseMessages(dataToParse);

        // The first parsed message's background becomes the screen background; an empty or null
        // parse clears it with null.
        setBackgroundURL(parsedMessages != null && !parsedMessages.isEmpty() ? parsedMessages.get(0).getBackground() : null);

        // The parsed messages are merged into the database and listItems becomes the database's
        // result; that result, not the raw parse, is cached, and the save result tells the caller
        // whether parsing succeeded.
        listItems = BZMessageDatabase.getInstance().updateMessages(parsedMessages, false, false);

        return cacher().saveData(BZMessageListFragment.class.getSimpleName() + mTabId, listItems);
    }

    @Override
    protected void initSettingsData() {
        super.initSettingsData();

        // When the tab id is not found in the caching manager, the dedicated messages-tab UI
        // settings are used instead.
        Tab usedTab = AppCore.getInstance().getCachingManager().findTab(mTabId);
        if(usedTab == null) {
            mUISettings = AppCore.getInstance().getMessagesTabUISettings();
        }

        // Blur is taken from the app settings in both cases, overriding whatever the chosen UI
        // settings held.
        mUISettings.setUseBlurEffect(AppCore.getInstance().getAppSettings().useBlurEffectForMessagesTab());
    }

    @Override
    protected void initViews(ViewGroup root) {
        super.initViews(root);

        boolean isSubscriptionActive =
                AppCore.getInstance().getAppSettings().isMessageSubscriptionsUsed();

        // The subscriptions icon is shown only when message subscriptions are in use, and tinted
        // with the navigation text color.
        ImageView subscriptionsIcon = root.findViewById(R.id.subscriptions_icon);
        subscriptionsIcon.setVisibility(isSubscriptionActive ? View.VISIBLE : View.GONE);

        if(isSubscriptionActive) {
            subscriptionsIcon.setImageDrawable(
                    CommonUtils.overrideImageColor(mUISettings.getNavigationTextColor(), subscriptionsIcon.getDrawable()));

            subscriptionsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is closed first so it does not cover the popup that opens below
                    // the title bar.
                    mSearchTopBar.closeKeyboard();
                    BZSubscriptionListPopupWindow popupWindow = new BZSubscriptionListPopupWindow(
                            getHoldActivity(), mTabId, getSignatureKey(),
                            hasBackground()
                    );

                    // The gravity overload of showAsDropDown exists only from KitKat on; older
                    // versions anchor without it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        popupWindow.showAsDropDown(titleBarRoot, 0, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    } else {
                        popupWindow.showAsDropDown(titleBarRoot, 0, 0);
                    }

                    ViewUtils.dimPopupWindow(popupWindow);
                }
            });

            // Also shows the one-time tip that explains the subscriptions icon.
            showSubscriptionPopup();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.message_list_layout;
    }

    @Override
    protected void updateControlsWithData(
            Activity holdActivity) {
        super.updateControlsWithData(holdActivity);

        // Marking happens before the database read below, so the rows shown already carry the read
        // state.
        if (markAsReadOnLoad) {
            markAllAsRead();
            markAsReadOnLoad = false;
        }

        // The list shown always comes from the database, not from the cached or freshly parsed
        // list held in listItems before.
        listItems = BZMessageDatabase.getInstance().getMessages(false, false);
        plugListView(holdActivity, listItems);
    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Works as an accordion: every other item is collapsed and closed, while the tapped item's
        // details toggle. The tapped item is matched by identity, not by id.
        BZMessageEntity item = (BZMessageEntity) parent.getAdapter().getItem(position);

        if (item != null) {
            for (int i = 0; i < parent.getAdapter().getCount(); i++) {
                BZMessageEntity entity = (BZMessageEntity) parent.getAdapter().getItem(i);
                if (entity != item) {
                    entity.setDetailsVisible(false);
                    entity.setIsOpen(false);
                }
            }
            item.setDetailsVisible(!item.detailsVisible());
			// An adapter must exist, as it is set in plugListView before any row can be tapped.
			Assert.assertTrue(adapter != null);
            adapter.notifyDataSetChanged();
        }
    }

    private void markAllAsRead() {
        try {
            BZMessageDatabase.getInstance().markAllAsRead();
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Filters by the search query, sorts newest first and wraps each item into a new adapter list.
     * When mItemId is set, the matching item is opened and every other item is closed with details
     * hidden. An empty result after filtering hands off to handleNoDataEvent and leaves the old
     * adapter in place.
     */
    private void plugListView(Activity holdActivity, List<BZMessageEntity> items) {
        List<BZMessageEntity> filteredItems = getFilteredData(items);

        final boolean hasNoData = ApiUtils.hasNotData(filteredItems);
        if (hasNoData) {
            handleNoDataEvent(holdActivity);
        } else {
            int selectedIndex = -1;
            Collections.sort(filteredItems, new SortMessagesByDate());
            final List<BZMessageEntity> sectionList = new LinkedList<BZMessageEntity>();
            for (int i = 0; i < filteredItems.size(); i++) {
                BZMessageEntity item = filteredItems.get(i);
                BZMessageEntity wrappedItem = getWrappedItem(item, sectionList);
                if (!StringUtils.isEmpty(mItemId)) {
                    if (item.getId().equals(mItemId)) {
                        wrappedItem.setIsOpen(true);
                        // selectedIndex is the item's position in the sorted filtered list.
                        selectedIndex = i;
                    } else {
                        wrappedItem.setIsOpen(false);
                        wrappedItem.setDetailsVisible(false);
                    }
                }
                sectionList.add(wrappedItem);
            }

            adapter = new BZMessageAdapter(holdActivity, sectionList, R.layout.message_row, mUISettings);
            listView.setAdapter(adapter);
            listView.setSelection(selectedPosition);
            // Listeners are set again after the new adapter is attached, including context-menu
            // registration.
            initListViewListener();
            
            if (selectedIndex >= 0) {
                // mItemId is cleared only after a match, so a later rebuild does not reopen the
                // item; an id that matched nothing stays set for the next rebuild.
                mItemId = null;
                final int finalSelectedIndex = selectedIndex;
                
                // Posting delays the scroll until the list has handled the new adapter and its
                // layout.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPosition(finalSelectedIndex);
                    }
                });

            }
        }
    }

    /**
     * Always returns a new list, never null; null or empty input gives an empty list.
     */
    protected List<BZMessageEntity> getFilteredData(List<BZMessageEntity> comingItems) {
        List<BZMessageEntity> filteredData = new ArrayList<BZMessageEntity>();

        if (comingItems != null && !comingItems.isEmpty()) {
            for (BZMessageEntity item : comingItems) {
                if (canAddItem(mSearchQuery, item)) {
                    filteredData.add(item);
                }
            }
        }

        return filteredData;
    }

    /**
     * Case-insensitive substring match on heading or title; an empty query accepts every item.
     * Example: query "SALE" accepts an item whose title is "Summer sale".
     */
    private boolean canAddItem(String searchQuery, BZMessageEntity item) {
        boolean canAdd = false;
        if (StringUtils.isNotEmpty(searchQuery)) {
            String heading = item.getHeading();
            if (StringUtils.isNotEmpty(heading) && heading.toLowerCase().contains(searchQuery.toLowerCase())) {
                canAdd = true;
            }

            String title = item.getTitle();
            if (StringUtils.isNotEmpty(title) && title.toLowerCase().contains(searchQuery.toLowerCase())) {
                canAdd = true;
            }
        } else {
            canAdd = true;
        }
        return canAdd;
    }

    /**
     * Orders newer dates first, with null items or null dates last. Example: dates 1, 3 and null
     * sort as 3, 1, null; two undated items compare equal.
     */
    private class SortMessagesByDate implements Comparator<BZMessageEntity> {
        @Override
        public int compare(BZMessageEntity o1, BZMessageEntity o2) {
            if ((o1 == null || o1.getDate() == null)
                    && (o2 == null || o2.getDate() == null)) {
                return 0;
            } else if (o1 != null && o1.getDate() != null) {
                if (o2 != null && o2.getDate() != null) {
                    return o2.getDate().compareTo(o1.getDate());
                } else {
                    return -1;
                }
            } else {
                return 1;
            }
        }
    }

    private void showSubscriptionPopup() {
        // The storage key is the literal URL template text plus the tab id plus "is_first_time",
        // so the tip is tracked per tab.
        String key = "messages.php?app_code=%s&tab_id=%s&dev_token=%s&platform=android" + mTabId + "is_first_time";

        String firstRunKey = StorageKeeper.instance().get(key);
        if(StringUtils.isEmpty(firstRunKey)) {
            // The key is stored before the popup is shown, so the tip appears only while no value
            // is stored for this tab, even if this showing is dismissed at once.
            StorageKeeper.instance().put(key, "used");

            ViewGroup popupView = (ViewGroup) BZLayoutInflater.inflate(getHoldActivity(), R.layout.message_subscriptions_tip, (ViewGroup) null);
            final PopupWindow popupWidnow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            final ViewGroup popupContentView =  popupView.findViewById(R.id.subscriptions_popup_view);
            TextView popupTextView = popupView.findViewById(R.id.popup_text_view);
            Button soundsGoodButton = popupView.findViewById(R.id.popup_sounds_good);
            soundsGoodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWidnow.dismiss();
                }
            });
            
            // The tip uses the section bar and section text colors, and the button uses the shared
            // button style.
            int bgColor = mUISettings.getSectionBarColor();
            int textColor = mUISettings.getSectionTextColor();


            BZButtonStyle.getInstance(getActivity()).apply(mUISettings, soundsGoodButton);

            // The content background is tinted with a partly transparent version of the section
            // bar color.
            CommonUtils.setColorWithoutMutation(
                    ColorUtils.getTransparentColor(bgColor, 0.627451F),
                    popupContentView.getBackground()
            );

            popupTextView.setTextColor(textColor);

            // Giving the window a background drawable together with outside touchability lets a
            // tap outside close it.
            popupWidnow.setBackgroundDrawable(new BitmapDrawable());
            popupWidnow.setOutsideTouchable(true);

            // Shown after the title bar has been laid out, as a drop-down anchored to it and moved
            // up by 10 dp, with the screen behind dimmed.
            titleBarRoot.post(new Runnable() {
                @Override
                public void run() {
                    popupWidnow.showAsDropDown(titleBarRoot, 0, -ViewUtils.dpToPx(getContext(), 10));
                    ViewUtils.dimPopupWindow(popupWidnow);
                }
            });
        }
    }


    /**
     * Callbacks for the share and remove actions of a row, each given the item and its list
     * position.
     */
    public interface MessageItemListener {

        void onShareIconClicked(BZMessageEntity item, int position);

        void onRemoveItemClicked(BZMessageEntity item, int position);
    }

}
