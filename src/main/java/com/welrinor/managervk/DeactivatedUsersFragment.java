/*
 * Finds the members of the current community whose accounts are banned or deleted, and lets the
 * user remove them one at a time by tapping a row or all at once. onCreateView first checks the
 * network and the access level, and only then binds the views and calls loadDeactivatedUsers. That
 * method runs on a background thread and asks users.get about Participants.participantIds in
 * batches of 1000. userIds and userRows are filled in step and stay index-aligned;
 * RemoveAllDogsThread and RemoveDogCallback read them and remove from their front. Results reach
 * the views through runOnUiThread, and each successful removal lowers MainActivity.membersCount
 * and the action bar subtitle.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeactivatedUsersFragment extends Fragment {
    TextView countText;
    Button removeAllButton;
    ListView listView;
    /**
     * Ids of the found users, at the same index as their row in userRows. Both lists grow together
     * while loading and shrink together on removal.
     */
    ArrayList<String> userIds = new ArrayList<>();
    /**
     * One map per found user, with the keys "Name" (first and last name joined by a space) and
     * "ID". SimpleAdapter binds these keys to text1 and text2.
     */
    ArrayList<HashMap<String, String>> userRows = new ArrayList<>();
    /**
     * Created on the UI thread once loading has ended. Until then it is null.
     */
    private SimpleAdapter adapter;
    /**
     * Start index of the next batch in Participants.participantIds. It only grows within this
     * instance.
     */
    private int offset = 0;
    private AlertDialog.Builder removeAllDialog;
    private AlertDialog.Builder removeDogDialog;
    /**
     * Running total of ids sent to users.get so far, used as the progress value.
     */
    private int processedCount = 0;

    static DeactivatedUsersFragment newInstance() {
        return new DeactivatedUsersFragment();
    }

    /**
     * Takes MainActivity.membersCount as the number of ids to check. membersCount must parse as an
     * integer, and Participants.participantIds must hold at least that many entries for subList to
     * succeed.
     */
    private void loadDeactivatedUsers() {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.LoadListDogs));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        // The maximum is the member count, so progress reaches it when every id has been sent.
        progressDialog.setMax(Integer.parseInt(MainActivity.membersCount));
        progressDialog.show();

        progressDialog.dismiss();


        // Work runs on a separate thread because each batch is a blocking request made with
        // executeSyncWithListener.
        final Thread loadThread = new Thread() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                try {

                    synchronized (this) {
                        // Waits 500 ms before the first request. wait needs the thread's own
                        // monitor, which is why it sits inside synchronized (this).
                        wait(500);

                        // Query the members in batches of 1000 ids and keep the banned or deleted ones
                        do {
                            List<String> list;
                            // The upper bound is clamped to the member count. With 2500 members
                            // and an offset of 2000, 3000 is past the end, so the batch is ids
                            // 2000 to 2500.
                            if (offset + 1000 < Integer.parseInt(MainActivity.membersCount))
                                list = Participants.participantIds.subList(offset, offset + 1000);
                            else
                                list = Participants.participantIds.subList(offset, Integer.parseInt(MainActivity.membersCount));

                            // Grows by the batch size on each pass. With 2500 members it reads
                            // 1000, 2000 and 2500.
                            processedCount = processedCount + list.size();

                            // user_ids is the batch joined with commas. fields=deactivated asks
                            // the server to add a "deactivated" value to accounts that have one.
                            VKRequest request = new VKRequest("users.get", VKParameters.from("access_token", MainActivity.accessToken, "user_ids", TextUtils.join(",", list), "fields", "deactivated"));
                            // The listener runs before this call returns, so the lists already
                            // hold this batch's matches when offset moves on.
                            request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse response) {
                                    super.onComplete(response);
                                    try {
                                        JSONObject resp = new JSONObject(response.json.toString());

                                        JSONArray items = resp.optJSONArray("response");

                                        for (int i = 0; i < items.length(); i++) {
                                            JSONObject user = items.getJSONObject(i);
                                            // optString returns an empty string when the field is
                                            // absent, so active accounts fail both checks. Only
                                            // "banned" and "deleted" are kept.
                                            if (Objects.equals(user.optString("deactivated"), "banned") || Objects.equals(user.optString("deactivated"), "deleted")) {

                                                HashMap<String, String> row = new HashMap<>();
                                                row.put("Name", user.optString("first_name") + " " + user.optString("last_name"));
                                                row.put("ID", user.optString("id"));
                                                userRows.add(row);
                                                // Added right after its row, so both lists keep one
                                                // index per user.
                                                userIds.add(user.optString("id"));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();

                                    }
                                }

                                // A failed batch is skipped without notice, and the loop goes on
                                // with the next offset.
                                @Override
                                public void onError(VKError error) {

                                }
                            });
                            // The offset advances by the full 1000 even after a short last batch.
                            // The loop condition then ends the loop: with 2500 members the offset
                            // goes from 2000 to 3000 and stops.
                            offset = offset + 1000;

                            // After the second batch of 2500 members this is 2000, and after the
                            // third it is 2500.
                            progressDialog.setProgress(processedCount);

                        } while (offset < Integer.parseInt(MainActivity.membersCount));

                        progressDialog.dismiss();

                        // Views may only be changed on the UI thread, so the count text, button
                        // and adapter are set there.
                        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                            // With no matches, a message replaces the count and the remove-all
                            // button is hidden.
                            if (userIds.size() > 0) {
                                countText.setText(getString(R.string.CountDogs) + " " + userIds.size());
                            } else {
                                countText.setText(getString(R.string.NoDogsGroup));
                                removeAllButton.setVisibility(View.INVISIBLE);
                            }
                            // The adapter wraps userRows itself, so later removals from that list
                            // show after notifyDataSetChanged.
                            adapter = new SimpleAdapter(getContext(), userRows, android.R.layout.simple_list_item_2, new String[]{"Name", "ID"}, new int[]{android.R.id.text1, android.R.id.text2});
                            listView.setAdapter(adapter);
                        });


                    }

                } catch (Exception e) {
                    // A toast needs the UI thread. The dialog's context is still there when the
                    // screen has already gone.
                    Context context = progressDialog.getContext();
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, context.getString(R.string.Error), Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                }

            }
        };
        loadThread.start();
    }

    private void removeAllDogs() {
        // removedCount and running are one-element arrays shared with RemoveAllDogsThread and
        // RemoveDogCallback. The callback raises removedCount on each success and sets running to
        // false on the first error, which stops the loop.
        int[] removedCount = new int[]{0};
        boolean[] running = new boolean[]{true};
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.removingAllDogs));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        // The maximum is the number of users found, which matches removedCount when every removal
        // succeeds.
        progressDialog.setMax(userIds.size());
        // The dialog cannot be cancelled by the user, so it stays until the thread dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();


        new RemoveAllDogsThread(this, running, removedCount, progressDialog).start();

    }

    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_deactivated_users, container, false);

        // Levels 4 and 5 lead to the start screen with keyAdminAndInternet 1; any other level
        // opens the list.
        int accessLevel = MainActivity.getAccessLevel();

        // Without a network connection, the start screen opens with keyAdminAndInternet 0. Nothing
        // is loaded and the views stay unbound.
        if(!MainActivity.isInternetAvailable(Objects.requireNonNull(getContext()))) {
            Bundle bundle = new Bundle();
            bundle.putInt("keyAdminAndInternet", 0);
            ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
        }

        else {


            if ((accessLevel == 5) || (accessLevel == 4)) {
                Bundle bundle = new Bundle();
                bundle.putInt("keyAdminAndInternet", 1);
                ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
            }
            else {


                listView = root.findViewById(R.id.listDogGroup);
                removeAllButton = root.findViewById(R.id.buttonDeletedAllDog);
                countText = root.findViewById(R.id.textViewAllCountDogs);


                // The views are bound before loading starts because the loading thread writes to
                // them when it finishes.
                loadDeactivatedUsers();


                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        // A new builder is made for each tap, so each dialog belongs to the row
                        // that was tapped.
                        removeDogDialog = new AlertDialog.Builder(root.getContext());
                        removeDogDialog.setMessage(getString(R.string.RemoveDog))
                                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The row and id are taken when the removal is confirmed. The
                                        // success handler removes these two, as another removal may
                                        // have moved them since.
                                        String userId = userIds.get(position);
                                        HashMap<String, String> userRow = userRows.get(position);
                                        VKRequest request = new VKRequest("groups.removeUser", VKParameters.from("access_token", MainActivity.accessToken, "group_id", MainActivity.groupId, "user_id", userIds.get(position)));
                                        // executeWithListener returns at once, and the listener
                                        // runs after the server answers.
                                        request.executeWithListener(new VKRequest.VKRequestListener() {
                                            @Override
                                            public void onComplete(VKResponse response) {
                                                super.onComplete(response);

                                                userRows.remove(userRow);
                                                userIds.remove(userId);
                                                adapter.notifyDataSetChanged();
                                                countText.setText(getString(R.string.CountDogs) + " " + userIds.size());
                                                // One removal lowers the stored count by one, for
                                                // example "2500" becomes "2499", which the subtitle
                                                // then shows.
                                                MainActivity.membersCount = String.valueOf(Integer.parseInt(MainActivity.membersCount) - 1);
                                                Objects.requireNonNull(Objects.requireNonNull(((MainActivity) Objects.requireNonNull(getActivity()))).getSupportActionBar())
                                                        .setSubtitle(Html.fromHtml("<font color=\"#FFFFFF\">" + getString(R.string.SubscribersCommunity) + " " + MainActivity.membersCount + "</font>"));
                                                Toast.makeText(getContext(), getString(R.string.TheDogRemoved), Toast.LENGTH_LONG).show();
                                            }

                                            @Override
                                            public void onError(VKError error) {
                                                super.onError(error);
                                                // On failure both lists stay unchanged, so the row
                                                // stays listed.
                                                Toast.makeText(getContext(), getString(R.string.Error), Toast.LENGTH_LONG).show();

                                            }
                                        });

                                    }
                                })
                                .setNegativeButton(getString(R.string.No), (dialog, which) -> {
                                })
                                .setCancelable(true)
                                .setOnCancelListener(dialog -> {
                                })
                                .show();


                    }
                });

                // Remove-all asks for confirmation first. Only the positive button starts
                // removeAllDogs.
                removeAllButton.setOnClickListener(view -> {
                    removeAllDialog = new AlertDialog.Builder(getContext());
                    removeAllDialog.setMessage(getString(R.string.YouSure))
                            .setPositiveButton(getString(R.string.Yes), (dialog, id) -> {
                                dialog.dismiss();
                                Toast.makeText(getContext(), getString(R.string.removing), Toast.LENGTH_SHORT).show();
                                removeAllDogs();
                            })
                            .setNegativeButton(getString(R.string.No), (dialog, id) -> {
                            })
                            .setCancelable(true)
                            .setOnCancelListener(dialog -> {
                            })
                            .show();
                });
            }
        }

        return root;
    }
}
