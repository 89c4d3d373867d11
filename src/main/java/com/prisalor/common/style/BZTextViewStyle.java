/*
 * Sets the text color on given text views, or on every TextView found by walking a view group
 * depth first.
 */
package com.prisalor.common.style;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

public class BZTextViewStyle {

    private static final BZTextViewStyle INSTANCE = new BZTextViewStyle();

    public static BZTextViewStyle getInstance(Context context) {
        return INSTANCE;
    }

    public void apply(int color, TextView... views) {
        for (TextView view : views) {
            if (view != null) {
                view.setTextColor(color);
            }
        }
    }

    public void apply(int color, ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // A TextView match ends that branch. Only groups that are not TextViews are walked
            // into, so text views at any depth are reached.
            if (group.getChildAt(i) instanceof TextView) {
                ((TextView) group.getChildAt(i)).setTextColor(color);
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                apply(color, (ViewGroup) group.getChildAt(i));
            }
        }
    }
}
