package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * On success, removes the post at the captured position and shows a confirmation. On failure,
 * shows an error.
 */
class DeletePostCallback extends VKRequest.VKRequestListener {
    final WallPostAdapter adapter;
    final int position;
    final FeedItem post;

    DeletePostCallback(WallPostAdapter adapter, int position) {
        super();
        this.adapter = adapter;
        this.position = position;
        this.post = adapter.posts.get(position);
    }

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        // The post itself is removed: another answer may have shifted the list since the request.
        adapter.posts.remove(post);
        // If the last post is gone and another tab is showing, tab 0 is selected. Otherwise notifyDataSetChanged() is
        // called.
        if ((adapter.posts.size() <= 0) && (adapter.tabLayout.getSelectedTabPosition() != 0))
            adapter.tabLayout.selectTab(adapter.tabLayout.getTabAt(0));
        else adapter.notifyDataSetChanged();
        Toast.makeText(adapter.context, adapter.context.getString(R.string.DeletedPost), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(VKError error) {
        Toast.makeText(adapter.context, adapter.context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
