// Stands in for it.sephiroth.android.library.widget.AbsHListView (base of the HListView library's horizontal list).
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height, int viewType) {
            // The view type argument is ignored here, while the library keeps it in the params for
            // view recycling.
            super(width, height);
        }
    }

    private ListAdapter mAdapter;
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };
    private int[] mViewTypes = new int[0];
    private int mContentWidth;
    private int mPendingPosition = -1;
    private int mPendingOffset;
    private int mPendingSmoothPosition = -1;

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;
    private float mDownX;
    private float mLastX;
    private boolean mIsBeingDragged;

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mScroller.abortAnimation();
        scrollTo(0, 0);
        populate();
    }

    /**
     * The body is empty, so the flag has no effect here, while the library uses it to choose how
     * the scrollbar thumb is sized.
     */
    public void setSmoothScrollbarEnabled(boolean enabled) {
    }

    public void setSelectionFromLeft(int position, int x) {
        if (!isValidPosition(position)) {
            return;
        }
        mScroller.abortAnimation();
        mPendingSmoothPosition = -1;
        if (isLayoutCurrent()) {
            scrollTo(clampScroll(getChildAt(position).getLeft() - x), 0);
        } else {
            mPendingPosition = position;
            mPendingOffset = x;
            requestLayout();
        }
    }

    public void smoothScrollToPosition(int position) {
        if (!isValidPosition(position)) {
            return;
        }
        if (isLayoutCurrent()) {
            startSmoothScroll(position);
        } else {
            mPendingSmoothPosition = position;
            requestLayout();
        }
    }

    private boolean isValidPosition(int position) {
        return mAdapter != null && position >= 0 && position < mAdapter.getCount();
    }

    private boolean isLayoutCurrent() {
        return isLaidOut() && !isLayoutRequested();
    }

    private void populate() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        List<View> oldViews = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            oldViews.add(getChildAt(i));
        }
        int[] oldTypes = mViewTypes;
        removeAllViewsInLayout();
        mViewTypes = new int[count];
        // A view is built for every adapter item, and an old view is reused only at the same index
        // with the same type, while the library builds only the visible items and recycles the
        // rest.
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            View convertView = null;
            if (type >= 0 && i < oldViews.size() && oldTypes[i] == type) {
                convertView = oldViews.get(i);
            }
            View child = mAdapter.getView(i, convertView, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(child, -1, params, true);
            mViewTypes[i] = type;
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int innerWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
        int contentWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int childWidthSpec;
            if (params.width >= 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            } else if (params.width == ViewGroup.LayoutParams.MATCH_PARENT && widthMode != MeasureSpec.UNSPECIFIED) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
            contentWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int width = resolveSize(contentWidth + horizontalPadding, widthMeasureSpec);
        int height = resolveSize(maxHeight + verticalPadding, heightMeasureSpec);
        setMeasuredDimension(width, height);

        int innerHeight = Math.max(0, height - verticalPadding);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE
                    && child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT
                    && child.getMeasuredHeight() != innerHeight) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // Scrolling moves this view's scroll offset and children keep their content positions,
        // whereas the library shifts the children and keeps its scroll offset at zero, so a
        // child's getLeft differs between the two.
        mContentWidth = left - getPaddingLeft();

        if (mPendingPosition >= 0 && mPendingPosition < getChildCount()) {
            scrollTo(clampScroll(getChildAt(mPendingPosition).getLeft() - mPendingOffset), 0);
        } else {
            scrollTo(clampScroll(getScrollX()), 0);
        }
        mPendingPosition = -1;
        if (mPendingSmoothPosition >= 0 && mPendingSmoothPosition < getChildCount()) {
            startSmoothScroll(mPendingSmoothPosition);
        }
        mPendingSmoothPosition = -1;
    }

    private int getMaxScroll() {
        return Math.max(0, mContentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
    }

    private int clampScroll(int scrollX) {
        return Math.max(0, Math.min(scrollX, getMaxScroll()));
    }

    private void startSmoothScroll(int position) {
        View child = getChildAt(position);
        int scrollX = getScrollX();
        int target = scrollX;
        if (child.getLeft() < scrollX + getPaddingLeft()) {
            target = child.getLeft() - getPaddingLeft();
        } else if (child.getRight() > scrollX + getWidth() - getPaddingRight()) {
            target = child.getRight() - getWidth() + getPaddingRight();
        }
        target = clampScroll(target);
        if (target != scrollX) {
            mScroller.abortAnimation();
            mScroller.startScroll(scrollX, 0, target - scrollX, 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(clampScroll(mScroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mLastX = mDownX;
                mIsBeingDragged = !mScroller.isFinished();
                mScroller.abortAnimation();
                trackVelocity(ev, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                if (!mIsBeingDragged && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mLastX = mDownX;
                mIsBeingDragged = mIsBeingDragged || !mScroller.isFinished();
                mScroller.abortAnimation();
                trackVelocity(ev, true);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev, false);
                float x = ev.getX();
                if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
                    startDrag(x);
                }
                if (mIsBeingDragged) {
                    scrollTo(clampScroll(getScrollX() + (int) (mLastX - x)), 0);
                    mLastX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                trackVelocity(ev, false);
                if (mIsBeingDragged) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinimumVelocity) {
                        mScroller.fling(getScrollX(), 0, -velocity, 0, 0, getMaxScroll(), 0, 0);
                        postInvalidateOnAnimation();
                    }
                } else {
                    // A tap only fires the item click, with no pressed state, selection or long
                    // click as the library's list has.
                    int position = getPositionAt((int) ev.getX() + getScrollX());
                    if (position >= 0) {
                        performItemClick(getChildAt(position), position, mAdapter.getItemId(position));
                    }
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
        }
        return true;
    }

    private void startDrag(float x) {
        mIsBeingDragged = true;
        mLastX = x;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void trackVelocity(MotionEvent ev, boolean restart) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (restart) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endTouch() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private int getPositionAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()) {
                return i;
            }
        }
        return -1;
    }
}
