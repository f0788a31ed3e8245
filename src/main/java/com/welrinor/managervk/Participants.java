/*
 * Lists the current community's members. onCreateView first checks the access level and the
 * network, then for levels 1 to 3 reads all members page by page through loadMembers and hands the
 * rows to ParticipantsAdapter. loadMembers also refreshes the static participantIds and
 * avatarUrls, which other screens read, so MainActivity calls it too before the
 * deactivated-members screen. The selected member passes to the manage screen through the static
 * selectedId and selectedName.
 */
package com.welrinor.managervk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The participants screen: every member of the current community with avatar, name and id.
 * Tapping a row (see ParticipantsAdapter) opens ParticipantManageFragment for that member.
 */
public class Participants extends Fragment {
    /**
     * The current community's member ids, all of them. DeactivatedUsersFragment checks them in
     * batches, and the removal handlers drop an id once its member is removed.
     */
    static ArrayList<String> participantIds = new ArrayList<>();
    /**
     * The members' photo_100 URLs, index-aligned with the rows that loadMembers returns.
     */
    static ArrayList<String> avatarUrls = new ArrayList<>();
    /**
     * The tapped member, set by ParticipantsAdapter and read by ParticipantManageFragment.
     */
    static String selectedId;
    static String selectedName;

    static Participants newInstance() {
        return new Participants();
    }

    /**
     * Reads every member of MainActivity.groupId with groups.getMembers, 1000 per page, until the
     * answer's count is reached or a page fails. It blocks the caller. participantIds and
     * avatarUrls are refilled with what was read, and one row per member is returned.
     */
    static ArrayList<PhotoAttachment> loadMembers() {
        // Pages are gathered in local lists and copied into the static ones only after the loop,
        // so the static lists keep their old content while reading goes on.
        final ArrayList<PhotoAttachment> rows = new ArrayList<>();
        final ArrayList<String> ids = new ArrayList<>();
        final ArrayList<String> urls = new ArrayList<>();
        // One-element arrays let the listener set the total and the stop flag.
        final int[] count = {0};
        final boolean[] failed = {false};
        int offset = 0;
        // do-while makes the first request before count is known. With count 2500 the offsets are
        // 0, 1000 and 2000; after the third page offset 3000 is not below 2500, so the loop stops.
        // If the first page fails, count stays 0 and the loop ends after it.
        do {
            new VKRequest("groups.getMembers", VKParameters.from(
                    "group_id", MainActivity.groupId,
                    "access_token", MainActivity.accessToken,
                    "count", 1000,
                    "offset", offset,
                    "fields", "photo_100")
            ).executeSyncWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        // A missing response, count or items throws here and stops paging, keeping
                        // the members read on earlier pages.
                        JSONObject members = new JSONObject(response.json.toString()).getJSONObject("response");
                        count[0] = members.getInt("count");
                        JSONArray items = members.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject user = items.getJSONObject(i);
                            ids.add(user.optString("id"));
                            urls.add(user.optString("photo_100"));
                            rows.add(new PhotoAttachment(null, user.optString("first_name") + " " + user.optString("last_name"), user.optString("id")));
                        }
                    } catch (Exception e) {
                        failed[0] = true;
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    failed[0] = true;
                }
            });
            offset = offset + 1000;
        } while (!failed[0] && offset < count[0]);

        participantIds.clear();
        participantIds.addAll(ids);
        avatarUrls.clear();
        avatarUrls.addAll(urls);
        return rows;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_participants, container, false);
        // No network opens the not-found screen with key 0, access levels 4 and 5 with key 1.
        int accessLevel = MainActivity.getAccessLevel();
        // getAccessLevel was called before this check, so its groups.get request is made even with
        // no network.
        if (!MainActivity.isInternetAvailable(Objects.requireNonNull(getContext()))) {
            Bundle bundle = new Bundle();
            bundle.putInt("keyAdminAndInternet", 0);
            ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
        } else if (accessLevel == 5 || accessLevel == 4) {
            Bundle bundle = new Bundle();
            bundle.putInt("keyAdminAndInternet", 1);
            ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
        } else {
            RecyclerView recyclerView = view.findViewById(R.id.recyclerViewParticipants);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Only levels 1 to 3 reach here; loadMembers blocks until every page is read, and its
            // rows feed the adapter.
            recyclerView.setAdapter(new ParticipantsAdapter(getContext(), getActivity(), loadMembers()));
        }
        return view;
    }
}
