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
    final WallPostAdapter fragment;
    final int position;
    final FeedItem post;

    DeletePostCallback(WallPostAdapter fragment, int position) {
        super();
        this.fragment = fragment;
        this.position = position;
        this.post = fragment.posts.get(position);
    }

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        // The post itself is removed: another answer may have shifted the list since the request.
        fragment.posts.remove(post);
        // If the last post is gone and another tab is showing, tab 0 is selected. Otherwise notifyDataSetChanged() is
        // called.
        if ((fragment.posts.size() <= 0) && (fragment.tabLayout.getSelectedTabPosition() != 0))
            fragment.tabLayout.selectTab(fragment.tabLayout.getTabAt(0));
        else fragment.notifyDataSetChanged();
        Toast.makeText(fragment.context, fragment.context.getString(R.string.DeletedPost), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(VKError error) {
        Toast.makeText(fragment.context, fragment.context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
