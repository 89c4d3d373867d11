// Stands in for android.support.v4.view.ViewPager of the Android support library (shows the current page, no swiping).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {
    private final SparseArray<Object> mItems = new SparseArray<>();
    private PagerAdapter mAdapter;
    private int mCurItem;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        mItems.clear();
        mCurItem = 0;
        populate();
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        mCurItem = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        populate();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updatePageVisibility();
    }

    private void populate() {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        // Only the current page is built, and pages are never destroyed or preloaded, unlike the
        // library's pager, which also keeps neighbors within its offscreen page limit.
        if (mItems.get(mCurItem) == null) {
            mItems.put(mCurItem, mAdapter.instantiateItem(this, mCurItem));
        }
        updatePageVisibility();
    }

    private void updatePageVisibility() {
        if (mAdapter == null) {
            return;
        }
        Object current = mItems.get(mCurItem);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(current != null && mAdapter.isViewFromObject(child, current) ? VISIBLE : GONE);
        }
    }
}
