/*
 * Shows a modal dialog for typing a comment, with a character countdown and an optional photo,
 * then uploads the text and photo as a comment. The constructor builds the view and the
 * AlertDialog, setPostInfo supplies the tab, comment and parent ids that the upload sends, and
 * show displays the dialog. The positive button runs addComment, which checks the tab id and app
 * code and passes the work to postComment for an asynchronous HTTP post. That post's callback
 * records the comment locally and notifies the listener. The hosting activity must forward
 * onActivityResult so that a photo picked through the camera icon is stored in mPostFile before
 * posting.
 */
package com.prisalor.common.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.api.network.AppHttpUtils;
import com.prisalor.app.AppCore;
import com.prisalor.app.AsyncCallback;
import com.prisalor.common.activities.CommonBackgroundFragmentActivity;
import com.prisalor.common.fragments.CommonBackgroundFragment;
import com.prisalor.common.social.BZSocialFieldType;
import com.prisalor.common.social.CommonSocialNetworkHandler;
import com.prisalor.common.social.SocialNetworkManager;
import com.prisalor.common.social.stats.UserStatsProfile;
import com.prisalor.common.style.BZImageViewStyle;
import com.prisalor.constants.AppConstants;
import com.prisalor.fan_wall.CommentEntity;
import com.prisalor.layout.R;
import com.prisalor.setting.SettingFragment;
import com.prisalor.utils.CameraUtils;
import com.prisalor.utils.CommonUtils;
import com.prisalor.utils.StringUtils;
import com.prisalor.utils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Serves as its own click listener for the camera icon only; the dialog buttons get separate
 * listeners in onShow.
 */
public class BZSocialPostCommentDialog implements AppConstants, View.OnClickListener {
	
	/**
	 * Reports the post's outcome to the creator: completion after the server answers, failure with
	 * its cause, or cancellation from the negative button.
	 */
	public static interface BZSocialPostCommentListener {
		void onCommentEntered(String comment, File postFile);
		void onCommentPostCompleted();
		void onCommentPostFailed(Throwable t);
		void onCommentPostCanceled();
	}
	
	private static final String TAG = BZSocialPostCommentDialog.class.getSimpleName();
	
	/**
	 * Upper bound for comment length; the constructor clamps any larger requested limit down to
	 * this value.
	 */
	public static final int DEFAULT_CHARACTER_LIMIT = 250;
	
	private CommonBackgroundFragmentActivity mActivity;
	private CommonSocialNetworkHandler mSocialHandler;
	private CommonBackgroundFragment mFragment;
	/**
	 * mTabID, mCommentID and mParentId are set by setPostInfo and sent with the upload; the
	 * three-argument setPostInfo leaves mParentId null.
	 */
	private String mTabID;
	private String mCommentID;
	private String mParentId;
	private BZSocialPostCommentListener mListener;
	private AlertDialog mDialog;
	private Bitmap mBitmap;
	/**
	 * Photo to attach. The camera runnable or a gallery result sets it, a cancellation or failed
	 * write clears it, and postComment reads it.
	 */
	private File mPostFile;
	/**
	 * File name given to CameraUtils.doTakePhoto for the camera capture.
	 */
	private static final String POST_FILE = "post_file";
	/**
	 * Effective maximum length, which after construction never exceeds DEFAULT_CHARACTER_LIMIT.
	 */
	private int mTextLimit = DEFAULT_CHARACTER_LIMIT;
	
	private EditText mETBody;
	private TextView mTVCount;
	private ImageView mIVCamera;
	
	/**
	 * Delegates with the camera icon hidden.
	 */
	public BZSocialPostCommentDialog (CommonBackgroundFragmentActivity holdActivity, 
			BZSocialPostCommentListener listener, int dialogTitleResId, int buttonPostTitleResId, String body, int txtLimit) {
		this(holdActivity, listener, dialogTitleResId, buttonPostTitleResId, body, txtLimit, false);
	}
	
	/**
	 * Delegates with no fragment; the fragment is only passed on to openChoosePhotoDialog.
	 */
	public BZSocialPostCommentDialog (CommonBackgroundFragmentActivity holdActivity, 
			BZSocialPostCommentListener listener, int dialogTitleResId, int buttonPostTitleResId, String body, int txtLimit,
			boolean hasCamera) {
		this(holdActivity, null, listener, dialogTitleResId, buttonPostTitleResId, body, txtLimit, hasCamera);
	}
	
