package com.welrinor.managervk;

import android.graphics.Bitmap;

/**
 * A participant row: the avatar bitmap, the member's name and id. The constructor takes the name
 * before the id.
 */
public class PhotoAttachment {
    private Bitmap bitmap;
    private String id;
    private String name;

    PhotoAttachment(Bitmap bitmap, String name, String id) {
        this.bitmap = bitmap;
        this.name = name;
        this.id = id;
    }

    Bitmap getBitmap() {
        return this.bitmap;
    }

    String getId() {
        return this.id;
    }

    String getName() {
        return this.name;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
