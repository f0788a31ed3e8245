package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.k.c_2;
import com.vk.sdk.k.f;
import com.vk.sdk.k.g;

/**
 * Toasts the outcome for its owner fragment: b shows SuccSave and c shows Error, each after the
 * superclass call.
 */
class PhotoSaveCallback extends f.d_2 {
    final PhotoViewerFragment owner;

    PhotoSaveCallback(PhotoViewerFragment fragment) {
        owner = fragment;
    }

    @Override
    public void b(g response) {
        super.b(response);
        Toast.makeText(owner.p(), owner.C().getString(R.string.SuccSave), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void c(c_2 error) {
        super.c(error);
        Toast.makeText(owner.p(), owner.C().getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
