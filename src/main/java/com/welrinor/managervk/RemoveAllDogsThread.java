/*
 * Removes every user in the fragment's userIds from the current community with one blocking
 * groups.removeUser request at a time, always for the first id. RemoveDogCallback handles each
 * answer: on success it shrinks userIds and userRows and raises removedCount; on error it clears
 * running, which ends the loop. Afterwards the dialog is closed, and on the UI thread the member
 * count, subtitle, count text and list are refreshed from the users that remain.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import java.util.Objects;

class RemoveAllDogsThread extends Thread {
    final DeactivatedUsersFragment fragment;
    /**
     * A one-element flag shared with the callback. Setting it to false stops the loop after the
     * current request.
     */
    final boolean[] running;
    /**
     * The number of successful removals, written by the callback and read for progress and the
     * final member count.
     */
    final int[] removedCount;
    final ProgressDialog progressDialog;

    RemoveAllDogsThread(DeactivatedUsersFragment fragment, boolean[] running, int[] removedCount, ProgressDialog progressDialog) {
        this.fragment = fragment;
        this.running = running;
        this.removedCount = removedCount;
        this.progressDialog = progressDialog;
    }

    @SuppressLint("SetTextI18n")
    public void run() {
        try {

            synchronized (this) {
                // Waits 500 ms before the first request. wait needs this thread's monitor, which
                // is why it sits in synchronized (this).
                wait(500);

                // Each success removes index 0, so the next pass sends the next id. The loop ends
                // when the list is empty or after the first error.
                while (fragment.userIds.size() > 0 && running[0]) {

                    VKRequest request = new VKRequest("groups.removeUser", VKParameters.from("access_token", MainActivity.accessToken, "group_id", MainActivity.groupId, "user_id", fragment.userIds.get(0)));
                    // The call is synchronous, so the callback has already updated the lists and
                    // counters when progress is set below.
                    request.executeSyncWithListener(new RemoveDogCallback(this));

                    progressDialog.setProgress(removedCount[0]);
                }

                progressDialog.dismiss();

                Objects.requireNonNull(fragment.getActivity()).runOnUiThread(() -> {
                    // Subtracts only successful removals. For example, 2500 members with 40
                    // removed becomes "2460".
                    MainActivity.membersCount = String.valueOf(Integer.parseInt(MainActivity.membersCount) - removedCount[0]);

                    Objects.requireNonNull(Objects.requireNonNull(((MainActivity) Objects.requireNonNull(fragment.getActivity()))).getSupportActionBar()).setSubtitle(Html.fromHtml("<font color=\"#FFFFFF\">" + fragment.getString(R.string.SubscribersCommunity) + " " + MainActivity.membersCount + "</font>"));
                    // Rows and ids shrink together, so either size tells whether any users remain.
                    if (fragment.userRows.size() > 0) {
                        fragment.countText.setText(fragment.getString(R.string.CountDogs) + " " + fragment.userIds.size());
                    } else {
                        fragment.countText.setText(fragment.getString(R.string.NoDogsGroup));
                        fragment.removeAllButton.setVisibility(View.INVISIBLE);
                        Toast.makeText(fragment.getContext(), fragment.getString(R.string.SuccessRemoveAllDogs), Toast.LENGTH_SHORT).show();
                    }
                    // A new adapter is set on the remaining rows so the list shows what is left.
                    fragment.listView.setAdapter(new SimpleAdapter(fragment.getContext(), fragment.userRows, android.R.layout.simple_list_item_2, new String[]{"Name", "ID"}, new int[]{android.R.id.text1, android.R.id.text2}));
                });

            }

        } catch (Exception e) {
            // A toast needs the UI thread. The dialog's context is still there when the screen
            // has already gone.
            Context context = progressDialog.getContext();
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(R.string.Error), Toast.LENGTH_SHORT).show());
            e.printStackTrace();
        }

    }
}
