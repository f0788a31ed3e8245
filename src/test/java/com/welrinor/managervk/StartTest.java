/*
 * Checks the app's start-up paths under Robolectric: the first run with no account, the first VK
 * sign-in and what it stores, reopening a kept account and community, the offline and
 * nothing-to-manage screens, bottom navigation, and the access level taken from the user's role.
 * Each test builds VkWorld state, starts the activity through start or startSignedIn, and reads
 * the shown fragment, the UserData preferences and MainActivity's static fields.
 * StartOrNotFoundFragment covers several cases, told apart by its keyAdminAndInternet argument:
 * none on first start, 0 when offline, 1 when there is nothing to manage.
 */
package com.welrinor.managervk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import com.vk.sdk.VKServiceActivity;

import org.junit.Test;

import standin.VkSignInStandIn;
import standin.VkWorld;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsSignInAndItsButtonStartsVkSignIn() {
        start();
        assertTrue(shown() instanceof StartOrNotFoundFragment);
        // Having no arguments marks the plain sign-in case.
        assertNull(shown().getArguments());
        click(shown().getView(), R.id.butAuthVKStartOrNotFound);
        // The button starts the VK SDK's VKServiceActivity for a result; peek leaves that request
        // queued.
        assertEquals(VKServiceActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void firstSignInKeepsTheAccountAndOpensTheCommunity() {
        // One extra member is added so that the count shown is 2.
        group.members.add(world.addUser("Анна", "Ли").id);
        start();
        click(shown().getView(), R.id.butAuthVKStartOrNotFound);
        VkSignInStandIn.signIn(activity, server, user.id);
        waitFor(() -> shown() instanceof GroupSettingsFragment);
        SharedPreferences prefs = activity.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        String id = String.valueOf(user.id);
        // Sign-in stores the account in UserData: the id in LIST_ACCOUNTS, the token under the id
        // as its key, and the current user and community ids.
        assertTrue(prefs.getStringSet("LIST_ACCOUNTS", null).contains(id));
        assertEquals(MainActivity.accessToken, prefs.getString(id, null));
        assertEquals(id, prefs.getString("CURRENT_USER_ID", null));
        assertEquals(String.valueOf(group.id), prefs.getString("CURRENT_GROUP_ID", null));
        // Level 3 matches the administrator and creator roles, as accessLevelFollowsTheManagerRole
        // shows.
        assertEquals(3, MainActivity.getAccessLevel());
        assertEquals("2", MainActivity.membersCount);
        // The title is awaited because it can be set after the screen appears.
        waitFor(() -> "Клуб".contentEquals(activity.getSupportActionBar().getTitle()));
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().endsWith(" 2"));
        assertEquals(View.VISIBLE, activity.bottomNavigation.getVisibility());
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void nextStartOpensTheKeptCommunity() {
        VkWorld.Group second = world.addGroup("Второй", "page");
        second.addManager(user.id, "editor");
        startSignedIn(user, second);
        waitFor(() -> activity.getSupportActionBar().getTitle() != null
                && "Второй".contentEquals(activity.getSupportActionBar().getTitle()));
        assertTrue(shown() instanceof GroupSettingsFragment);
        // MainActivity.groupId holds the kept community's id as a string.
        assertEquals(String.valueOf(second.id), MainActivity.groupId);
    }

    @Test
    public void offlineShowsNoConnectionAndItsRetryWaitsForTheNetwork() {
        setOnline(false);
        startSignedIn(user, group);
        assertTrue(shown() instanceof StartOrNotFoundFragment);
        assertEquals(0, shown().getArguments().getInt("keyAdminAndInternet"));
        // While still offline, retry stays on the same screen. Once online, the same button opens
        // the community screen on the group tab.
        click(shown().getView(), R.id.butAuthVKStartOrNotFound);
        assertTrue(shown() instanceof StartOrNotFoundFragment);
        setOnline(true);
        click(shown().getView(), R.id.butAuthVKStartOrNotFound);
        assertTrue(shown() instanceof GroupSettingsFragment);
        assertEquals(R.id.navigation_group, activity.bottomNavigation.getSelectedItemId());
        assertEquals(View.VISIBLE, activity.bottomNavigation.getVisibility());
    }

    @Test
    public void nothingToManageOffersToCreateACommunity() {
        VkWorld.User member = world.addUser("Пётр", "Иванов");
        group.members.add(member.id);
        // A user who is a plain member and has no kept community gets keyAdminAndInternet 1, and
        // the button then opens VK's community-creation page.
        startSignedIn(member, null);
        assertTrue(shown() instanceof StartOrNotFoundFragment);
        assertEquals(1, shown().getArguments().getInt("keyAdminAndInternet"));
        click(shown().getView(), R.id.butAuthVKStartOrNotFound);
        assertEquals("https://vk.com/groups?w=groups_create", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aKeptCommunityNoLongerManagedOffersToCreateOne() {
        VkWorld.Group former = world.addGroup("Бывший", "group");
        former.members.add(user.id);
        startSignedIn(user, former);
        // A kept community the user belongs to but does not manage gives key 1 and access level 5.
        assertEquals(1, shown().getArguments().getInt("keyAdminAndInternet"));
        assertEquals(5, MainActivity.getAccessLevel());
    }

    @Test
    public void bottomNavigationOpensEachScreen() {
        startSignedIn(user, group);
        int[] items = {R.id.navigation_participants, R.id.navigation_statistics, R.id.navigation_deactivated,
                R.id.navigation_profile, R.id.navigation_group};
        Class<?>[] screens = {Participants.class, GroupStatisticsFragment.class, DeactivatedUsersFragment.class,
                ProfileFragment.class, GroupSettingsFragment.class};
        for (int i = 0; i < items.length; i++) {
            activity.bottomNavigation.setSelectedItemId(items[i]);
            idle();
            assertEquals(screens[i], shown().getClass());
            // The deactivated screen's count is awaited so that its loading finishes before the
            // next tab is selected.
            if (shown() instanceof DeactivatedUsersFragment) {
                TextView count = shown().getView().findViewById(R.id.textViewAllCountDogs);
                waitFor(() -> count.getText().length() > 0);
            }
        }
        // After the participants tab has been visited, Participants.participantIds holds just the
        // user's id.
        assertEquals(Collections.singletonList(String.valueOf(user.id)), Participants.participantIds);
    }

    @Test
    public void accessLevelFollowsTheManagerRole() {
        String[] roles = {"moderator", "editor", "administrator", "creator"};
        // Levels pair with roles by index: moderator 1, editor 2, administrator and creator both
        // 3.
        int[] levels = {1, 2, 3, 3};
        // getAccessLevel is called directly, with the token and groupId set by hand and no
        // activity started.
        MainActivity.accessToken = server.issueToken(user.id);
        for (int i = 0; i < roles.length; i++) {
            VkWorld.Group managed = world.addGroup("Сообщество " + i, "group");
            managed.addManager(user.id, roles[i]);
            MainActivity.groupId = String.valueOf(managed.id);
            assertEquals(roles[i], levels[i], MainActivity.getAccessLevel());
        }
        VkWorld.User nobody = world.addUser("Нет", "Сообществ");
        MainActivity.accessToken = server.issueToken(nobody.id);
        // A user who manages no community gets level 4.
        assertEquals(4, MainActivity.getAccessLevel());
    }
}
