/*
 * Binds events to rows that use one of two card layouts. getItemViewType picks the "today" layout
 * when the current time lies between the item's start, normalised through
 * DateUtils.getDateTimeMilis, and its end; otherwise it picks the "other day" layout. getView
 * inflates or reuses a row and caches its views in an EventV2ListItemHolder kept as the row's tag.
 * It then fills in the thumbnail, date, title, time range, attendance line and colours. The same
 * holder is also set as the tag of the share and add icons, so onClick can reach the row's current
 * item.
 */
package com.prisalor.events.v2;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.common.adapters.AbstractAdapter;
import com.prisalor.common.social.ui.ShareComponent;
import com.prisalor.common.style.BZImageViewStyle;
import com.prisalor.common.style.BZTextViewStyle;
import com.prisalor.events.EventEntity;
import com.prisalor.events.v1.EventDetailsFragment;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.CommonUtils;
import com.prisalor.utils.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

class EventV2ListAdapter extends AbstractAdapter<EventEntity> implements View.OnClickListener {

    public static final int ABSOLUTE_TIMESTAMP = 0;
    public static final int OFFSET_TIMESTAMP_FROM_SERVER = 1;

    /**
     * These are the two view types that getItemViewType returns; values 0 and 1 let the list keep
     * a separate recycle pool for each layout.
     */
    public static final int TODAY_EVENT = 0;
    public static final int OTHER_DAY_EVENT = 1;

