/*
 * Lists the events for one tab. It builds the request URL from the app code and tab id and parses
 * the response into listItems. plugListView then either opens a preloaded event directly, or
 * filters the items by the search query and binds them to an EventAdapter. Subclasses can change
 * the layouts, the detail screen name and the search hooks, which fire only when a query starts or
 * ends.
 */
package com.prisalor.events.v1;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.prisalor.app.ActivitySelector;
import com.prisalor.common.fragments.CommonListFragment;
import com.prisalor.events.EventEntity;
import com.prisalor.events.EventJsonParser;
import com.prisalor.layout.R;
import com.prisalor.utils.ApiUtils;
import com.prisalor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class EventsListFragment extends CommonListFragment<EventEntity> {

    /**
     * The event whose id matches mItemId. It is searched for only while this field is null.
     */
    protected EventEntity preLoadedItem;

    @Override
    protected int getLayoutId() {
        return R.layout.mod_events_list;
    }

    @Override
    protected boolean useSearchBar() {
        return true;
    }

    @Override
    protected String getRequestUrl() {
        // For example, app code "abc" and tab id 7 give "events_v2ex.php?app_code=abc&tab_id=7".
        return String.format("events_v2ex.php?app_code=%s&tab_id=%s", cacher().getAppCode(), mTabId);
    }

    @Override
    protected boolean tryParseData(String dataToParse) {
        // Always reports success; listItems holds whatever list the parser returns.
        listItems = EventJsonParser.parseEvents(dataToParse);
        return true;
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        super.updateControlsWithData(holdActivity);
        // Runs after the base class update so that what the base class prepares is available when
        // the list is bound.
        plugListView(holdActivity);
    }

    @Override
    protected void doSearch(String query) {
        // Read before super.doSearch runs, so it reflects the previous query.
        boolean wasSearching = StringUtils.isNotEmpty(mSearchQuery);
        super.doSearch(query);
        boolean isSearching = StringUtils.isNotEmpty(query);
        // Only the start and the end of a search fire hooks; typing more into an existing query
        // triggers neither.
        if (isSearching && !wasSearching) {
            searchFocused();
        } else if (!isSearching && wasSearching) {
            searchCanceled();
        }
    }

    protected void searchFocused() {
    }

    protected void searchCanceled() {
    }

    @Override
    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read from the adapter, which holds the filtered list, rather than from
        // listItems; entries that are not EventEntity are ignored.
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof EventEntity) {
            openEventItem(getHoldActivity(), (EventEntity) item, true);
        }
    }

    protected void findPreloadedItem(List<EventEntity> items, String itemId) {
        // After a match is found, later calls keep that item; among the items, the first whose id
        // equals itemId wins.
        if (preLoadedItem == null && items != null && StringUtils.isNotEmpty(itemId)) {
            for (EventEntity item : items) {
                if (itemId.equals(item.getId())) {
                    preLoadedItem = item;
                    // Marks the match so that plugListView opens it on its next pass.
                    preLoadedItem.setUseAgain(true);
                    break;
                }
            }
        }
    }

    protected List<EventEntity> getFilteredData(List<EventEntity> comingItems) {
        List<EventEntity> filteredData = new ArrayList<>();
        if (comingItems != null) {
            for (EventEntity item : comingItems) {
                String title = item.getTitle();
                // An empty query keeps every item. Otherwise the title must contain the query,
                // ignoring case, so "jazz" matches "Summer JAZZ Night"; items without a title drop
                // out.
                if (StringUtils.isEmpty(mSearchQuery)
                        || (title != null && title.toLowerCase().contains(mSearchQuery.toLowerCase()))) {
                    filteredData.add(item);
                }
            }
        }
        return filteredData;
    }

    protected int getListItemLayoutId() {
        return R.layout.list_event_v2_item_deprecated;
    }

    protected String getNameOfEventDetailFragment() {
        return "EVENTS_DETAIL_FRAGMENT";
    }

    protected void openEventItem(Activity holdActivity, EventEntity item, boolean animate) {
        // The detail activity class is looked up by this name, and the same name is passed on as
        // TAB_FRAGMENT.
        Intent intent = new Intent(holdActivity, ActivitySelector.getActivityClass(getNameOfEventDetailFragment()));
        intent.putExtra("EVENT", item);
        intent.putExtra("TAB_ID", mTabId);
        intent.putExtra("TAB_FRAGMENT", getNameOfEventDetailFragment());
        intent.putExtra("TAB_LABEL", item.getTitle());
        // Started with request code 0.
        holdActivity.startActivityForResult(intent, 0);
        if (!animate) {
            // Zero enter and exit animations make the jump into the preloaded event immediate.
            holdActivity.overridePendingTransition(0, 0);
        }
    }

    protected void plugListView(Activity holdActivity) {
        if (holdActivity == null) {
            return;
        }
        findPreloadedItem(listItems, mItemId);
        // useAgain is cleared before opening, so coming back to this fragment shows the list
        // instead of reopening the event.
        if (preLoadedItem != null && preLoadedItem.isUseAgain()) {
            preLoadedItem.setUseAgain(false);
            openEventItem(holdActivity, preLoadedItem, false);
            return;
        }
        List<EventEntity> filteredItems = getFilteredData(listItems);
        if (ApiUtils.hasNotData(filteredItems)) {
            handleNoDataEvent(holdActivity);
        } else {
            List<EventEntity> resultList = new ArrayList<>();
            for (EventEntity item : filteredItems) {
                // Each item is wrapped with the list built so far passed in, so the wrapping can
                // depend on earlier entries.
                resultList.add(getWrappedItem(item, resultList));
            }
            adapter = new EventAdapter(holdActivity, resultList, getListItemLayoutId(), mUISettings);
            listView.setAdapter(adapter);
            // Listener setup comes after the adapter is attached to the list view.
            initListViewListener();
        }
    }
}
