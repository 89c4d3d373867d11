/*
 * Colors a section header text view with the section text color and a background color chosen by
 * the hasBackground flag.
 */
package com.prisalor.common.style;

import android.content.Context;
import android.widget.TextView;

import com.prisalor.model.UiSettings;

public class BZSectionStyle {

    private static final BZSectionStyle INSTANCE = new BZSectionStyle();

    public static BZSectionStyle getInstance(Context context) {
        return INSTANCE;
    }

    public void apply(UiSettings settings, TextView sectionView, boolean hasBackground) {
        sectionView.setTextColor(settings.getSectionTextColor());
        sectionView.setBackgroundColor(settings.getSectionBGColor(hasBackground));
    }
}
