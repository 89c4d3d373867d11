/*
 * Styles Android buttons with colors, building rounded-corner shape drawables whose size comes
 * from the display density. Callers get the shared instance and pick an apply overload: flat text
 * only, outlined, filled with a separate disabled fill, or a caller-supplied shape recolored.
 * createShape gives outlined and filled buttons the same corner radius.
 */
package com.prisalor.common.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import com.prisalor.model.UiSettings;

public class BZButtonStyle {

    /**
     * Holds no per-call state, so one shared instance serves every caller.
     */
    private static final BZButtonStyle INSTANCE = new BZButtonStyle();
    private static final int CORNER_RADIUS_DP = 6;

    /**
     * The context is ignored; every call returns the same instance.
     */
    public static BZButtonStyle getInstance(Context context) {
        return INSTANCE;
    }

    public void apply(UiSettings settings, Button button) {
        // Both the enabled and the disabled fill take the button background color, so a disabled
        // button is filled the same way as an enabled one.
        apply(settings.getButtonBgColor(), settings.getButtonTextColor(), settings.getButtonBgColor(), button);
    }

    public void apply(int textColor, Button button) {
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(textColor);
    }

    public void apply(int borderColor, int textColor, Button button) {
        GradientDrawable background = createShape(button);
        background.setColor(Color.TRANSPARENT);
        // Stroke width is one density-independent pixel rounded to whole pixels and never below 1;
        // at density 2.6 it is 3 px.
        background.setStroke(Math.max(1, Math.round(button.getResources().getDisplayMetrics().density)), borderColor);
        button.setBackground(background);
        button.setTextColor(textColor);
    }

    public void apply(int bgColor, int textColor, int disabledBgColor, Button button) {
        GradientDrawable enabled = createShape(button);
        enabled.setColor(bgColor);
        GradientDrawable disabled = createShape(button);
        disabled.setColor(disabledBgColor);
        StateListDrawable background = new StateListDrawable();
        // The disabled state is added first because StateListDrawable uses the first matching
        // entry, and the empty state set after it matches everything.
        background.addState(new int[]{-android.R.attr.state_enabled}, disabled);
        background.addState(new int[0], enabled);
        button.setBackground(background);
        button.setTextColor(textColor);
    }

    public void apply(int bgColor, GradientDrawable drawable, int textColor, Button button) {
        // mutate() gives this drawable its own state, so recoloring it does not change other
        // holders of the same drawable.
        GradientDrawable background = (GradientDrawable) drawable.mutate();
        background.setColor(bgColor);
        button.setBackground(background);
        button.setTextColor(textColor);
    }

    public void applyTextColor(int enabledColor, int disabledColor, Button button) {
        // State order works the same way as the backgrounds: disabled first, then the empty
        // catch-all that serves the enabled state.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{disabledColor, enabledColor}));
    }

    private GradientDrawable createShape(Button button) {
        GradientDrawable shape = new GradientDrawable();
        // The radius in pixels is 6 dp times density, for example 18 px at density 3.
        shape.setCornerRadius(CORNER_RADIUS_DP * button.getResources().getDisplayMetrics().density);
        return shape;
    }
}
