/*
 * A collapsible section on an event's detail screen that shows how many people are going, or went
 * once the event has ended, and a short horizontal list of attendees. setSetting stores the event
 * and starts a background load of cached attendees. When the load finishes, the count and list are
 * set and the title is redrawn. The title depends on mNumberOfPeopleGoing, which stays 0 until the
 * first load completes.
 */
package com.prisalor.events.v2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.prisalor.app.AppCore;
import com.prisalor.app.CachingManager;
import com.prisalor.common.components.BZCommonSection;
import com.prisalor.common.localization.BZLayoutInflater;
import com.prisalor.events.EventEntity;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;

import it.sephiroth.android.library.widget.HListView;

import java.util.List;

public class EventV2DetailsPeopleGoingSection extends BZCommonSection {
    HListView mListView;
    EventEntity mEventEntity;
    String mTabID;
    boolean mHasBackground;
    int mNumberOfPeopleGoing = 0;

    public EventV2DetailsPeopleGoingSection(Context context) {
        super(context);
    }

    public EventV2DetailsPeopleGoingSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventV2DetailsPeopleGoingSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EventV2DetailsPeopleGoingSection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View getContentView() {
        return BZLayoutInflater.inflate(getContext(), R.layout.event_v2_detail_people_going_section_content, null);
    }

    public void setUiSettings(UiSettings settings, boolean hasBackground) {
        mHasBackground = hasBackground;
        setUiSettings(settings);
    }

    /**
     * Must be called before loadGoingData or reload, because the background task reads
     * mEventEntity's id. The title is drawn here with the previous count and drawn again when the
     * load finishes.
     */
    public void setSetting(EventEntity eventEntity, String tabID) {
        mEventEntity = eventEntity;
        mTabID = tabID;
        loadGoingData();
        applySetting();
    }

    @Override
    protected void initUI() {
        super.initUI();

        mListView = findViewById(R.id.lvPeopleGoing);
    }

    @Override
    protected void applySetting() {
        super.applySetting();
        updateUI();
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        if (mEventEntity != null) {
            // Past or upcoming is judged by the end time against now, so an event that is still
            // running counts as going.
            boolean isUpcomingEvent = mEventEntity.getDatetimeEnd().getTime() > System.currentTimeMillis();
            String peopleJoinStatus;
            if (isUpcomingEvent) {
                peopleJoinStatus = getContext().getString(R.string.people_going);
            } else {
                peopleJoinStatus = getContext().getString(R.string.people_went);
            }

            // For example, 5 attendees give the count 5, a space and the localized label.
            peopleJoinStatus = String.valueOf(mNumberOfPeopleGoing) + " " + peopleJoinStatus;
            setSectionTitle(peopleJoinStatus);
            // The list shows only while the section is expanded; the count in the title shows
            // either way.
            if (isExpanded()) {
                mListView.setVisibility(VISIBLE);
            } else {
                mListView.setVisibility(GONE);
            }
        }
    }

    public void reload() {
        loadGoingData();
    }

    public void loadGoingData() {
        final CachingManager cacher = AppCore.getInstance().getCachingManager();
        // The cache is read off the main thread, and onPostExecute runs on the main thread, where
        // the adapter and title may be changed.
        AsyncTask<Void, Void, List<EventAttendeeEntity>> op = new AsyncTask<Void, Void, List<EventAttendeeEntity>>() {
            @Override
            protected List<EventAttendeeEntity> doInBackground(Void... params) {
                return cacher.getCachedEventAttendees(mEventEntity.getId());
            }

            @Override
            protected void onPostExecute(List<EventAttendeeEntity> entities) {
                if ( entities != null)  {
                    // The count keeps the full size before the list is cut, so 5 attendees show as
                    // 5 in the title but only the first 3 in the list. A null result leaves the
                    // count and list as they were.
                    mNumberOfPeopleGoing = entities.size();
                    if (entities.size() > 3) {
                        entities = entities.subList(0, 3);
                    }
                    final EventAttendeeV2Adapter adapter = new EventAttendeeV2Adapter(getContext(), entities, R.layout.event_v2_attendee_item, null);
                    mListView.setAdapter(adapter);
                    updateUI();
                }
            }
        };
        op.execute();

    }

    public int getNumberOfPeopleGoing() {
        return mNumberOfPeopleGoing;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
