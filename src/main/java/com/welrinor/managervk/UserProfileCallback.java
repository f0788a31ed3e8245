/*
 * Fills a profile header from a user info answer. It loads the "photo_100" image into the avatar
 * view and writes the first and last name into the text view. The fragment passed to the
 * constructor is not stored. A parse error is only printed, and onError only calls the parent.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.widget.TextView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

class UserProfileCallback extends VKRequest.VKRequestListener {
    final CircleImageView avatar;
    final TextView nameView;

    UserProfileCallback(ProfileFragment fragment, CircleImageView avatar, TextView nameView) {
        super();
        this.avatar = avatar;
        this.nameView = nameView;
    }

    @SuppressLint("SetTextI18n")
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        try {
            // The answer is an array, and only its first element is used.
            JSONObject user = response.json.getJSONArray("response").getJSONObject(0);
            new ProfileFragment.ImageLoadTask(avatar).execute(user.getString("photo_100"));
            // The first and last name are joined with a single space. A missing field throws, so
            // the name stays unchanged, though the avatar load has already started.
            nameView.setText(user.getString("first_name") + " " + user.getString("last_name"));

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
    }
}
