/*
 * Callback for one removal request sent by RemoveAllDogsThread. On success it drops the first
 * entry of both the fragment's userRows and userIds and counts the removal. On error it stops the
 * thread's loop and shows an error toast on the UI thread.
 */
package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

class RemoveDogCallback extends VKRequest.VKRequestListener {
    final RemoveAllDogsThread thread;

    RemoveDogCallback(RemoveAllDogsThread thread) {
        super();
        this.thread = thread;
    }

    @Override
    public void onComplete(VKResponse jsonObject) {
        super.onComplete(jsonObject);
        // Index 0 is removed because the thread always sends userIds.get(0). Removing from both
        // lists keeps them aligned.
        thread.fragment.userRows.remove(0);
        thread.fragment.userIds.remove(0);
        thread.removedCount[0]++;
    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
        thread.running[0] = false;
        // The request runs on the worker thread, so the toast is posted to the UI thread.
        thread.fragment.requireActivity().runOnUiThread(() -> Toast.makeText(thread.fragment.getContext(), thread.fragment.getString(R.string.Error), Toast.LENGTH_LONG).show());
    }
}
