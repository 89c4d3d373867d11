/*
 * A table-row view that inflates a shared row layout. The row holds an optional icon, a name, a
 * sub-name, a description, a trailing arrow and a bottom line, plus an edit field that can replace
 * the name block. Constructors read an optional left indent from XML, then initUI looks up the
 * child views. setInfo stores the row data and calls updateUI, which sets each part's visibility
 * from the stored fields. setHasArrow also re-renders, while setHasLine and setEditable change
 * visibility directly. The context must be a CommonBackgroundFragmentActivity, since it is cast on
 * construction.
 */
package com.prisalor.common.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.common.localization.BZLayoutInflater;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.layout.R;
import com.prisalor.utils.CommonUtils;
import com.prisalor.utils.ViewUtils;

public class BZCommonTableItemLayout extends LinearLayout {

    protected CommonBackgroundFragmentActivity mActivity;

    protected boolean mHasArrow = true;
    protected boolean mHasLine = true;
    protected boolean mEditable = false;
    protected boolean mIsCircle;
    protected String mImageUrl;
    protected int mImageResID;
    protected String mName;
    protected String mSubName;
    protected String mDescription;
    protected ViewGroup mVGName;
    protected TextView mTVName;
    protected TextView mTVSubName;
    protected TextView mTVDescription;
    protected EditText mETName;

    protected ImageView mIVProfile;
    protected ImageView mIVCircleProfile;
    protected ViewGroup mVGIcon;
    protected ImageView mIVArrow;
    protected ImageView mIVLine;
    protected View mVSectionOverlay;
    protected int mContentIndent = 0;

    public BZCommonTableItemLayout(Context context) {
        super(context);

        _initUIWithAttrs(null);
    }

