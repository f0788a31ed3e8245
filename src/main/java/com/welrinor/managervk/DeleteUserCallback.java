package com.welrinor.managervk;

import android.text.Html;
import android.widget.Toast;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Objects;

/**
 * Result handler for the groups.removeUser request started from ParticipantManageFragment.
 */
class DeleteUserCallback extends VKRequest.VKRequestListener {

    final ParticipantManageFragment fragment;

    DeleteUserCallback(ParticipantManageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        Toast.makeText(fragment.getContext(), fragment.I(R.string.UserDeleted), Toast.LENGTH_SHORT).show();
        // Keeps local state in step with the server: the id leaves participantIds and the count
        // string drops by one, e.g. "57" to "56", before the action bar title is rebuilt.
        Participants.participantIds.remove(Participants.selectedId);
        MainActivity.subscribersCount = String.valueOf(Integer.parseInt(MainActivity.subscribersCount) - 1);
        Objects.requireNonNull(((MainActivity) Objects.requireNonNull(fragment.getActivity())).getSupportActionBar()).t(Html.fromHtml("<font color=\"#FFFFFF\">" + fragment.I(R.string.SubscribersCommunity) + " " + MainActivity.subscribersCount + "</font>"));
        fragment.q1();
    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
        Toast.makeText(fragment.getContext(), fragment.I(R.string.Error), Toast.LENGTH_SHORT).show();
    }
}
