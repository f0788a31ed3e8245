/*
 * Handles the answer to a community info request. It stores the first result's "members_count" in
 * MainActivity.membersCount, shows it in the action bar subtitle, and loads the "photo_100" image
 * into the given avatar view. A parse error is only printed; onError only calls the parent.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.text.Html;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Objects;

import org.json.JSONObject;

class GroupCountCallback extends VKRequest.VKRequestListener {
    final ProfileFragment fragment;
    final CircleImageView avatar;

    GroupCountCallback(ProfileFragment fragment, CircleImageView avatar) {
        super();
        this.fragment = fragment;
        this.avatar = avatar;
    }

    @SuppressLint("SetTextI18n")
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        try {
            // The answer is an array, and only its first element is read.
            JSONObject group = response.json.getJSONArray("response").getJSONObject(0);
            // Stored before the subtitle is set, since the subtitle text reads this static field.
            MainActivity.membersCount = group.getString("members_count");
            Objects.requireNonNull(Objects.requireNonNull(((MainActivity) Objects.requireNonNull(fragment.getActivity()))).getSupportActionBar()).setSubtitle(Html.fromHtml("<font color=\"#FFFFFF\">" + fragment.getString(R.string.SubscribersCommunity) + " " + MainActivity.membersCount + "</font>"));
            new ProfileFragment.ImageLoadTask(avatar).execute(group.getString("photo_100"));
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
    }
}
