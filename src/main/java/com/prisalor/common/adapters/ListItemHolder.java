/*
 * Groups the views of one event list row. EventItem stores the top, text, date and calendar labels
 * and a right arrow image, each set and read through its own plain accessors.
 */
package com.prisalor.common.adapters;

import android.widget.ImageView;
import android.widget.TextView;

public class ListItemHolder {

    /**
     * Static nested, so it can be created without a ListItemHolder instance.
     */
    public static class EventItem {
        /**
         * Every field stays null until its setter runs, and nothing checks that all of them have
         * been set.
         */
        private TextView mTopTextView;
        private TextView mTextViewText;
        private TextView mDateTextView;
        private TextView mTextViewCalendar;
        private ImageView mRightArrowView;

        public TextView getTopTextView() {
            return mTopTextView;
        }

        public void setTopTextView(TextView topTextView) {
            mTopTextView = topTextView;
        }

        public TextView getTextViewText() {
            return mTextViewText;
        }

        public void setTextViewText(TextView textViewText) {
            mTextViewText = textViewText;
        }

        public TextView getDateTextView() {
            return mDateTextView;
        }

        public void setDateTextView(TextView dateTextView) {
            mDateTextView = dateTextView;
        }

        public TextView getTextViewCalendar() {
            return mTextViewCalendar;
        }

        public void setTextViewCalendar(TextView textViewCalendar) {
            mTextViewCalendar = textViewCalendar;
        }

        public ImageView getRightArrowView() {
            return mRightArrowView;
        }

        public void setRightArrowView(ImageView rightArrowView) {
            mRightArrowView = rightArrowView;
        }
    }
}
