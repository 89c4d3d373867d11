/*
 * Shows the replies under one fan wall comment and lets the user post a new reply. The parent
 * comment arrives in intent extras: it is drawn in a header, and its id plus the tab id select
 * both the cache entry and the request URL for the reply list. The parsed or cached replies go
 * into the shared `info` entity, which `plugListView` turns into a RecyclerView and
 * `getBackgroundURL` uses for the background. Posting a reply first passes a GPS check and a
 * membership or signup check, may detour through a signup screen (request 35), and then opens a
 * comment dialog. A successful post, or a result code 4 from a nested replies screen, sets
 * `needToReload` to force a fresh fetch and sets `wasAnyCommentAdded`, so pressing back later
 * finishes with result 4 and the caller can refresh too.
 */
package com.prisalor.fan_wall;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.app.ActivitySelector;
import com.prisalor.app.AppCore;
import com.prisalor.common.activities.CommonFragmentActivity;
import com.prisalor.common.adapters.RecyclerViewAdapter;
import com.prisalor.common.entities.AnalyticEntity;
import com.prisalor.common.fragments.CommonFragment;
import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.social.ui.BZSocialPostCommentDialog;
import com.prisalor.common.style.BZButtonStyle;
import com.prisalor.common.style.BZDialog;
import com.prisalor.gallery.GalleryData;
import com.prisalor.gallery.GalleryManager;
import com.prisalor.gallery.GalleryPreviewActivity;
import com.prisalor.images.google.caching.ImageFetcher;
import com.prisalor.images.google.caching.ImageLoadParams;
import com.prisalor.layout.R;
import com.prisalor.membership.MembershipManager;
import com.prisalor.utils.ApiUtils;
import com.prisalor.utils.CommonUtils;
import com.prisalor.utils.DateUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FanWallV2RepliesFragment extends CommonFragment {
    /**
     * Reply list for the current parent. It is assigned from the cache in `canUseCachedData` or
     * rebuilt in `tryParseData`, and read by `plugListView` and `getBackgroundURL`.
     */
    protected FanWallEntity info;
    /**
     * Comes from the "parent_id" extra in `preDataLoading`; a null value makes the adapter treat
     * the list as top level.
     */
    protected String commentParentId;
    protected RecyclerView commentsRecyclerView;
    protected ViewGroup accountsContentView;
    protected AsyncTask<Void, Void, Void> loadDataTask;
    /**
     * One-shot flag: `canUseCachedData` clears it on every check, so it bypasses the cache for the
     * next load only.
     */
    private boolean needToReload;
    /**
     * Kept after the dialog is shown so `onActivityResult` can forward results the dialog started.
     */
    private BZSocialPostCommentDialog commentDialog;
    /**
     * Once true it stays true for this fragment, so back press reports result 4 even if the user
     * later cancels further posts.
     */
    private boolean wasAnyCommentAdded;

    protected String tabId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        initViews(root);
        loadData();

        // When a reply was added here or deeper, back press finishes the activity with result 4
        // and returns true. Otherwise it returns false and does nothing else.
        getHoldActivity().addBackPressedListener(new CommonFragmentActivity.BackPressed() {
            @Override
            public boolean onBackPressed() {
                if (wasAnyCommentAdded) {
                    getHoldActivity().setResult(4);
                    getHoldActivity().finish();
                }
                return wasAnyCommentAdded;
            }
        });
        return root;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fan_wall_v2_replies_layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 35 is the signup or protected screen started by `checkSignup`. The dialog opens
        // only if that screen sent "NOW_NOW" or a device user id is now stored. A 35 result
        // without data falls through to the branches below.
        if (data != null && requestCode == 35) {
            if (data.getBooleanExtra("NOW_NOW", false)
                    || AppCore.getInstance().getAppSettings().isDeviceUserIdSet(getHoldActivity())) {
                addComment(null);
            }
        } else if (commentDialog != null && requestCode != 5) {
            commentDialog.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (resultCode) {
                // Result 4 is what a nested replies screen sets on back after a post; reloading
                // here and setting the flag makes this screen pass the change up in turn.
                case 4:
                    needToReload = true;
                    wasAnyCommentAdded = true;
                    loadData();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void initViews(ViewGroup root) {
        // Keeps the keyboard hidden when the screen opens and pans rather than resizes the layout
        // when it does appear.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        accountsContentView = root.findViewById(R.id.choose_accounts_content);
        commentsRecyclerView = root.findViewById(R.id.comments_recycler_view);

        final Button addCommentButton = root.findViewById(R.id.add_comment_button);
        BZButtonStyle.getInstance(getHoldActivity()).apply(mUISettings, addCommentButton);
        BZButtonStyle.getInstance(getContext()).apply(mUISettings, addCommentButton);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless `ViewUtils.checkGpsEnabling` returns true.
                if (ViewUtils.checkGpsEnabling(getHoldActivity())) {
                    checkSignup();
                }
            }
        });


        // The parent comment to show above the replies; with no "ITEM_EXTRA" the header container
        // is left as the layout defines it.
        final CommentEntity fanWallItem = (CommentEntity) getIntent().getSerializableExtra("ITEM_EXTRA");
        if (fanWallItem != null) {
            ViewGroup parentItemContainer = root.findViewById(R.id.parent_item_container);
            parentItemContainer.setVisibility(View.VISIBLE);

            TextView nameView = parentItemContainer.findViewById(R.id.fan_wall_name);
            TextView commentView = parentItemContainer.findViewById(R.id.fan_wall_comment);
            TextView timeAgoView = parentItemContainer.findViewById(R.id.fan_wall_time_ago);
            ImageView iconView = parentItemContainer.findViewById(R.id.fan_wall_comment_item_image);
            // Tints the icon's background drawable with the theme's button background color.
            iconView.setBackground(CommonUtils.overrideImageColor(mUISettings.getButtonBgColor(), iconView.getBackground()));
            final ImageView uploadImageView = parentItemContainer.findViewById(R.id.fan_wall_uploaded_image);

            nameView.setText(fanWallItem.getTitle());
            commentView.setText(fanWallItem.getComment());
            timeAgoView.setText(DateUtils.getStringInterval(getApplicationContext(), fanWallItem.getDate()));

            ImageLoadParams iconLoadParams = new ImageLoadParams();
            iconLoadParams.setView(iconView);
            iconLoadParams.setUrl(fanWallItem.getImageUrl());
            iconLoadParams.setImageFormType(1);
            iconLoadParams.setImageType(1);
            ImageFetcher imageFetcher = AppCore.getInstance().getImageFetcherAccessor().getImageFetcher();
            imageFetcher.loadImage(iconLoadParams);

            final String uploadImageUrl = fanWallItem.getUploadImageUrl();
            // The uploaded-image view is shown and made clickable only when the parent has a
            // non-empty upload URL; otherwise it is removed from the layout with GONE.
            if (StringUtils.isNotEmpty(uploadImageUrl)) {
                imageFetcher.loadImage(uploadImageUrl, uploadImageView);
                uploadImageView.setVisibility(View.VISIBLE);
                uploadImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GalleryData.Item item = new GalleryData.Item();
                        item.setFullUrl(uploadImageUrl);
                        item.setInfo(fanWallItem.getComment());

                        // emulate the gallery item data from the selected collection
                        List<GalleryData.Item> items = new ArrayList<>();
                        items.add(item);
                        // Replaces the shared gallery list with this one item before the preview
                        // activity starts.
                        GalleryManager.getInstance().setGalleryItems(items);

                        final Intent intent = new Intent(getApplicationContext(), GalleryPreviewActivity.class);

                        intent.putExtra("TAB_FRAGMENT", "GALLERY_PREVIEW_FRAGMENT");
                        intent.putExtra("gallery_preview_extra", item);
                        startActivity(intent);
                    }
                });
            } else {
                uploadImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initAds() {
        initAdsWithAlpha();
    }

    @Override
    protected AnalyticEntity getAnalyticData() {
        // report the parent comment id as the item id
        AnalyticEntity data = super.getAnalyticData();
        data.setItemId(getIntent().getStringExtra("parent_id"));
        return data;
    }

    /**
     * Builds a new adapter on each call, so after a reload the list is rebuilt from the current
     * `info`.
     */
    protected void plugListView(Activity holdActivity) {

        if (info != null) {
            final List<CommentEntity> comments = info.getComments();
            // With no replies only a toast appears, and any adapter set by an earlier call stays
            // in place.
            boolean hasNoData = ApiUtils.hasNotData(comments);
            if (hasNoData) {
                ViewUtils.showNoDataToast(getHoldActivity(), mUISettings);
            } else {

                // -- create recycler view
                commentsRecyclerView.setLayoutManager(new LinearLayoutManager(holdActivity));
                boolean isTopLevel = commentParentId == null;
                FanWallV2RVAdapter adapter = new FanWallV2RVAdapter(holdActivity, comments, mUISettings,
                        isTopLevel, false,
                        null);

                commentsRecyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(new RecyclerViewAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Position indexes the same `comments` list passed to the adapter, so the
                        // two must stay the same instance.
                        CommentEntity entity = comments.get(position);
                        // The reply link reopens this screen with a copy of the current intent,
                        // replacing the parent with the tapped comment, which allows replies to be
                        // nested at any depth. Request 5 is handled in `onActivityResult`.
                        if (view.getId() == R.id.fan_wall_view_reply) {
                            Intent replies = new Intent(getIntent());
                            replies.putExtra("parent_id", entity.getId());
                            replies.putExtra("ITEM_EXTRA", entity);
                            startActivityForResult(replies, 5);
                            return;
                        }
                        String uploadImageUrl = entity.getUploadImageUrl();
                        String comment = entity.getComment();

                        // A tap anywhere else opens a preview only if the reply has an uploaded
                        // image. Unlike the header preview, this one also passes TAB_ID.
                        if (StringUtils.isNotEmpty(uploadImageUrl)) {
                            GalleryData.Item item = new GalleryData.Item();
                            item.setFullUrl(uploadImageUrl);
                            item.setInfo(comment);

                            // emulate the gallery item data from the selected collection
                            List<GalleryData.Item> items = new ArrayList<>();
                            items.add(item);
                            GalleryManager.getInstance().setGalleryItems(items);

                            final Intent intent = new Intent(getApplicationContext(), GalleryPreviewActivity.class);

                            intent.putExtra("TAB_FRAGMENT", "GALLERY_PREVIEW_FRAGMENT");
                            intent.putExtra("gallery_preview_extra", item);
                            intent.putExtra("TAB_ID", mTabId);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

    }

    /**
     * Creates a new dialog on each call, replacing any earlier one in `commentDialog`. Every
     * callback that ends a post hides the progress shown on entry, and only a completed post
     * triggers a reload. Both callers pass null for the handler.
     */
    private void addComment(final CommonSocialNetworkHandler socialNetworkHandler) {
        commentDialog =
                new BZSocialPostCommentDialog(
                        getHoldActivity(),
                        FanWallV2RepliesFragment.this,
                        new BZSocialPostCommentDialog.BZSocialPostCommentListener() {
                            @Override
                            public void onCommentEntered(String parentId, File selectedImageFile) {
                                getHoldActivity().showProgress();
                            }

                            @Override
                            public void onCommentPostCompleted() {
                                getHoldActivity().hideProgress();
                                needToReload = true;
                                wasAnyCommentAdded = true;
                                loadData();
                            }

                            @Override
                            public void onCommentPostFailed(Throwable throwable) {
                                getHoldActivity().hideProgress();
                            }

                            @Override
                            public void onCommentPostCanceled() {
                                getHoldActivity().hideProgress();
                            }
                        },
                        R.string.post_reply,
                        R.string.done,
                        null,
                        250,
                        true);
        // Passing `commentParentId` makes the new post a reply to the comment shown in the header.
        commentDialog.setPostInfo(socialNetworkHandler, mTabId, null, commentParentId);
        commentDialog.show();
    }

    /**
     * Chooses the step before posting. If membership is active with type 1, the signup screen
     * opens when social is enabled, or else a "commenting disabled" dialog is shown. If membership
     * is active with another type, the protected view opens when no device user id is stored,
     * otherwise the comment dialog opens. If membership is inactive and no id is stored, the
     * disabled dialog appears when both signup and accounts are off, otherwise the signup screen
     * opens; with an id stored, the dialog opens. Screens opened here use request 35.
     */
    private void checkSignup() {
        if (MembershipManager.getInstance().isActive()) {
            if (MembershipManager.getInstance().getType() == 1) {
                if (AppCore.getInstance().getAppSettings().isSocialEnabled()) {
                    Intent signupIntent = new Intent(getHoldActivity(), ActivitySelector
                            .getActivityClass("SignupViewController"));
                    signupIntent.putExtra("TAB_FRAGMENT", "SignupViewController");
                    signupIntent.putExtra("TAB_ID", mTabId);
                    signupIntent.putExtra("REQUEST_CODE", 35);
                    startActivityForResult(signupIntent, 35);
                } else {
                    BZDialog.showDialog(getHoldActivity(), R.string.commenting_disabled_message);
                }
            } else if (!AppCore.getInstance().getAppSettings().isDeviceUserIdSet(getHoldActivity())) {
                Intent intent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("PROTECTED_VIEW_CONTROLLER"));
                intent.putExtra("TAB_FRAGMENT", "PROTECTED_VIEW_CONTROLLER");
                intent.putExtra("TAB_ID", mTabId);
                intent.putExtra("REQUEST_CODE", 35);
                startActivityForResult(intent, 35);
            } else {
                addComment(null);
            }
        } else {
            if (!AppCore.getInstance().getAppSettings().isDeviceUserIdSet(getHoldActivity())) {
                if (!AppCore.getInstance().getAppSettings().isSignupEnabled() && !AppCore.getInstance().getAppSettings().isAccountEnabled()) {
                    BZDialog.showDialog(getHoldActivity(), R.string.commenting_disabled_message);
                } else {
                    Intent signupIntent = new Intent(getHoldActivity(), ActivitySelector.getActivityClass("SignupViewController"));
                    signupIntent.putExtra("TAB_FRAGMENT", "SignupViewController");
                    signupIntent.putExtra("TAB_ID", mTabId);
                    signupIntent.putExtra("REQUEST_CODE", 35);
                    startActivityForResult(signupIntent, 35);
                }
            } else {
                addComment(null);
            }
        }
    }

    @Override
    protected void preDataLoading(Activity holdActivity) {
        // Both values are read from the hosting activity's intent. They feed the cache key in
        // `canUseCachedData` and the URL in `getRequestUrl`.
        commentParentId = holdActivity.getIntent().getStringExtra("parent_id");
        tabId = holdActivity.getIntent().getStringExtra("TAB_ID");
    }

    @Override
    protected String getRequestUrl() {
        // Stays empty when no hosting activity is attached.
        String request = "";
        if (getHoldActivity() != null) {
            final boolean hasYoutubeFormat = getIntent().getBooleanExtra("YOUTUBE_MODE", false);
            // In YouTube mode the parent id is sent as `yt_id` to a different endpoint. For
            // example, app code "abc", parent "42" and tab "7" otherwise give
            // "comment_list.php?app_code=abc&parent_id=42&tab_id=7&show_all=1", and a null id is
            // formatted as the text "null".
            if (hasYoutubeFormat) {
                request = String.format("fan_wall.php?app_code=%s&yt_id=%s&tab_id=%s&show_all=1",
                        cacher().getAppCode(), commentParentId, tabId);
            } else {
                final String requestFormat = "comment_list.php?app_code=%s&parent_id=%s&tab_id=%s&show_all=1";
                request = String.format(requestFormat, cacher().getAppCode(), commentParentId, tabId);
            }
        }
        return request;
    }


    @Override
    protected boolean canUseCachedData() {
        // The key joins the prefix, parent id and tab id with no separator, so parent "42" and tab
        // "7" give "FAN_WALL_INFO_PROPERTY427". `info` takes the cached value even when a reload
        // is forced, and it keeps that value until parsing replaces it.
        info = (FanWallEntity) cacher().getData("FAN_WALL_INFO_PROPERTY" + commentParentId + tabId);
        boolean canUseCache = (info != null) && !needToReload;
        // Cleared here so only the first load after a post skips the cache.
        needToReload = false;
        return canUseCache;
    }

    @Override
    protected boolean tryParseData(String dataToParse) {
        final List<CommentEntity> comments = FanWallJsonParser.parseFanComments(dataToParse);


        // An empty parse leaves `info` unchanged and reports failure by returning false.
        if (!comments.isEmpty()) {
            // show the parsed comments in reverse order
            Collections.reverse(comments);

            info = new FanWallEntity();
            info.setComments(comments);
            // After reversing, index 0 is the last comment in the response, and its background
            // becomes the screen background.
            info.setImageUrl(comments.get(0).getBackground());
        }
        return !comments.isEmpty();
    }

    @Override
    protected void updateControlsWithData(Activity holdActivity) {
        super.updateControlsWithData(holdActivity);
        // The list is rebuilt after the base class updates its own controls.
        plugListView(holdActivity);
    }

    @Override
    public String getBackgroundURL() {
        // Uses the background from the loaded replies when one is set, so it changes with each
        // reload.
        String bgUrl = null;
        if (info != null)
            if (StringUtils.isNotEmpty(info.getImageUrl()))
                bgUrl = info.getImageUrl();

        // otherwise use the default background
        if (StringUtils.isEmpty(bgUrl)) {
            bgUrl = super.getBackgroundURL();
        }

        return bgUrl;
    }
}
