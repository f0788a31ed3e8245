/*
 * Handles the answer to a groups.removeUser request started from ParticipantManageFragment. On
 * success it shows a toast, drops Participants.selectedId from the shared id list, lowers the
 * member count kept in MainActivity, rewrites the action bar subtitle with that count and closes
 * the dialog. On failure it only shows an error toast.
 */
package com.welrinor.managervk;

import android.text.Html;
import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Objects;

class DeleteUserCallback extends VKRequest.VKRequestListener {

    final ParticipantManageFragment fragment;
    // Kept from the start, as the dialog may be closed before the answer comes.
    final MainActivity activity;

    DeleteUserCallback(ParticipantManageFragment fragment) {
        this.fragment = fragment;
        // requireActivity throws when the fragment is not attached, so this callback must be built
        // while the dialog is still shown.
        this.activity = (MainActivity) fragment.requireActivity();
    }

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        Toast.makeText(activity, activity.getString(R.string.UserDeleted), Toast.LENGTH_SHORT).show();
        Participants.participantIds.remove(Participants.selectedId);
        // membersCount must hold a decimal integer string, or parseInt throws here before the
        // subtitle is updated.
        MainActivity.membersCount = String.valueOf(Integer.parseInt(MainActivity.membersCount) - 1);
        Objects.requireNonNull(activity.getSupportActionBar()).setSubtitle(Html.fromHtml("<font color=\"#FFFFFF\">" + activity.getString(R.string.SubscribersCommunity) + " " + MainActivity.membersCount + "</font>"));
        fragment.dismiss();
    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
        Toast.makeText(activity, activity.getString(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
