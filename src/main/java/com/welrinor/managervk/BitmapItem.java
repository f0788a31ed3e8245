package com.welrinor.managervk;

import android.graphics.Bitmap;

/**
 * Fixed pairing of a bitmap and its title, set only in the constructor.
 */
public class BitmapItem {
    private Bitmap bitmap;
    private String title;

    BitmapItem(Bitmap bitmap, String title) {
        this.bitmap = bitmap;
        this.title = title;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    String getTitle() {
        return title;
    }
}
