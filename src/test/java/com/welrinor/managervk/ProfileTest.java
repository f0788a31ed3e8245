/*
 * Robolectric tests for the profile screen, which shows the current account and community. Its
 * buttons switch either one, add an account, change the theme, remove ads and open outside pages.
 * Account state lives in the UserData shared preferences: the set of account ids, a token per
 * account id, and the current user and group ids. The tests set or read those keys directly
 * alongside the VkWorld test world. Choice dialogs are driven through the latest AlertDialog's
 * list view. The theme test follows the restart by building a new activity from the next started
 * intent.
 */
package com.welrinor.managervk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.vk.sdk.VKAccessToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.VkSignInStandIn;
import standin.VkWorld;

/** The profile screen, opened from the bottom navigation. */
public class ProfileTest extends AppTestBase {

    /**
     * Does not sign in, so each test calls startSignedIn before opening the screen.
     */
    private View open() {
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_profile);
        idle();
        return shown().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The colour of the loaded avatar. */
    private static int color(View root, int id) {
        ImageView image = root.findViewById(id);
        waitFor(() -> image.getDrawable() != null);
        // Reads a pixel of the loaded bitmap and masks off the alpha byte, so it compares with the
        // six-digit colours set on the world objects; for example ff0000 gives 0xff0000.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1) & 0xffffff;
    }

