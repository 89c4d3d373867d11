/*
 * Applies one color across views. Text and image views are tinted in place. In the flat overload,
 * other views get it as a background color. The tree overload walks a view hierarchy and skips
 * excluded subtrees.
 */
package com.prisalor.common.style;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class BZStyleManager {

    private static final BZStyleManager INSTANCE = new BZStyleManager();

    public static BZStyleManager getInstance(Context context) {
        return INSTANCE;
    }

    public void applyColor(int color, View... views) {
        for (View view : views) {
            if (view instanceof TextView || view instanceof ImageView) {
                applyToView(color, view);
            } else if (view != null) {
                view.setBackgroundColor(color);
            }
        }
    }

    public void applyColor(int color, View root, boolean recursive, View[] excluded) {
        // excluded must not be null; Arrays.asList wraps it for the contains checks.
        applyColor(color, root, recursive, Arrays.asList(excluded));
    }

    private void applyColor(int color, View view, boolean recursive, List<View> excluded) {
        // An excluded view is skipped together with all of its descendants, and contains relies on
        // View equality, which is identity.
        if (excluded.contains(view)) {
            return;
        }
        // Unlike the flat overload, views that are neither text nor image get no background color
        // here.
        applyToView(color, view);
        if (recursive && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyColor(color, group.getChildAt(i), true, excluded);
            }
        }
    }

    private void applyToView(int color, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
