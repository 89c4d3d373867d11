/*
 * Binds event entities to list rows, reusing recycled row views through a holder kept in each
 * view's tag. When a row is first created, its child views are looked up once and its arrow is
 * tinted with the section text color. On every call, the item's month, day, HTML-rendered title,
 * time range, address and optional colors are written into those views. How the address is
 * resolved depends on whether the adapter was built with the v2 item layout, which the constructor
 * decides once.
 */
package com.prisalor.events.v1;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.common.adapters.AbstractAdapter;
import com.prisalor.common.adapters.ListItemHolder;
import com.prisalor.common.style.BZImageViewStyle;
import com.prisalor.events.EventEntity;
import com.prisalor.layout.R;
import com.prisalor.location.LocationUtils;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.DateUtils;
import com.prisalor.utils.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventAdapter extends AbstractAdapter<EventEntity> {

    /**
     * True only when the constructor received the v2 item layout id; it is handed to
     * LocationUtils.getAddress for every row.
     */
    private boolean isEventV2;

    public EventAdapter(final Context context,
                             final List<EventEntity> items,
                             final int layoutItemId,
                             final UiSettings settings) {
        super(context, items, layoutItemId, settings);
        isEventV2 = (layoutItemId == R.layout.list_event_v2_item_deprecated);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemHolder.EventItem viewHolder;
        // A new row is inflated without a parent, and its child lookups are cached in the holder.
        // The arrow style is applied only here, so recycled rows keep the tint they already have.
        if (convertView == null) {
            convertView = inflater.inflate(layoutItemResourceId, null);

            viewHolder = new ListItemHolder.EventItem();
            viewHolder.setTopTextView(convertView.findViewById(R.id.event_top_text));
            viewHolder.setTextViewText(convertView.findViewById(R.id.event_text));
            viewHolder.setDateTextView(convertView.findViewById(R.id.event_date_text));
            viewHolder.setTextViewCalendar(convertView.findViewById(R.id.calendar_text));
            viewHolder.setRightArrowView(convertView.findViewById(R.id.right_arrow_view));
            convertView.setTag(viewHolder);
            BZImageViewStyle.getInstance(getContext()).apply(settings.getSectionTextColor(),
                    viewHolder.getRightArrowView());
        } else {
            viewHolder = (ListItemHolder.EventItem) convertView.getTag();
        }
        EventEntity eventItem = getItem(position);
        if (eventItem != null) {
            // The month view is not part of the holder, so it is looked up again on every bind.
            final TextView month = convertView.findViewById(R.id.calendar_month_text);
            month.setText(eventItem.getMonth());

            viewHolder.getTextViewText().setText(Html.fromHtml(eventItem.getTitle()));

            viewHolder.getTextViewCalendar().setText(eventItem.getDay());

            // The date line is written only when both begin and end are present; otherwise this
            // code leaves that view's text as it was.
            if (eventItem.getDatetimeBegin() != null && eventItem.getDatetimeEnd() != null) {
                Date eventStartDate = eventItem.getDatetimeBegin();
                Date eventEndDate = eventItem.getDatetimeEnd();
                // When both ends fall on the same date, only the two times are shown, as "start -
                // end".
                if (DateUtils.isSameDate(eventStartDate, eventEndDate)) {
                    String eventDuration = String.format(Locale.getDefault(), "%s - %s",
                            DateUtils.getStandardTimeFormat(eventItem.getDatetimeBegin().getTime()),
                            DateUtils.getStandardTimeFormat(eventItem.getDatetimeEnd().getTime()));
                    viewHolder.getDateTextView().setText(eventDuration);
                } else {
                    // The localized word from R.string.at is wrapped in quotes so the date pattern
                    // keeps it as literal text. Each end of the range then reads as month, day,
                    // that word and a space, followed by the time.
                    String AtDate = String.format("MMM dd '%s' ", getContext().getString(R.string.at));
                    String eventDuration = String.format(Locale.getDefault(), "%s%s - %s%s",
                        DateUtils.getDateString(eventItem.getDatetimeBegin().getTime(), AtDate),
                        DateUtils.getStandardTimeFormat(eventItem.getDatetimeBegin().getTime()),
                        DateUtils.getDateString(eventItem.getDatetimeEnd().getTime(), AtDate),
                        DateUtils.getStandardTimeFormat(eventItem.getDatetimeEnd().getTime()));
                    viewHolder.getDateTextView().setText(eventDuration);
                }
            }

            final String address = LocationUtils.getAddress(isEventV2, eventItem);
            // A null or empty address sets the top line to GONE, so the row takes no space for it.
            if (StringUtils.isNotEmpty(address)) {
                viewHolder.getTopTextView().setText(address);
                viewHolder.getTopTextView().setVisibility(View.VISIBLE);
            } else {
                viewHolder.getTopTextView().setVisibility(View.GONE);
            }

            // Background and text colors are set only for items that have a color. No other branch
            // here resets them.
            if (eventItem.hasColor()) {
                Drawable drawable = getListItemDrawable(eventItem.getItemColor());
                convertView.setBackgroundDrawable(drawable);
                int textColor = eventItem.getItemTextColor();
                setTextColorToView(textColor, viewHolder.getTextViewText(), viewHolder.getDateTextView(),
                        viewHolder.getTextViewCalendar(), viewHolder.getTopTextView(), month);
            }
        }

        // The returned row is either freshly inflated or the recycled view. A null item returns
        // the row without binding anything.
        return convertView;
    }
}
