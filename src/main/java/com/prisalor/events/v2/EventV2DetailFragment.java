/*
 * Shows one event received in the EVENT extra: title, time range, address and description,
 * followed by an attendee section when the event has attendees, and a comments section. The
 * attendee list comes through the base load cycle: it is parsed into EventAttendeeEntity items,
 * cached under the event id and counted into the event before the section reloads. Posting a
 * comment needs a device user. Without one, the sign-up screen opens with request code 35, and the
 * comment dialog follows when it returns.
 */
package com.prisalor.events.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.common.social.ui.BZSocialCommentsAdapter;
import com.prisalor.common.social.ui.BZSocialCommentsSection;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.events.EventEntity;
import com.prisalor.fan_wall.CommentEntity;
import com.prisalor.layout.R;
import com.prisalor.location.LocationUtils;
import com.prisalor.utils.DateUtils;
import com.prisalor.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventV2DetailFragment extends CommonFragment {

    private EventEntity mEvent;
    private EventV2DetailsPeopleGoingSection mPeopleGoingSection;
    private BZSocialCommentsSection mCommentsSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so it is set before onCreateView. Every later use assumes the extra
        // holds an EventEntity.
        mEvent = (EventEntity) getIntent().getSerializableExtra("EVENT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The result is set before anything else, so the caller gets the event back however the
        // screen is closed.
        returnEvent();

        TextView titleView = root.findViewById(R.id.tvDetailTitle);
        TextView timeView = root.findViewById(R.id.tvDetailTime);
        TextView placeView = root.findViewById(R.id.tvDetailPlace);
        TextView descriptionView = root.findViewById(R.id.tvDetailDescription);
        BZTextViewStyle.getInstance(getContext()).apply(mUISettings.getTextColor(),
                titleView, timeView, placeView, descriptionView);

        // The title is parsed as HTML, so tags and entities render instead of showing as raw text.
        titleView.setText(Html.fromHtml(mEvent.getTitle()));
        timeView.setText(getTimeText());
        showText(placeView, LocationUtils.getAddress(true, mEvent));
        showText(descriptionView, mEvent.getDescription());

        ViewGroup sections = root.findViewById(R.id.vgDetailSections);
        sections.setBackgroundColor(mUISettings.getSectionBarColor());
        // Attendees load only when the event enables them. The section is added and configured
        // before loadData, so updateControlsWithData can reload it.
        if (mEvent.isAttendees()) {
            mPeopleGoingSection = new EventV2DetailsPeopleGoingSection(getHoldActivity());
            sections.addView(mPeopleGoingSection);
            mPeopleGoingSection.setUiSettings(mUISettings, getHoldActivity().hasBackground());
            mPeopleGoingSection.setSetting(mEvent, mTabId);
            // canUseCachedData is not overridden here, so this always requests getRequestUrl.
            loadData();
        }

        mCommentsSection = new BZSocialCommentsSection(getHoldActivity());
        sections.addView(mCommentsSection);
        mCommentsSection.setCommentActionListener(new BZSocialCommentsSection.BZCommentActionListener() {
            @Override
            public void onPostButtonClicked() {
                // The device user id is the sign-in test, and a user who has one gets the comment
                // dialog straight away.
                if (AppCore.getInstance().getAppSettings().isDeviceUserIdSet(getHoldActivity())) {
                    mCommentsSection.showCommentDialog(null);
                } else {
                    Intent signupIntent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("SignupViewController"));
                    signupIntent.putExtra("TAB_FRAGMENT", "SignupViewController");
                    signupIntent.putExtra("TAB_ID", mTabId);
                    // 35 is sent both as an extra and as the request code, and onActivityResult
                    // matches on it.
                    signupIntent.putExtra("REQUEST_CODE", 35);
                    startActivityForResult(signupIntent, 35);
                }
            }

            @Override
            public void onCommentLoaded(List<CommentEntity> list) {
            }

            @Override
            public void onCommentAdded() {
            }
        });
        mCommentsSection.setSetting(mEvent.getId(), mTabId, BZSocialCommentsAdapter.ABSOLUTE_TIMESTAMP,
                false, mEvent.isAllowPhotoSharing(), true);
        mCommentsSection.setUiSettings(mUISettings);
        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mod_event_detail;
    }

    @Override
    protected String getRequestUrl() {
        // A relative URL. For tab 7 and event 42 it ends with
        // tab_id=7&action=attendees&event_id=42. The values are inserted without URL encoding.
        return String.format("events_v2ex.php?app_code=%s&tab_id=%s&action=attendees&event_id=%s",
                cacher().getAppCode(), mTabId, mEvent.getId());
    }

    @Override
    protected boolean tryParseData(String dataToParse) {
        List<EventAttendeeEntity> attendees = new ArrayList<>();
        try {
            // Expects a top-level JSON array of objects. Any other shape, or a non-object element,
            // throws and returns false, so nothing is cached and the no-data toast shows.
            // optString gives an empty string for a missing name or avatar, and the adapter treats
            // an empty avatar as no avatar.
            JSONArray array = new JSONArray(dataToParse);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                EventAttendeeEntity attendee = new EventAttendeeEntity();
                attendee.setName(object.optString("name"));
                attendee.setAvatar(object.optString("avatar"));
                attendees.add(attendee);
            }
        } catch (JSONException e) {
            return false;
        }
        // Runs only after the whole array has parsed. For example, 3 objects set the join count to
        // 3.
        cacher().cacheEventAttendees(mEvent.getId(), attendees);
        mEvent.setPeopleJoinCount(attendees.size());
        return true;
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        // super reloads the background, and then the attendee section reloads to show the new
        // data.
        super.updateControlsWithData(holdActivity);
        if (mPeopleGoingSection != null) {
            mPeopleGoingSection.reload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a sign-up return that carries data is handled here. The dialog opens when the
        // NOW_NOW flag is set or a device user now exists. Every other result, including a sign-up
        // return with no data, goes to the comments section.
        if (data != null && requestCode == 35) {
            if (data.getBooleanExtra("NOW_NOW", false)
                    || AppCore.getInstance().getAppSettings().isDeviceUserIdSet(getHoldActivity())) {
                mCommentsSection.showCommentDialog(null);
            }
        } else {
            mCommentsSection.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void returnEvent() {
        Intent data = new Intent();
        data.putExtra("updated_event", mEvent);
        getHoldActivity().setResult(Activity.RESULT_OK, data);
    }

    private String getTimeText() {
        Date begin = mEvent.getDatetimeBegin();
        Date end = mEvent.getDatetimeEnd();
        // A same-day event shows one full date followed by the two times. Otherwise each end gets
        // a short date and the localized at word before its time.
        if (DateUtils.isSameDate(begin, end)) {
            return String.format(Locale.getDefault(), "%s, %s - %s",
                    DateUtils.getDateString(begin.getTime(), "MMMM dd, yyyy"),
                    DateUtils.getStandardTimeFormat(begin.getTime()),
                    DateUtils.getStandardTimeFormat(end.getTime()));
        }
        // The at word is wrapped in single quotes so the date pattern treats it as literal text.
        String format = String.format("MMM dd '%s' ", getString(R.string.at));
        return String.format(Locale.getDefault(), "%s%s - %s%s",
                DateUtils.getDateString(begin.getTime(), format),
                DateUtils.getStandardTimeFormat(begin.getTime()),
                DateUtils.getDateString(end.getTime(), format),
                DateUtils.getStandardTimeFormat(end.getTime()));
    }

    private void showText(TextView view, String text) {
        if (StringUtils.isNotEmpty(text)) {
            view.setText(Html.fromHtml(text));
        } else {
            // GONE, so an empty field takes no space.
            view.setVisibility(View.GONE);
        }
    }
}
