/*
 * Robolectric tests for the community settings screen, the fragment shown after sign-in. Each test
 * configures the shared VkWorld group and the signed-in manager's role, then starts the activity
 * and waits until the settings fragment has a view. It then edits fields, presses buttons and
 * checks both the widgets and the group's fields in the world. The role decides what is editable:
 * the creator can save and toggle the online status, moderators and editors get read-only fields,
 * and only editors keep the post button. The online switch is offered only while community
 * messages are enabled.
 */
package com.welrinor.managervk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import standin.VkWorld;
import org.robolectric.shadows.ShadowToast;

public class GroupSettingsTest extends AppTestBase {

    private View settings() {
        // Both conditions are needed, because the fragment may already be current before it has a
        // view to search.
        waitFor(() -> shown() instanceof GroupSettingsFragment && shown().getView() != null);
        return shown().getView();
    }

    private TextView text(int id) {
        return shown().getView().findViewById(id);
    }

    private Switch sw(int id) {
        return shown().getView().findViewById(id);
    }

    /**
     * Returns the width of the loaded bitmap, or 0 while the image holds no bitmap, so waitFor can
     * poll it until the download lands without a cast failure.
     */
    private static int width(View v, int id) {
        Drawable d = ((ImageView) v.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    @Test
    public void showsTheCommunity() {
        group.description = "О клубе";
        group.status = "Открыты";
        // Access value 2 must select the third spinner entry, as checked below.
        group.isClosed = 2;
        group.cover = true;
        group.trending = true;
        group.verified = true;
        group.online = true;
        group.members.add(world.addUser("Анна", "Ли").id);
        startSignedIn(user, group);
        View v = settings();
        // The avatar and the cover load asynchronously, so the test waits for bitmaps 200 and 795
        // pixels wide before reading layout.
        waitFor(() -> width(v, R.id.imageViewGroupAva) == 200 && width(v, R.id.imageViewCover) == 795);
        assertEquals("Клуб", text(R.id.textViewGroupName).getText().toString());
        assertEquals("О клубе", text(R.id.textViewDescriptionGroup).getText().toString());
        assertEquals("Открыты", text(R.id.textViewStatusGroup).getText().toString());
        // The cover's height is set to a quarter of the loaded bitmap's width: 795 / 4 = 198 with
        // integer division.
        assertEquals(795 / 4, v.findViewById(R.id.imageViewCover).getLayoutParams().height);
        ImageView mark = v.findViewById(R.id.imageVerifiedGroup);
        assertEquals(R.drawable.ic_fire_verified_24, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals("Клуб", activity.getSupportActionBar().getTitle().toString());
        // Two members: the creator and the user added above.
        assertEquals("Участников: 2", activity.getSupportActionBar().getSubtitle().toString());
        Spinner access = v.findViewById(R.id.spinnerAccessGroup);
        assertEquals(View.VISIBLE, access.getVisibility());
        assertEquals(2, access.getSelectedItemPosition());
        assertTrue(sw(R.id.switchAccessMessages).isChecked());
        assertTrue(sw(R.id.switchGroupOnline).isChecked());
        assertEquals(View.VISIBLE, sw(R.id.switchGroupOnline).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.buttonSaveData).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.buttonCreatePost).getVisibility());
    }

    @Test
    public void savesTheSettings() {
        startSignedIn(user, group);
        View v = settings();
        text(R.id.textViewGroupName).setText("Новый клуб");
        text(R.id.textViewDescriptionGroup).setText("Описание");
        sw(R.id.switchAccessMessages).setChecked(false);
        ((Spinner) v.findViewById(R.id.spinnerAccessGroup)).setSelection(1);
        // The success toast is read straight after the click with no wait, so the save completes
        // within the work that click runs.
        click(v, R.id.buttonSaveData);
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        assertEquals("Новый клуб", group.name);
        assertEquals("Описание", group.description);
        assertFalse(group.messages);
        assertEquals(1, group.isClosed);
        // Turning messages off and saving hides the online switch, since that switch is only
        // offered while messages are on.
        assertEquals(View.GONE, sw(R.id.switchGroupOnline).getVisibility());
    }

    @Test
    public void togglesTheOnlineStatus() {
        startSignedIn(user, group);
        settings();
        Switch online = sw(R.id.switchGroupOnline);
        assertFalse(online.isChecked());
        online.performClick();
        waitFor(() -> "Статус «онлайн» включён".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(group.online);
        online.performClick();
        waitFor(() -> "Статус «онлайн» выключен".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(group.online);
    }

    private void assertReadOnly(View v) {
        for (int id : new int[]{R.id.textViewGroupName, R.id.textViewDescriptionGroup}) {
            // Both name and description must refuse taps and touch focus, so they cannot be
            // edited.
            assertFalse(v.findViewById(id).isClickable());
            assertFalse(v.findViewById(id).isFocusableInTouchMode());
        }
        assertFalse(v.findViewById(R.id.switchAccessMessages).isClickable());
        assertEquals(View.GONE, v.findViewById(R.id.buttonSaveData).getVisibility());
    }

    @Test
    public void moderatorAndEditorSeeReadOnlySettings() {
        VkWorld.User moderator = world.addUser("Олег", "Бо");
        group.addManager(moderator.id, "moderator");
        startSignedIn(moderator, group);
        View v = settings();
        assertReadOnly(v);
        assertEquals(View.GONE, v.findViewById(R.id.buttonCreatePost).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.switchGroupOnline).getVisibility());

        VkWorld.User editor = world.addUser("Ева", "Ко");
        group.addManager(editor.id, "editor");
        // The first activity is destroyed before the editor signs in, so a second activity starts
        // fresh for the editor.
        controller.destroy();
        startSignedIn(editor, group);
        v = settings();
        assertReadOnly(v);
        assertEquals(View.VISIBLE, v.findViewById(R.id.buttonCreatePost).getVisibility());
    }

    @Test
    public void aPageHasNoAccessSpinnerAndSavesWithoutAccess() {
        // addManager returns the group, so the page is created with the user as its creator in one
        // expression.
        VkWorld.Group page = world.addGroup("Паблик", "page").addManager(user.id, "creator");
        startSignedIn(user, page);
        View v = settings();
        // A page has no access type, so both the spinner and its label are hidden, and saving
        // still succeeds without an access value.
        assertEquals(View.GONE, v.findViewById(R.id.spinnerAccessGroup).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.textViewTypeGroup).getVisibility());
        text(R.id.textViewGroupName).setText("Новый паблик");
        click(v, R.id.buttonSaveData);
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        assertEquals("Новый паблик", page.name);
    }

    @Test
    public void errorsAreToldAndMessagesTurnedOnOfferTheOnlineSwitch() {
        group.messages = false;
        startSignedIn(user, group);
        View v = settings();
        assertFalse(sw(R.id.switchAccessMessages).isChecked());
        assertEquals(View.GONE, sw(R.id.switchGroupOnline).getVisibility());
        // A name of one space is rejected: the error toast shows and the world's name stays
        // unchanged.
        text(R.id.textViewGroupName).setText(" ");
        click(v, R.id.buttonSaveData);
        assertEquals("При сохранении произошла ошибка", ShadowToast.getTextOfLatestToast());
        assertEquals("Клуб", group.name);
        text(R.id.textViewGroupName).setText("Клуб");
        sw(R.id.switchAccessMessages).setChecked(true);
        click(v, R.id.buttonSaveData);
        assertTrue(group.messages);
        assertEquals(View.VISIBLE, sw(R.id.switchGroupOnline).getVisibility());
        // Enabling the online status succeeds while messages are on.
        sw(R.id.switchGroupOnline).performClick();
        waitFor(() -> group.online);
        // Turning messages off in the world only, without the screen knowing, makes the next
        // toggle fail with the error toast while the switch is still shown.
        group.messages = false;
        sw(R.id.switchGroupOnline).performClick();
        waitFor(() -> "Произошла ошибка".equals(ShadowToast.getTextOfLatestToast()));
    }
}
