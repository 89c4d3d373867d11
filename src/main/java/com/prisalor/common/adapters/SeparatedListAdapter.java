/*
 * Joins several child adapters into one list and puts a header row before each section. Every
 * lookup walks the sections in order, subtracting each section's size plus one until the position
 * falls inside a section. Headers come from the SectionHeaderAdapter and rows from the child
 * adapter. View types are 0 for headers, then one block of numbers per section.
 */
package com.prisalor.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.prisalor.model.UiSettings;

import java.util.ArrayList;
import java.util.List;

public class SeparatedListAdapter<T> extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final SectionHeaderAdapter<T> mHeaders;
    private final List<Adapter> mSections = new ArrayList<>();

    public SeparatedListAdapter(Context context, int headerLayoutId, SectionHeaderAdapter<T> headers,
                                UiSettings settings) {
        mHeaders = headers;
    }

    /**
     * Header and section are appended together, so header i stays paired with section i. Add all
     * sections before a list gets this adapter, since a ListView reads the view type count when
     * the adapter is set.
     */
    public void addSection(String title, Adapter adapter) {
        mHeaders.addHeader(title);
        mSections.add(adapter);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter section : mSections) {
            // Each section adds its rows plus one header, even when it is empty. For example,
            // sections of 3 and 2 rows give 7.
            count += section.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter section = mSections.get(i);
            if (position == 0) {
                return mHeaders.getItem(i);
            }
            if (position <= section.getCount()) {
                return section.getItem(position - 1);
            }
            // With sections of 3 and 2 rows, position 5 skips 4 and becomes 1 in the second
            // section, which is that section's row 0. A position past the end returns null.
            position -= section.getCount() + 1;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (Adapter section : mSections) {
            count += section.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // If each section has one type, the first section's rows are type 1 and the second's are
        // type 2, out of a count of 3.
        int typeOffset = TYPE_SECTION_HEADER + 1;
        for (Adapter section : mSections) {
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position <= section.getCount()) {
                return typeOffset + section.getItemViewType(position - 1);
            }
            position -= section.getCount() + 1;
            typeOffset += section.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter section = mSections.get(i);
            if (position == 0) {
                return mHeaders.getView(i, convertView, parent);
            }
            if (position <= section.getCount()) {
                return section.getView(position - 1, convertView, parent);
            }
            position -= section.getCount() + 1;
        }
        return null;
    }
}
