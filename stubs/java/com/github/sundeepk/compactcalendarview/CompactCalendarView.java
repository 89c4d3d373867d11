// Stands in for com.github.sundeepk.compactcalendarview.CompactCalendarView (the month view of the CompactCalendarView library fork).
package com.github.sundeepk.compactcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.sundeepk.compactcalendarview.domain.Event;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CompactCalendarView extends View {

    public interface CompactCalendarViewListener {
        void onDayClick(Date dateClicked);

        void onMonthScroll(Date firstDayOfNewMonth);
    }

    private static final int ROWS = 6;
    private static final int DAYS_IN_WEEK = 7;
    private static final int MAX_INDICATORS = 3;

    private final Map<Long, List<Event>> mEventsByDay = new HashMap<>();
    private final Calendar mMonth = Calendar.getInstance();
    private Calendar mSelectedDay;
    private CompactCalendarViewListener mListener;

    private int mFirstDayOfWeek = Calendar.MONDAY;
    private boolean mDisplayOtherMonthDays;
    private boolean mUseThreeLetterAbbreviation;
    private boolean mDrawIndicatorsBelowSelectedDays;
    private boolean mDrawOneEvent;

    private int mBackgroundColor = Color.TRANSPARENT;
    private float mCornerRadius;
    private int mTextColor = Color.BLACK;
    private int mOtherMonthDayTextColor = Color.GRAY;
    private int mCurrentDayBackgroundColor = Color.LTGRAY;
    private int mCurrentDayTextColor = Color.BLACK;
    private int mSelectedDayBackgroundColor = Color.DKGRAY;
    private int mSelectedDayTextColor = Color.WHITE;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mRowHeight;
    private final float mIndicatorRadius;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    /**
     * Passes attrs only to View and reads no calendar attributes from XML, unlike the library,
     * where colors and options can be set in layout attributes; here they come only from the
     * setters.
     */
    public CompactCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        mIndicatorRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, getResources().getDisplayMetrics());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        toFirstDayOfMonth(mMonth);
        mSelectedDay = startOfDay(System.currentTimeMillis());
    }

    public void setListener(CompactCalendarViewListener listener) {
        mListener = listener;
    }

    public void addEvents(List<Event> events) {
        for (Event event : events) {
            long day = startOfDay(event.getTimeInMillis()).getTimeInMillis();
            List<Event> dayEvents = mEventsByDay.get(day);
            if (dayEvents == null) {
                dayEvents = new ArrayList<>();
                mEventsByDay.put(day, dayEvents);
            }
            dayEvents.add(event);
        }
        invalidate();
    }

    public void removeAllEvents() {
        mEventsByDay.clear();
        invalidate();
    }

    public List<Event> getEvents(Date date) {
        List<Event> dayEvents = mEventsByDay.get(startOfDay(date.getTime()).getTimeInMillis());
        return dayEvents == null ? new ArrayList<Event>() : new ArrayList<>(dayEvents);
    }

    public void setCurrentDate(Date date) {
        mSelectedDay = startOfDay(date.getTime());
        Calendar month = (Calendar) mSelectedDay.clone();
        toFirstDayOfMonth(month);
        boolean monthChanged = month.getTimeInMillis() != mMonth.getTimeInMillis();
        mMonth.setTimeInMillis(month.getTimeInMillis());
        invalidate();
        if (monthChanged && mListener != null) {
            mListener.onMonthScroll(mMonth.getTime());
        }
    }

    public void setFirstDayOfWeek(int dayOfWeek) {
        mFirstDayOfWeek = dayOfWeek;
        invalidate();
    }

    public void displayOtherMonthDays(boolean display) {
        mDisplayOtherMonthDays = display;
        invalidate();
    }

    public void setUseThreeLetterAbbreviation(boolean useThreeLetterAbbreviation) {
        mUseThreeLetterAbbreviation = useThreeLetterAbbreviation;
        invalidate();
    }

    public void shouldDrawIndicatorsBelowSelectedDays(boolean drawBelow) {
        mDrawIndicatorsBelowSelectedDays = drawBelow;
        invalidate();
    }

    public void setDrawOneEvent(boolean drawOneEvent) {
        mDrawOneEvent = drawOneEvent;
        invalidate();
    }

    public void setCalendarBackgroundColor(int color) {
        mBackgroundColor = color;
        invalidate();
    }

    public void setCalendarBackgroundCornerRadius(int radius) {
        mCornerRadius = radius;
        invalidate();
    }

    public void setCalendarTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setCalendarOtherMonthDayTextColor(int color) {
        mOtherMonthDayTextColor = color;
        invalidate();
    }

    public void setCurrentDayBackgroundColor(int color) {
        mCurrentDayBackgroundColor = color;
        invalidate();
    }

    public void setCurrentDayTextColor(int color) {
        mCurrentDayTextColor = color;
        invalidate();
    }

    public void setCurrentSelectedDayBackgroundColor(int color) {
        mSelectedDayBackgroundColor = color;
        invalidate();
    }

    public void setCurrentSelectedDayTextColor(int color) {
        mSelectedDayTextColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize((int) (mRowHeight * (ROWS + 1)) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float getCellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) DAYS_IN_WEEK;
    }

    private float getCellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) (ROWS + 1);
    }

    private Calendar getFirstCellDay() {
        Calendar day = (Calendar) mMonth.clone();
        int offset = (day.get(Calendar.DAY_OF_WEEK) - mFirstDayOfWeek + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        day.add(Calendar.DATE, -offset);
        return day;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBackgroundColor);
        mRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);

        float cellWidth = getCellWidth();
        float cellHeight = getCellHeight();
        float textOffset = -(mTextPaint.ascent() + mTextPaint.descent()) / 2;
        float circleRadius = Math.min(cellWidth, cellHeight) * 0.36f;

        String[] weekdays = DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays();
        mTextPaint.setColor(mTextColor);
        for (int col = 0; col < DAYS_IN_WEEK; col++) {
            String name = weekdays[(mFirstDayOfWeek - 1 + col) % DAYS_IN_WEEK + 1];
            if (!mUseThreeLetterAbbreviation && name.length() > 1) {
                name = name.substring(0, 1);
            }
            float cx = getPaddingLeft() + cellWidth * (col + 0.5f);
            float cy = getPaddingTop() + cellHeight * 0.5f;
            canvas.drawText(name, cx, cy + textOffset, mTextPaint);
        }

        long today = startOfDay(System.currentTimeMillis()).getTimeInMillis();
        Calendar day = getFirstCellDay();
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < DAYS_IN_WEEK; col++) {
                boolean inMonth = day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
                if (inMonth || mDisplayOtherMonthDays) {
                    drawDay(canvas, day, inMonth, today, getPaddingLeft() + cellWidth * (col + 0.5f),
                            getPaddingTop() + cellHeight * (row + 1.5f), circleRadius, textOffset);
                }
                day.add(Calendar.DATE, 1);
            }
        }
    }

    private void drawDay(Canvas canvas, Calendar day, boolean inMonth, long today, float cx, float cy,
                         float circleRadius, float textOffset) {
        long dayMillis = day.getTimeInMillis();
        boolean selected = inMonth && mSelectedDay != null && dayMillis == mSelectedDay.getTimeInMillis();
        boolean current = inMonth && dayMillis == today;
        int textColor = inMonth ? mTextColor : mOtherMonthDayTextColor;
        if (selected || current) {
            mPaint.setColor(selected ? mSelectedDayBackgroundColor : mCurrentDayBackgroundColor);
            canvas.drawCircle(cx, cy, circleRadius, mPaint);
            textColor = selected ? mSelectedDayTextColor : mCurrentDayTextColor;
        }
        mTextPaint.setColor(textColor);
        canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cx, cy + textOffset, mTextPaint);

        List<Event> dayEvents = mEventsByDay.get(dayMillis);
        if (dayEvents == null || dayEvents.isEmpty() || ((selected || current) && !mDrawIndicatorsBelowSelectedDays)) {
            return;
        }
        // Draws at most three dots, where the library instead draws a plus mark when a day has
        // more than three events.
        int count = mDrawOneEvent ? 1 : Math.min(dayEvents.size(), MAX_INDICATORS);
        float spacing = mIndicatorRadius * 3;
        float x = cx - spacing * (count - 1) / 2;
        float y = cy + circleRadius + mIndicatorRadius;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(dayEvents.get(i).getColor());
            canvas.drawCircle(x + spacing * i, y, mIndicatorRadius, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                // A swipe wider than one cell switches the month at once on release, with no
                // sliding animation or fling as in the library.
                if (Math.abs(dx) > getCellWidth() && Math.abs(dx) > Math.abs(dy)) {
                    scrollMonth(dx < 0 ? 1 : -1);
                } else if (Math.abs(dx) <= mTouchSlop && Math.abs(dy) <= mTouchSlop) {
                    clickDayAt(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void scrollMonth(int months) {
        Calendar month = (Calendar) mMonth.clone();
        month.add(Calendar.MONTH, months);
        setCurrentDate(month.getTime());
    }

    private void clickDayAt(float x, float y) {
        int col = (int) ((x - getPaddingLeft()) / getCellWidth());
        int row = (int) ((y - getPaddingTop()) / getCellHeight()) - 1;
        if (row < 0 || row >= ROWS || col < 0 || col >= DAYS_IN_WEEK) {
            return;
        }
        Calendar day = getFirstCellDay();
        day.add(Calendar.DATE, row * DAYS_IN_WEEK + col);
        boolean inMonth = day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH);
        if (!inMonth && !mDisplayOtherMonthDays) {
            return;
        }
        mSelectedDay = day;
        if (!inMonth) {
            mMonth.setTimeInMillis(day.getTimeInMillis());
            toFirstDayOfMonth(mMonth);
        }
        invalidate();
        if (mListener != null) {
            mListener.onDayClick(day.getTime());
        }
    }

    private static Calendar startOfDay(long timeInMillis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(timeInMillis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static void toFirstDayOfMonth(Calendar calendar) {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