    EventV2ListAdapter(
            final Context context,
            final List<EventEntity> items,
            final int layoutItemResourceId,
            final UiSettings settings) {
        super(context, items, layoutItemResourceId, settings);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return, because list views
        // expect every type to lie in the range 0 to count minus 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int result;
        EventEntity item = getItem(position);
        long startDateTimestamp = DateUtils.getDateTimeMilis(item.getDatetimeBegin().getTime());
        long endTimestamp = item.getDatetimeEnd().getTime();
        long currentTimestamp = System.currentTimeMillis();

        // Both bounds are inclusive: for an event running from 10:00 to 12:00, a current time of
        // 11:00 or exactly 12:00 gives TODAY_EVENT, and 12:01 gives OTHER_DAY_EVENT.
        if (currentTimestamp <= endTimestamp && currentTimestamp >= startDateTimestamp) {
            result = TODAY_EVENT;
        } else {
            result = OTHER_DAY_EVENT;
        }

        return result;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final EventEntity item = getItem(position);
        // Throws an AssertionFailedError rather than continuing with a null item.
        Assert.assertTrue(item != null);
        // A recycled convertView comes from the pool of the same view type, so its holder was
        // built with the same isTodayEvent value and has the matching fields filled.
        final boolean isTodayEvent = getItemViewType(position) == TODAY_EVENT;
        final EventV2ListItemHolder holder;
        if (convertView == null) {
            if (isTodayEvent) {
                convertView = inflater.inflate(R.layout.event_v2_list_item_today, null);
            } else {
                convertView = inflater.inflate(R.layout.event_v2_list_item_other_day, null);
            }
            // findViewById lookups happen only when a row is first inflated; recycled rows reuse
            // the holder stored in the tag.
            holder = new EventV2ListItemHolder((ViewGroup) convertView, isTodayEvent);
            convertView.setTag(holder);
        } else {
            holder = (EventV2ListItemHolder) convertView.getTag();
        }
        // Rebinding the item on every call means the click handler always acts on the event the
        // row currently shows, not the one it was inflated for.
        holder.item = item;
        final ImageFetcher imageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();

        // thumbnail
        if (!TextUtils.isEmpty(item.getThumbnailImage())) {
            holder.ivThumbnailOverlay.setVisibility(View.VISIBLE);
            // Today rows load the image sized to the view; other rows go through loadAppImage.
            if (isTodayEvent) {
                imageFetcher.loadImageAsViewSize(item.getThumbnailImage(), holder.ivThumbnail);
            } else {
                imageFetcher.loadAppImage(item.getThumbnailImage(), holder.ivThumbnail);
            }
        }

        if (isTodayEvent) {
            // Today rows show the current date in "MMMM dd, yyyy" form, not the event's start
            // date.
            holder.tvDate.setText(DateUtils.getDateString(System.currentTimeMillis(), "MMMM dd, yyyy"));
        } else {
            // Other-day rows split the start date into a day number ("dd") and a month name
            // ("MMMM").
            holder.tvDay.setText(DateUtils.getDateString(item.getDatetimeBegin().getTime(), "dd"));
            holder.tvMonth.setText(DateUtils.getDateString(item.getDatetimeBegin().getTime(), "MMMM"));
        }

        holder.tvName.setText(Html.fromHtml(item.getTitle()));
        Date startDate = item.getDatetimeBegin();
        Date endDate = item.getDatetimeEnd();

        // A same-day event shows "<start time> - <end time>"; a multi-day event prefixes each time
        // with its date, giving "<MMM dd> <at> <time> - <MMM dd> <at> <time>".
        if (DateUtils.isSameDate(startDate, endDate)) {
            String time = String.format(Locale.getDefault(), "%s - %s",
                    DateUtils.getStandardTimeFormat(item.getDatetimeBegin().getTime()),
                    DateUtils.getStandardTimeFormat(item.getDatetimeEnd().getTime()));
            holder.tvTime.setText(time);
        } else {
            // The localised word is wrapped in single quotes so the date formatter treats its
            // letters as literal text instead of pattern letters.
            String format = String.format("MMM dd '%s' ", getContext().getString(R.string.at));
            String time = String.format(Locale.getDefault(), "%s%s - %s%s",
                    DateUtils.getDateString(item.getDatetimeBegin().getTime(), format),
                    DateUtils.getStandardTimeFormat(item.getDatetimeBegin().getTime()),
                    DateUtils.getDateString(item.getDatetimeEnd().getTime(), format),
                    DateUtils.getStandardTimeFormat(item.getDatetimeEnd().getTime()));
            holder.tvTime.setText(time);
        }

        if (holder.item.isAttendees()) {
            // An event whose end is already in the past uses the "went" wording, otherwise
            // "going"; for example, 12 joiners on a finished event gives "12 " followed by the
            // people_went string.
            boolean isPast = endDate.getTime() < System.currentTimeMillis();
            String status = isPast ? getContext().getString(R.string.people_went) : getContext().getString(R.string.people_going);
            final String peopleCount = String.valueOf(item.getPeopleJoinCount()) + " " + status;
            holder.tvJoinStatus.setVisibility(View.VISIBLE);
            holder.tvJoinStatus.setText(peopleCount);
        } else {
            // INVISIBLE rather than GONE, so the row keeps its height whether or not the count is
            // shown.
            holder.tvJoinStatus.setVisibility(View.INVISIBLE);
        }

        holder.selectionOverlay.setBackground(CommonUtils.getListItemNormalDrawable());
        // The card background is set from the item colour for every row, but text and icon
        // recolouring below happens only when hasColor is true.
        holder.vgContentRoot.setCardBackgroundColor(item.getItemColor());
        if (item.hasColor()) {
            BZTextViewStyle.getInstance(getContext()).apply(item.getItemTextColor(),
                    holder.tvName, holder.tvTime, holder.tvJoinStatus);
            BZImageViewStyle.getInstance(getContext()).apply(item.getItemTextColor(), holder.ivShare, holder.ivAdd);
            // Without a thumbnail, the text takes the item's text colour on the card; other-day
            // rows also make the date card transparent and flat. With a thumbnail, those views
            // switch to white instead.
            if (TextUtils.isEmpty(item.getThumbnailImage())) {
                holder.vgThumbnail.setVisibility(View.INVISIBLE);
                if (isTodayEvent) {
                    BZTextViewStyle.getInstance(getContext()).apply(item.getItemTextColor(), holder.vgContentRoot);
                    BZImageViewStyle.getInstance(getContext()).apply(item.getItemTextColor(), holder.ivAdd, holder.ivShare);
                } else {
                    holder.vgOtherDate.setCardBackgroundColor(Color.TRANSPARENT);
                    holder.vgOtherDate.setCardElevation(0);
                    BZTextViewStyle.getInstance(getContext()).apply(item.getItemTextColor(), holder.tvDay, holder.tvMonth);
                }
            } else {
                holder.vgThumbnail.setVisibility(View.VISIBLE);
                if (isTodayEvent) {
                    BZTextViewStyle.getInstance(getContext()).apply(Color.WHITE, holder.vgContentRoot);
                    BZImageViewStyle.getInstance(getContext()).apply(Color.WHITE, holder.ivAdd, holder.ivShare);
                } else {
                    BZTextViewStyle.getInstance(getContext()).apply(Color.WHITE, holder.tvDay, holder.tvMonth);
                }
            }
        }
        // Tagging both icons with the holder lets the shared onClick recover the row from
        // whichever icon was tapped.
        holder.ivShare.setTag(holder);
        holder.ivAdd.setTag(holder);

        // The adapter itself is the listener for every row's icons, so all clicks go through
        // onClick.
        holder.ivAdd.setOnClickListener(this);
        holder.ivShare.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(final View v) {
        final EventV2ListItemHolder holder = (EventV2ListItemHolder) v.getTag();
        // The cast requires the adapter's context to be a CommonBackgroundFragmentActivity; any
        // other context throws ClassCastException here.
        final CommonBackgroundFragmentActivity activity = (CommonBackgroundFragmentActivity) getContext();
        // The clicked view is compared by identity with the holder's icons: share opens the
        // sharing dialog, and add passes the bound event to EventDetailsFragment.addEvent.
        if (v == holder.ivShare) {
            ShareComponent.showSharingOptionDialog(activity);
        } else if (v == holder.ivAdd) {
            EventDetailsFragment.addEvent(activity, holder.item);
        }
    }

    /**
     * An inner, non-static class so it can call the adapter's getContext. Today holders fill
     * vgTodayContent and tvDate, other-day holders fill vgOtherDate, tvDay and tvMonth, and each
     * leaves the other set null; getView touches only the set matching its row type.
     */
    public class EventV2ListItemHolder {

        CardView vgContentRoot;

        ViewGroup vgThumbnail;
        ImageView ivThumbnail;
        ImageView ivThumbnailOverlay;

        CardView vgTodayContent;
        TextView tvDate;

        CardView vgOtherDate;
        TextView tvDay;
        TextView tvMonth;

        TextView tvName;
        TextView tvTime;
        TextView tvJoinStatus;

        ImageView ivShare;
        ImageView ivAdd;

        View selectionOverlay;

        private EventEntity item;

        EventV2ListItemHolder(ViewGroup view, boolean isTodayEvent) {
            selectionOverlay = view.findViewById(R.id.view_selection_overlay);

            vgContentRoot = view.findViewById(R.id.vgContentRoot);
            vgThumbnail = view.findViewById(R.id.vgThumbnail);
            ivThumbnail = view.findViewById(R.id.ivThumbnail);
            ivThumbnailOverlay = view.findViewById(R.id.ivThumbnailOverlay);

            if (isTodayEvent) {
                // This looks up the same id as vgContentRoot, so both fields refer to one card;
                // its corner radius is set in pixels from the common_padding_small0 dimension.
                vgTodayContent = view.findViewById(R.id.vgContentRoot);
                vgTodayContent.setRadius(getContext().getResources().getDimensionPixelSize(R.dimen.common_padding_small0));
                tvDate = view.findViewById(R.id.tvEventDate);
            } else {
                vgOtherDate = view.findViewById(R.id.vgOtherDate);
                tvDay = view.findViewById(R.id.tvEventDay);
                tvMonth = view.findViewById(R.id.tvEventMonth);
            }
            tvName = view.findViewById(R.id.tvEventName);
            tvTime = view.findViewById(R.id.tvEventTime);
            tvJoinStatus = view.findViewById(R.id.tvEventJoinStatus);
            ivShare = view.findViewById(R.id.ivShare);
            ivAdd = view.findViewById(R.id.ivAdd);
        }
    }
}
