/*
 * A message shown in the messages list and passed between screens as a Serializable intent extra.
 * It holds display fields, link targets (URL, tab, category and detail ids), geofence data stored
 * as strings, and flags for list state such as deleted, new, open and details visible. The time is
 * kept in seconds since the epoch, and the Date accessors convert to and from milliseconds.
 */
package com.prisalor.messages;

import com.prisalor.common.entities.CommonListEntity;

import java.io.Serializable;
import java.util.Date;

public class BZMessageEntity extends CommonListEntity implements Serializable {
    private String mHeading;
    /**
     * Seconds since the epoch, not milliseconds; 0 or less means no time.
     */
    private long mTimeStamp;
    private String mBackground;
    private int mType;
    private String mUrl;
    private String mTabId;
    private String mCategoryId;
    private String mDetailId;
    private String mLatitude;
    private String mLongitude;
    private String mRadius;
    private boolean mGeofenceEnabled;
    private boolean mGeofenceMessageAppeared;
    private boolean mGeofencePushNoteOnce;
    private long mActiveTill;
    private boolean mDeleted;
    private boolean mIsNew;
    private boolean mDetailsVisible;
    private boolean mIsOpen;

    public String getHeading() {
        return mHeading;
    }

    public void setHeading(String heading) {
        mHeading = heading;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public Date getDate() {
        // Returns null when no positive time is stored. Otherwise seconds are turned into
        // milliseconds: 1,700 becomes a Date at 1,700,000 ms.
        return mTimeStamp > 0 ? new Date(mTimeStamp * 1000L) : null;
    }

    public void setDate(Date date) {
        // Integer division drops the sub-second part: a Date at 1,234,567 ms is stored as 1,234,
        // and getDate then returns 1,234,000 ms. A null date throws.
        mTimeStamp = date.getTime() / 1000L;
    }

    public String getBackground() {
        return mBackground;
    }

    public void setBackground(String background) {
        mBackground = background;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public BZMessageType getTypeEnum() {
        // The stored int is mapped to the enum on every call; getImageId builds on this to pick
        // the icon for the type.
        return BZMessageType.getValue(mType);
    }

    public int getImageId() {
        return getTypeEnum().getIconResId();
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTabId() {
        return mTabId;
    }

    public void setTabId(String tabId) {
        mTabId = tabId;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
    }

    public String getDetailId() {
        return mDetailId;
    }

    public void setDetailId(String detailId) {
        mDetailId = detailId;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    /**
     * Latitude, longitude and radius stay strings as received; callers must parse them before
     * doing any maths.
     */
    public String getLongitude() {
        return mLongitude;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    public String getRadius() {
        return mRadius;
    }

    public void setRadius(String radius) {
        mRadius = radius;
    }

    public boolean isGeofenceEnabled() {
        return mGeofenceEnabled;
    }

    public void setGeofenceEnabled(boolean geofenceEnabled) {
        mGeofenceEnabled = geofenceEnabled;
    }

    public boolean isGeofenceMessageAppeared() {
        return mGeofenceMessageAppeared;
    }

    public void setGeofenceMessageAppeared(boolean geofenceMessageAppeared) {
        mGeofenceMessageAppeared = geofenceMessageAppeared;
    }

    public boolean isGeofencePushNoteOnce() {
        return mGeofencePushNoteOnce;
    }

    public void setGeofencePushNoteOnce(boolean geofencePushNoteOnce) {
        mGeofencePushNoteOnce = geofencePushNoteOnce;
    }

    /**
     * Kept as a raw long; nothing in this class compares it with the current time.
     */
    public long getActiveTill() {
        return mActiveTill;
    }

    public void setActiveTill(long activeTill) {
        mActiveTill = activeTill;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    /**
     * The details-visible and open flags are plain state that the list toggles; the getters only
     * return them.
     */
    public boolean detailsVisible() {
        return mDetailsVisible;
    }

    public void setDetailsVisible(boolean detailsVisible) {
        mDetailsVisible = detailsVisible;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public void setIsOpen(boolean isOpen) {
        mIsOpen = isOpen;
    }
}
