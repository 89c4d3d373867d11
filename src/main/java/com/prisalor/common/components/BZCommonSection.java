/*
 * Builds a collapsible card section. Each constructor inflates a shared frame with a clickable
 * header, a card background and a content holder, places the subclass's view from getContentView
 * inside the holder, and starts expanded. Tapping the header toggles between expanded and
 * collapsed, swapping the header arrow and hiding or showing the content. Styling waits for
 * setUiSettings, and until then applySetting only toggles header visibility. The context must be a
 * CommonBackgroundFragmentActivity, because it is cast on construction and asked whether it has a
 * background.
 */
package com.prisalor.common.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.common.localization.BZLayoutInflater;
import com.prisalor.common.style.BZSectionStyle;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;

public abstract class BZCommonSection extends LinearLayout implements View.OnClickListener {

    protected CommonBackgroundFragmentActivity mActivity;
    private boolean mShowSectionHeader = true;
    private boolean mIsExpanded = false;

    private TextView mTVHeader;
    protected ViewGroup mVGContent;
    protected CardView mVGBackground;

    protected UiSettings mUiSettings;
    protected int mBackgroundColor;

    public BZCommonSection(Context context) {
        super(context);

        _initUI();
    }

    public BZCommonSection(Context context, AttributeSet attrs) {
        super(context, attrs);

        _initUI();
    }

    public BZCommonSection(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        _initUI();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BZCommonSection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        _initUI();
    }

    public void setSectionTitle(String title) {
        mTVHeader.setText(title);
    }

    /**
     * Picks the card colour from the settings, based on whether the host activity has a
     * background. It does not call applySetting, so the style and colour appear on the next
     * applySetting, for example from setBackgroundColor, showSectionHeader or a header tap. A null
     * argument throws here.
     */
    @CallSuper
    public void setUiSettings(UiSettings uiSettings) {
        mUiSettings = uiSettings;
        mBackgroundColor = mUiSettings.getSectionBGColor(mActivity.hasBackground());
    }

    /**
     * The colour goes to the card rather than to this LinearLayout itself, and it is only drawn
     * once UI settings are present.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        applySetting();
    }

    /**
     * The flag guards in expand and collapse make repeated calls no-ops, so overridden
     * expandContent or collapseContent runs only on a real state change.
     */
    public void expand() {
        if (!mIsExpanded) {
            mIsExpanded = true;
            expandContent();
        }
    }

    public void collapse() {
        if (mIsExpanded) {
            mIsExpanded = false;
            collapseContent();
        }
    }

    protected void expandContent() {
        mTVHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
        mVGContent.setVisibility(VISIBLE);
    }

    protected void collapseContent() {
        mVGContent.setVisibility(GONE);
        mTVHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void showSectionHeader(boolean showSectionHeader) {
        mShowSectionHeader = showSectionHeader;
        applySetting();
    }

    /**
     * Runs inside the superclass constructor, before the subclass's field initialisers and
     * constructor body, so overridden initUI and getContentView see those subclass fields still
     * unset.
     */
    private void _initUI() {
        mActivity = (CommonBackgroundFragmentActivity) getContext();

        initUI();
        applySetting();
    }

    /**
     * Overrides must call super, since it creates mTVHeader, mVGContent and mVGBackground, which
     * expand, collapse and applySetting use. It ends by calling expand, so a new section starts
     * open with the up arrow.
     */
    @CallSuper
    protected void initUI() {
        View commonSection = BZLayoutInflater.inflate(getContext(), R.layout.common_section, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        commonSection.setLayoutParams(params);
        addView(commonSection);

        mTVHeader = findViewById(R.id.tvHeader);
        mTVHeader.setOnClickListener(this);
        mVGBackground = findViewById(R.id.vgBackground);
        mVGContent = findViewById(R.id.vgContent);

        // The returned view must have no parent, or addView throws. It gets the same match-width,
        // wrap-height params as the frame.
        View customContentView = getContentView();
        customContentView.setLayoutParams(params);
        mVGContent.addView(customContentView);

        expand();
    }

    @CallSuper
    protected void applySetting() {
        if (mShowSectionHeader)
            mTVHeader.setVisibility(VISIBLE);
        else
            mTVHeader.setVisibility(GONE);

        // With settings present, the section style is applied first and then the header background
        // is forced transparent so the card colour shows through. updateUI then lets subclasses
        // refresh after styling.
        if (mUiSettings != null) {
            BZSectionStyle.getInstance(mActivity).apply(mUiSettings, mTVHeader, mActivity.hasBackground());
            mTVHeader.setBackgroundColor(Color.TRANSPARENT);

            mVGBackground.setCardBackgroundColor(mBackgroundColor);

            updateUI();
        }
    }

    protected abstract View getContentView();

    /**
     * Empty by default; subclasses override it to handle results passed to them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @CallSuper
    protected void updateUI() {
    }

    /**
     * Only header taps toggle. applySetting then re-runs so the subclass's updateUI sees the new
     * expanded state.
     */
    @CallSuper
    @Override
    public void onClick(View v) {
        if (v == mTVHeader) {
            if (mIsExpanded) {
                collapse();
            } else {
                expand();
            }
            applySetting();
        }
    }
}