    public BZCommonTableItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        _initUIWithAttrs(attrs);
    }

    public BZCommonTableItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        _initUIWithAttrs(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BZCommonTableItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        _initUIWithAttrs(attrs);
    }

    /**
     * The indent is reset to 0 and only read from XML when attributes exist. It must be known
     * before initUI, which applies it as the row's left margin.
     */
    private void _initUIWithAttrs(AttributeSet attrs) {
        mActivity = (CommonBackgroundFragmentActivity) getContext();
        mContentIndent = 0;

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TableItemLayout);
            // The tableItemIndent dimension is converted to whole pixels, defaulting to 0. The
            // TypedArray is recycled right after reading, as the platform requires.
            mContentIndent = typedArray.getDimensionPixelSize(R.styleable.TableItemLayout_tableItemIndent, 0);
            typedArray.recycle();
        }

        initUI();
    }

    @CallSuper
    protected void initUI() {
        View commonTableItem = BZLayoutInflater.inflate(getContext(), R.layout.common_table_item, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        commonTableItem.setLayoutParams(params);
        addView(commonTableItem);

        // The cast assumes vgRow's layout params support margins; other params would throw
        // ClassCastException. Only the left margin is set, and the other sides are forced to 0.
        ViewGroup vgRow = findViewById(R.id.vgRow);
        ((MarginLayoutParams) vgRow.getLayoutParams()).setMargins(mContentIndent, 0, 0, 0);

        mVGIcon = findViewById(R.id.vgIcon);

        mIVProfile = findViewById(R.id.ivIcon);
        mIVCircleProfile = findViewById(R.id.ivCircleIcon);

        mTVName = findViewById(R.id.tvName);
        mTVSubName = findViewById(R.id.tvSubName);

        mVGName = findViewById(R.id.vgName);
        mETName = findViewById(R.id.etName);

        mTVDescription = findViewById(R.id.tvDescription);

        mIVArrow = findViewById(R.id.ivArrow);
        mIVLine = findViewById(R.id.ivLine);
        mVSectionOverlay = findViewById(R.id.view_selection_overlay);
        // The selection overlay gets the normal list-item drawable once here, and nothing else in
        // this class changes it.
        mVSectionOverlay.setBackground(CommonUtils.getListItemNormalDrawable());
    }

    /**
     * Stores all row data, then renders. The line is applied at once through setHasLine before
     * updateUI runs; an image URL takes priority over imageResID, and isCircle picks the circular
     * or square image view.
     */
    public void setInfo(String image, int imageResID, boolean isCircle,
                        String name, String subName, String description, boolean hasLine) {
        mImageUrl = image;
        mImageResID = imageResID;
        mIsCircle = isCircle;
        mName = name;
        mSubName = subName;
        mDescription = description;

        setHasLine(hasLine);

        updateUI();
    }

    public void setHasArrow(boolean hasArrow) {
        mHasArrow = hasArrow;
        updateUI();
    }

    /**
     * Unlike setHasArrow, this sets the line's visibility directly and does not re-run updateUI.
     */
    public void setHasLine(boolean hasLine) {
        mHasLine = hasLine;

        if (hasLine) {
            mIVLine.setVisibility(View.VISIBLE);
        } else {
            mIVLine.setVisibility(View.GONE);
        }
    }

    public void setEditable(boolean editable) {
        setEditable(editable, false);
    }

    /**
     * Editable mode hides the name block and shows the edit field. The masked password input type
     * is set only when both flags are true, and turning editing off later does not reset it.
     */
    public void setEditable(boolean editable, boolean isPassword) {
        mEditable = editable;

        if (mEditable) {
            mVGName.setVisibility(View.GONE);
            mETName.setVisibility(View.VISIBLE);

            if (isPassword) {
                mETName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                if (ViewUtils.getDefaultFont(getContext()) != null) {
                    // Keep the app's default font on the password field
                    mETName.setTypeface(ViewUtils.getDefaultFont(getContext()));
                }
            }
        } else {
            mVGName.setVisibility(View.VISIBLE);
            mETName.setVisibility(View.GONE);
        }
    }

    /**
     * A null content or placeholder leaves the current text or hint as it is, so passing null for
     * one updates only the other. An empty string does clear it.
     */
    public void setEditableContent(String content, String placeholder) {
        if (placeholder != null) {
            mETName.setHint(placeholder);
        }

        if (content != null) {
            mETName.setText(content);
        }
    }

    /**
     * Returns the edit field's text whether or not the row is currently editable.
     */
    public String getEditableContent() {
        return mETName.getText().toString();
    }

    public EditText getEditText() {
        return mETName;
    }

    /**
     * Renders from the stored fields. Both image views are hidden first, so only the one chosen by
     * mIsCircle can show.
     */
    protected void updateUI() {
        ImageView ivProfile;

        if (mIsCircle)
            ivProfile = mIVCircleProfile;
        else
            ivProfile = mIVProfile;

        mIVCircleProfile.setVisibility(GONE);
        mIVProfile.setVisibility(GONE);

        mVGIcon.setVisibility(VISIBLE);
        ivProfile.setVisibility(VISIBLE);

        // Image source order: a non-empty URL other than the text "null" in any case loads as a
        // rounded image; otherwise a non-zero resource id is shown; otherwise the whole icon area
        // is hidden. For example, mImageUrl "NULL" with mImageResID 0 hides the icon.
        if (!TextUtils.isEmpty(mImageUrl) && !mImageUrl.equalsIgnoreCase("null")) {
            ImageFetcher imageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();
            imageFetcher.loadRoundedImage(mImageUrl, ivProfile);
        } else if (mImageResID != 0){
            ivProfile.setImageResource(mImageResID);
        } else {
            ivProfile.setVisibility(GONE);
            mVGIcon.setVisibility(GONE);
        }

        // Each text is hidden when null or empty, so a row with only a name shows just that line.
        if (TextUtils.isEmpty(mName)) {
            mTVName.setVisibility(GONE);
        } else {
            mTVName.setVisibility(VISIBLE);
            mTVName.setText(mName);
        }

        if (TextUtils.isEmpty(mSubName)) {
            mTVSubName.setVisibility(GONE);
        } else {
            mTVSubName.setVisibility(VISIBLE);
            mTVSubName.setText(mSubName);
        }

        if (TextUtils.isEmpty(mDescription)) {
            mTVDescription.setVisibility(GONE);
        } else {
            mTVDescription.setVisibility(VISIBLE);
            mTVDescription.setText(mDescription);
        }

        // mHasArrow starts true, so the arrow shows until setHasArrow(false) is called.
        if (mHasArrow)
            mIVArrow.setVisibility(VISIBLE);
        else
            mIVArrow.setVisibility(GONE);
    }
}
