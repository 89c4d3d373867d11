/*
 * Styles a radio group as a segmented control using the button colors from UiSettings. The given
 * container gets a rounded outline. Each RadioButton child gets a filled background and
 * contrasting text when checked, and a transparent background otherwise. applyStyle only reaches
 * the children present when it is called.
 */
package com.prisalor.common.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.prisalor.model.UiSettings;

public class BZSegmentedGroup extends RadioGroup {

    private static final int CORNER_RADIUS_DP = 6;

    public BZSegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void applyStyle(UiSettings settings, View container) {
        int color = settings.getButtonBgColor();
        int checkedTextColor = settings.getButtonTextColor();
        float density = getResources().getDisplayMetrics().density;
        // The stroke is one pixel per density step and never less than 1. Density 0.75 rounds to
        // 1, and density 3 gives 3.
        int stroke = Math.max(1, Math.round(density));

        GradientDrawable frame = new GradientDrawable();
        // 6 dp in pixels, for example 12 at density 2.
        frame.setCornerRadius(CORNER_RADIUS_DP * density);
        frame.setColor(Color.TRANSPARENT);
        frame.setStroke(stroke, color);
        container.setBackground(frame);

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RadioButton) {
                RadioButton button = (RadioButton) getChildAt(i);
                GradientDrawable checked = new GradientDrawable();
                checked.setCornerRadius(CORNER_RADIUS_DP * density);
                checked.setColor(color);
                StateListDrawable background = new StateListDrawable();
                // The checked state comes first because a StateListDrawable uses the first
                // matching state, and the empty set matches every state.
                background.addState(new int[]{android.R.attr.state_checked}, checked);
                background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
                button.setBackground(background);
                // Drops the radio circle so only the background marks the choice.
                button.setButtonDrawable(null);
                button.setTextColor(new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                        new int[]{checkedTextColor, color}));
            }
        }
    }
}
