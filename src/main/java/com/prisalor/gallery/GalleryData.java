/*
 * Container for the gallery Item: a serializable record of an image or file entry with id,
 * extension, thumbnail and full URLs, info text and a file flag.
 */
package com.prisalor.gallery;

import java.io.Serializable;

public class GalleryData {

    public static class Item implements Serializable {
        private String mId;
        private String mExt;
        private String mThumbUrl;
        private String mFullUrl;
        private String mInfo;
        private boolean mIsFile;

        public Item() {
        }

        /**
         * Builds an item that has only its full URL; the other fields stay null or false.
         */
        public Item(String fullUrl) {
            mFullUrl = fullUrl;
        }

        public String getId() {
            return mId;
        }

        public String getExt() {
            return mExt;
        }

        public String getThumbUrl() {
            return mThumbUrl;
        }

        public String getFullUrl() {
            return mFullUrl;
        }

        public void setFullUrl(String fullUrl) {
            mFullUrl = fullUrl;
        }

        public String getInfo() {
            return mInfo;
        }

        public void setInfo(String info) {
            mInfo = info;
        }

        public boolean isFile() {
            return mIsFile;
        }

        public void setIsFile(boolean isFile) {
            mIsFile = isFile;
        }
    }
}
