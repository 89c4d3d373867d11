// Stands in for com.github.sundeepk.compactcalendarview.domain.Event (an event mark of the CompactCalendarView library).
package com.github.sundeepk.compactcalendarview.domain;

public class Event {
    private final int mColor;
    private final long mTimeInMillis;

    public Event(int color, long timeInMillis, Object data) {
        mColor = color;
        mTimeInMillis = timeInMillis;
    }

    public int getColor() {
        return mColor;
    }

    public long getTimeInMillis() {
        return mTimeInMillis;
    }
}
