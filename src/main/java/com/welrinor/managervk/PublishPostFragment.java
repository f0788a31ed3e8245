package com.welrinor.managervk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.photo.VKUploadImage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static fields outlive any single instance, so onCreateView resets the post state and rebinds the
 * views each time the dialog opens.
 */
public class PublishPostFragment extends DialogFragment {
    /**
     * timeButton and sendButton are static so that the static updateTimeButton can reach
     * timeButton without an instance. They point at the views of the most recently created dialog.
     */
    @SuppressLint("StaticFieldLeak")
    private static Button timeButton;
    @SuppressLint("StaticFieldLeak")
    private static ImageButton sendButton;
    /**
     * Holds the photos already uploaded, each with the id the server returned. photoAdapter wraps
     * this same list, so onCreateView has to replace both together; otherwise the photos shown
     * would differ from the photos posted.
     */
    private static ArrayList<BitmapItem> selectedPhotos = new ArrayList<>();
    static PhotoListAdapter photoAdapter = new PhotoListAdapter(selectedPhotos);
    /**
     * calendar and publishTime describe the scheduled time. A publishTime of 0 means publish now;
     * any other value is sent as publish_date. onCreateView resets both.
     */
    static Calendar calendar = Calendar.getInstance();
    static long publishTime = 0;
    /**
     * Both permissions are requested together by requestStoragePermission.
     */
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ProgressBar progressBar;
    private EditText messageEdit;
    /**
     * Id from the most recent successful upload; each photo also keeps its own id in its
     * BitmapItem.
     */
    private String lastPhotoId = "";
    /**
     * Parallel lists filled in the order of the groups.get response. Any reorder must move
     * groupNames, groupIds and groupSelected at the same index, as the source dialog's Save does.
     */
    private ArrayList<String> groupNames = new ArrayList<>(), groupIds = new ArrayList<>();
    /**
     * groupSelected runs parallel to groupIds and groupNames by index and has room for 1000 groups
     * until the group dialog replaces it. The postOptions order is from_group, mark_as_ads,
     * close_comments, signed, mute_notifications, matching the labels in postOptionLabels; only the
     * first is on by default.
     */
    private boolean[] groupSelected = new boolean[1000], postOptions = {true, false, false, false, false};
    /**
     * -1 while no source community is chosen, otherwise an index into groupNames; it becomes 0
     * once a community source is saved.
     */
    private int sourceGroupIndex = -1;
    private String sourceLink = "";

