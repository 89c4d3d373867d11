/*
 * ListView that, when expand is on, measures itself with an almost unbounded AT_MOST height. The
 * list then reports the full height of all its rows, for example inside a scrolling parent.
 */
package com.prisalor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class RefreshableListView extends ListView {

    private boolean mExpandOn;

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpandOn(boolean expandOn) {
        mExpandOn = expandOn;
        // Asks for a new measure pass so the changed mode takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mExpandOn) {
            // The top two bits of a MeasureSpec hold the mode, so the size is shifted right by 2
            // to fit in the remaining bits.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
