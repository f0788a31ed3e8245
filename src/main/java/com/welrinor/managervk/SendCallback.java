package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * On success, removes the post at position, which shifts every later index down by one. If posts
 * remain it refreshes; otherwise it runs tabLayout.selectTab(tabLayout.getTabAt(0)) instead.
 */
class SendCallback extends VKRequest.VKRequestListener{
    final int position;
    final WallPostAdapter adapter;
    final FeedItem post;

    SendCallback(WallPostAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
        this.post = adapter.posts.get(position);
    }

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        adapter.posts.remove(post);
        if (adapter.posts.size() > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.tabLayout.selectTab(adapter.tabLayout.getTabAt(0));
        }
        Toast.makeText(adapter.context, adapter.context.getString(R.string.SuccSend), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(VKError error) {
        Toast.makeText(adapter.context, adapter.context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
