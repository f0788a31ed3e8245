/*
 * VK request listener for GroupSettingsFragment that shows the GroupOnMess string on success and
 * the Error string on failure. It mirrors GroupOffCallback except for the success message.
 */
package com.welrinor.managervk;

import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

class GroupOnCallback extends VKRequest.VKRequestListener {
    final GroupSettingsFragment owner;
    GroupOnCallback(GroupSettingsFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onComplete(VKResponse response) {
        // The base listener runs first, then the toast.
        super.onComplete(response);
        Toast.makeText(owner.getContext(), owner.getString(R.string.GroupOnMess), Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onError(VKError error) {
        super.onError(error);
        Toast.makeText(owner.getContext(), owner.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
