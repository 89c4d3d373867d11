/*
 * Draws a section holding a comment list and an add-comment button, and loads the comments through
 * an asynchronous task. Callers supply UiSettings and call setSetting; applySetting then styles
 * the button and list and starts a load, but only when UiSettings is already present.
 * loadCommentsData logs an error and does nothing while UiSettings is null. Pressing the button
 * calls BZCommentActionListener.onPostButtonClicked, and a caller can then open showCommentDialog.
 * A post that completes hides the progress indicator and loads the comments again.
 */
package com.prisalor.common.social.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.prisalor.app.AppCore;
import com.prisalor.app.CachingManager;
import com.prisalor.common.components.BZCommonSection;
import com.prisalor.common.localization.BZLayoutInflater;
import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.fan_wall.CommentEntity;
import com.prisalor.layout.R;
import com.prisalor.model.UiSettings;
import com.prisalor.widgets.RefreshableListView;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.io.File;
import java.util.List;

public class BZSocialCommentsSection extends BZCommonSection {
    public static final String COMMENT_INFO_PROPERTY = "COMMENT_INFO_PROPERTY";

    private static final String TAG = "BZSocialCommentsSection";

    RefreshableListView mLVComments;
    BZCommentActionListener mCommentActionListener;
    private Button mBTAddComment;

    private BZSocialPostCommentDialog mSocialPostCommentDialog;
    private boolean mEnableScroll;
    private boolean mAllowPhotoSharing = false;
    String mTabID;
    String mCommentID;
    int mTimestampType;
    /**
     * Defaults to true and is only stored by this class.
     */
    boolean mShowCommentsCounter = true;

    public BZSocialCommentsSection(Context context) {
        super(context);
    }

    public BZSocialCommentsSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BZSocialCommentsSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BZSocialCommentsSection(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View getContentView() {
        return BZLayoutInflater.inflate(getContext(), R.layout.common_section_comments_content, null);
    }

    /**
     * Starts another load with the same UiSettings precondition as loadCommentsData.
     */
    public void reload() {
        loadCommentsData();
    }

    @Override
    public void setUiSettings(UiSettings uiSettings) {
        super.setUiSettings(uiSettings);
        // The transparent even-row colour is used when the activity reports a background, and the
        // opaque one otherwise.
        this.setBackgroundColor(
                mActivity.hasBackground() ? uiSettings.getEvenRowColorTransparent() : uiSettings.getEvenRowColor());
    }

    /**
     * All values are stored before applySetting runs, because it reads them. When UiSettings is
     * set, every call also starts a new load.
     */
    public void setSetting(String commentID, String tabID, int timestampType,
                           boolean enableScroll, boolean allowPhotoSharing, boolean showCommentsCounter) {
        mCommentID = commentID;
        mTabID = tabID;
        mTimestampType = timestampType;
        mEnableScroll = enableScroll;
        mAllowPhotoSharing = allowPhotoSharing;
        mShowCommentsCounter = showCommentsCounter;
        applySetting();
    }

    public void setCommentActionListener(BZCommentActionListener commentActionListener) {
        mCommentActionListener = commentActionListener;
    }

    @Override
    protected void initUI() {
        super.initUI();
        mBTAddComment = findViewById(R.id.btAddComment);
        // Clicks go to this class's onClick, which sends them on to addComment.
        mBTAddComment.setOnClickListener(this);
        mBTAddComment.setLayoutParams(mActivity.getButtonLayoutParams());
        mLVComments = findViewById(R.id.lvComments);
    }

    @Override
    protected void applySetting() {
        super.applySetting();
        // enableScroll is passed inverted to setExpandOn: true gives false, and false gives true.
        if (mEnableScroll) {
            mLVComments.setExpandOn(false);
        } else {
            mLVComments.setExpandOn(true);
        }

        // The list is shown only while the section is expanded.
        if (isExpanded()) {
            mLVComments.setVisibility(View.VISIBLE);
        } else {
            mLVComments.setVisibility(View.GONE);
        }

        // Styling, loading and updateUI all need UiSettings, so a setSetting call made before
        // UiSettings is set only configures scrolling and visibility.
        if (mUiSettings != null) {
            // The cast needs button_rounded_corner to resolve to a GradientDrawable; any other
            // drawable type throws ClassCastException.
            GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.button_rounded_corner);
            BZButtonStyle.getInstance(getContext()).apply(mUiSettings.getButtonBgColor(),
                    gradientDrawable, mUiSettings.getButtonTextColor(), mBTAddComment);

            mLVComments.setDivider(new ColorDrawable(mUiSettings.getTransparentSectionTextColor()));
            mLVComments.setDividerHeight(1);

            loadCommentsData();
            updateUI();
        }
    }

    @Override
    protected void updateUI() {
        super.updateUI();
    }

    @Override
    protected void collapseContent() {
        super.collapseContent();
        // After the base collapse runs, the content container and the add button are made visible
        // again.
        mVGContent.setVisibility(View.VISIBLE);
        mBTAddComment.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only after showCommentDialog has created a dialog, and then only
        // to the most recent one.
        if (mSocialPostCommentDialog != null) {
            mSocialPostCommentDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadCommentsData() {
        if (mUiSettings == null) {
            Log.e(TAG, "Not properly configured");
            return;
        }
        CachingManager cachingManager = AppCore.getInstance().getCachingManager();
        // The task gets this section and the shared caching manager, and it is started through the
        // AsyncTaskInstrumentation wrapper.
        LoadCommentsTask task = new LoadCommentsTask(this, cachingManager);
        AsyncTaskInstrumentation.execute(task);
    }

    private void addComment() {
        // Without a listener the button does nothing.
        if (mCommentActionListener != null) {
            mCommentActionListener.onPostButtonClicked();
        }
    }

    public void showCommentDialog(CommonSocialNetworkHandler networkHandler) {
        // Each call builds a new dialog and replaces the stored reference.
        mSocialPostCommentDialog = new BZSocialPostCommentDialog(mActivity, new BZSocialPostCommentDialog.BZSocialPostCommentListener() {
            @Override
            public void onCommentEntered(String comment, File photo) {
                // Progress appears once a comment is entered. Every completion, failure or cancel
                // callback hides it, but only a completed post reloads the list.
                mActivity.showProgress();
            }

            @Override
            public void onCommentPostCompleted() {
                mActivity.hideProgress();
                reload();
            }

            @Override
            public void onCommentPostFailed(Throwable e) {
                mActivity.hideProgress();
            }

            @Override
            public void onCommentPostCanceled() {
                mActivity.hideProgress();
            }
        }, R.string.post_comment, R.string.done, null, BZSocialPostCommentDialog.DEFAULT_CHARACTER_LIMIT, mAllowPhotoSharing);

        // The post targets the tab and comment ids last given to setSetting.
        mSocialPostCommentDialog.setPostInfo(networkHandler, mTabID, mCommentID);
        mSocialPostCommentDialog.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The base class handles its own clicks first, and then only the add button is checked
        // here.
        if (v == mBTAddComment) {
            addComment();
        }
    }

    /**
     * This class calls only onPostButtonClicked; onCommentLoaded and onCommentAdded are not
     * invoked in this file.
     */
    public interface BZCommentActionListener {
        void onPostButtonClicked();

        void onCommentLoaded(List<CommentEntity> list);

        void onCommentAdded();
    }
}
