package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * On success, marks the post at the captured position and calls notifyDataSetChanged() on the adapter. On failure,
 * only a toast is shown.
 */
class SetDogFlagCallback extends VKRequest.VKRequestListener {
    final WallPostAdapter fragment;
    final int position;
    final FeedItem post;

    SetDogFlagCallback(WallPostAdapter fragment, int position) {
        super();
        this.fragment = fragment;
        this.position = position;
        this.post = fragment.posts.get(position);
    }

    @Override
    public void onComplete(VKResponse jsonObject) {
        super.onComplete(jsonObject);
        // VK keeps one pinned post per wall: pinning this one unpins the others.
        for (FeedItem post : fragment.posts) post.setPinned(false);
        post.setPinned(true);
        fragment.notifyDataSetChanged();
    }

    @Override
    public void onError(VKError error) {
        Toast.makeText(fragment.context, fragment.context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
