/*
 * Serializable fan-wall comment with a title, text, avatar URL, optional uploaded image,
 * background and reply count. Its time is kept in whole seconds.
 */
package com.prisalor.fan_wall;

import com.prisalor.common.entities.CommonListEntity;
import com.prisalor.layout.R;
import com.prisalor.utils.StringUtils;

import java.io.Serializable;
import java.util.Date;

public class CommentEntity extends CommonListEntity implements Serializable {
    private long mTimeStamp;
    private String mComment;
    private String mImageUrl;
    private String mUploadImageUrl;
    private String mBackground;
    private int mReplies;

    public CommentEntity(long time, String title, String comment, String imageUrl) {
        // The constructor takes milliseconds and stores seconds, dropping the remainder: 1500 ms
        // becomes 1.
        mTimeStamp = time / 1000;
        setTitle(title);
        mComment = comment;
        mImageUrl = imageUrl;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Takes seconds, unlike the constructor.
     */
    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public Date getDate() {
        // Converts back to milliseconds, so 1 s gives 1000 ms.
        return new Date(mTimeStamp * 1000L);
    }

    public String getComment() {
        return mComment;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public int getImageId() {
        // Returns the default profile drawable when there is no avatar URL, and 0 otherwise.
        return StringUtils.isEmpty(mImageUrl) ? R.drawable.ic_profile : 0;
    }

    public String getUploadImageUrl() {
        return mUploadImageUrl;
    }

    public void setUploadImageUrl(String uploadImageUrl) {
        mUploadImageUrl = uploadImageUrl;
    }

    public String getBackground() {
        return mBackground;
    }

    public void setBackground(String background) {
        mBackground = background;
    }

    public int getReplies() {
        return mReplies;
    }

    public void setReplies(int replies) {
        mReplies = replies;
    }
}
