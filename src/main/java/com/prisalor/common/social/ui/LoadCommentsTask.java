/*
 * Fetches the comments under one parent for a BZSocialCommentsSection and shows them in it. The
 * relative request path carries the app code, the parent comment id and the tab id. The response
 * is parsed off the main thread. Then, on the main thread, the list is reversed and placed in a
 * new adapter, the section title is updated, and the listener is told.
 */
package com.prisalor.common.social.ui;

import android.os.AsyncTask;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.CachingManager;
import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.fan_wall.CommentEntity;
import com.prisalor.fan_wall.FanWallJsonParser;
import com.prisalor.layout.R;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class LoadCommentsTask extends AsyncTask<Void, Void, List<CommentEntity>> {
    private final BZSocialCommentsSection mSection;
    private final String mUrl;

    public LoadCommentsTask(BZSocialCommentsSection section, CachingManager cachingManager) {
        mSection = section;
        mUrl = String.format("comment_list.php?app_code=%s&parent_id=%s&tab_id=%s&show_all=1",
                cachingManager.getAppCode(), section.mCommentID, section.mTabID);
    }

    @Override
    protected List<CommentEntity> doInBackground(Void... params) {
        String response = AppHttpUtils.executePostRequestSync(mUrl, AppHttpUtils.getEmptyParams(), false, null);
        // A null response yields null, and onPostExecute then leaves the section as it was.
        return response == null ? null : FanWallJsonParser.parseFanComments(response);
    }

    @Override
    protected void onPostExecute(List<CommentEntity> comments) {
        if (comments == null) {
            return;
        }
        Collections.reverse(comments);
        // The section must sit in a CommonBackgroundFragmentActivity, or this cast throws.
        CommonBackgroundFragmentActivity activity = (CommonBackgroundFragmentActivity) mSection.getContext();
        BZSocialCommentsAdapter adapter = new BZSocialCommentsAdapter(activity, mSection.mTimestampType, comments,
                activity.getUiSettings());
        adapter.setTabId(mSection.mTabID);
        mSection.mLVComments.setAdapter(adapter);

        String label = activity.getString(R.string.mod_comments);
        // With the counter on, three comments give the label followed by " (3)".
        mSection.setSectionTitle(mSection.mShowCommentsCounter
                ? String.format(Locale.getDefault(), "%s (%d)", label, comments.size()) : label);
        if (mSection.mCommentActionListener != null) {
            mSection.mCommentActionListener.onCommentLoaded(comments);
        }
    }
}
