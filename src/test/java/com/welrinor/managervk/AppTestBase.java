/*
 * Gives each Robolectric test a fresh VK world, a running API server and the steps to drive
 * MainActivity against them. startServer clears the static state of MainActivity and Participants
 * and builds one user who manages one group as creator. A test then calls startSignedIn or start,
 * acts through click or setOnline, and lets work settle with idle or waitFor before checking
 * shown(). @Config puts the ShadowBillingBuilder shadow in place of the billing builder.
 */
package com.welrinor.managervk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.PlayStoreStandIn;
import standin.ShadowBillingBuilder;
import standin.VkApiServer;
import standin.VkWorld;

/** Runs MainActivity against the VK API server replacement, with a world each test builds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBillingBuilder.class, instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
public abstract class AppTestBase {
    protected VkWorld world;
    protected VkApiServer server;
    protected VkWorld.User user;
    protected VkWorld.Group group;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        VKSdk.customInitialize(context(), 1, "5.131");
        VKSdk.logout();
        // MainActivity and Participants keep their state in static fields that outlive any
        // activity, so each test clears them; otherwise a token or group from the previous test
        // would carry over.
        MainActivity.accessToken = null;
        MainActivity.userId = null;
        MainActivity.groupId = null;
        MainActivity.membersCount = "0";
        MainActivity.adsRemoved = false;
        MainActivity.skuDetails = null;
        Participants.participantIds.clear();
        // Every test starts unpaid, matching adsRemoved being false above.
        PlayStoreStandIn.setPaid(false);
        world = new VkWorld();
        user = world.addUser("Иван", "Петров");
        group = world.addGroup("Клуб", "group");
        group.addManager(user.id, "creator");
        server = VkApiServer.start(world);
    }

    @After
    public void stopServer() throws Exception {
        // AppCompat keeps the live activities: a theme change elsewhere would recreate this one.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        server.close();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MainActivity with the user's account kept by an earlier sign-in. */
    protected MainActivity startSignedIn(VkWorld.User account, VkWorld.Group current) {
        String id = String.valueOf(account.id);
        String token = server.issueToken(account.id);
        // The VK SDK keeps the signed-in token too, and wakes up with it.
        VKAccessToken.tokenFromUrlString("access_token=" + token + "&expires_in=0&user_id=" + id)
                .saveTokenToSharedPreferences(context(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        // apply updates the in-memory preferences at once, so the activity started next reads
        // them. A null group makes putString remove CURRENT_GROUP_ID, and MainActivity then picks
        // the first managed community.
        context().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit()
                .putStringSet("LIST_ACCOUNTS", new HashSet<>(Collections.singleton(id)))
                .putString(id, token).putString("CURRENT_USER_ID", id)
                .putString("CURRENT_GROUP_ID", current == null ? null : String.valueOf(current.id)).apply();
        return start();
    }

    protected MainActivity start() {
        // setup() runs the activity through create, start, resume and visible; idle then lets the
        // answers posted during onCreate arrive.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what MainActivity.isInternetAvailable reads as offline.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper while the SDK's answers and the app's threads come in. */
    protected static void idle() {
        // Fixed rounds with short sleeps, at least about 225 ms in all, so work posted from other
        // threads between rounds still runs.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(15);
        }
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds with fail's AssertionError; once the condition holds, one more
        // idle lets work posted alongside it finish.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    protected Fragment shown() {
        // The fragment last placed in R.id.container by showFragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected void click(View root, int id) {
        // performClick runs the listener at once, and idle then lets the requests and screen
        // changes it posts complete.
        root.findViewById(id).performClick();
        idle();
    }
}
