// Stands in for android.support.v7.widget.RecyclerView of the Android support library (one bound view per item, scrollable).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private final int mTouchSlop;
    private Adapter mAdapter;
    private LayoutManager mLayout;
    private int mContentHeight;
    private float mLastTouchY;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        rebuild();
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        requestLayout();
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        // Every position gets its own bound holder at once and none is reused, while the library
        // creates and binds only the views on screen and recycles them.
        for (int position = 0; position < mAdapter.getItemCount(); position++) {
            int viewType = mAdapter.getItemViewType(position);
            ViewHolder holder = mAdapter.onCreateViewHolder(this, viewType);
            holder.mItemViewType = viewType;
            holder.mPosition = position;
            mAdapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mLayout == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        mContentHeight = mLayout.measureChildren(this, widthMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(mContentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mLayout != null) {
            mLayout.layoutChildren(this);
            scrollTo(0, getScrollY());
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        int maxScroll = Math.max(0, mContentHeight + getPaddingTop() + getPaddingBottom() - getHeight());
        super.scrollTo(0, Math.max(0, Math.min(y, maxScroll)));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mContentHeight + getPaddingTop() + getPaddingBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastTouchY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getY() - mLastTouchY) > mTouchSlop) {
            mLastTouchY = ev.getY();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Scrolling only follows the finger, and there is no fling on release as the
                // library's RecyclerView has.
                scrollBy(0, (int) (mLastTouchY - ev.getY()));
                mLastTouchY = ev.getY();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    /**
     * This adapter has no notify methods, so the list changes only through setAdapter, unlike the
     * library's adapter.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = -1;
        int mItemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }
    }

    public abstract static class LayoutManager {

        abstract int measureChildren(RecyclerView parent, int widthMeasureSpec);

        abstract void layoutChildren(RecyclerView parent);
    }
}
