package com.welrinor.managervk;

import android.graphics.Bitmap;

/**
 * Holds a bitmap with its id and key. The constructor takes key before id.
 */
public class PhotoAttachment {
    private Bitmap bitmap;
    private String id;
    private String key;

    PhotoAttachment(Bitmap bitmap, String key, String id) {
        this.bitmap = bitmap;
        this.key = key;
        this.id = id;
    }

    Bitmap getBitmap() {
        return this.bitmap;
    }

    String getId() {
        return this.id;
    }

    String getKey() {
        return this.key;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