    /**
     * Expects the send handler to have confirmed at least one ticked group and some text or photo.
     * Counts the ticked groups, builds the attachments, shows a progress dialog that cannot be
     * cancelled, then posts from a new thread.
     */
    private void publishPost() {
        try {
            // Hides the soft keyboard. requireNonNull throws when there is no activity, and the
            // empty catch lets publishing go on anyway.
            Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
        }
        int countSelect = 0;
        // One-element arrays let the anonymous thread and listeners update these values, because
        // captured locals must be effectively final.
        int[] sendCount = {0};
        String[] postId = {""};
        // Counts only up to groupIds.size(), so the spare slots of groupSelected are ignored.
        for (int i = 0; i < groupIds.size(); ++i) {
            if (groupSelected[i]) {
                countSelect++;
            }
        }

        // With userId 5 and photo ids 11 and 12 this gives "photo5_11,photo5_12," including the
        // trailing comma. With no photos the string is empty.
        StringBuilder attach = new StringBuilder();
        for (int i = 0; i < selectedPhotos.size(); ++i) {
            attach.append("photo").append(MainActivity.userId).append("_").append(selectedPhotos.get(i).getPhotoId()).append(",");
        }
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.PublishPost));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        // The maximum is the number of ticked groups, while the progress shown later counts
        // successful posts only.
        progressDialog.setMax(countSelect);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // An effectively final copy so the thread can read the count.
        int finalCountSelect = countSelect;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // wait needs the monitor of the thread object it is called on, so the block
                    // synchronizes on this. wait(500) gives a half-second pause before the first
                    // request.
                    synchronized (this) {
                        wait(500);

                        for (int i = 0; i < groupIds.size(); ++i) {
                            // Stops once successes reach the number of ticked groups. sendCount
                            // grows only in onComplete, so a failed post never ends the loop early
                            // and the rest of the list is still tried.
                            if (sendCount[0] >= finalCountSelect) {
                                break;
                            }
                            if (groupSelected[i]) {
                                // A minus sign before the id addresses a community wall, so group
                                // 42 becomes "-42". The flags come from postOptions by index, in
                                // the order of postOptionLabels.
                                VKRequest request = new VKRequest("wall.post", VKParameters.from(
                                        "access_token", MainActivity.accessToken,
                                        "owner_id", "-" + groupIds.get(i),
                                        "mark_as_ads", postOptions[1] ? 1 : 0,
                                        "from_group", 1,
                                        "attachments", attach,
                                        "message", messageEdit.getText().toString(),
                                        "mute_notifications", postOptions[4] ? 1 : 0,
                                        "signed", postOptions[3] ? 1 : 0,
                                        "close_comments", postOptions[2] ? 1 : 0,
                                        "from_group", postOptions[0] ? 1 : 0
                                ));
                                // A non-zero publishTime turns the post into a scheduled one at
                                // that time.
                                if (publishTime != 0) {
                                    request.addExtraParameters(VKParameters.from("publish_date", publishTime));
                                }
                                if (sourceLink.length() != 0) {
                                    request.addExtraParameters(VKParameters.from("copyright", sourceLink));
                                }

                                // Runs synchronously, so postId and sendCount are already updated
                                // when the source lookup and the progress update below read them.
                                request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                                    @Override
                                    public void onComplete(VKResponse response) {
                                        super.onComplete(response);
                                        try {
                                            JSONObject res = new JSONObject(response.json.toString());
                                            // If parsing fails, postId keeps its earlier value
                                            // (empty for the first post), while sendCount still
                                            // goes up because the increment sits after the catch.
                                            postId[0] = String.valueOf(res.getJSONObject("response").getString("post_id"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        sendCount[0]++;
                                    }

                                    // A failed post leaves sendCount unchanged, so the final toast
                                    // shows fewer successes than groups, for example 2/3.
                                    @Override
                                    public void onError(com.vk.sdk.api.VKError error) {

                                    }
                                });

                                // Runs only when a source community was saved and is ticked. Saving
                                // a source community moves it to index 0. It looks up the screen
                                // name to build a link such as "vk.com/club?w=wall-42_7" for
                                // community 42 and post 7.
                                if (i == 0 && sourceGroupIndex == 0 && sourceLink.length() == 0) {
                                    // The id of the source community, which the source dialog's
                                    // Save moved to index 0 so it is posted first.
                                    String firstGroupId = groupIds.get(i);
                                    // Получение короткого имени паблика
                                    new VKRequest("groups.getById", VKParameters.from(
                                            "access_token", MainActivity.accessToken,
                                            "group_ids", firstGroupId,
                                            "fields", "screen_name")).executeSyncWithListener(new VKRequest.VKRequestListener() {
                                        @Override
                                        public void onComplete(VKResponse response) {
                                            super.onComplete(response);
                                            try {
                                                JSONObject objectJson = new JSONObject(response.json.toString());
                                                // The response array's first element describes the
                                                // requested community.
                                                JSONObject group = new JSONObject(objectJson.getJSONArray("response").get(0).toString());
                                                String shortNameGroup = group.getString("screen_name");
                                                sourceLink = "vk.com/" + shortNameGroup + "?w=wall-" + firstGroupId + "_" + postId[0];
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onError(com.vk.sdk.api.VKError error) {
                                            super.onError(error);
                                        }
                                    });
                                }

                                // Shows successes so far rather than attempts.
                                progressDialog.setProgress(sendCount[0]);
                            }
                        }
                        // Reached after the whole list has been walked, whatever the number of
                        // failures.
                        progressDialog.dismiss();
                        // UI updates are posted to the main thread. If the activity is gone,
                        // requireNonNull throws into the outer catch and no toast appears.
                        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                            // Reports successes over ticked groups, for example "… 3/3".
                            Toast.makeText(getContext(), getString(R.string.SuccSend) + " " + sendCount[0] + "/" + finalCountSelect, Toast.LENGTH_SHORT).show();
                            messageEdit.setText("");
                            // Clears the shared photo list so the next dialog starts empty even
                            // before onCreateView resets it.
                            selectedPhotos.clear();
                            Objects.requireNonNull(getDialog()).dismiss();
                            ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(GroupSettingsFragment.newInstance(), null, false);
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Shows "Now" while publishTime is 0, otherwise the calendar time. For 5 March 14:07 the
     * pattern gives "5 March в 14:07", with the month name in the default locale. timeButton must
     * already be bound by onCreateView.
     */
    static void updateTimeButton() {
        if (publishTime == 0) {
            timeButton.setText(R.string.Now);
        } else {
            @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("d MMMM в HH:mm");
            timeButton.setText(df.format(calendar.getTime()));
        }
    }

    /**
     * Requests both storage permissions with request code 1 only when write access is missing and
     * the system reports that no rationale should be shown. When access is already granted, or a
     * rationale is expected, it does nothing.
     */
    public static void requestStoragePermission(Activity activity) {
        // Проверка на доступ к памяти устройства
        boolean permissionMissing =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED;
        if (permissionMissing && !ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(
                    activity,
                    storagePermissions,
                    1);
        }
    }

    /**
     * Handles only RESULT_OK with data. Code 1 comes from the add-photo picker.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
            if (requestCode == 1) {
                // Hides send and shows the progress bar while uploads run; the upload callbacks
                // restore both.
                sendButton.setVisibility(View.INVISIBLE);
                Toast.makeText(getContext(), getString(R.string.UploadingPhotos), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.VISIBLE);
                // ClipData is present when the picker returns several images; a single image
                // arrives through getData instead.
                if (imageReturnedIntent.getClipData() != null) {
                    int countPhotos = imageReturnedIntent.getClipData().getItemCount();
                    // Keeps the total at 10. With 7 photos attached and 5 picked, only the first 3
                    // are processed and a warning toast is shown. Uploads still in flight are not
                    // yet in selectedPhotos.
                    if (selectedPhotos.size() + countPhotos > 10) {
                        countPhotos = 10 - selectedPhotos.size();
                        Toast.makeText(getActivity(), getString(R.string.MaxPic), Toast.LENGTH_LONG).show();
                    }

                    for (int i = 0; i < countPhotos; ++i) {
                        try {
                            final Uri imageUri = imageReturnedIntent.getClipData().getItemAt(i).getUri();
                            // Resolves the content Uri to a file path through the DATA column and
                            // decodes that file. A null cursor throws into the catch below, which
                            // shows an error toast.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(imageUri, filePathColumn, null, null, null);
                            String picturePath;
                            try {
                                cursor.moveToFirst();
                                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                picturePath = cursor.getString(columnIndex);
                            } finally {
                                cursor.close();
                            }
                            Bitmap selectedImage = BitmapFactory.decodeFile(picturePath);
                            // Загрузка фото
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(500);
                                        // Encodes the bitmap as JPEG at quality 0.9 and uploads it
                                        // for the user id parsed from MainActivity.userId.
                                        com.vk.sdk.api.VKApi.uploadWallPhotoRequest(new VKUploadImage(selectedImage,
                                                com.vk.sdk.api.photo.VKImageParameters.jpgImage(0.9f)), Long.parseLong(MainActivity.userId), 60479154)
                                                .executeWithListener(new VKRequest.VKRequestListener() {
                                                    @Override
                                                    public void onComplete(VKResponse response) {
                                                        super.onComplete(response);
                                                        try {
                                                            JSONObject objectJson = new JSONObject(response.json.toString());
                                                            // The response array's first element is the saved
                                                            // photo; its id is what the attachments string uses.
                                                            JSONObject photo = (JSONObject) objectJson.getJSONArray("response").get(0);
                                                            lastPhotoId = photo.getString("id");
                                                            selectedPhotos.add(new BitmapItem(selectedImage, lastPhotoId));
                                                            photoAdapter.notifyDataSetChanged();
                                                            // Each completed upload restores send and hides the
                                                            // bar, including the first of several, while the
                                                            // others may still be running.
                                                            sendButton.setVisibility(View.VISIBLE);
                                                            progressBar.setVisibility(View.GONE);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    // A failed upload adds nothing to the list; it only
                                                    // shows a toast and restores the controls.
                                                    @Override
                                                    public void onError(com.vk.sdk.api.VKError error) {
                                                        try {
                                                            Toast.makeText(getContext(), getString(R.string.ErrorLoadPic), Toast.LENGTH_SHORT).show();
                                                            sendButton.setVisibility(View.VISIBLE);
                                                            progressBar.setVisibility(View.GONE);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });

                                    } catch (Exception ex) {
                                        Toast.makeText(getContext(), getString(R.string.ErrorLoadPic), Toast.LENGTH_SHORT).show();
                                        ex.printStackTrace();
                                    }
                                }
                            };
                            thread.start();
                        } catch (Exception e) {
                            // Failure before the upload started, for example while resolving the
                            // path. The photo is skipped and the loop moves to the next one.
                            Toast.makeText(getContext(), getString(R.string.ErrorLoadPic), Toast.LENGTH_SHORT).show();
                            sendButton.setVisibility(View.VISIBLE);
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        // Single-image path: the same steps as above, but the upload starts
                        // without a separate thread.
                        final Uri imageUri = imageReturnedIntent.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(imageUri, filePathColumn, null, null, null);
                        String picturePath;
                        try {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                        Bitmap selectedImage = BitmapFactory.decodeFile(picturePath);
                        com.vk.sdk.api.VKApi.uploadWallPhotoRequest(new VKUploadImage(selectedImage,
                                com.vk.sdk.api.photo.VKImageParameters.jpgImage(0.9f)), Long.parseLong(MainActivity.userId), 60479154)
                                .executeWithListener(new VKRequest.VKRequestListener() {
                                    @Override
                                    public void onComplete(VKResponse response) {
                                        super.onComplete(response);
                                        try {
                                            // requireNonNull throws once the fragment has no
                                            // dialog, so the catch skips adding a photo that
                                            // finished after the window closed.
                                            Objects.requireNonNull(getDialog()).isShowing();
                                            JSONObject objectJson = new JSONObject(response.json.toString());
                                            JSONObject photo = (JSONObject) objectJson.getJSONArray("response").get(0);
                                            lastPhotoId = photo.getString("id");
                                            selectedPhotos.add(new BitmapItem(selectedImage, lastPhotoId));
                                            photoAdapter.notifyDataSetChanged();
                                            sendButton.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(com.vk.sdk.api.VKError error) {
                                        try {
                                            Toast.makeText(getContext(), getString(R.string.ErrorLoadPic), Toast.LENGTH_SHORT).show();
                                            sendButton.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        Toast.makeText(getContext(), getString(R.string.ErrorLoadPic), Toast.LENGTH_SHORT).show();
                        sendButton.setVisibility(View.VISIBLE);
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == 2) {
                Uri selectedImage = imageReturnedIntent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = Objects.requireNonNull(getActivity()).getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
            } else if (requestCode == 3) {
                Uri selectedImage = imageReturnedIntent.getData();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the full-screen dialog theme before the dialog is created; onStart also
        // stretches its window.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyleNewPost);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_new_post_group, container, false);
        // Resets the statics left over from an earlier dialog; without this, its photos and
        // scheduled time would reappear.
        selectedPhotos = new ArrayList<>();
        photoAdapter = new PhotoListAdapter(selectedPhotos);
        calendar = Calendar.getInstance();
        publishTime = 0;
        // The label order must match the postOptions indices, because the settings dialog maps the
        // checked items by position.
        String[] postOptionLabels = {getString(R.string.FromGroup), getString(R.string.AdvertisingPost), getString(R.string.offComments), getString(R.string.signpost), getString(R.string.MuteNotificationPost)};

        RecyclerView list = view.findViewById(R.id.recycleViewAddedPhotos);
        ImageButton settingsButton = view.findViewById(R.id.butSettingsPost);
        ImageButton addPhoto = view.findViewById(R.id.butAddImgPost);
        ImageButton closeWindow = view.findViewById(R.id.fullscreen_dialog_close);
        ImageButton groupSelectButton = view.findViewById(R.id.buttonSelectListGroups);
        progressBar = view.findViewById(R.id.progressBarLoadPhotosPost);
        timeButton = view.findViewById(R.id.butTimePost);
        sendButton = view.findViewById(R.id.buttonPostVk);
        messageEdit = view.findViewById(R.id.editTextPostVk);

        progressBar.setVisibility(View.GONE);
        list.setAdapter(photoAdapter);

        // Asks for storage access each time the dialog opens while it is still missing.
        requestStoragePermission(getActivity());
        // Shows "Now", since publishTime was just reset to 0.
        updateTimeButton();

        // Получение списка групп, у которых пользователь является модератором
        new VKRequest("groups.get", VKParameters.from(
                "access_token", MainActivity.accessToken,
        "extended", 1,
                "filter", "advertiser,moder"
        )).executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // The response object holds an items array. Each item adds its name and id,
                    // and the group whose id equals MainActivity.groupId starts out ticked. A
                    // missing items array, or more than 1000 items, throws into the catch and
                    // leaves the list as filled so far.
                    JSONObject objectJson = new JSONObject(response.json.toString());
                    JSONObject groups = new JSONObject(objectJson.getString("response"));
                    JSONArray items = groups.optJSONArray("items");

                    for(int i = 0; i < items.length(); ++i) {
                        JSONObject group = items.getJSONObject(i);
                        groupNames.add(group.getString("name"));
                        groupIds.add(group.getString("id"));
                        groupSelected[i] = MainActivity.groupId.equals(group.getString("id"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Добавление изображения в пост
        addPhoto.setOnClickListener(v -> {
            // Limits the picker to when fewer than 10 photos are attached; onActivityResult trims
            // a multi-pick to the same limit.
            if (selectedPhotos.size() < 10) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                pickPhoto.setType("image/*");
                // Lets the picker return several images as ClipData.
                pickPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // Request code 1 selects the photo branch in onActivityResult.
                startActivityForResult(Intent.createChooser(pickPhoto, getString(R.string.AddPicture)), 1);
            } else {
                Toast.makeText(getActivity(), getString(R.string.MaxPic), Toast.LENGTH_LONG).show();
            }
        });

        // Указать источник поста
        view.findViewById(R.id.butSourcePost).setOnClickListener(v -> {
            // A new source dialog is built on each click and filled from sourceLink and
            // sourceGroupIndex.
            Dialog dialog = new Dialog(Objects.requireNonNull(getContext()));
            dialog.setContentView(R.layout.dialog_source_post);

            CheckBox checkboxLink = dialog.findViewById(R.id.checkBoxLinkSourcePost);
            CheckBox checkboxGroup = dialog.findViewById(R.id.checkBoxCommunitySourcePost);
            EditText linkText = dialog.findViewById(R.id.editTextLinkSourcePost);
            Button butGroup = dialog.findViewById(R.id.butCommunitySourcePost);
            TextView textViewSelectedGroup = dialog.findViewById(R.id.textViewCommunitySourcePost);

            // Each field is enabled only while its checkbox is ticked, and the two listeners
            // untick the other box, so at most one source kind is active.
            linkText.setEnabled(false);
            butGroup.setEnabled(false);

            checkboxLink.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    linkText.setEnabled(true);
                    checkboxGroup.setChecked(false);
                } else {
                    linkText.setEnabled(false);
                }
            });

            checkboxGroup.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    butGroup.setEnabled(true);
                    checkboxLink.setChecked(false);
                } else {
                    butGroup.setEnabled(false);
                }
            });

            butGroup.setOnClickListener(v1 -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                // Список для выбора
                builder.setSingleChoiceItems(groupNames.toArray(new String[0]), 0, null);
                // Кнопка отмены
                builder.setNegativeButton(getString(R.string.cancel), (choiceDialog, id) -> choiceDialog.cancel());
                // Кнопка сохранения
                builder.setPositiveButton(R.string.save, (choiceDialog, id) -> {
                    choiceDialog.dismiss();
                    // The index is stored at once, before the outer Save decides whether to keep
                    // it.
                    sourceGroupIndex = ((AlertDialog) choiceDialog).getListView().getCheckedItemPosition();
                    textViewSelectedGroup.setText(getString(R.string.PointOutSourceCommunity) + ": " + groupNames.get(sourceGroupIndex));
                });
                builder.show();
            });

            // Restores the last choice. A saved community is at index 0; one picked but not saved
            // keeps its own index until the swap on Save.
            if (sourceLink.length() != 0) {
                checkboxLink.setChecked(true);
                linkText.setText(sourceLink);
            } else {
                if (sourceGroupIndex != -1) {
                    checkboxGroup.setChecked(true);
                    textViewSelectedGroup.setText(getString(R.string.PointOutSourceCommunity) + ": " + groupNames.get(sourceGroupIndex));
                }
            }

            View cancelBut = dialog.findViewById(R.id.cancelDialogSourcePost);
            cancelBut.setOnClickListener(view12 -> dialog.dismiss());

            View saveBut = dialog.findViewById(R.id.saveDialogSourcePost);
            saveBut.setOnClickListener(view1 -> {
                if (checkboxLink.isChecked()) {
                    // A link that does not match Patterns.WEB_URL shows a toast and returns,
                    // leaving the dialog open with nothing saved.
                    if (! Patterns.WEB_URL.matcher(linkText.getText().toString()).matches()) {
                        Toast.makeText(getActivity(), getString(R.string.InvalidURLSourcePost), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sourceLink = linkText.getText().toString();
                } else {
                    // Choosing anything other than a link clears any saved link.
                    sourceLink = "";
                    if (checkboxGroup.isChecked() && sourceGroupIndex != -1) {
                        // groupSelected is an array and Collections.swap needs a list, so the
                        // ticks are copied out, swapped like the two lists, then copied back. For
                        // groups A, B, C and index 2, the order becomes C, B, A and C's tick moves
                        // to index 0.
                        ArrayList<Boolean> groupSelect = new ArrayList<>();
                        for (int i = 0; i < groupIds.size(); ++i) {
                            groupSelect.add(groupSelected[i]);
                        }

                        Collections.swap(groupNames, sourceGroupIndex, 0);
                        Collections.swap(groupIds, sourceGroupIndex, 0);
                        Collections.swap(groupSelect, sourceGroupIndex, 0);
                        for (int i = 0; i < groupIds.size(); ++i) {
                            groupSelected[i] = groupSelect.get(i);
                        }
                        sourceGroupIndex = 0;
                    } else {
                        // Neither box ticked clears the community source as well.
                        sourceGroupIndex = -1;
                    }
                }
                dialog.dismiss();
            });

            dialog.show();
        });

        // Настройка параметров публикации поста
        settingsButton.setOnClickListener(v -> {
            // The dialog edits a copy, so Cancel leaves postOptions unchanged and Save copies the
            // edits back.
            boolean[] clonePostOptions = Arrays.copyOf(postOptions, 5);
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            builder.setMultiChoiceItems(postOptionLabels, clonePostOptions, (dialog, which, isChecked) -> clonePostOptions[which] = isChecked);
            // Add the buttons
            builder.setPositiveButton(getString(R.string.save), (dialog, id) -> postOptions = Arrays.copyOf(clonePostOptions, 5));
            builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            builder.create().show();
        });

        // Кнопка закрытия поста
        closeWindow.setOnClickListener(v -> dismiss());

        // Запуск установки времени публикации
        timeButton.setOnClickListener(v -> {
            // Opens the date-time picker on a new transaction of the activity's fragment manager.
            PostDateTimeFragment dateDialog = new PostDateTimeFragment();
            dateDialog.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction(), "DialogDateTimePost");
        });

        // Опубликовать пост
        sendButton.setOnClickListener(v -> {
            // Counts ticked groups the same way publishPost does.
            int countSelect = 0;
            for (int i = 0; i < groupIds.size(); ++i) {
                if (groupSelected[i]) {
                    countSelect++;
                }
            }
            if (countSelect == 0) {
                // Проверка, указаны ли группы
                Toast.makeText(getContext(), getString(R.string.ChooseCommunityForPublish), Toast.LENGTH_LONG).show();
            } else {
                // Photos still uploading are not in selectedPhotos yet, so they do not count as
                // content here.
                if (messageEdit.getText().length() == 0 && selectedPhotos.size() == 0) {
                    // проверка, указан ли текст или изображение
                    Toast.makeText(getContext(), getString(R.string.AddTextOrPic), Toast.LENGTH_LONG).show();
                } else {
                    publishPost();
                }
            }
        });

        // Список выбора групп, в которые будет опубликован пост
        groupSelectButton.setOnClickListener(v -> {
            // The copy is as long as the group list. Save replaces groupSelected with an array of
            // that length, so the spare slots of the original 1000 are dropped.
            boolean[] cloneGroupSelected = Arrays.copyOf(groupSelected, groupNames.size());
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            builder.setTitle(getString(R.string.PostSeveralGroups));
            builder.setMultiChoiceItems(groupNames.toArray(new String[0]), cloneGroupSelected, (dialog, which, isChecked) -> cloneGroupSelected[which] = isChecked);
            // Add the buttons
            builder.setPositiveButton(getString(R.string.save), (dialog, id) -> groupSelected = Arrays.copyOf(cloneGroupSelected, groupNames.size()));
            builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.cancel());
            builder.create().show();
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog can be null, and then no window is resized.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to fill the screen in both directions.
            Objects.requireNonNull(dialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
}
