/*
 * Shows a list of events passed in as JSON arguments, with a horizontal strip of month cells and a
 * month calendar above a list of the events that cover one selected day. initSettingsData parses
 * the events, and onCreateView stamps the selected date and builds the month strip and calendar
 * view. Each later refresh goes through updateUI, which highlights the strip cell of the selected
 * month and refilters the list. Calendar day clicks and month scrolls change mSelectedDate and
 * refresh, a strip tap moves the calendar to that month, and a list tap opens the event detail
 * screen.
 */
package com.prisalor.events.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.prisalor.app.ActivitySelector;
import com.prisalor.common.adapters.AbstractAdapter;
import com.prisalor.common.fragments.CommonListFragment;
import com.prisalor.events.EventEntity;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.ApiUtils;
import com.prisalor.utils.DateUtils;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class EventV2CalendarFragment extends CommonListFragment<EventEntity> implements
		View.OnClickListener, CompactCalendarView.CompactCalendarViewListener, AdapterView.OnItemClickListener {
	/**
	 * Argument key holding the events as a JSON array, which initSettingsData parses with Gson
	 * into EventEntity objects.
	 */
	public static final String INTENT_PARAM_EVENT_DATA = "event_data";
	/**
	 * Holds one month cell's label view; it is stored as the cell's tag so recycled cells skip
	 * findViewById.
	 */
	public static class MonthGridViewHolder extends RecyclerView.ViewHolder {
		public final Calendar date;
		public final TextView tvMonth;

		public MonthGridViewHolder(Calendar date, View view) {
			super(view);
			this.date = date;
			this.tvMonth = view.findViewById(R.id.tvMonth);
		}
	}

	/**
	 * Adapter for the month strip; it reads and writes the fragment's mMonthSelectedPosition, so
	 * highlighting follows the fragment's state rather than the strip's own selection.
	 */
	public class MonthListAdapter extends AbstractAdapter<Calendar> {
		public MonthListAdapter(Activity activity, List<Calendar> items, int layoutItemResourceId, UiSettings uiSettings) {
			super(activity, items, layoutItemResourceId, uiSettings);
		}

		/**
		 * Highlights the strip cell for the month containing timestamp: it moves the timestamp to
		 * day 1 of its month, keeping its time of day, and looks for an item with exactly the same
		 * millisecond value. If no item matches, nothing changes and the previous highlight stays.
		 */
		void setSelection(long timestamp) {
			Calendar newSelCal = new GregorianCalendar();
			newSelCal.setTimeInMillis(timestamp);
			newSelCal.set(Calendar.DATE, 1);
			long timeInMillis = newSelCal.getTimeInMillis();
			for (int i = 0; i < getCount(); i++) {
				Calendar cal = getItem(i);
				if (cal.getTime().getTime() == timeInMillis) {
					mMonthSelectedPosition = i;
					mMonthListView.setSelection(i);
					mMonthListView.smoothScrollToPosition(i);
					mMonthAdapter.notifyDataSetChanged();
					break;
				}
			}
		}

		@Override
		@NonNull
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			MonthGridViewHolder holder;
			final Calendar date = getItem(position);
			int currentYear = DateUtils.getDateField(new Date(), Calendar.YEAR);
			int yearForDate = date.get(Calendar.YEAR);
			String monthLabel;
			// Months of the current year show only the full month name, while other months show an
			// abbreviated name followed by the year.
			if (currentYear == yearForDate) {
				monthLabel = DateUtils.getDateString(date.getTime().getTime(), "MMMM");
			} else {
				monthLabel = DateUtils.getDateString(date.getTime().getTime(), "MMM yyyy");
			}

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.event_v2_calendar_month_cell, parent, false);
				holder = new MonthGridViewHolder(date, convertView);
				convertView.setTag(holder);
			} else {
				holder = (MonthGridViewHolder) convertView.getTag();
			}
			holder.tvMonth.setText(monthLabel);
			// Every cell is recolored on each bind because a recycled view keeps the colors of
			// whatever cell it last showed.
			if (mMonthSelectedPosition == position) {
				convertView.setBackgroundColor(getHoldActivity().getUiSettings().getButtonBgColor());
				holder.tvMonth.setTextColor(getHoldActivity().getUiSettings().getButtonTextColor());
			} else {
				convertView.setBackgroundColor(getHoldActivity().getUiSettings().getTransparentButtonBgColor());
				holder.tvMonth.setTextColor(getHoldActivity().getUiSettings().getButtonTextColor());
			}
			// Fixed cell width; the same dimension is used to center the focus month in
			// initCalendarView.
			int colWidth = getContext().getResources().getDimensionPixelOffset(R.dimen.event_v2_calendar_month_width);
			AbsHListView.LayoutParams param = new AbsHListView.LayoutParams(colWidth, ViewGroup.LayoutParams.MATCH_PARENT, 0);
			convertView.setLayoutParams(param);
			return convertView;
		}
	}

	private MonthListAdapter mMonthAdapter;
	/**
	 * Index into the month strip that is drawn highlighted; -1 means none.
	 */
	private int mMonthSelectedPosition = -1;

	private EventV2CalendarView mCalendarView;
	private HListView mMonthListView;
	/**
	 * Events covering mSelectedDate; the same list object is handed to the list adapter, so it is
	 * refilled in place and followed by notifyDataSetChanged.
	 */
	private List<EventEntity> mFilteredList = new ArrayList<>();
	private List<EventEntity> mEntities;
	/**
	 * Selected day as epoch milliseconds, used both to highlight a month cell and to filter the
	 * list.
	 */
	private long mSelectedDate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mSelectedDate = DateUtils.getDateTimeMilis();
		initCalendarView();
		return view;
	}

	@Override
	protected boolean hasTitleBar() {
		return false;
	}
	/**
	 * Builds the month strip from the span of mEntities, so those entities must already be parsed;
	 * it also creates the calendar header view, which plugListView attaches later.
	 */
	private void initCalendarView() {
		mMonthListView = root.findViewById(R.id.vgMonthListView);
		mMonthListView.setBackgroundColor(mUISettings.getSectionBarColor());
		mMonthListView.setSmoothScrollbarEnabled(false);
		final List<Calendar> months = new ArrayList<>();
		long startMonthTimestamp;
		long endMonthTimestamp;
		long dashboardTime = DateUtils.getMonthTimeMilis(System.currentTimeMillis());
		// The span runs from the month of the earliest start to the latest end and is pulled back
		// so it never starts after the current month; with no events both ends are the current
		// month.
		if (!ApiUtils.hasNotData(mEntities)) {
			startMonthTimestamp = DateUtils.getMonthTimeMilis(mEntities.get(0).getDatetimeBegin().getTime());
			endMonthTimestamp = DateUtils.getMonthTimeMilis(mEntities.get(0).getDatetimeEnd().getTime());
			for (int i = 1; i < mEntities.size(); i++) {
				EventEntity entity = mEntities.get(i);
				final long startTimeStamp = entity.getDatetimeBegin().getTime();
				final long endTimeStamp = entity.getDatetimeEnd().getTime();
				if (startTimeStamp < startMonthTimestamp) {
					startMonthTimestamp = DateUtils.getMonthTimeMilis(startTimeStamp);
				}
				if (endTimeStamp > endMonthTimestamp) {
					// The end keeps the raw timestamp rather than its month start; it is only
					// compared with month starts in the loop below.
					endMonthTimestamp = endTimeStamp;
				}
			}
			if (startMonthTimestamp > dashboardTime) {
				startMonthTimestamp = dashboardTime;
			}
		} else {
			endMonthTimestamp = dashboardTime;
			startMonthTimestamp = dashboardTime;
		}

		// the month strip starts two months early and shows at least 12 months
		int initialFocusMonthIndex = -1;
		// monthTs starts at the unshifted month while cal is two months earlier, so on i = 0 the
		// check tests the start month, and from i = 1 on monthTs matches the added month. With no
		// events and current month M, index 0 and then index 2 both match M, and the later value 2
		// is kept; the loop adds M-2 through M+9 and stops at i = 12, when monthTs is M+10 and
		// past the end. If the current month is never reached, the index stays -1.
		long monthTs = startMonthTimestamp;
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(monthTs);
		cal.add(Calendar.MONTH, -2);
		for (int i = 0; ; i++) {
			if (i >= 12 && monthTs > endMonthTimestamp)	{
				break;
			}
			if (monthTs == dashboardTime) {
				initialFocusMonthIndex = i;
			}
			months.add(cal);
			// The list keeps a reference to each added Calendar, so the next month is built on a
			// clone; reusing one object would turn every entry into the last month.
			cal = (Calendar) cal.clone();
			cal.add(Calendar.MONTH, 1);
			monthTs = cal.getTimeInMillis();
		}

		mMonthAdapter = new MonthListAdapter(getActivity(), months, R.id.vgMonthListView, getHoldActivity().getUiSettings());
		mMonthListView.setAdapter(mMonthAdapter);
		mMonthListView.setOnItemClickListener(this);

		{
			final int initialFocusMonthIndexF = initialFocusMonthIndex;
			// The strip has no width until it is laid out, so centering waits for the first layout
			// with a nonzero measured width and then unregisters itself.
			mMonthListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					final int width = mMonthListView.getMeasuredWidth();
					if (width != 0) {
						mMonthListView.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Places the focus month in the middle: with a 1080 px strip and
								// 200 px cells, it sits 440 px from the left edge.
								mMonthListView.setSelectionFromLeft(initialFocusMonthIndexF, (width - getResources().getDimensionPixelOffset(R.dimen.event_v2_calendar_month_width))/2);
							}
						}, 100);

						mMonthListView.removeOnLayoutChangeListener(this);
					}
				}
			});
		}

		mCalendarView = new EventV2CalendarView(getActivity());
		// The fragment receives the day clicks and month scrolls that the calendar view forwards.
		mCalendarView.setListener(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.event_v2_calendar;
	}

	@Override
	protected String getRequestUrl() {
		return null; // events are passed in the arguments
	}

	@Override
	protected boolean tryParseData(String data) {
		return false; // events are passed in the arguments
	}

	protected int getListItemLayoutId() {
		return R.layout.event_v2_list_item_other_day;
	}

	@Override
	protected void initSettingsData() {
		super.initSettingsData();
		// Without the argument the event list is empty, which gives a strip of twelve months
		// around the current one and an empty list.
		if (getArguments() != null && getArguments().containsKey(INTENT_PARAM_EVENT_DATA)) {
			String jsonEvents = getArguments().getString(INTENT_PARAM_EVENT_DATA);
			mEntities = new Gson().fromJson(jsonEvents, new TypeToken<List<EventEntity>>(){}.getType());
		} else {
			mEntities = new ArrayList<EventEntity>();
		}
	}

	@Override
	protected void updateControlsWithData(Activity holdActivity) {
		super.updateControlsWithData(holdActivity);
		updateUI();
	}

	private void updateUI() {
		updateCalendarView();
		plugListView(getHoldActivity());
	}

	private void updateCalendarView() {
		mMonthAdapter.setSelection(mSelectedDate);
	}

	/**
	 * Keeps only events whose day span, taken from DateUtils.getDateTimeMilis of begin and end,
	 * contains mSelectedDate, with both bounds included. The first call attaches the calendar as
	 * the list header and creates the adapter. Later calls only notify, because the adapter
	 * already holds mFilteredList.
	 */
	protected void plugListView(Activity holdActivity) {
		final boolean hasNoData = ApiUtils.hasNotData(mEntities);
		if (!hasNoData) {
			long startDateTime;
			long endDateTime;
			// Cleared only when there is data; with no events the list stays as it was.
			mFilteredList.clear();
			for (EventEntity item : mEntities) {
				startDateTime = DateUtils.getDateTimeMilis(item.getDatetimeBegin().getTime());
				endDateTime = DateUtils.getDateTimeMilis(item.getDatetimeEnd().getTime());
				if (mSelectedDate >= startDateTime && mSelectedDate <= endDateTime) {
					mFilteredList.add(getWrappedItem(item, mFilteredList));
				}
			}
		}
		if (adapter == null) {
			if (!hasNoData) {
				mCalendarView.setData(mEntities);
			}

			AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
			mCalendarView.setLayoutParams(param);
			// The header is added before setAdapter, the order ListView expects for header views.
			listView.addHeaderView(mCalendarView);
			adapter = new EventV2CalendarListAdapter(holdActivity, mFilteredList, getListItemLayoutId(), mUISettings);
			listView.setAdapter(adapter);
			initListViewListener();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onDayClick(Date dateClicked) {
		// Any day click, even on a day with no events, replaces the selected day and refilters the
		// list.
		mSelectedDate = dateClicked.getTime();
		updateUI();
	}

	@Override
	public void onMonthScroll(Date firstDayOfNewMonth) {
		// After a month swipe, the list shows the events covering that month's first day.
		mSelectedDate = firstDayOfNewMonth.getTime();
		updateUI();
	}

	/**
	 * Tap on a month cell: highlights it and moves the calendar to that month; mSelectedDate is
	 * not changed here.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mMonthSelectedPosition = position;
		mMonthListView.setSelection(position);
		mMonthAdapter.notifyDataSetChanged();
		Calendar date = (Calendar) mMonthListView.getItemAtPosition(position);
		// onMonthChanged sets the day of this same list item to 1, so the strip's Calendar object
		// is changed in place.
		mCalendarView.onMonthChanged(date);
	}

	@Override
	protected void onListItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
		EventEntity entity = (EventEntity) parent.getAdapter().getItem(position);
		// Opens the detail screen that ActivitySelector resolves for the same key also passed as
		// TAB_FRAGMENT, with the event and the current tab's settings as extras.
		Intent intent = new Intent(getApplicationContext(), ActivitySelector.getActivityClass("EVENTS_V2_DETAIL_FRAGMENT"));

		intent.putExtra("EVENT", entity);
		intent.putExtra("TAB_ID", mTabId);
		intent.putExtra("TAB_FRAGMENT", "EVENTS_V2_DETAIL_FRAGMENT");
		intent.putExtra("TAB_LABEL", entity.getTitle());
		intent.putExtra("UPCOMING_EVENT", entity.isUpcoming());
		intent.putExtra("CHILDREN_TAB_LABEL_PRESENT", false);

		intent.putExtra("BG_URL_EXTRA", getBackgroundURL());
		startActivity(intent);
	}
}
