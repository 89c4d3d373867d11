/*
 * A base list screen. It finds the list once the parent has built root, can splice a search bar
 * above the list, reads the ITEM_ID extra into mItemId, and starts loadData from onViewCreated so
 * loading begins only after the view exists. Searching stores the query in mSearchQuery and
 * replays updateControlsWithData, where subclasses apply the filter. getWrappedItem gives rows
 * alternating colours based on where each item will land.
 */
package com.prisalor.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.layout.R;
import com.prisalor.utils.ViewUtils;

import java.util.List;

/**
 * A screen listing items in the ListView R.id.list_view of its layout, with a search bar above it when
 * useSearchBar(). initViews(root) runs once the list is found; the data loads once the view is made.
 */
public abstract class CommonListFragment<T extends CommonListEntity> extends CommonFragment {
    /**
     * Null when the layout lacks R.id.list_view, in which case placeSearchBar and
     * handleNoDataEvent throw.
     */
    protected ListView listView;
    protected BaseAdapter adapter;
    protected List<T> listItems;
    protected String mItemId;
    /**
     * Null means no filter. Only doSearch sets it, and subclasses read it when they build the
     * items to show.
     */
    protected String mSearchQuery;
    protected SearchTopBar mSearchTopBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        listView = root.findViewById(R.id.list_view);
        // The bar is built even when useSearchBar() is false, so mSearchTopBar is never null after
        // this point. Building it reads mUISettings, so this must come after super.onCreateView.
        mSearchTopBar = new SearchTopBar(getActivity());
        // useSearchBar is called during onCreateView, so an override must not depend on state that
        // is set later.
        if (useSearchBar()) {
            placeSearchBar();
        }
        initViews(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here, after onCreateView has returned, so subclasses do not call loadData
        // themselves.
        loadData();
    }

    @Override
    protected void initSettingsData() {
        super.initSettingsData();
        // ITEM_ID is read together with the settings, so it is available before the title bar and
        // the rest of onCreateView are set up.
        mItemId = getIntent().getStringExtra("ITEM_ID");
    }

    protected boolean useSearchBar() {
        return false;
    }

    /**
     * Shows the items matching the query (all when it is null) through updateControlsWithData.
     */
    protected void doSearch(String query) {
        mSearchQuery = query;
        // Nothing is requested again; the filtering happens in the subclass's
        // updateControlsWithData.
        updateControlsWithData(getActivity());
    }

    /**
     * This class never calls it, so row clicks have no listener until a subclass calls it.
     */
    protected void initListViewListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListItemClick(parent, view, position, id);
            }
        });
    }

    protected void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Gives the item the colours of the row it gets when added to items: rows alternate odd and even colours.
     */
    public T getWrappedItem(T item, List<T> items) {
        // The colour comes from the list size before the item is added. At sizes 0, 2, 4 the item
        // gets the odd colours (rows one, three, five), and at sizes 1, 3 it gets the even ones.
        // Call this before adding the item to items.
        boolean odd = items.size() % 2 == 0;
        // With a background behind the list, the transparent row colours are used. The text
        // colours are the same either way.
        if (hasBackground()) {
            item.setItemColor(odd ? mUISettings.getOddRowColorTransparent() : mUISettings.getEvenRowColorTransparent());
        } else {
            item.setItemColor(odd ? mUISettings.getOddRowColor() : mUISettings.getEvenRowColor());
        }
        item.setItemTextColor(odd ? mUISettings.getOddRowTextColor() : mUISettings.getEvenRowTextColor());
        return item;
    }

    @Override
    protected void handleNoDataEvent(Activity holdActivity) {
        // Removing the adapter empties the list, so stale rows do not stay visible beside the
        // toast.
        listView.setAdapter(null);
        super.handleNoDataEvent(holdActivity);
    }

    /**
     * Replaces listView with a vertical LinearLayout at the same child index and with the same
     * layout params, so the list's place in its parent is kept. Inside the wrapper the bar takes
     * its natural height and the list takes the rest.
     */
    private void placeSearchBar() {
        ViewGroup parent = (ViewGroup) listView.getParent();
        int index = parent.indexOfChild(listView);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        parent.removeView(listView);

        LinearLayout wrapper = new LinearLayout(getActivity());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.addView(mSearchTopBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 makes the list fill whatever height the bar leaves.
        wrapper.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        parent.addView(wrapper, index, params);
    }

    /**
     * A search field with a cancel button: typing searches, cancelling shows all items again.
     */
    public class SearchTopBar extends LinearLayout {
        private final EditText mEditText;

        SearchTopBar(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(mUISettings.getSectionBarColor());
            int padding = ViewUtils.dpToPx(context, 8);
            setPadding(padding, padding, padding, padding);

            mEditText = new EditText(context);
            mEditText.setHint(R.string.fw_search_hint);
            mEditText.setSingleLine(true);
            mEditText.setBackgroundColor(Color.WHITE);
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String query = s.toString().trim();
                    doSearch(query.isEmpty() ? null : query);
                }
            });
            // A width of 0 with weight 1 lets the field stretch across the space the cancel button
            // leaves.
            addView(mEditText, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button cancelButton = new Button(context);
            cancelButton.setText(R.string.fw_search_cancel);
            cancelButton.setTextColor(mUISettings.getSectionTextColor());
            cancelButton.setBackgroundColor(Color.TRANSPARENT);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            addView(cancelButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        public void close() {
            // The field is cleared only when it has text, which avoids a search pass for a field
            // that is already empty.
            if (mEditText.getText().length() > 0) {
                mEditText.setText("");
            }
            // The cast needs an Activity context, and onCreateView builds the bar with
            // getActivity().
            ViewUtils.closeKeyboardAndClearFocus((Activity) getContext(), mEditText);
        }

        /**
         * Hides the keyboard but, unlike close, keeps the text and the focus.
         */
        public void closeKeyboard() {
            ViewUtils.closeKeyboard((Activity) getContext(), mEditText);
        }
    }
}
