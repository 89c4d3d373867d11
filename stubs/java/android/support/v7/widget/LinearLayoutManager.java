// Stands in for android.support.v7.widget.LinearLayoutManager of the Android support library (vertical list).
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * The context is ignored and the list is always vertical, and every child is measured and
     * placed, while the library lays out only the views that fit.
     */
    public LinearLayoutManager(Context context) {
    }

    @Override
    int measureChildren(RecyclerView parent, int widthMeasureSpec) {
        int height = 0;
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            child.measure(
                    ViewGroup.getChildMeasureSpec(widthMeasureSpec, parent.getPaddingLeft() + parent.getPaddingRight()
                            + lp.leftMargin + lp.rightMargin, lp.width),
                    ViewGroup.getChildMeasureSpec(unbounded, lp.topMargin + lp.bottomMargin, lp.height));
            height += lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
        }
        return height;
    }

    @Override
    void layoutChildren(RecyclerView parent) {
        int top = parent.getPaddingTop();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            top += lp.topMargin;
            int left = parent.getPaddingLeft() + lp.leftMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight() + lp.bottomMargin;
        }
    }
}
