/*
 * Marks a wall post as liked once the VK like request succeeds. onComplete fills the holder's
 * icon, flags the post in adapter.posts as liked, then copies response.likes into the post's count
 * and the holder's counter.
 */
package com.welrinor.managervk;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONObject;

/**
 * Applies a completed like to the post at position. Position must still index the same post when onComplete
 * runs.
 */
class LikeCallback extends VKRequest.VKRequestListener{
    final int position;
    final WallPostAdapter.WallPostViewHolder holder;
    final WallPostAdapter adapter;

    /**
     * The position is fixed when the request starts and is reused as an index into adapter.posts
     * when the response arrives.
     */
    LikeCallback(WallPostAdapter adapter, WallPostAdapter.WallPostViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onComplete(VKResponse response) {
        // The icon and the liked flag change before any parsing, so they apply even when the count
        // can't be read.
        super.onComplete(response);
        holder.likedIcon.setImageDrawable(adapter.activity.getDrawable(R.drawable.ic_like_24));
        adapter.posts.get(position).setLiked(Boolean.TRUE);
        try {
            // A missing "response" object or "likes" field throws into the empty catch, leaving
            // the earlier count on the post and on screen.
            JSONObject jsonObject = new JSONObject(response.json.toString());
            JSONObject result = jsonObject.getJSONObject("response");
            adapter.posts.get(position).setLikesCount(result.getInt("likes"));
            holder.likesCount.setText(adapter.posts.get(position).getLikesCount().toString());
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
    }
}