	public BZSocialPostCommentDialog (CommonBackgroundFragmentActivity holdActivity, 
            CommonBackgroundFragment fragment, BZSocialPostCommentListener listener, int dialogTitleResId, int buttonPostTitleResId, String body, int txtLimit,
            boolean hasCamera) {
	    this.mActivity = holdActivity; 
	    mFragment = fragment;
		// A requested limit of 500 becomes 250, while 100 stays 100.
		mTextLimit = Math.min(txtLimit, DEFAULT_CHARACTER_LIMIT);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(holdActivity, R.style.BZAlertDialog);
		
		View view = ViewUtils.loadLayout(holdActivity, R.layout.sharing_text_dialog);
		mETBody = view.findViewById(R.id.comment_edit_text);
		InputFilter[] fArray = new InputFilter[1];
		// The length filter caps edits at the clamped limit.
		fArray[0] = new InputFilter.LengthFilter(mTextLimit);
		mETBody.setFilters(fArray);
		mETBody.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateMessageCount();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		if (body != null) {
			mETBody.setText(body);
		}
		
		mTVCount = view.findViewById(R.id.message_countdown);

		mIVCamera = view.findViewById(R.id.ivCamera);
		if (hasCamera) {
			mIVCamera.setVisibility(View.VISIBLE);
			mIVCamera.setOnClickListener(this);
		} else {
			mIVCamera.setVisibility(View.GONE);
		}
		// Starts the icon at black, the same tint onActivityResult uses when no photo is attached.
		BZImageViewStyle.getInstance(mActivity).apply(mActivity.getResources().getColor(R.color.black), mIVCamera);
		
		
		alertBuilder.setView(view);
		alertBuilder.setTitle(dialogTitleResId);
		// Both buttons get null listeners here; real ones are attached in onShow. AlertDialog's
		// own handling would dismiss on any click, and the override lets an empty comment keep the
		// dialog open.
		alertBuilder.setPositiveButton(buttonPostTitleResId, null);
		alertBuilder.setNegativeButton(R.string.cancel, null);
		
		setSocialPostCommentListener(listener);
		
        mDialog = alertBuilder.create();
		mDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		mDialog.setCanceledOnTouchOutside(false);
		// Back presses and outside touches do not close the dialog, so it closes only through the
		// two button handlers below.
		mDialog.setCancelable(false);
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
				// getButton returns the buttons only once the dialog is shown, which is why wiring
				// happens inside onShow.
				Button positiveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						String comment = mETBody.getText().toString();
						if (StringUtils.isEmpty(comment)) {
							ViewUtils.showCustomToast(mActivity, mActivity.getString(R.string.fill_required_fields_message));
						} else {
							// The upload is asynchronous and the dialog is dismissed at once, so
							// the result reaches the user only through toasts and the listener.
							addComment();
							mDialog.dismiss();
						}
					}
					
				});
				
				Button negativeButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				negativeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if (mListener != null) mListener.onCommentPostCanceled();
						mDialog.dismiss();
					}
					
				});
			}
		});
		
		// Sets the initial countdown; with an empty body and a limit of 250 it shows " 250".
		updateMessageCount();
	}
	
	/**
	 * The four shorter constructors below use the sharing title and the post button label, with no
	 * camera.
	 */
	public BZSocialPostCommentDialog (CommonBackgroundFragmentActivity holdActivity, BZSocialPostCommentListener listener) {
	    this(holdActivity, listener, R.string.sharing, R.string.post, null, DEFAULT_CHARACTER_LIMIT);
	}
	
	public BZSocialPostCommentDialog (CommonBackgroundFragmentActivity holdActivity, BZSocialPostCommentListener listener, String body) {
	    this(holdActivity, listener, R.string.sharing, R.string.post, body, DEFAULT_CHARACTER_LIMIT);
	}
	
	public BZSocialPostCommentDialog (CommonBackgroundFragmentActivity holdActivity, BZSocialPostCommentListener listener, int txtLimit) {
	    this(holdActivity, listener, R.string.sharing, R.string.post, null, txtLimit);
	}
	
	public BZSocialPostCommentDialog (CommonBackgroundFragmentActivity holdActivity, BZSocialPostCommentListener listener, String body, int txtLimit) {
	    this(holdActivity, listener, R.string.sharing, R.string.post, body, txtLimit);
	}
	
	public void setPostInfo(CommonSocialNetworkHandler handler, String tabId, String commentId) {
		setPostInfo(handler, tabId, commentId, null);
	}
	
	/**
	 * Must run before the user posts, because addComment checks mTabID and postComment sends all
	 * three ids.
	 */
	public void setPostInfo(CommonSocialNetworkHandler handler, String tabId, String commentId, String parentId) {
		mSocialHandler = handler;
		mTabID = tabId;
		mCommentID = commentId;
		mParentId = parentId;
	}
	
	public void setSocialPostCommentListener(BZSocialPostCommentListener listener) {
		mListener = listener;
	}
	
	public void show() {
		mDialog.show();
	}
	
	/**
	 * With a limit of 250 and 40 typed characters the counter reads " 210"; it turns red only when
	 * the length exceeds the limit.
	 */
	private void updateMessageCount() {
		String body = mETBody.getText().toString();
		if (body != null) {
			mTVCount.setText(" " + (mTextLimit - (body.length())));
			if (body.length() > mTextLimit) {
				mTVCount.setTextColor(Color.RED);
			} else {
				mTVCount.setTextColor(Color.BLACK);
			}
		}
	}
	
	/**
	 * Any other request code leaves mPostFile unchanged but still refreshes the icon tint at the
	 * end.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 4: // photo picked from gallery
			if (resultCode == Activity.RESULT_OK) {
				ViewUtils.handlePhotoTaken(mActivity, requestCode, resultCode, data);
				Uri photoUrl = data.getData();
				// If the URI cannot be resolved to a path, any earlier attachment is kept.
				String selectedImagePath = CommonUtils.getPath(photoUrl, mActivity);
				if (selectedImagePath != null) {
					mPostFile = new File(selectedImagePath);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
			    // A canceled pick clears any earlier attachment.
			    mPostFile = null;
			}
			break;
		case 2: // photo taken with camera
            if (resultCode == Activity.RESULT_CANCELED) {
                mPostFile = null;
            } else {
                // mPostFile here is the file prepared by doTakePhoto in onClick. The scaled bitmap
                // overwrites it as a PNG, where the quality value has no effect because PNG is
                // lossless.
                Uri uri = Uri.fromFile(mPostFile);
                Bitmap b = CommonUtils.getScaledPhoto(mActivity, uri, data);
                try {
                    FileOutputStream out = new FileOutputStream(mPostFile);
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If writing fails, the attachment is dropped instead of sending a partial
                    // file.
                    mPostFile = null;
                }
            }
            break;
		}
		
		// The icon shows green while a photo is attached and black otherwise.
		if (mPostFile != null) {
            mIVCamera.setColorFilter(ContextCompat.getColor(mActivity, R.color.camera_green));
		} else {
            mIVCamera.setColorFilter(ContextCompat.getColor(mActivity, R.color.black));
		}
	}
	
	private void addComment() {
		if (mActivity == null) {
			return;
		}
		
		// The cached app code and mTabID must both be non-empty for the post to go ahead.
		String appCode = AppCore.getInstance().getCachingManager().getAppCode();
		String comment = mETBody.getText().toString();
		
		if (StringUtils.checkTextFieldsOnEmpty(mTabID, appCode)) { // is any required field empty?
			ViewUtils.showCustomToast(mActivity, mActivity.getString(R.string.error_occured));
		} else {
		    // The callback starts with null meta; postComment replaces it with the entity built
		    // from the comment.
		    postComment("photo_comment_post.php", "comment986%sbizapps%s", comment, mPostFile, getCommentResultCallback(null));
		}
	}
	
	private void postComment(String strUrl, String hashFormat, String comment, File postFile, AsyncCallback<String> callback) {
        String appCode = AppCore.getInstance().getCachingManager().getAppCode();
        // Prefers a handler from SocialNetworkManager that provides an avatar and falls back to
        // the one given in setPostInfo.
        CommonSocialNetworkHandler userHandler = SocialNetworkManager.getInstance(AppCore.getInstance().getAppContext()).getAvailableSocialHandler(true, BZSocialFieldType.BZSocialFieldAvatar);
        
        if (userHandler == null) {
            userHandler = mSocialHandler;
        }
        
        String commentId = mCommentID;
        // With no handler at all, the user id and profile URL stay empty and the account type
        // stays 0.
        String userId = ""; 
        if (userHandler != null) {
            userId = userHandler.getUserID();
        }
        String userName = SocialNetworkManager.getInstance(AppCore.getInstance().getAppContext())
                .getAvailableSocialField(true, BZSocialFieldType.BZSocialFieldName);
        String userProfileUrl = "";
        if (userHandler != null) {
            userProfileUrl = userHandler.getUserProfileURL();
        }
        int accountType = 0;
        if (userHandler != null) {
            accountType = userHandler.getSocialType();
        }
        // Location is always sent as zero.
        double longitude = 0.0, latitude = 0.0;
        
        String parentId = mParentId;
        // The user id and then the account type fill the two placeholders of the format, and the
        // MD5 of the result is sent as the request hash.
        String rawHash = String.format(hashFormat, userId, accountType);
        String hash = CommonUtils.getMD5Hash(rawHash);
        // The entity is stamped in milliseconds here; onPostCompeted later overwrites that with
        // seconds.
        final CommentEntity comm = new CommentEntity(System.currentTimeMillis(), userName, comment, userProfileUrl);
        
        // Carries the entity to onResult, which reads it back with getMeta.
        callback.setMeta(comm);
        
        byte[] photoData = null;
        if (postFile != null) {
            // photoData stays null when no photo is attached.
            photoData = CommonUtils.convertFileToBytesAfterCompress(postFile);
        }
        // Progress is shown before the request; the success path hides it in onPostCompeted.
        mActivity.showProgress();
        
        AppHttpUtils.postCommentAsync(strUrl, appCode, mTabID, commentId, accountType, userId, userName, 
                userProfileUrl, comment, hash, parentId, longitude, latitude, photoData, 
                callback);
    }
	
	/**
	 * On success the timestamp becomes seconds, so 12345678 ms becomes 12345. The comment is then
	 * added to SettingFragment's list, a toast confirms it and the user's comment count is
	 * updated.
	 */
	private void onPostCompeted(CommentEntity comment) {
		comment.setTimeStamp(System.currentTimeMillis() / 1000);
		SettingFragment.addComment(comment);
		mActivity.hideProgress();
		ViewUtils.showCustomToast(mActivity, mActivity.getString(R.string.successfully_posted));
		UserStatsProfile.getInstance(mActivity).updateNumberOfComments();
	}
	
	/**
	 * The commentPost argument is only the initial meta; for posts made through addComment it is
	 * null until postComment sets it.
	 */
	private AsyncCallback<String> getCommentResultCallback(CommentEntity commentPost) {
		AsyncCallback<String> holdCallback = new AsyncCallback<String>() {
		    
			@Override
			public void onResult(String commentId) {
				if (mActivity == null) {
					return;
				}
				
				// The server's returned id is not read; the entity built before sending is
				// recorded instead.
				CommentEntity comment = (CommentEntity)getMeta();
				onPostCompeted(comment);
				
				 if (mListener != null) mListener.onCommentPostCompleted(); 
			}
			
			@Override 
			public void onError(String errorMessage, Throwable e) {
			    // Errors show a generic toast and pass the throwable to the listener.
			    ViewUtils.showCustomToast(mActivity, mActivity.getString(R.string.error_occured));
			    if (mListener != null) mListener.onCommentPostFailed(e); 
			}
			
		};
		
		holdCallback.setMeta(commentPost);
		
		return holdCallback;
	}
    
	@Override
	public void onClick(View v) {
	    if (v == mIVCamera) {
	    	// Opens the activity's photo chooser. The runnable is its camera action; gallery picks
	    	// come back through onActivityResult with request code 4.
	    	mActivity.openChoosePhotoDialog(mFragment, new Runnable() {
				@Override
				public void run() {
			         // Request code 2 matches the camera branch of onActivityResult. A null return
			         // means no capture file was prepared, so the missing-storage message is
			         // shown.
			         if ((mPostFile = CameraUtils.doTakePhoto(mActivity, POST_FILE, 2)) == null) {
			              ViewUtils.showCustomToast(mActivity, mActivity.getString(R.string.sdcard_missed));
			         }
				}
			}, null);
	    }
	}
}
