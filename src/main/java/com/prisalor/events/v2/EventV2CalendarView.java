/*
 * Wraps a compact month calendar in a frame, styles it from the host activity's UiSettings and
 * marks each day covered by the events given to setData. Day clicks are recorded and forwarded to
 * the listener, month scrolls are only forwarded, and onMonthChanged lets the owner move the
 * calendar to another month.
 */
package com.prisalor.events.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.common.localization.BZLayoutInflater;
import com.prisalor.events.EventEntity;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.ColorUtils;
import com.prisalor.utils.DateUtils;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventV2CalendarView extends FrameLayout implements CompactCalendarView.CompactCalendarViewListener {
	private ViewGroup mRootView;
	private CompactCalendarView mCalendarView;
	private CompactCalendarView.CompactCalendarViewListener mListener;
	private List<EventEntity> mEventEntities;
	private CommonBackgroundFragmentActivity mActivity;
	private UiSettings mUiSettings;

	/**
	 * Day last clicked; it starts as the moment of construction and is the date the calendar first
	 * shows.
	 */
	private Date mCurrentSelectedDate;

	public EventV2CalendarView(Context context) {
		super(context);
		initView();
	}

	public EventV2CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public EventV2CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	/**
	 * Replaces the event list and redraws the day markers at once.
	 */
	public void setData(List<EventEntity> entities) {
		mEventEntities = entities;
		updateUI();
	}

	public void setListener(CompactCalendarView.CompactCalendarViewListener listener) {
		mListener = listener;
	}

	public List<Event> getDateEvents(Date date) {
		return mCalendarView.getEvents(date);
	}

	/**
	 * Changes the caller's Calendar to day 1 of its month before showing it.
	 */
	public void onMonthChanged(Calendar date) {
		date.set(Calendar.DATE, 1);
		mCalendarView.setCurrentDate(date.getTime());
	}

	/**
	 * Every constructor calls this. Colors are read from mUiSettings, which is only assigned when
	 * the context is a CommonBackgroundFragmentActivity.
	 */
	private void initView() {
		if (getContext() instanceof CommonBackgroundFragmentActivity)	{
			mActivity = (CommonBackgroundFragmentActivity) getContext();
			mUiSettings = mActivity.getUiSettings();
		}
		mCurrentSelectedDate = new Date();

		mRootView = (ViewGroup) BZLayoutInflater.inflate(getContext(), R.layout.event_v2_calendar_header, null);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		mRootView.setLayoutParams(param);
		addView(mRootView);

		mCalendarView = mRootView.findViewById(R.id.calendar);
		mCalendarView.setFirstDayOfWeek(Calendar.SUNDAY);
		mCalendarView.displayOtherMonthDays(true);
		mCalendarView.setUseThreeLetterAbbreviation(true);
		mCalendarView.shouldDrawIndicatorsBelowSelectedDays(true);
		mCalendarView.setDrawOneEvent(true);
		mCalendarView.setListener(this);
		// Contexts other than that activity count as having a background, which picks the
		// transparent section bar color.
		final boolean hasBackground = getContext() instanceof CommonBackgroundFragmentActivity ?
				((CommonBackgroundFragmentActivity) getContext()).hasBackground() : true;

		mCalendarView.setCalendarBackgroundColor(hasBackground ?
				mUiSettings.getTransparentSectionBarColor() : mUiSettings.getSectionBarColor());
		mCalendarView.setCalendarBackgroundCornerRadius(getResources().getDimensionPixelSize(R.dimen.common_padding_small1));
		mCalendarView.setCalendarTextColor(mUiSettings.getSectionTextColor());
		// Days of neighboring months get the section text color darkened by 50 through ColorUtils.
		mCalendarView.setCalendarOtherMonthDayTextColor(ColorUtils.getDarkerColor(mUiSettings.getSectionTextColor(), 50));
		mCalendarView.setCurrentSelectedDayBackgroundColor(mUiSettings.getButtonBgColor());
		mCalendarView.setCurrentSelectedDayTextColor(mUiSettings.getButtonTextColor());
		mCalendarView.setCurrentDayBackgroundColor(mUiSettings.getButtonBgColor());
		mCalendarView.setCurrentDayTextColor(mUiSettings.getButtonTextColor());
		mCalendarView.setCurrentDate(mCurrentSelectedDate);
		updateUI();
	}

	private void updateUI() {
		// Does nothing until setData has supplied a list, so the call from initView leaves the
		// calendar without markers.
		if (mEventEntities != null) {
			long startDateTime;
			long endDateTime;
			List<Event> events = new ArrayList<>();
			// one calendar event per day of each entity
			for (EventEntity entity : mEventEntities) {
				startDateTime = DateUtils.getDateTimeMilis(entity.getDatetimeBegin().getTime());
				endDateTime = DateUtils.getDateTimeMilis(entity.getDatetimeEnd().getTime());
				// Steps one day of milliseconds at a time from the begin day to the end day, both
				// included. An event from Monday to Wednesday adds three markers, and an end
				// earlier than the begin adds none.
				for (long ts = startDateTime; ts <= endDateTime; ts += android.text.format.DateUtils.DAY_IN_MILLIS) {
					Event event = new Event(mUiSettings.getButtonTextColor(), ts, entity);
					events.add(event);
				}
			}

			// Old markers are removed first, so repeated calls do not stack duplicates.
			mCalendarView.removeAllEvents();
			mCalendarView.addEvents(events);
		}
	}

	@Override
	public void onDayClick(Date dateClicked) {
		mCurrentSelectedDate = dateClicked;
		if (mListener != null) {
			mListener.onDayClick(dateClicked);
		}
		// Markers are rebuilt on every click, after the listener has run.
		updateUI();
	}

	@Override
	public void onMonthScroll(Date firstDayOfNewMonth) {
		if (mListener != null) {
			mListener.onMonthScroll(firstDayOfNewMonth);
		}
	}
}
