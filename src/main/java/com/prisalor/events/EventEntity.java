/*
 * Serializable event record holding place and address rows, description, thumbnail, coordinates,
 * day and month labels, begin and end dates, attendance counts, sharing flags and an optional
 * weekly recurrence day. isUpcoming is the only derived value; everything else is a plain field.
 * mUseAgain is a one-shot marker that EventsListFragment sets when an item matches a preloaded id
 * and clears once it opens that item.
 */
package com.prisalor.events;

import com.prisalor.common.entities.CommonListEntity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventEntity extends CommonListEntity implements Serializable {

    /**
     * Weekday of a weekly recurring event, tied to java.util.Calendar day numbers so a
     * Calendar.DAY_OF_WEEK value converts directly.
     */
    public enum RecurringDay {
        /**
         * Calendar numbers the days from SUNDAY = 1 through SATURDAY = 7.
         */
        SUNDAY(Calendar.SUNDAY),
        MONDAY(Calendar.MONDAY),
        TUESDAY(Calendar.TUESDAY),
        WEDNESDAY(Calendar.WEDNESDAY),
        THURSDAY(Calendar.THURSDAY),
        FRIDAY(Calendar.FRIDAY),
        SATURDAY(Calendar.SATURDAY);

        private final int mDay;

        RecurringDay(int day) {
            mDay = day;
        }

        /**
         * Linear search over the seven constants; any number outside 1 to 7, such as 0, returns
         * null instead of throwing.
         */
        public static RecurringDay findDay(int day) {
            for (RecurringDay recurringDay : values()) {
                if (recurringDay.mDay == day) {
                    return recurringDay;
                }
            }
            return null;
        }
    }

    private String mSection;
    private String mBackground;
    private String mCity;
    private String mState;
    private String mAddress1;
    private String mAddress2;
    private String mAddressTopRow;
    private String mAddressBottomRow;
    private String mDescription;
    private String mThumbnailImage;
    /**
     * Coordinates are kept as strings, not parsed numbers.
     */
    private String mLatitude;
    private String mLongitude;
    /**
     * Day and month are separate string fields, apart from the Date fields.
     */
    private String mDay;
    private String mMonth;
    /**
     * Date fields are Serializable, so they travel with the entity when it is put into an Intent.
     */
    private Date mDatetimeBegin;
    private Date mDatetimeEnd;
    private boolean mIsAttendees;
    private int mPeopleJoinCount;
    private boolean mIsFBWent;
    private boolean mIsTwitterWent;
    private boolean mEmailWent;
    private boolean mAllowPhotoSharing;
    private boolean mRecurring;
    private RecurringDay mRecurringDay;
    private List<String> mNewSiteLinks;
    /**
     * Read and cleared by EventsListFragment.plugListView so that a preloaded event opens only
     * once.
     */
    private boolean mUseAgain;

    public boolean isUpcoming() {
        // Upcoming means the end, not the start, is still in the future, so an event in progress
        // counts: begin 10:00, end 12:00, now 11:00 gives true. With no end date it is never
        // upcoming.
        return mDatetimeEnd != null && mDatetimeEnd.getTime() > System.currentTimeMillis();
    }

    public void setSection(String section) {
        mSection = section;
    }

    public void setBackground(String background) {
        mBackground = background;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getAddress1() {
        return mAddress1;
    }

    public void setAddress1(String address1) {
        mAddress1 = address1;
    }

    public String getAddress2() {
        return mAddress2;
    }

    public void setAddress2(String address2) {
        mAddress2 = address2;
    }

    public String getAddressTopRow() {
        return mAddressTopRow;
    }

    public void setAddressTopRow(String addressTopRow) {
        mAddressTopRow = addressTopRow;
    }

    public String getAddressBottomRow() {
        return mAddressBottomRow;
    }

    public void setAddressBottomRow(String addressBottomRow) {
        mAddressBottomRow = addressBottomRow;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getThumbnailImage() {
        return mThumbnailImage;
    }

    public void setThumbnailImage(String thumbnailImage) {
        mThumbnailImage = thumbnailImage;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    public String getDay() {
        return mDay;
    }

    public void setDay(String day) {
        mDay = day;
    }

    public String getMonth() {
        return mMonth;
    }

    public void setMonth(String month) {
        mMonth = month;
    }

    public Date getDatetimeBegin() {
        return mDatetimeBegin;
    }

    public void setDatetimeBegin(Date datetimeBegin) {
        mDatetimeBegin = datetimeBegin;
    }

    public Date getDatetimeEnd() {
        return mDatetimeEnd;
    }

    public void setDatetimeEnd(Date datetimeEnd) {
        mDatetimeEnd = datetimeEnd;
    }

    public boolean isAttendees() {
        return mIsAttendees;
    }

    public void setIsAttendees(boolean isAttendees) {
        mIsAttendees = isAttendees;
    }

    public int getPeopleJoinCount() {
        return mPeopleJoinCount;
    }

    public void setPeopleJoinCount(int peopleJoinCount) {
        mPeopleJoinCount = peopleJoinCount;
    }

    public void setIsFBWent(boolean isFBWent) {
        mIsFBWent = isFBWent;
    }

    public void setIsTwitterWent(boolean isTwitterWent) {
        mIsTwitterWent = isTwitterWent;
    }

    public void setEmailWent(boolean emailWent) {
        mEmailWent = emailWent;
    }

    public boolean isAllowPhotoSharing() {
        return mAllowPhotoSharing;
    }

    public void setAllowPhotoSharing(boolean allowPhotoSharing) {
        mAllowPhotoSharing = allowPhotoSharing;
    }

    public void setRecurring(boolean recurring) {
        mRecurring = recurring;
    }

    public void setRecurringDay(RecurringDay recurringDay) {
        mRecurringDay = recurringDay;
    }

    public void setNewSiteLinks(List<String> newSiteLinks) {
        mNewSiteLinks = newSiteLinks;
    }

    public boolean isUseAgain() {
        return mUseAgain;
    }

    public void setUseAgain(boolean useAgain) {
        mUseAgain = useAgain;
    }
}
