package com.welrinor.managervk;

import com.vk.sdk.k.c_2;
import com.vk.sdk.k.f;
import com.vk.sdk.k.g;

import org.json.JSONObject;

/**
 * Applies a completed like to the post at position. Position must still index the same post when b
 * runs.
 */
class LikeCallback extends f.d_2{
    final int position;
    final WallPostAdapter.WallPostViewHolder holder;
    final WallPostAdapter adapter;

    LikeCallback(WallPostAdapter adapter, WallPostAdapter.WallPostViewHolder holder, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void b(g response) {
        super.b(response);
        // The icon and liked flag change even if the body below cannot be parsed; in that case the
        // shown count stays as it was.
        holder.likedIcon.setImageDrawable(adapter.activity.getDrawable(R.drawable.ic_like_24));
        adapter.posts.get(position).setLiked(Boolean.TRUE);
        try {
            // The expected body is shaped like {"response":{"likes":13}}, which sets the count to
            // 13.
            JSONObject jsonObject = new JSONObject(response.b.toString());
            JSONObject Result = jsonObject.getJSONObject("response");
            adapter.posts.get(position).setLikesCount(Result.getInt("likes"));
            holder.likesCount.setText(adapter.posts.get(position).getLikesCount().toString());
        } catch (Exception ignored) {

        }
    }

    @Override
    public void c(c_2 error) {
        super.c(error);
    }
}
