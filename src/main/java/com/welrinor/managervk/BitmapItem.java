package com.welrinor.managervk;

import android.graphics.Bitmap;

/**
 * A photo picked for a new post: its bitmap and the id VK gave it on upload, set only in the
 * constructor.
 */
public class BitmapItem {
    private Bitmap bitmap;
    private String photoId;

    BitmapItem(Bitmap bitmap, String photoId) {
        this.bitmap = bitmap;
        this.photoId = photoId;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    String getPhotoId() {
        return photoId;
    }
}
