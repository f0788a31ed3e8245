package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.k.c_2;
import com.vk.sdk.k.f;
import com.vk.sdk.k.g;

/**
 * On success, removes the post at the captured position and shows a confirmation. On failure,
 * shows an error.
 */
class DeletePostCallback extends f.d_2 {
    final WallPostAdapter fragment;
    final int position;

    DeletePostCallback(WallPostAdapter fragment, int position) {
        super();
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void b(g response) {
        super.b(response);
        // The position was fixed when the request was made, so it only matches the intended post
        // if the list has not shifted since.
        fragment.posts.remove(position);
        // If the last post is gone and another tab is showing, tab 0 is selected. Otherwise h() is
        // called.
        if ((fragment.posts.size() <= 0) && (fragment.tabLayout.getSelectedTabPosition() != 0))
            fragment.tabLayout.D(fragment.tabLayout.w(0));
        else fragment.h();
        Toast.makeText(fragment.context, fragment.context.getString(R.string.DeletedPost), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void c(c_2 error) {
        Toast.makeText(fragment.context, fragment.context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
