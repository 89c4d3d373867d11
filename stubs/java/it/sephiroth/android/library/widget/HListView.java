// Stands in for it.sephiroth.android.library.widget.HListView (horizontal ListView of the HListView library).
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelection(int position) {
        setSelectionFromLeft(position, 0);
    }
}
