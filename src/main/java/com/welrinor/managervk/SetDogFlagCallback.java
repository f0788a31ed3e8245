package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * On success, pins the post at the captured position and calls notifyDataSetChanged() on the adapter. On failure,
 * only a toast is shown.
 */
class SetDogFlagCallback extends VKRequest.VKRequestListener {
    final WallPostAdapter adapter;
    final int position;
    final FeedItem post;

    SetDogFlagCallback(WallPostAdapter adapter, int position) {
        super();
        this.adapter = adapter;
        this.position = position;
        this.post = adapter.posts.get(position);
    }

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        // VK keeps one pinned post per wall: pinning this one unpins the others.
        for (FeedItem post : adapter.posts) post.setPinned(false);
        post.setPinned(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(VKError error) {
        Toast.makeText(adapter.context, adapter.context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
