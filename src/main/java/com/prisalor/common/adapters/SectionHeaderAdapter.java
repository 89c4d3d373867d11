/*
 * Supplies a list with section title rows, each built from one layout and coloured from the given
 * UI settings. addHeader appends a title, and a row's position is its index in that list. getView
 * fills and recolours every row on each call, whether it was reused or newly inflated.
 */
package com.prisalor.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;

import java.util.ArrayList;
import java.util.List;

public class SectionHeaderAdapter<T> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int mLayoutId;
    private final UiSettings mSettings;
    private final List<SectionHeader> mHeaders = new ArrayList<>();

    public SectionHeaderAdapter(Context context, int layoutId, UiSettings settings) {
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mSettings = settings;
    }

    /**
     * Titles appear in the order they were added, and a duplicate title becomes a separate row.
     */
    void addHeader(String title) {
        mHeaders.add(new SectionHeader(title));
    }

    @Override
    public int getCount() {
        return mHeaders.size();
    }

    @Override
    public SectionHeader getItem(int position) {
        return mHeaders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused convertView still has the previous row's text, so the text and colours are set
        // again on every call. The layout must contain R.id.tvSectionTitle, otherwise titleView is
        // null and setText throws.
        View view = convertView != null ? convertView : mInflater.inflate(mLayoutId, parent, false);
        TextView titleView = view.findViewById(R.id.tvSectionTitle);
        titleView.setText(getItem(position).getTitle());
        titleView.setTextColor(mSettings.getSectionTextColor());
        view.setBackgroundColor(mSettings.getSectionBarColor());
        return view;
    }
}
