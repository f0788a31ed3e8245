package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * On success, unpins the post at the captured position and calls notifyDataSetChanged() on the adapter. On failure,
 * only a toast is shown.
 */
class ClearDogFlagCallback extends VKRequest.VKRequestListener {
    final WallPostAdapter adapter;
    final int position;
    final FeedItem post;

    ClearDogFlagCallback(WallPostAdapter adapter, int position) {
        super();
        this.adapter = adapter;
        this.position = position;
        this.post = adapter.posts.get(position);
    }

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        post.setPinned(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onError(VKError error) {
        Toast.makeText(adapter.context, adapter.context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
