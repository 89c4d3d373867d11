/*
 * Shows a tab's events as a list grouped by month, with icons to switch to a calendar child
 * fragment and a segmented control to choose upcoming or past events. Data comes through the
 * EventsListFragment base: getRequestUrl builds the query, tryParseData parses the reply into
 * listItems and caches it, and plugListView filters it by tab and search query, groups it by start
 * month and installs a SeparatedListAdapter with one EventV2ListAdapter per month. mListMode,
 * mSelectedTab and mCurrentFragmentIsList hold the view state, and updateUI brings the icons and
 * segmented buttons in line with them. Tapping an event starts the detail activity for a result,
 * and onActivityResult swaps the returned event into listItems and rebuilds the list.
 */
package com.prisalor.events.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.prisalor.app.ActivitySelector;
import com.prisalor.common.adapters.SectionHeader;
import com.prisalor.common.adapters.SectionHeaderAdapter;
import com.prisalor.common.adapters.SeparatedListAdapter;
import com.prisalor.common.components.BZSegmentedGroup;
import com.prisalor.common.social.BZSocialFieldType;
import com.prisalor.common.social.SocialNetworkManager;
import com.prisalor.events.EventEntity;
import com.prisalor.events.EventJsonParser;
import com.prisalor.events.v1.EventsListFragment;
import com.prisalor.layout.R;
import com.prisalor.utils.ApiUtils;
import com.prisalor.utils.DateUtils;
import com.prisalor.utils.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EventV2ListFragment extends EventsListFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    public final static int UPCOMING_EVENTS_TYPE = 1;
    public final static int PAST_EVENTS_TYPE = 2;

    /**
     * True while the list is shown; the upcoming/past control only changes the filter while this
     * is true.
     */
    private boolean mListMode = true;
    private int mSelectedTab = UPCOMING_EVENTS_TYPE;

    /**
     * Remembers which view the user picked with the icons, so cancelling a search can return to it
     * even though focusing the search always switches to the list.
     */
    private boolean mCurrentFragmentIsList = true;

    private ViewGroup mVGCalendar;
    private ViewGroup mVGList;

    private BZSegmentedGroup mSGEventType;

    private ImageView mIVCalendar;
    private ImageView mIVList;

    /**
     * Skips the reload on the first onResume and reloads data on every later resume, for example
     * when coming back from the detail screen.
     */
    private boolean updateNextTime = false;

    @Override
    public void onResume() {
        super.onResume();

        if (updateNextTime) {
            loadData();
        }
        updateNextTime = true;
    }

    @Override
    protected void initViews(ViewGroup root) {
        super.initViews(root);

        listView.setDivider(null);
        listView.setDividerHeight(0);

        mVGList = root.findViewById(R.id.vgList);
        mVGCalendar = root.findViewById(R.id.vgCalendar);

        mSGEventType = root.findViewById(R.id.segEventType);
        // The listener is registered before updateUI calls check on the group. The resulting
        // onCheckedChanged finds that the checked tab already equals mSelectedTab, so it does not
        // reload.
        mSGEventType.setOnCheckedChangeListener(this);

        mSGEventType.applyStyle(mUISettings, root.findViewById(R.id.buttons_container));

        mIVCalendar = root.findViewById(R.id.ivCalendar);
        mIVCalendar.setOnClickListener(this);
        mIVList = root.findViewById(R.id.ivList);
        mIVList.setOnClickListener(this);

        // Must come after the icon and segment lookups above, because updateUI dereferences them.
        updateUI();
    }

    @Override
    protected void doSearch(final String query) {
        super.doSearch(query);
    }

    @Override
    protected void searchCanceled() {
        if (mCurrentFragmentIsList) {
            showListView();
        } else {
            showCalendarView();
        }
    }

    @Override
    protected void searchFocused() {
        showListView();
    }

    @Override
    protected String getRequestUrl() {
        // A missing social ID becomes an empty string, so the user_id parameter is always present
        // in the query; the timezone offset comes from DateUtils.
        String facebookId = SocialNetworkManager.getInstance(getActivity()).getAvailableSocialField(true, BZSocialFieldType.BZSocialFieldID);
        return String.format("events_v2ex.php?app_code=%s&tab_id=%s&user_id=%s&version=50&device_timezone_offset=%s",
                cacher().getAppCode(),
                mTabId,
                facebookId != null ? facebookId : "",
                String.valueOf(DateUtils.getTimezoneOffset()));
    }

    @Override
    protected boolean tryParseData(String dataToParse) {
        // The parsed events replace listItems and are saved under a key suffixed with mTabId, so
        // each tab has its own cache entry; the result is whether that save succeeded.
        listItems = EventJsonParser.parseEventsV2(dataToParse);
        return cacher().saveData("EVENT_V2_LIST_PROPERTY" + mTabId, listItems);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.event_v2_list;
    }

    @Override
    protected boolean canUseCachedData() {
        return false;
    }

    @Override
    protected String getNameOfEventDetailFragment() {
        return "EVENTS_V2_DETAIL_FRAGMENT";
    }

    @Override
    protected int getListItemLayoutId() {
        return R.layout.event_v2_list_item_other_day;
    }

    @Override
    protected void updateControlsWithData(final Activity holdActivity) {
        super.updateControlsWithData(holdActivity);
        updateUI();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first entity whose id matches the returned event is replaced. The list is rebuilt
        // whether or not a match was found.
        final EventEntity updatedEvent = (EventEntity) data.getSerializableExtra("updated_event");
        for (int i = 0; i < listItems.size(); i++) {
            final EventEntity entity = listItems.get(i);
            if (entity.getId().equals(updatedEvent.getId())) {
                listItems.set(i, updatedEvent);
                break;
            }
        }
        plugListView(getHoldActivity());
    }

    @Override
    protected void plugListView(final Activity holdActivity) {
        if (holdActivity != null) {
            // at first try to open preloaded event from passed id
            findPreloadedItem(listItems, mItemId);
            if (preLoadedItem != null && preLoadedItem.isUseAgain()) {
                openEventItem(holdActivity, preLoadedItem, false);
                preLoadedItem.setUseAgain(false);
            } else {
                List<EventEntity> filteredItems = getFilteredData(listItems);
                final boolean hasNoData = ApiUtils.hasNotData(filteredItems);

                if (hasNoData) {
                    handleNoDataEvent(holdActivity);
                } else {
                    final List<EventEntity> resultList = new ArrayList<>();
                    // LinkedHashMap keeps sections in the order their month first appears in
                    // filteredItems. Events starting in months A, B, A give two sections, A then
                    // B, with both A events in the first section.
                    final Map<Long, List<EventEntity>> sectionsMap = new LinkedHashMap<>();
                    for (EventEntity item : filteredItems) {
                        resultList.add(getWrappedItem(item, resultList));

                        // Events are grouped by DateUtils.getMonthTimeMilis of their start time,
                        // so all events starting in the same month share one key.
                        long monthTimeStamp = DateUtils.getMonthTimeMilis(item.getDatetimeBegin().getTime());
                        List<EventEntity> sectionList = sectionsMap.get(monthTimeStamp);
                        if (sectionList == null) {
                            sectionList = new ArrayList<>();
                        }
                        sectionList.add(item);
                        sectionsMap.put(monthTimeStamp, sectionList);
                    }

                    // When a background image is set, section bars use the transparent colour
                    // variant so the background shows through.
                    if (!TextUtils.isEmpty(getBackgroundURL())) {
                        mUISettings.setSectionBarColor(mUISettings.getTransparentSectionBarColor());
                    }

                    // The list adapter and its header adapter use the same section layout.
                    adapter = new SeparatedListAdapter<>(getHoldActivity(),
                            R.layout.event_v2_list_item_section,
                            new SectionHeaderAdapter<SectionHeader>(getHoldActivity(),
                                    R.layout.event_v2_list_item_section,
                                    mUISettings),
                            mUISettings);
                    for (Long section : sectionsMap.keySet()) {
                        final List<EventEntity> itemsList = sectionsMap.get(section);
                        if (itemsList != null && itemsList.size() > 0) {
                            // Each section is titled from its month key in "MMMM yyyy" form and
                            // gets its own EventV2ListAdapter; that adapter picks today or
                            // other-day layouts per row regardless of the layout id passed in.
                            String sectionName = DateUtils.getDateString(section, "MMMM yyyy");
                            EventV2ListAdapter sectionAdapter = new EventV2ListAdapter(holdActivity, itemsList, getListItemLayoutId(), mUISettings);
                            ((SeparatedListAdapter) adapter).addSection(sectionName, sectionAdapter);
                        }
                    }
                    listView.setAdapter(adapter);

                    initListViewListener();

                    updateUI();
                }
            }
        }
    }

    @Override
    protected void openEventItem(final Activity holdActivity,
                                 final EventEntity item,
                                 final boolean animate) {

        // Does nothing unless the item exists and has a non-empty id.
        if (item != null && StringUtils.isNotEmpty(item.getId())) {
            final Intent intent = new Intent(getApplicationContext(),
                    ActivitySelector.getActivityClass(getNameOfEventDetailFragment()));
            intent.putExtra("EVENT", item);
            // The tab id is copied from the host activity's intent, and UPCOMING_EVENT records
            // which tab was active when the event was opened.
            intent.putExtra("TAB_ID", holdActivity.getIntent().getStringExtra("TAB_ID"));
            intent.putExtra("TAB_FRAGMENT", this.getNameOfEventDetailFragment());
            intent.putExtra("TAB_LABEL", item.getTitle());
            intent.putExtra("UPCOMING_EVENT", mSelectedTab == UPCOMING_EVENTS_TYPE);
            intent.putExtra("CHILDREN_TAB_LABEL_PRESENT", false);
            intent.putExtra("BG_URL_EXTRA", getBackgroundURL());

            // Started with request code 0; the returned intent is handled in onActivityResult.
            holdActivity.startActivityForResult(intent, 0);
            if (!animate) {
                // Passing 0 for both animations right after starting the activity makes the switch
                // instant when animate is false.
                holdActivity.overridePendingTransition(0, 0);
            }
        }
    }

    private void updateUI() {
        // In list mode the calendar icon is offered and the segmented buttons are synced to
        // mSelectedTab; in calendar mode the list icon is offered and the buttons are left as they
        // are.
        if (mListMode) {
            mIVCalendar.setVisibility(View.VISIBLE);
            mIVList.setVisibility(View.GONE);

            updateTabs();
        } else {
            mIVList.setVisibility(View.VISIBLE);
            mIVCalendar.setVisibility(View.GONE);
        }
    }

    private void updateTabs() {
        if (mSelectedTab == UPCOMING_EVENTS_TYPE) {
            mSGEventType.check(R.id.btUpcoming);
        } else {
            mSGEventType.check(R.id.btPast);
        }
    }

    @Override
    protected List<EventEntity> getFilteredData(final List<EventEntity> comingItems) {
        List<EventEntity> filteredData = new ArrayList<>();
        if (comingItems != null && !comingItems.isEmpty()) {
            final boolean isUpcoming = mSelectedTab == UPCOMING_EVENTS_TYPE;
            for (EventEntity item : comingItems) {
                Date endDate = item.getDatetimeEnd();
                // A missing end date counts as 0, so such events can only appear under past. An
                // event ending exactly now matches neither tab, because both comparisons are
                // strict.
                long endDateTime = endDate != null ? endDate.getTime() : 0;
                if (isUpcoming) {
                    if (System.currentTimeMillis() < endDateTime && canAddItem(mSearchQuery, item)) {
                        filteredData.add(item);
                    }
                } else {
                    if (System.currentTimeMillis() > endDateTime && canAddItem(mSearchQuery, item)) {
                        filteredData.add(item);
                    }
                }
            }
        }

        return filteredData;
    }

    private boolean canAddItem(final String searchQuery, final EventEntity item) {
        boolean result;
        // Case-insensitive substring match on the title. An empty query accepts every item; with a
        // query, items with an empty title are dropped. For example, "run" matches "Fun Run".
        if (StringUtils.isNotEmpty(searchQuery)) {
            final String title = item.getTitle();
            result = StringUtils.isNotEmpty(title) && title.toLowerCase().contains(searchQuery.toLowerCase());
        } else {
            result = true;
        }
        return result;
    }

    private void showListView() {
        mListMode = true;

        // The calendar fragment is hidden rather than removed, so showCalendarView can show the
        // same instance again later.
        EventV2CalendarFragment calendarFragment = (EventV2CalendarFragment) getChildFragmentManager().findFragmentById(R.id.vgCalendar);
        if (calendarFragment != null) {
            getChildFragmentManager().beginTransaction().hide(calendarFragment).commit();
        }

        mVGCalendar.setVisibility(View.INVISIBLE);
        mVGList.setVisibility(View.VISIBLE);

        updateUI();
    }

    private void showCalendarView() {
        mListMode = false;

        // Entering calendar mode closes the search bar.
        mSearchTopBar.close();

        mVGCalendar.setVisibility(View.VISIBLE);
        mVGList.setVisibility(View.INVISIBLE);

        EventV2CalendarFragment calendarFragment = (EventV2CalendarFragment) getChildFragmentManager().findFragmentById(R.id.vgCalendar);
        // The calendar fragment is created once, with listItems serialised to JSON as its
        // argument; later calls only show the existing instance and pass no new data.
        if (calendarFragment == null) {
            calendarFragment = new EventV2CalendarFragment();

            if (listItems != null) {
                Bundle args = new Bundle();
                Gson gson = new Gson();
                args.putString(EventV2CalendarFragment.INTENT_PARAM_EVENT_DATA, gson.toJson(listItems));
                if (!calendarFragment.isAdded()) {
                    calendarFragment.setArguments(args);
                }
            }
            getChildFragmentManager().beginTransaction().replace(R.id.vgCalendar, calendarFragment).commit();
        } else {
            getChildFragmentManager().beginTransaction().show(calendarFragment).commit();
        }

        updateUI();
    }

    @Override
    public void onClick(View v) {
        // This runs before the mode switch, so showCalendarView can still hide the list container
        // afterwards. The final updateControlsWithData also runs updateUI.
        mVGList.setVisibility(View.VISIBLE);

        if (v == mIVCalendar) {
            showCalendarView();
            mCurrentFragmentIsList = false;
        } else if (v == mIVList) {
            showListView();
            mCurrentFragmentIsList = true;
        }

        updateControlsWithData(getHoldActivity());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Tab changes are ignored in calendar mode. In list mode, only a real change updates
        // mSelectedTab and refreshes the data.
        if (mListMode) {
            int checkedTab = checkedId == R.id.btUpcoming ? UPCOMING_EVENTS_TYPE : PAST_EVENTS_TYPE;
            if (mSelectedTab != checkedTab) {
                mSelectedTab = checkedTab;
                updateControlsWithData(getHoldActivity());
            }
        }
    }
}