    /** Lists the open choice dialog's items, picks the one named pick (if any) and presses button. */
    private static List<String> choose(String pick, int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        // Items are collected in adapter order. A null pick matches nothing, so then only the
        // button is pressed.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
            // The item click records the choice before the button press reads it.
            if (items.get(i).equals(pick)) list.performItemClick(null, i, i);
        }
        d.getButton(button).performClick();
        idle();
        return items;
    }

    private static SharedPreferences prefs() {
        // The app keeps account state in this private preferences file; the keys used in these
        // tests are LIST_ACCOUNTS, CURRENT_USER_ID, CURRENT_GROUP_ID, NIGHT_MODE and one token
        // entry per account id.
        return context().getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private String subtitle() {
        return activity.getSupportActionBar().getSubtitle().toString();
    }

    @Test
    public void showsTheAccountAndTheCommunity() {
        user.color = "ff0000";
        group.color = "00ff00";
        startSignedIn(user, group);
        View v = open();
        assertEquals("Иван Петров", text(v, R.id.textViewNameCurrentProfile));
        assertEquals("Клуб", text(v, R.id.textViewNameCurrentGroup));
        assertEquals(0xff0000, color(v, R.id.imageViewCurrentProfile));
        assertEquals(0x00ff00, color(v, R.id.imageViewCurrentGroup));
    }

    @Test
    public void switchingTheCommunityMakesItCurrentEverywhere() {
        // The user administers this second group, whose seeded member is a banned user, so after
        // the switch the deactivated screen must list that one id.
        VkWorld.Group other = world.addGroup("Второй", "group").addManager(user.id, "administrator");
        VkWorld.User gone = world.addUser("Бан", "Д");
        gone.deactivated = "banned";
        other.members.add(gone.id);
        // The user is only an advertiser of this page, so it must be left out of the community
        // list.
        world.addGroup("Реклама", "page").advertisers.add(user.id);   // not managed: not listed
        startSignedIn(user, group);
        click(open(), R.id.buttonChangeGroup);
        assertEquals(Arrays.asList("Клуб", "Второй"), choose("Второй", DialogInterface.BUTTON_POSITIVE));
        // The subtitle now counts the new community's members, two here.
        waitFor(() -> subtitle().endsWith(" 2"));
        assertEquals("Второй", title());
        assertEquals(String.valueOf(other.id), prefs().getString("CURRENT_GROUP_ID", null));
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_deactivated);
        idle();
        DeactivatedUsersFragment f = (DeactivatedUsersFragment) shown();
        waitFor(() -> f.listView.getAdapter() != null);
        // userIds is the id list the deactivated screen loaded, which shows it used the newly
        // current group.
        assertEquals(Arrays.asList(String.valueOf(gone.id)), f.userIds);
    }

    @Test
    public void addingAnAccountSignsItInAndMakesItCurrent() {
        VkWorld.User anna = world.addUser("Анна", "Ли");
        VkWorld.Group hers = world.addGroup("Её", "group").addManager(anna.id, "creator");
        startSignedIn(user, group);
        click(open(), R.id.buttonChangeProfile);
        // The account dialog lists only the signed-in account; pressing its negative button starts
        // adding another, and VkSignInStandIn then signs Анна in.
        assertEquals(Arrays.asList("Иван Петров"), choose(null, DialogInterface.BUTTON_NEGATIVE));
        VkSignInStandIn.signIn(activity, server, anna.id);
        // After sign-in the app returns to the settings screen, and the new account and its only
        // community become current.
        waitFor(() -> shown() instanceof GroupSettingsFragment);
        assertEquals(new HashSet<>(Arrays.asList(String.valueOf(user.id), String.valueOf(anna.id))),
                prefs().getStringSet("LIST_ACCOUNTS", null));
        assertEquals(String.valueOf(anna.id), prefs().getString("CURRENT_USER_ID", null));
        assertEquals(String.valueOf(hers.id), prefs().getString("CURRENT_GROUP_ID", null));
        View v = open();
        assertEquals("Анна Ли", text(v, R.id.textViewNameCurrentProfile));
        assertEquals("Её", text(v, R.id.textViewNameCurrentGroup));
    }

    @Test
    public void switchingTheAccountSwitchesTokenUserAndCommunities() {
        VkWorld.User anna = world.addUser("Анна", "Ли");
        // Created before her own community, this advertised page would come first if unmanaged
        // groups were listed.
        world.addGroup("Реклама", "page").advertisers.add(anna.id);   // listed first if taken as managed
        VkWorld.Group hers = world.addGroup("Её", "group").addManager(anna.id, "creator");
        hers.members.add(world.addUser("Олег", "Д").id);
        startSignedIn(user, group);
        String token = server.issueToken(anna.id);
        // Registers Анна as a second known account, with her token stored under her id.
        prefs().edit().putStringSet("LIST_ACCOUNTS", new HashSet<>(Arrays.asList(String.valueOf(user.id),
                String.valueOf(anna.id)))).putString(String.valueOf(anna.id), token).apply();
        View v = open();
        click(v, R.id.buttonChangeProfile);
        // The account list comes from a set, so the names are compared without order.
        assertEquals(new HashSet<>(Arrays.asList("Иван Петров", "Анна Ли")),
                new HashSet<>(choose("Анна Ли", DialogInterface.BUTTON_POSITIVE)));
        waitFor(() -> "Анна Ли".equals(text(v, R.id.textViewNameCurrentProfile)));
        waitFor(() -> "Её".equals(text(v, R.id.textViewNameCurrentGroup)));
        // Switching makes Анна's stored token the current VK SDK token.
        assertEquals(token, VKAccessToken.currentToken().accessToken);
        assertEquals(String.valueOf(anna.id), prefs().getString("CURRENT_USER_ID", null));
        assertEquals(String.valueOf(hers.id), prefs().getString("CURRENT_GROUP_ID", null));
        assertEquals("Её", title());
        assertTrue(subtitle().endsWith(" 2"));
        click(v, R.id.buttonChangeGroup);
        // The community dialog now lists only Анна's managed community.
        assertEquals(Arrays.asList("Её"), choose(null, DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void theThemeSwitchRestartsInTheDarkTheme() {
        startSignedIn(user, group);
        View v = open();
        ImageView logo = v.findViewById(R.id.imageViewLogoTPS);
        assertEquals(R.drawable.ic_tps_light, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // The switch finishes the activity at once and stores MODE_NIGHT_YES before the restart.
        v.findViewById(R.id.switchChangeThemeApp).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs().getInt("NIGHT_MODE", 0));
        // The finishing activity opens its settings screen and is gone before the answer shows.
        activity.getSupportFragmentManager().executePendingTransactions();
        controller.pause().stop().destroy();
        idle();
        // The restart intent is taken from the finished activity and used to build the new one.
        // That activity must come up in night mode, with the switch on and the dark logo.
        Intent next = shadowOf(activity).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        idle();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        v = open();
        assertTrue(((Switch) v.findViewById(R.id.switchChangeThemeApp)).isChecked());
        logo = v.findViewById(R.id.imageViewLogoTPS);
        assertEquals(R.drawable.ic_tps_dark, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anUnpaidPurchaseKeepsTheAds() {
        startSignedIn(user, group);
        View v = open();
        assertEquals(View.VISIBLE, v.findViewById(R.id.buttonRemoveAds).getVisibility());
        click(v, R.id.buttonRemoveAds);
        // The purchase is not paid, so the ads flag stays false and the button remains after
        // reopening the screen.
        assertFalse(MainActivity.adsRemoved);
        assertEquals(View.VISIBLE, open().findViewById(R.id.buttonRemoveAds).getVisibility());
    }

    @Test
    public void linksOpenTheirPagesAndTheStoreWebPageWithoutAStoreApp() {
        startSignedIn(user, group);
        View v = open();
        click(v, R.id.buttonTPSvk);
        assertEquals("https://community.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves
        // the intent. The next steps therefore show which intent the review button starts,
        // depending on which one resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        String id = context().getPackageName();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id));
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "app";
        app.activityInfo.name = "App";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(web, app);
        // Only the web page resolves, so the review button opens the store's web address.
        click(v, R.id.buttonLeaveReviewPM);
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(store, app);
        // Once the market intent also resolves, it is chosen over the web page.
        click(v, R.id.buttonLeaveReviewPM);
        assertEquals(store.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
