package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * On success, unmarks the post at the captured position and calls notifyDataSetChanged() on the adapter. On failure,
 * only a toast is shown.
 */
class ClearDogFlagCallback extends VKRequest.VKRequestListener {
    final WallPostAdapter fragment;
    final int position;
    final FeedItem post;

    ClearDogFlagCallback(WallPostAdapter fragment, int position) {
        super();
        this.fragment = fragment;
        this.position = position;
        this.post = fragment.posts.get(position);
    }

    @Override
    public void onComplete(VKResponse jsonObject) {
        super.onComplete(jsonObject);
        post.setPinned(false);
        fragment.notifyDataSetChanged();
    }

    @Override
    public void onError(VKError error) {
        Toast.makeText(fragment.context, fragment.context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
