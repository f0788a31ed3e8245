/*
 * Dialog for managing the participant chosen in ParticipantsAdapter, read from the static
 * Participants.selectedId and selectedName. onCreateView picks one of three set-ups from the
 * connection state and MainActivity.getAccessLevel(). Without internet, or at levels 4 and 5, it
 * routes to StartOrNotFoundFragment with a key telling which case applies. At levels 1 and 2 it
 * shows only a centered delete button. At any other level it asks VK for the group's managers to
 * preselect the participant's role, and wires a delete button and a save button that send
 * groups.removeUser and groups.editManager through VKRequest.
 */
package com.welrinor.managervk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParticipantManageFragment extends DialogFragment {

    /**
     * Overwritten only when the participant's id is found in the managers answer, so a regular
     * participant keeps "default".
     */
    private String currentRole = "default"; //default, moderator, editor, administrator, creator
    /**
     * Set by the save button from the spinner position. An empty value means groups.editManager is
     * sent without a role parameter.
     */
    private String newRole = "";
    /**
     * Bound only on the full-access path. The level 1 and 2 path uses local variables with the
     * same names, so these fields stay null there.
     */
    private Button saveButton, deleteButton;
    private Spinner roleSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Указываем разметку
        View view = inflater.inflate(R.layout.fragment_dialog_participants_group_manage, container, false);

        int adminLevel = MainActivity.getAccessLevel();
        //Без интернета или без доступа к группе переходим в StartOrNotFoundFragment, при уровнях 1 и 2 можно только удалить участника
        if (adminLevel == 5 || adminLevel == 4 || adminLevel == 1 || adminLevel == 2 || !MainActivity.isInternetAvailable(Objects.requireNonNull(getContext()))) {
            if (!MainActivity.isInternetAvailable(Objects.requireNonNull(getContext()))) {
                Bundle bundle = new Bundle();
                // Key 0 tells StartOrNotFoundFragment that the connection is missing. Key 1, set
                // further down, marks access levels 4 and 5.
                bundle.putInt("keyAdminAndInternet", 0);
                ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
            } else if (adminLevel == 1 || adminLevel == 2){
                TextView nameParticipantView = view.findViewById(R.id.textViewNameParticipant);
                nameParticipantView.setText(Participants.selectedName);
                Spinner roleSpinner = view.findViewById(R.id.spinnerManageParticipantGroup);
                TextView roleTextView = view.findViewById(R.id.textViewManageParticipantGroup);
                Button buttonSave = view.findViewById(R.id.buttonSaveParticipantGroup);
                // Only removal is allowed at these levels, so the role label, the spinner and the
                // save button are hidden.
                roleSpinner.setVisibility(View.GONE);
                roleTextView.setVisibility(View.GONE);
                buttonSave.setVisibility(View.GONE);
                ConstraintLayout layout = view.findViewById(R.id.constraintLayoutManageUser);
                ConstraintSet set = new ConstraintSet();
                set.clone(layout);
                // Both horizontal constraints of the delete button are cleared and tied to the
                // parent's start and end with a margin of 24 each, which centers it once the save
                // button is gone.
                set.clear(R.id.buttonDeleteParticipantGroup, ConstraintSet.END);
                set.clear(R.id.buttonDeleteParticipantGroup, ConstraintSet.START);
                set.connect(R.id.buttonDeleteParticipantGroup, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 24);
                set.connect(R.id.buttonDeleteParticipantGroup, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 24);
                set.applyTo(layout);
                //Кнопка удалить пользователя
                Button deleteButton = view.findViewById(R.id.buttonDeleteParticipantGroup);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletion waits for a Yes in a confirmation dialog. No and cancel have
                        // empty handlers, so they only close it.
                        new AlertDialog.Builder(v.getContext())
                                .setMessage(getString(R.string.AnswerUserDelete))
                                .setPositiveButton(getString(R.string.Yes), (dialog, which) -> {
                                    // Same request and result handling as DeleteUserCallback: on
                                    // success the id leaves the local list and the subscriber
                                    // count in the title drops by one, e.g. "120" becomes "119".
                                    // The activity is kept, as the dialog may be closed before
                                    // the answer comes.
                                    MainActivity activity = (MainActivity) requireActivity();
                                    // The token, group id and user id are read from the static
                                    // fields when Yes is tapped, not when the dialog was opened.
                                    VKRequest request = new VKRequest("groups.removeUser", VKParameters.from("access_token", MainActivity.accessToken, "group_id", MainActivity.groupId, "user_id", Participants.selectedId));
                                    request.executeWithListener(new VKRequest.VKRequestListener() {
                                        @Override
                                        public void onComplete(VKResponse response) {
                                            super.onComplete(response);
                                            Toast.makeText(activity, activity.getString(R.string.UserDeleted), Toast.LENGTH_SHORT).show();
                                            Participants.participantIds.remove(Participants.selectedId);
                                            MainActivity.membersCount = String.valueOf(Integer.parseInt(MainActivity.membersCount) - 1);
                                            Objects.requireNonNull(activity.getSupportActionBar()).setSubtitle(Html.fromHtml("<font color=\"#FFFFFF\">" + activity.getString(R.string.SubscribersCommunity) + " " + MainActivity.membersCount + "</font>"));
                                            dismiss();
                                        }
                                        @Override
                                        public void onError(VKError error) {
                                            super.onError(error);
                                            Toast.makeText(activity, activity.getString(R.string.Error), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                })
                                .setNegativeButton(getString(R.string.No), (dialog, which) -> {

                                })
                                .setCancelable(true)
                                .setOnCancelListener(dialog -> {

                                })
                                .show();
                    }
                });
            } else {
                // With a connection and a level that is neither 1 nor 2, only levels 4 and 5 reach
                // this point.
                Bundle bundle = new Bundle();
                bundle.putInt("keyAdminAndInternet", 1);
                ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
            }
        } else {
            // On this path the views go into fields, so the managers callback and both click
            // listeners share the same spinner and buttons.
            deleteButton = view.findViewById(R.id.buttonDeleteParticipantGroup);
            saveButton = view.findViewById(R.id.buttonSaveParticipantGroup);
            roleSpinner = view.findViewById(R.id.spinnerManageParticipantGroup);
            TextView nameParticipantView = view.findViewById(R.id.textViewNameParticipant);
            nameParticipantView.setText(Participants.selectedName);
            // With filter "managers" only managers come back, so a regular participant is never
            // matched and keeps position 0.
            VKRequest managersRequest = new VKRequest("groups.getMembers", VKParameters.from("group_id", MainActivity.groupId, "access_token", MainActivity.accessToken, "filter", "managers"));
            //Получаем список руководителей сообщества с их ролями
            managersRequest.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);
                    try {
                        // The answer's JSON is parsed again from its string form to reach
                        // response.items, where each element carries an id and a role.
                        JSONObject responseObject = new JSONObject(response.json.toString()).getJSONObject("response");
                        JSONArray items = responseObject.getJSONArray("items");
                        // manageList2 positions match the save switch: 0 no role, 1 moderator, 2
                        // editor, 3 administrator. The adapter is set and reset to 0 before the
                        // search, so an id that is not found leaves the first entry selected.
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(view.getContext(), R.array.manageList2, android.R.layout.simple_spinner_item);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        roleSpinner.setAdapter(adapter);
                        roleSpinner.setSelection(0);
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject element = items.getJSONObject(i);
                            try {
                                // selectedId is a string. If it is not numeric, parseLong throws,
                                // the inner catch shows one error toast for that element and the
                                // loop goes on. With five managers, that gives five toasts.
                                if (element.getLong("id") == Long.parseLong(Participants.selectedId)) {
                                    currentRole = element.getString("role");
                                    //Проверяем роль и ставим ее в спиннер
                                    switch (currentRole) {
                                        // A creator cannot be edited or removed here. The spinner
                                        // switches to manageList with its position 4 selected and
                                        // is disabled, and both buttons are hidden.
                                        case "creator":
                                            ArrayAdapter<CharSequence> creatorAdapter = ArrayAdapter.createFromResource(view.getContext(), R.array.manageList, android.R.layout.simple_spinner_item);
                                            creatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                            roleSpinner.setAdapter(creatorAdapter);
                                            roleSpinner.setSelection(4);
                                            deleteButton.setVisibility(View.GONE);
                                            saveButton.setVisibility(View.GONE);
                                            roleSpinner.setEnabled(false);
                                            ConstraintLayout layout = view.findViewById(R.id.constraintLayoutManageUser);
                                            ConstraintSet set = new ConstraintSet();
                                            set.clone(layout);
                                            // The spinner's bottom constraint is replaced by one
                                            // to the parent's bottom with a margin of 32 while the
                                            // buttons are hidden.
                                            set.clear(R.id.spinnerManageParticipantGroup, ConstraintSet.BOTTOM);
                                            set.connect(R.id.spinnerManageParticipantGroup, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 32);
                                            set.applyTo(layout);
                                            break;
                                        case "administrator":
                                            roleSpinner.setSelection(3);
                                            break;
                                        case "editor":
                                            roleSpinner.setSelection(2);
                                            break;
                                        case "moderator":
                                            roleSpinner.setSelection(1);
                                            break;
                                        default:
                                            roleSpinner.setSelection(0);
                                            break;
                                    }
                                    // Ends the loop at the first element whose id matches, so
                                    // later elements are not read.
                                    break;
                                }
                            } catch (Exception e) {
                                Toast.makeText(getContext(), getString(R.string.Error), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // A missing response or items field ends up here before any adapter is
                        // set, which leaves the spinner empty. Nothing is shown to the user, only
                        // a printed stack trace.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VKError error) {
                    // A failed managers request shows a toast and sets no adapter, so the spinner
                    // stays empty, while the delete and save buttons remain wired.
                    Toast.makeText(getContext(), getString(R.string.Error), Toast.LENGTH_SHORT).show();
                }
            });
            //Кнопка удалить пользователя
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same confirmation as on the level 1 and 2 path, but the result is handled by
                    // DeleteUserCallback instead of an inline listener.
                    new AlertDialog.Builder(v.getContext())
                            .setMessage(getString(R.string.AnswerUserDelete))
                            .setPositiveButton(getString(R.string.Yes), (dialog, which) -> {
                                VKRequest request = new VKRequest("groups.removeUser", VKParameters.from("access_token", MainActivity.accessToken, "group_id", MainActivity.groupId, "user_id", Participants.selectedId));
                                // DeleteUserCallback keeps this fragment so it can show toasts,
                                // update the title and call dismiss() when the request finishes.
                                request.executeWithListener(new DeleteUserCallback(ParticipantManageFragment.this));
                            })
                            .setNegativeButton(getString(R.string.No), (dialog, which) -> {

                            })
                            .setCancelable(true)
                            .setOnCancelListener(dialog -> {

                            })
                            .show();
                }
            });
            //Кнопка сохранить изменения
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For an ArrayAdapter the item id equals the position, so picking position 2
                    // gives newRole "editor" and the request carries role=editor. Position 0, and
                    // any other value, fall to the empty role.
                    switch ((int) roleSpinner.getSelectedItemId()) {
                        case 3:
                            newRole = "administrator";
                            break;
                        case 2:
                            newRole = "editor";
                            break;
                        case 1:
                            newRole = "moderator";
                            break;
                        default:
                            newRole = "";
                    }
                    // Without newRole the request holds only the token, group id and user id. This
                    // is what selecting position 0 sends.
                    VKRequest request = new VKRequest("groups.editManager", VKParameters.from("access_token", MainActivity.accessToken, "group_id", MainActivity.groupId, "user_id", Participants.selectedId));
                    if (newRole.length() > 0)  request.addExtraParameters(VKParameters.from("role", newRole));
                    // The toasts use the activity, as the dialog may be closed before the answer.
                    Context context = requireActivity();
                    request.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            Toast.makeText(context, context.getString(R.string.SuccSave), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            Toast.makeText(context, context.getString(R.string.Error), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog. Otherwise its window
        // is sized to wrap its content on every start.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow()).setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
