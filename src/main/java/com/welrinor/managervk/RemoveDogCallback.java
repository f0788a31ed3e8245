package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.k.c_2;
import com.vk.sdk.k.f;
import com.vk.sdk.k.g;

/**
 * Success drops the head entry from both lists and increments the counter. Failure clears running,
 * so the removal loop stops.
 */
class RemoveDogCallback extends f.d_2 {
    final RemoveAllDogsThread thread;

    RemoveDogCallback(RemoveAllDogsThread thread) {
        super();
        this.thread = thread;
    }

    @Override
    public void b(g jsonObject) {
        super.b(jsonObject);
        // Always index 0, because the thread always requests removal of userIds.get(0).
        thread.fragment.userRows.remove(0);
        thread.fragment.userIds.remove(0);
        thread.removedCount[0]++;
    }

    @Override
    public void c(c_2 error) {
        super.c(error);
        thread.running[0] = false;
        Toast.makeText(thread.fragment.p(), thread.fragment.I(R.string.Error), Toast.LENGTH_LONG).show();
    }
}
