/*
 * Pairs a list of fan-wall comments with one image URL. Both are plain fields with no defaults, so
 * either may be null.
 */
package com.prisalor.fan_wall;

import java.util.List;

public class FanWallEntity {
    private List<CommentEntity> mComments;
    private String mImageUrl;

    public List<CommentEntity> getComments() {
        return mComments;
    }

    public void setComments(List<CommentEntity> comments) {
        mComments = comments;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
}
