/*
 * Shows subscriptions as rows with a name and an on/off switch, using a view holder so recycled
 * rows skip the view lookups. A tap on the switch flips the selected flag on the entity itself and
 * updates only that row's switch views, so the list owner reads the choices back from the same
 * entity objects.
 */
package com.prisalor.messages;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.common.adapters.AbstractAdapter;
import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.ViewUtils;

import java.util.List;

public class BZSubscriptionAdapter extends AbstractAdapter<CommonListEntity> {

    public BZSubscriptionAdapter(Context context, List<CommonListEntity> items, UiSettings settings) {
        super(context, items, R.layout.mailing_list_item_layout, settings);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CommonListEntity item = getItem(position);
        final ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the row's root layout parameters from XML are not
            // applied against the list.
            convertView = inflater.inflate(layoutItemResourceId, null);

            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.simple_text_view);
            holder.turnButton = convertView.findViewById(R.id.turn_function_button);
            holder.circleView = convertView.findViewById(R.id.turn_circle_view);

            // The text color is the same for every row, so it is set once when the row is created,
            // not on each bind.
            holder.nameView.setTextColor(settings.getSectionTextColor());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        final ImageView turnButton = holder.turnButton;
        final ImageView circleView = holder.circleView;

        // A new listener is set on each bind so a recycled row toggles the item it shows now, not
        // the one it showed before.
        turnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean selected = !item.isSelected();
                item.setSelected(selected);

                // The on/off views are redrawn directly from the new flag without notifying the
                // adapter.
                ViewUtils.updateTurnOnOffViewState(item.isSelected(), circleView, turnButton, settings);
            }
        });

        // Titles are rendered as HTML, so markup in a subscription name is shown formatted.
        holder.nameView.setText(Html.fromHtml(item.getTitle()));
        ViewUtils.updateTurnOnOffViewState(
                item.isSelected(), holder.circleView, holder.turnButton, settings
        );

        return convertView;

    }


    /**
     * Holds the row's views found once at creation; stored as the row's tag and read back when the
     * row is reused.
     */
    private static class ViewHolder {
        TextView nameView;
        ImageView turnButton;
        ImageView circleView;
    }

}
