/*
 * Decides, on each touch of a ListView nested in a ScrollView, whether the outer ScrollView may
 * take over the gesture, and always lets the list handle the event too. On press it blocks the
 * parent, and on each move it compares the finger's Y with the previous one to tell the direction.
 * It frees the parent when the list is already at the end it is moving toward, when the list is
 * empty, or, moving up, while the header is still shown.
 */
package com.prisalor.common.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.ScrollView;

public class ListViewInterceptTouchListener implements View.OnTouchListener {
	private ScrollView mScrollView;
	private float mPreviousScrollY = 0f;
	private int mHeaderHeight = 0;

	private boolean isHeaderShown;

	/**
	 * No scroll listener is registered here, so isHeaderShown stays false for this constructor.
	 */
	public ListViewInterceptTouchListener(ScrollView scrollLayout) {
		mScrollView = scrollLayout;
	}

	public ListViewInterceptTouchListener(ScrollView scrollLayout,
			int headerHeight) {
		mScrollView = scrollLayout;
		mHeaderHeight = headerHeight;
		// mScrollChangedListener is a field initializer, so it is already set when this
		// constructor body runs.
		mScrollView.getViewTreeObserver().addOnScrollChangedListener(
				mScrollChangedListener);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		ListView listView = (ListView) view;

		int action = event.getActionMasked();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mPreviousScrollY = event.getY();
			mScrollView.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
			mScrollView.requestDisallowInterceptTouchEvent(false);
			break;
		case MotionEvent.ACTION_MOVE:
			boolean dontInterceptMove = true;

			if (listView.getCount() > 0)
				if (event.getY() < mPreviousScrollY) { // Down scroll
					// A finger moving up hands over only when the last item's bottom fits inside
					// the list, or the header is shown.
					dontInterceptMove = listView.getLastVisiblePosition() == listView
							.getAdapter().getCount() - 1
							&& listView.getChildAt(listView.getChildCount() - 1)
									.getBottom() <= listView.getHeight()
							|| isHeaderShown;
				} else { // Up scroll
					dontInterceptMove = listView.getChildAt(0) != null
							&& listView.getChildAt(0).getTop() >= 0;
				}
			else
				dontInterceptMove = true;

			// dontInterceptMove true means the parent may intercept, hence the negation.
			mScrollView.requestDisallowInterceptTouchEvent(!dontInterceptMove);

			mPreviousScrollY = event.getY();
			break;

		default:
			break;
		}

		// Returning false keeps the ListView's own scrolling working.
		return false;
	}

	private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {

		@Override
		public void onScrollChanged() {
			// For example, with header height 200 and scrollY 150 the header counts as shown.
			isHeaderShown = mHeaderHeight > mScrollView.getScrollY();
		}
	};
}
