/*
 * Shows the signed-in VK account and the community it manages, and lets the user switch either,
 * toggle the dark theme, buy ad removal, open the community page or rate the app. onCreateView
 * first routes to StartOrNotFoundFragment when there is no connection or the access level is 4 or
 * 5; otherwise it fills names, photos and choice lists with two synchronous VK requests whose
 * results the dialog handlers share through one-element arrays and lists. Switching accounts goes
 * through onAccountSwitched, which swaps MainActivity's token and user id, rewrites the SDK token
 * preference through saveAccessToken and reloads communities and profile asynchronously.
 * ImageLoadTask loads each avatar off the main thread.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingFlowParams;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKStringJoiner;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
    /**
     * Nothing in this class changes these five fields, so buildAuthParams always writes expires_in
     * 0 and created 0 and leaves out secret, https_required and email.
     */
    private int expiresIn = 0;
    private long created = 0;
    private String secret = null;
    private boolean httpsRequired = false;
    private String email = null;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    /**
     * Passes the map from buildAuthParams to VKStringJoiner.joinParams and returns its result for saveAccessToken.
     */
    private String buildSignedParams() {
        return VKStringJoiner.joinParams(buildAuthParams());
    }

    /**
     * Takes the current token and user id from MainActivity at call time; scopes are joined with
     * commas, e.g. [wall, photos] becomes "wall,photos", and are left out when MainActivity.scopes
     * is null.
     */
    private Map<String, String> buildAuthParams() {
        final Map<String, String> params = new HashMap<>();
        params.put("access_token", MainActivity.accessToken);
        params.put("expires_in", "" + expiresIn);
        params.put("user_id", MainActivity.userId);
        params.put("created", "" + created);
        if (MainActivity.scopes != null) {
            params.put("scope", TextUtils.join(",", MainActivity.scopes));
        }
        if (secret != null) {
            params.put("secret", secret);
        }

        if (httpsRequired) {
            params.put("https_required", "1");
        }

        if (email != null) {
            params.put("email", email);
        }

        return params;
    }

    private void saveAccessToken() {
        // Must run after MainActivity.accessToken and userId hold the new account, since
        // buildAuthParams reads them when called; the joined string replaces whatever was stored
        // under that key in the default preferences.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VKUIHelper.getApplicationContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH", buildSignedParams());
        editor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // A missing connection is checked first and sends key 0; only with a connection do levels
        // 4 and 5 send key 1. In both cases the inflated but unfilled view is still returned.
        int accessLevel = MainActivity.getAccessLevel();
        // Проверка на наличие интернета
        if (!MainActivity.isInternetAvailable(Objects.requireNonNull(getContext()))) {
            Bundle bundle = new Bundle();
            bundle.putInt("keyAdminAndInternet", 0);
            ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
        } else {
            if (accessLevel == 5 || accessLevel == 4) {
                Bundle bundle = new Bundle();
                bundle.putInt("keyAdminAndInternet", 1);
                ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
            } else {
                TextView profileName = view.findViewById(R.id.textViewNameCurrentProfile);
                CircleImageView photoProfile = view.findViewById(R.id.imageViewCurrentProfile);
                Button buttonChangeProfile = view.findViewById(R.id.buttonChangeProfile);
                TextView groupName = view.findViewById(R.id.textViewNameCurrentGroup);
                CircleImageView photoGroup = view.findViewById(R.id.imageViewCurrentGroup);
                Button buttonChangeGroup = view.findViewById(R.id.buttonChangeGroup);
                Button buttonLeaveReview = view.findViewById(R.id.buttonLeaveReviewPM);
                Button buttonVkPage = view.findViewById(R.id.buttonTPSvk);
                Switch switchThemeApp = view.findViewById(R.id.switchChangeThemeApp);
                Button buttonRemoveAds = view.findViewById(R.id.buttonRemoveAds);
                // UserData holds NIGHT_MODE, LIST_ACCOUNTS, CURRENT_USER_ID, CURRENT_GROUP_ID and
                // each stored account's token keyed by its user id; this one editor is shared by
                // every handler below.
                SharedPreferences userData = Objects.requireNonNull(getActivity()).getSharedPreferences("UserData", Context.MODE_PRIVATE);
                SharedPreferences.Editor userDataEditor = userData.edit();
                //Получение информации из памяти телефона (ночная тема или нет)
                int nightMode = userData.getInt("NIGHT_MODE", AppCompatDelegate.MODE_NIGHT_NO);
                //Проверка на ночная тема или нет
                switchThemeApp.setChecked(nightMode == AppCompatDelegate.MODE_NIGHT_YES);
                //Ставим логотип
                if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                    ((ImageView) view.findViewById(R.id.imageViewLogoTPS)).setImageResource(R.drawable.ic_tps_dark);
                } else {
                    ((ImageView) view.findViewById(R.id.imageViewLogoTPS)).setImageResource(R.drawable.ic_tps_light);
                }
                //Изменение темы приложения светлая или тёмная
                switchThemeApp.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // The flag is set and the new mode saved before the activity is finished and
                    // restarted with its own intent, so the choice is stored before the restart.
                    MainActivity.themeChanged = true;
                    userDataEditor.putInt("NIGHT_MODE", isChecked ?
                            AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO).apply();
                    //Обновление страницы
                    Objects.requireNonNull(getActivity()).finish();
                    startActivity(Objects.requireNonNull(getActivity()).getIntent());
                    ((MainActivity) Objects.requireNonNull(getActivity())).bottomNavigation.setSelectedItemId(R.id.navigation_group);
                });
                // The button is shown only while MainActivity.adsRemoved is false.
                if (MainActivity.adsRemoved) {
                    buttonRemoveAds.setVisibility(View.GONE);
                } else {
                    buttonRemoveAds.setVisibility(View.VISIBLE);
                }
                //Покупка полной версии без рекламы
                buttonRemoveAds.setOnClickListener(v -> {
                    // The purchase flow uses the SKU details and billing client held statically by
                    // MainActivity.
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    builder.setSkuDetails(MainActivity.skuDetails);
                    BillingFlowParams params = builder.build();
                    MainActivity.billingClient.launchBillingFlow(getActivity(), params);
                });

                // An empty set means no stored accounts: accountIds and the names array are empty,
                // and users.get is sent with an empty user_ids.
                final Set<String> arrayAccounts = userData.getStringSet("LIST_ACCOUNTS", new HashSet<>());
                // The array fixes one order for the set, and that order becomes user_ids:
                // {"1","2"} gives "[1, 2]" and the regex strips the brackets to "1, 2".
                final String[] accountIds = arrayAccounts.toArray(new String[arrayAccounts.size()]);
                final String[] arrayAccountsFirstLastName = new String[arrayAccounts.size()];
                // One-element arrays let the lambdas and listeners below change the selected
                // index, which a captured plain local can't allow.
                final int[] choiceAccount = {0};
                // Получение имени и фамилии VK аккаунтов
                new VKRequest("users.get",
                        VKParameters.from("access_token", MainActivity.accessToken,
                                "user_ids", Arrays.toString(accountIds).replaceAll("[<\\[\\]>]", ""),
                                "fields", "photo_100")).executeSyncWithListener(new VKRequest.VKRequestListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onComplete(VKResponse response) {
                        // The request runs synchronously, so this finishes before the view is
                        // returned. Each name lands at its response index, and the entry whose id
                        // equals MainActivity.userId sets the preselected index, the avatar and
                        // the shown name.
                        super.onComplete(response);
                        try {
                            JSONArray jsonArray = response.json.getJSONArray("response");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                arrayAccountsFirstLastName[i] = jsonObject.getString("first_name") + " " + jsonObject.getString("last_name");
                                if (MainActivity.userId.equals(jsonObject.getString("id"))) {
                                    choiceAccount[0] = i;
                                    // Открываем и ставим фотографию VK
                                    new ImageLoadTask(photoProfile).execute(jsonObject.getString("photo_100"));
                                    profileName.setText(jsonObject.getString("first_name") + " " + jsonObject.getString("last_name"));
                                }
                            }
                        } catch (Exception e) {
                            // A parse failure stops the loop; names not yet filled stay null in
                            // the array the dialog lists.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                    }
                });
                final ArrayList<String> arrayListIdsGroups = new ArrayList<>();
                final ArrayList<String> arrayListGroupsTitle = new ArrayList<>();
                final int[] choiceCommunity = {0};
                // Получение списка VK сообществ
                new VKRequest("groups.get",
                        VKParameters.from("access_token", MainActivity.accessToken,
                                "extended", 1,
                                "filter", "moder",
                                "fields", "photo_100")).executeSyncWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        // Each moderated community's name and id are appended at the same index,
                        // so a dialog choice maps straight to its id; the entry matching
                        // MainActivity.groupId is preselected and shown.
                        super.onComplete(response);
                        try {
                            String publicGroups = new JSONObject(response.json.toString()).getString("response");
                            // optJSONArray gives null when items is missing; the length call then
                            // throws into the catch, leaving both lists empty.
                            JSONArray jsonArray = new JSONObject(publicGroups).optJSONArray("items");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                arrayListGroupsTitle.add(jsonObject.getString("name"));
                                arrayListIdsGroups.add(jsonObject.getString("id"));
                                if (MainActivity.groupId.equals(jsonObject.getString("id"))) {
                                    choiceCommunity[0] = i;
                                    // Ставим фотографию сообщества
                                    new ImageLoadTask(photoGroup).execute(jsonObject.getString("photo_100"));
                                    // Ставим название сообщества
                                    groupName.setText(jsonObject.getString("name"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                    }
                });
                buttonVkPage.setOnClickListener(v -> {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://community.example/page")));
                });
                // Ссылка на оценку приложения
                buttonLeaveReview.setOnClickListener(v -> {
                    String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        // The market scheme opens a store app; if no app handles it, the web store
                        // page for the same package opens instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                });
                // Изменение профиля по нажатию на кнопку
                buttonChangeProfile.setOnClickListener(v -> {
                    // The index at opening time lets the OK handler tell whether the choice
                    // actually changed.
                    final int beforeChoiceProfile = choiceAccount[0];
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(Objects.requireNonNull(
                            getContext()));
                    alertDialog.setTitle(getString(R.string.ChooseAccount));
                    // Not cancelable, so the dialog closes only through its buttons; tapping an
                    // item only updates choiceAccount[0], and nothing applies until OK.
                    alertDialog.setCancelable(false);
                    alertDialog.setSingleChoiceItems(arrayAccountsFirstLastName, choiceAccount[0], (dialog, which) -> choiceAccount[0] = which);
                    // The add button starts VKSdk.login with MainActivity's scopes.
                    alertDialog.setNegativeButton(getString(R.string.add), (dialog, which) -> {
                        // Авторизация в учетной записи VK
                        VKSdk.login(Objects.requireNonNull(getActivity()), MainActivity.scopes);
                    });
                    // The listener receives the same state that onAccountSwitched takes.
                    alertDialog.setPositiveButton(getString(R.string.ok), new ChoiceClickListener(this, beforeChoiceProfile, choiceAccount, accountIds, userData, userDataEditor, arrayListIdsGroups, arrayListGroupsTitle, choiceCommunity, photoGroup, groupName, photoProfile, profileName));
                    alertDialog.create().show();
                });
                // Изменение группы по нажатию на кнопку
                buttonChangeGroup.setOnClickListener(v -> {
                    // As with accounts, the index at opening is kept, item taps only update
                    // choiceCommunity[0], and the change applies on OK.
                    int beforeChoiceCommunity = choiceCommunity[0];
                    AlertDialog.Builder alertDialogGroup = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    alertDialogGroup.setTitle(getString(R.string.ChooseCommunity));
                    alertDialogGroup.setCancelable(false);
                    alertDialogGroup.setSingleChoiceItems(arrayListGroupsTitle.toArray(
                            new String[arrayListGroupsTitle.size()]),
                            choiceCommunity[0],
                            (dialog, which) -> choiceCommunity[0] = which);
                    alertDialogGroup.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        // Установка новых значений для сообществ и получения числа участников сообщества
                        // если сообщество отличается от прошлого изменения
                        if (beforeChoiceCommunity != choiceCommunity[0]) {
                            // Ставим название сообщества
                            groupName.setText(arrayListGroupsTitle.get(choiceCommunity[0]));
                            // Only a changed choice is applied: the id comes from the parallel
                            // list and is stored as CURRENT_GROUP_ID, groups.getById asks for
                            // members_count and photo_100 with GroupCountCallback given the photo
                            // view, and the action bar title becomes the HTML-escaped name in
                            // white.
                            MainActivity.groupId = arrayListIdsGroups.get(choiceCommunity[0]);
                            // Сохраняем в память телефона ID сообщества
                            userDataEditor.putString("CURRENT_GROUP_ID", MainActivity.groupId).apply();
                            // Загружаем фотографию сообщества
                            new VKRequest("groups.getById", VKParameters.from("access_token", MainActivity.accessToken,
                                    "group_id", MainActivity.groupId,
                                    "fields", "members_count,photo_100")).executeWithListener(new GroupCountCallback(this, photoGroup));
                            // Получение ActionBar из MainActivity
                            // Устанавливаем название для ActionBar
                            Objects.requireNonNull(((MainActivity) Objects
                                    .requireNonNull(getActivity()))
                                    .getSupportActionBar())
                                    .setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + TextUtils.htmlEncode(arrayListGroupsTitle.get(choiceCommunity[0])) + "</font>"));
                        }
                    });
                    alertDialogGroup.create().show();
                });
            }
        }
        return view;
    }

    /**
     * Does nothing when the chosen index equals the one at opening. Otherwise it logs out of the
     * SDK, sets userId to the chosen id and reads that account's token from UserData, falling back
     * to "0" when none is stored, puts CURRENT_USER_ID in the editor and saves the token for the
     * SDK. It then starts groups.get and users.get for the new account without waiting;
     * CommunityLoadCallback receives the shared lists, editor and group views.
     */
    public void onAccountSwitched(int beforeChoiceProfile, int[] choiceAccount, String[] accountIds, SharedPreferences userData, SharedPreferences.Editor userDataEditor, ArrayList<String> arrayListIdsGroups, ArrayList<String> arrayListGroupsTitle, int[] choiceCommunity, CircleImageView photoGroup, TextView groupName, CircleImageView photoProfile, TextView profileName, DialogInterface dialog, int which) {
        // Установка нового значения для выбранного аккаунта VK
        if (beforeChoiceProfile != choiceAccount[0]) {
            VKSdk.logout();
            // Устанавливаем новый ID VK аккаунта
            MainActivity.accessToken = userData.getString(MainActivity.userId = accountIds[choiceAccount[0]], "0");
            // Сохраняем в память ID VK аккаунта
            userDataEditor.putString("CURRENT_USER_ID", MainActivity.userId);
            // Сохраняем токен нового аккаунта для VK SDK
            saveAccessToken();
            // Загружаем сообщества нового аккаунта
            new VKRequest("groups.get",
                    VKParameters.from(
                            "access_token", MainActivity.accessToken,
                            "extended", 1,
                            "filter", "moder",
                            "fields", "members_count,photo_100")).executeWithListener
                    (new CommunityLoadCallback(
                            this,
                            arrayListIdsGroups, arrayListGroupsTitle, userDataEditor,
                            choiceCommunity, photoGroup, groupName));
            // The profile request uses the single new id, and UserProfileCallback is given the
            // avatar and name views.
            new VKRequest("users.get",
                    VKParameters.from("access_token", MainActivity.accessToken,
                            "user_ids", MainActivity.userId,
                            "fields", "photo_100")).executeWithListener(new UserProfileCallback(this, photoProfile, profileName));
        }
    }

    /**
     * Downloads one image URL on a background thread and decodes it; onPostExecute then puts the
     * result into the view on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        ImageLoadTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Only the first URL passed to execute is used.
            String urlDisplay = strings[0];
            Bitmap bitmap = null;
            try {
                // try-with-resources closes the stream even when decoding fails; any exception
                // leaves bitmap null, so onPostExecute clears the view's image.
                try (InputStream in = new URL(urlDisplay).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }
}
