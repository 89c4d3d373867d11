/*
 * Process-wide holder for the current gallery item list, created lazily on the first getInstance
 * call.
 */
package com.prisalor.gallery;

import java.util.ArrayList;
import java.util.List;

public class GalleryManager {
    private static GalleryManager sInstance;
    private List<GalleryData.Item> mGalleryItems = new ArrayList<>();

    public static GalleryManager getInstance() {
        if (sInstance == null) {
            sInstance = new GalleryManager();
        }
        return sInstance;
    }

    public List<GalleryData.Item> getGalleryItems() {
        // Returns the live list, so a change made by one caller is seen by every other reader.
        return mGalleryItems;
    }

    public void setGalleryItems(List<GalleryData.Item> galleryItems) {
        // Replaces the stored reference; a null list is stored as given.
        mGalleryItems = galleryItems;
    }
}
