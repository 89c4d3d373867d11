/*
 * Base RecyclerView adapter that adds one settable item click listener for subclasses to call.
 */
package com.prisalor.common.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Null until set, and setting it again replaces the previous listener.
     */
    protected OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }
}
