/*
 * TextView that switches between a line limit and no limit. mExpanded records the current mode, so
 * a new limit set while expanded is kept and only applied on collapse.
 */
package com.prisalor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BZExpandableTextView extends TextView {

    private static final int DEFAULT_MAX_LINES = 4;

    private int mRealMaxLines = DEFAULT_MAX_LINES;
    private boolean mExpanded;

    public BZExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRealMaxLines(int maxLines) {
        mRealMaxLines = maxLines;
        // While expanded, the new limit is stored but not applied until collapse.
        if (!mExpanded) {
            setMaxLines(mRealMaxLines);
        }
    }

    public void collapse() {
        mExpanded = false;
        setMaxLines(mRealMaxLines);
    }

    public void expand() {
        mExpanded = true;
        // Integer.MAX_VALUE works as "no line limit".
        setMaxLines(Integer.MAX_VALUE);
    }
}
