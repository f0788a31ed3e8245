package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.k.c_2;
import com.vk.sdk.k.f;
import com.vk.sdk.k.g;

/**
 * On success, removes the post at position, which shifts every later index down by one. If posts
 * remain it refreshes; otherwise it runs tabLayout.D(tabLayout.w(0)) instead.
 */
class SendCallback extends f.d_2{
    final int position;
    final WallPostAdapter adapter;

    SendCallback(WallPostAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void b(g response) {
        super.b(response);
        adapter.posts.remove(position);
        if (adapter.posts.size() > 0) {
            adapter.refresh();
        } else {
            adapter.tabLayout.D(adapter.tabLayout.w(0));
        }
        Toast.makeText(adapter.context, adapter.context.getString(R.string.SuccSend), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void c(c_2 error) {
        Toast.makeText(adapter.context, adapter.context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
