/*
 * Sets the app up at start: it applies the kept night mode, starts VK and Play Billing, and then
 * either restores the kept account or shows the start screen. The account, token and community
 * live in static fields that the screens read directly, and getAccessLevel refreshes groupId,
 * membersCount and the access level from groups.get. Control runs from onCreate or a finished VK
 * sign-in into openCommunity, then into the bottom navigation listener, which swaps the screen in
 * R.id.container through showFragment. Billing runs alongside this and only sets adsRemoved and
 * skuDetails.
 */
package com.welrinor.managervk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: signs in to VK, keeps the accounts in the "UserData" preferences, picks the current
 * community and switches between the five screens from the bottom navigation.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Product id of the only in-app purchase, used both for the price query and to recognise an
     * owned purchase.
     */
    static final String SKU_REMOVE_ADS = "remove_ads";
    /**
     * accessToken, userId and groupId are static so every screen reads the current account and
     * community without a reference to the activity; they stay null until restored or signed in.
     */
    static String accessToken;
    static String userId;
    static String groupId;
    /**
     * Text of the current community's members_count, kept as "0" until getAccessLevel finds that
     * community.
     */
    static String membersCount = "0";
    static String[] scopes = {VKScope.GROUPS, VKScope.WALL, VKScope.PHOTOS, VKScope.STATS, VKScope.OFFLINE};
    static boolean themeChanged = false;
    static boolean adsRemoved = false;
    /**
     * Null until the price query returns the remove_ads product, and it stays null if billing
     * never connects.
     */
    static SkuDetails skuDetails;
    static BillingClient billingClient;
    /**
     * 1 moderator (read only), 2 editor, 3 administrator or creator, 4 no community managed,
     * 5 the kept community is no longer managed.
     */
    private static int accessLevel = 4;
    BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences userData = getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // Night mode is applied before super.onCreate so the activity is built in that mode from
        // the start.
        AppCompatDelegate.setDefaultNightMode(userData.getInt("NIGHT_MODE", AppCompatDelegate.MODE_NIGHT_NO));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        VKSdk.customInitialize(getApplicationContext(), getResources().getInteger(R.integer.com_vk_sdk_AppId), "5.131");
        bottomNavigation = findViewById(R.id.nav_view);
        // Each tab replaces the screen without the back stack, so Back from any tab leaves the
        // activity, and each tab makes the action bar and this bar visible again.
        bottomNavigation.setOnItemSelectedListener(item -> {
            Objects.requireNonNull(getSupportActionBar()).show();
            bottomNavigation.setVisibility(View.VISIBLE);
            int id = item.getItemId();
            if (id == R.id.navigation_participants) {
                showFragment(Participants.newInstance(), null, false);
            } else if (id == R.id.navigation_statistics) {
                showFragment(GroupStatisticsFragment.newInstance(), null, false);
            } else if (id == R.id.navigation_deactivated) {
                // The deactivated members are looked for among the current community's member ids.
                Participants.loadMembers();
                showFragment(DeactivatedUsersFragment.newInstance(), null, false);
            } else if (id == R.id.navigation_profile) {
                showFragment(ProfileFragment.newInstance(), null, false);
            } else {
                showFragment(GroupSettingsFragment.newInstance(), null, false);
            }
            return true;
        });
        setupBilling();
        // CURRENT_USER_ID is absent before the first sign-in; otherwise the token is read from the
        // key equal to the user id, which is where onActivityResult stores it.
        userId = userData.getString("CURRENT_USER_ID", null);
        if (userId == null) {
            showFragment(StartOrNotFoundFragment.newInstance(), null, false);
        } else {
            accessToken = userData.getString(userId, null);
            groupId = userData.getString("CURRENT_GROUP_ID", null);
            openCommunity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false for results that are not a VK sign-in, and only
        // those reach super; a failed or cancelled sign-in ends in the empty onError and changes
        // nothing.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                // A new account becomes the current one, with its own first community.
                userId = token.userId;
                accessToken = token.accessToken;
                groupId = null;
                SharedPreferences userData = getSharedPreferences("UserData", Context.MODE_PRIVATE);
                // The set from getStringSet is copied before adding, since Android forbids
                // changing that instance; adding an id already listed leaves the set as it was.
                Set<String> accounts = new HashSet<>(userData.getStringSet("LIST_ACCOUNTS", new HashSet<>()));
                accounts.add(userId);
                userData.edit().putStringSet("LIST_ACCOUNTS", accounts).putString(userId, accessToken)
                        .putString("CURRENT_USER_ID", userId).apply();
                openCommunity();
            }

            @Override
            public void onError(VKError error) {
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Picks the current community (the kept one, or else the first managed one) and opens its
     * settings screen.
     */
    private void openCommunity() {
        // getAccessLevel blocks until groups.get answers and may fill groupId; if the account
        // manages nothing, groupId stays null and no community is kept.
        getAccessLevel();
        if (groupId != null) {
            getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString("CURRENT_GROUP_ID", groupId).apply();
        }
        // The group tab is handled by the navigation listener's last branch.
        bottomNavigation.setSelectedItemId(R.id.navigation_group);
    }

    /**
     * Reads the communities the user manages, and with them the access level and the members count
     * of the current one; with no current community yet, the first becomes current.
     */
    static int getAccessLevel() {
        // Reset first, so an empty list or a failed request, which this listener has no onError
        // for, ends at 4.
        accessLevel = 4;
        new VKRequest("groups.get", VKParameters.from("access_token", accessToken, "extended", 1,
                "filter", "moder", "fields", "members_count")).executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                JSONArray items = response.json.optJSONObject("response").optJSONArray("items");
                // Every non-matching community sets 5 and a later match overwrites it. For
                // example, with items A (level 2) then B (level 3) and groupId B, A sets 5, then B
                // sets 3 and returns; if B is absent the call ends at 5.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject group = items.optJSONObject(i);
                    if (groupId == null) {
                        groupId = group.optString("id");
                    }
                    if (groupId.equals(group.optString("id"))) {
                        accessLevel = group.optInt("admin_level");
                        membersCount = group.optString("members_count");
                        return;
                    }
                    accessLevel = 5;
                }
            }
        });
        // executeSyncWithListener has already run the listener before this line, so the value
        // returned is the one just set.
        return accessLevel;
    }

    static boolean isInternetAvailable(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return network != null && network.isConnected();
    }

    void showFragment(Fragment fragment, Bundle args, boolean addToBackStack) {
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss does not throw when the state is already saved, at the price
        // that such a switch can be lost when the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    private void setupBilling() {
        // The billing library's builder requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                // Owned purchases go through onPurchasesUpdated too, so a purchase made earlier
                // sets adsRemoved at start just like a new one.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, MainActivity.this::onPurchasesUpdated);
                billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP)
                        .setSkusList(Collections.singletonList(SKU_REMOVE_ADS)).build(), (skuResult, list) -> {
                    if (list != null && !list.isEmpty()) {
                        skuDetails = list.get(0);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Only a PURCHASED remove_ads purchase counts, so pending ones are skipped; nothing here
        // ever resets adsRemoved to false.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().contains(SKU_REMOVE_ADS) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    adsRemoved = true;
                }
            }
        }
    }
}
