/*
 * Serializable list row model with an id, a title, a selection flag, and optional item and text
 * colors.
 */
package com.prisalor.common.entities;

import java.io.Serializable;

public class CommonListEntity implements Serializable {
    /**
     * Fixed at 1. Serialized copies written under another value fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String mId;
    private String mTitle;
    private boolean mSelected;
    private boolean mHasColor;
    private int mItemColor;
    private int mItemTextColor;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean hasColor() {
        return mHasColor;
    }

    public int getItemColor() {
        return mItemColor;
    }

    public void setItemColor(int itemColor) {
        mItemColor = itemColor;
        // Marks the color as given. Nothing clears the mark, and setting the text color does not
        // set it, so hasColor only reflects setItemColor.
        mHasColor = true;
    }

    public int getItemTextColor() {
        return mItemTextColor;
    }

    public void setItemTextColor(int itemTextColor) {
        mItemTextColor = itemTextColor;
    }
}
