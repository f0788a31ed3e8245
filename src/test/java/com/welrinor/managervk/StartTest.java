package com.welrinor.managervk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.vk.sdk.VKServiceActivity;

import org.junit.Test;

import standin.VkSignInStandIn;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsSignInAndItsButtonStartsVkSignIn() {
        start();
        assertTrue(shown() instanceof StartOrNotFoundFragment);
        assertNull(shown().getArguments());
        click(shown().getView(), R.id.butAuthVKStartOrNotFound);
        assertEquals(VKServiceActivity.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void firstSignInKeepsTheAccountAndOpensTheCommunity() {
        group.members.add(world.addUser("Анна", "Ли").id);
        start();
        click(shown().getView(), R.id.butAuthVKStartOrNotFound);
        VkSignInStandIn.signIn(activity, server, user.id);
        waitFor(() -> shown() instanceof GroupSettingsFragment);
        SharedPreferences prefs = activity.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        String id = String.valueOf(user.id);
        assertTrue(prefs.getStringSet("LIST_ACCOUNTS", null).contains(id));
        assertEquals(MainActivity.accessToken, prefs.getString(id, null));
        assertEquals(id, prefs.getString("CURRENT_USER_ID", null));
        assertEquals(String.valueOf(group.id), prefs.getString("CURRENT_GROUP_ID", null));
        assertEquals(3, MainActivity.getAccessLevel());
        assertEquals("2", MainActivity.membersCount);
        waitFor(() -> "Клуб".contentEquals(activity.getSupportActionBar().getTitle()));
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().endsWith(" 2"));
        assertEquals(View.VISIBLE, activity.bottomNavigation.getVisibility());
        assertNotNull(activity.getSupportActionBar());
    }
}
