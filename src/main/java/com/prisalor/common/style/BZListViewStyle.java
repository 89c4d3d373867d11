/*
 * Colors list rows and containers from UiSettings: a background from the even-row colors, an
 * optional thin bottom divider, and text colors pushed to child views. A BZCommonTableItemLayout
 * row draws its own line. Other rows get a layered background whose second layer is the divider.
 * applyTextColor sends the color either to BZStylable views or to plain TextViews.
 */
package com.prisalor.common.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.common.components.BZCommonTableItemLayout;
import com.prisalor.model.UiSettings;
import com.prisalor.utils.ColorUtils;

public class BZListViewStyle {

    private static final BZListViewStyle INSTANCE = new BZListViewStyle();
    /**
     * Alpha factor for the divider, applied to the row text color.
     */
    private static final float LINE_ALPHA = 0.2f;

    public static BZListViewStyle getInstance(Context context) {
        return INSTANCE;
    }

    public void apply(UiSettings settings, ViewGroup container, boolean hasBackground) {
        container.setBackgroundColor(getRowColor(settings, hasBackground));
        // Only direct children get the text color; nested groups are not walked.
        for (int i = 0; i < container.getChildCount(); i++) {
            applyTextColor(container.getChildAt(i), settings.getEvenRowTextColor());
        }
    }

    public void apply(UiSettings settings, View row, boolean hasLine, boolean hasBackground) {
        apply(settings, row, hasLine, false, hasBackground);
    }

    public void apply(UiSettings settings, View row, boolean hasLine, boolean transparent, boolean hasBackground) {
        // transparent takes priority over hasBackground, so the settings color is ignored in that
        // case.
        int rowColor = transparent ? Color.TRANSPARENT : getRowColor(settings, hasBackground);
        int textColor = settings.getEvenRowTextColor();
        if (row instanceof BZCommonTableItemLayout) {
            row.setBackgroundColor(rowColor);
            ((BZCommonTableItemLayout) row).setHasLine(hasLine);
        } else if (hasLine) {
            LayerDrawable background = new LayerDrawable(new Drawable[]{
                    new ColorDrawable(rowColor),
                    new ColorDrawable(ColorUtils.getTransparentColor(textColor, LINE_ALPHA))});
            // Layer 1 is the divider. It is pinned to the bottom edge and stretched across the
            // width, over the row color in layer 0.
            background.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
            // Divider height is one dp rounded to pixels and at least 1; density 1.5 gives 2 px.
            background.setLayerHeight(1, Math.max(1, Math.round(row.getResources().getDisplayMetrics().density)));
            row.setBackground(background);
        } else {
            row.setBackgroundColor(rowColor);
        }
        // The text color goes to the row view itself, so for a plain ViewGroup row its children
        // are not recolored here.
        applyTextColor(row, textColor);
    }

    private int getRowColor(UiSettings settings, boolean hasBackground) {
        // hasBackground picks the even-row transparent color; otherwise the plain even-row color
        // is used.
        return hasBackground ? settings.getEvenRowColorTransparent() : settings.getEvenRowColor();
    }

    @SuppressWarnings("unchecked")
    private void applyTextColor(View view, int color) {
        if (view instanceof BZStylable) {
            // A BZStylable view receives its hosting activity when its context is one, and null
            // otherwise, so implementations must accept a null activity.
            CommonBackgroundFragmentActivity activity = view.getContext() instanceof CommonBackgroundFragmentActivity
                    ? (CommonBackgroundFragmentActivity) view.getContext() : null;
            ((BZStylable<Integer>) view).apply(activity, color);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
            ((TextView) view).setHintTextColor(ColorUtils.getTransparentColor(color, 0.5f));
        }
    }
}
