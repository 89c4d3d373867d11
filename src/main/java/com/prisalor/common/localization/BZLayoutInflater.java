/*
 * Thin wrappers over the platform LayoutInflater and MenuInflater. An instance keeps one inflater
 * for its context, and the static forms inflate a layout or a menu directly.
 */
package com.prisalor.common.localization;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

public class BZLayoutInflater {

    private final LayoutInflater mInflater;

    public BZLayoutInflater(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public View inflate(int layoutId, ViewGroup root) {
        // With a non-null root, the view is attached to it and root itself is returned.
        return mInflater.inflate(layoutId, root);
    }

    public static View inflate(Context context, int layoutId, ViewGroup root) {
        return LayoutInflater.from(context).inflate(layoutId, root);
    }

    public static void inflate(Activity activity, int menuId, Menu menu) {
        activity.getMenuInflater().inflate(menuId, menu);
    }
}
