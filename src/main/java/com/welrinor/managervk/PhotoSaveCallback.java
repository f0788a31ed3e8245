package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * Toasts the outcome for its owner fragment: onComplete shows SuccSave and onError shows Error, each after the
 * superclass call.
 */
class PhotoSaveCallback extends VKRequest.VKRequestListener {
    final PhotoViewerFragment owner;

    PhotoSaveCallback(PhotoViewerFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        Toast.makeText(owner.getContext(), owner.getResources().getString(R.string.SuccSave), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
        Toast.makeText(owner.getContext(), owner.getResources().getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
