package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.k.c_2;
import com.vk.sdk.k.f;
import com.vk.sdk.k.g;

/**
 * On success, unmarks the post at the captured position and calls h() on the adapter. On failure,
 * only a toast is shown.
 */
class ClearDogFlagCallback extends f.d_2 {
    final WallPostAdapter fragment;
    final int position;

    ClearDogFlagCallback(WallPostAdapter fragment, int position) {
        super();
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void b(g jsonObject) {
        super.b(jsonObject);
        ((FeedItem) fragment.posts.get(position)).setSelected(false);
        fragment.h();
    }

    @Override
    public void c(c_2 error) {
        Toast.makeText(fragment.context, fragment.context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
