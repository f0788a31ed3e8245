/*
 * Handles the answer to a request that lists communities. It rebuilds the caller's id and name
 * lists from the returned items, makes the first community the current one and shows its avatar,
 * name and member count. The current choice is then held in four places together:
 * choiceCommunity[0], the static MainActivity.groupId and MainActivity.membersCount, and the
 * "CURRENT_GROUP_ID" entry written through the caller's SharedPreferences editor. A parse error is
 * only printed, so the views and lists can be left partly updated.
 */
package com.welrinor.managervk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

class CommunityLoadCallback extends VKRequest.VKRequestListener {
    final ProfileFragment fragment;
    final ArrayList ids;
    final ArrayList names;
    final SharedPreferences.Editor userDataEditor;
    /**
     * A one-element array, so that the chosen index written here is seen by the caller that passed
     * it in. 0 means the first entry of ids and names.
     */
    final int[] choiceCommunity;
    final CircleImageView avatar;
    final TextView groupName;

    CommunityLoadCallback(ProfileFragment fragment, ArrayList ids, ArrayList names, SharedPreferences.Editor userDataEditor, int[] choiceCommunity, CircleImageView avatar, TextView groupName) {
        super();
        this.fragment = fragment;
        this.ids = ids;
        this.names = names;
        this.userDataEditor = userDataEditor;
        this.choiceCommunity = choiceCommunity;
        this.avatar = avatar;
        this.groupName = groupName;
    }

    public void onComplete(VKResponse response) {
        super.onComplete(response);
        try {
            // The body is parsed from its string form. Its "response" value is read as a string
            // and parsed again as an object holding "count" and "items".
            JSONObject body = new JSONObject(response.json.toString());
            String responseString = body.getString("response");
            JSONObject communities = new JSONObject(responseString);
            JSONArray jsonArray = communities.optJSONArray("items");
            // Both lists are emptied before filling, so entries from an earlier answer never mix
            // with this one.
            this.ids.clear();
            this.names.clear();
            // A count of 0 saves the pending preferences and shows the start screen with
            // keyAdminAndInternet set to 1.
            if (communities.optInt("count") == 0) {
                userDataEditor.apply();
                Bundle bundle = new Bundle();
                bundle.putInt("keyAdminAndInternet", 1);
                ((MainActivity) Objects.requireNonNull(fragment.getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
            }
            JSONObject firstGroup = jsonArray.getJSONObject(0);
            ids.add(firstGroup.getString("id"));
            names.add(firstGroup.getString("name"));
            choiceCommunity[0] = 0;
            new ProfileFragment.ImageLoadTask(avatar).execute(firstGroup.getString("photo_100"));
            // The lists were cleared above, so index 0 is the first item added just before.
            groupName.setText(((String) names.get(0)));
            String groupId = String.valueOf(ids.get(0));
            MainActivity.groupId = groupId;
            // The id is saved to the preferences and also kept in the static field, so other
            // screens read the same current community.
            userDataEditor.putString("CURRENT_GROUP_ID", groupId);
            userDataEditor.apply();
            MainActivity.membersCount = firstGroup.getString("members_count");
            Objects.requireNonNull(Objects.requireNonNull(((MainActivity) Objects.requireNonNull(fragment.getActivity()))).getSupportActionBar()).setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + names.get(choiceCommunity[0]) + "</font>"));
            Objects.requireNonNull(Objects.requireNonNull(((MainActivity) Objects.requireNonNull(fragment.getActivity()))).getSupportActionBar()).setSubtitle(Html.fromHtml("<font color=\"#FFFFFF\">" + fragment.getString(R.string.SubscribersCommunity) + " " + MainActivity.membersCount + "</font>"));
            // The loop starts at 1 because item 0 was added above. With three items, ids ends as
            // the first, second and third id in server order, matched index by index with names.
            for (int i = 1; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                names.add(object.getString("name"));
                ids.add(object.getString("id"));

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onError(VKError vkError) {
        super.onError(vkError);
    }
}
