/*
 * Robolectric tests drive the deactivated-members screen against the VkWorld test world. Each test
 * seeds the shared group with members, some marked banned or deleted, and opens the screen through
 * the bottom navigation. It then reads back the list rows, the count label, the remove-all button
 * and the action bar subtitle. Removals are checked both in the world's member list and on screen.
 * Dialogs are answered through the latest alert's shadow, and the tests wait for toasts because
 * answers arrive asynchronously. One test holds the world's monitor so the activity is torn down
 * before the answers are handled.
 */
package com.welrinor.managervk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.VkWorld;

/** The deactivated members screen, opened from the bottom navigation. */
public class DeactivatedUsersTest extends AppTestBase {

    /**
     * Adds a user with the given deactivated value (null for an active one) and makes them a
     * member, so each call grows the group's member list by one after the creator.
     */
    private VkWorld.User member(String name, String deactivated) {
        VkWorld.User u = world.addUser(name, "Д");
        u.deactivated = deactivated;
        group.members.add(u.id);
        return u;
    }

    /**
     * Opens the screen as the creator, so callers must seed members first because the ids are read
     * when the screen opens. It returns only once the list has an adapter, that is, once the
     * loaded result is shown.
     */
    private DeactivatedUsersFragment open() {
        startSignedIn(user, group);
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_deactivated);
        idle();
        DeactivatedUsersFragment f = (DeactivatedUsersFragment) shown();
        waitFor(() -> f.listView.getAdapter() != null);
        return f;
    }

    /** The shown rows as "name|id". */
    private static List<String> rows(DeactivatedUsersFragment f) {
        // Builds the rows through the adapter's getView rather than the ListView's children, so
        // rows that would not be on screen are still read.
        List<String> rows = new ArrayList<>();
        ListAdapter a = f.listView.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, f.listView);
            rows.add(((TextView) v.findViewById(android.R.id.text1)).getText() + "|"
                    + ((TextView) v.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    private static String count(DeactivatedUsersFragment f) {
        return f.countText.getText().toString();
    }

    private String subtitle() {
        return activity.getSupportActionBar().getSubtitle().toString();
    }

    /**
     * Presses the positive button of the newest alert dialog and runs pending main-looper work so
     * the confirmed action starts.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsTheBannedAndDeletedMembers() {
        // The active member must not appear; only the two deactivated ones do, in the order they
        // joined.
        member("Олег", null);
        VkWorld.User banned = member("Бан", "banned"), deleted = member("Дел", "deleted");
        DeactivatedUsersFragment f = open();
        assertEquals(Arrays.asList("Бан Д|" + banned.id, "Дел Д|" + deleted.id), rows(f));
        assertEquals(context().getString(R.string.CountDogs) + " 2", count(f));
        assertEquals(View.VISIBLE, f.removeAllButton.getVisibility());
    }

    @Test
    public void noDeactivatedMembersHidesRemoveAll() {
        member("Олег", null);
        DeactivatedUsersFragment f = open();
        assertEquals(0, rows(f).size());
        assertEquals(context().getString(R.string.NoDogsGroup), count(f));
        assertTrue(f.removeAllButton.getVisibility() != View.VISIBLE);
    }

    @Test
    public void membersAreCheckedInBatchesOfAThousand() {
        // The next two deactivated members sit at positions 999 and 1000 of the member list, one
        // on each side of a 1000-id boundary, and the third, at 1002, lies further into the second
        // thousand. A batch that dropped or repeated edge ids would show a missing or doubled row.
        for (int i = 0; i < 998; i++) member("Т", null);           // the creator and these: ids 0..998
        VkWorld.User lastOfFirst = member("Конец", "deleted"), firstOfNext = member("Начало", "banned");
        member("Т", null);
        VkWorld.User last = member("Последний", "deleted");          // 1003 members in all
        DeactivatedUsersFragment f = open();
        assertEquals(Arrays.asList("Конец Д|" + lastOfFirst.id, "Начало Д|" + firstOfNext.id,
                "Последний Д|" + last.id), rows(f));
    }

    @Test
    public void aMemberWhoJoinsAsTheScreenOpensIsReportedAsAnError() {
        member("Бан", "banned");
        startSignedIn(user, group);
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_deactivated);   // reads the ids
        // Adding a member after the ids were read but before the count makes the two reads
        // disagree, which the screen reports with the error toast.
        member("Новый", null);                                     // before the count is read
        waitFor(() -> context().getString(R.string.Error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void removingOneDropsItsRowAndTheCounts() {
        member("Олег", null);
        VkWorld.User banned = member("Бан", "banned"), deleted = member("Дел", "deleted");
        DeactivatedUsersFragment f = open();
        // The subtitle counts all members: the creator plus three seeded members gives 4, and
        // after one removal 3.
        assertTrue(subtitle().endsWith(" 4"));
        // Position 0 is the banned member because rows follow join order.
        f.listView.performItemClick(null, 0, 0);
        confirm();
        waitFor(() -> rows(f).size() == 1);
        assertTrue(!group.members.contains(banned.id) && group.members.contains(deleted.id));
        assertEquals(Arrays.asList("Дел Д|" + deleted.id), rows(f));
        assertEquals(context().getString(R.string.CountDogs) + " 1", count(f));
        assertTrue(subtitle().endsWith(" 3"));
    }

    @Test
    public void removingAllKeepsOnlyActiveMembers() {
        VkWorld.User active = member("Олег", null);
        member("Бан", "banned");
        member("Дел", "deleted");
        DeactivatedUsersFragment f = open();
        click(f.getView(), R.id.buttonDeletedAllDog);
        confirm();
        // The progress dialog must already show its message right after confirming, before the
        // removal finishes.
        assertEquals(context().getString(R.string.removingAllDogs),
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        waitFor(() -> context().getString(R.string.SuccessRemoveAllDogs).equals(ShadowToast.getTextOfLatestToast()));
        // Only the creator and the active member remain, in their original order.
        assertEquals(Arrays.asList(user.id, active.id), group.members);
        assertTrue(subtitle().endsWith(" 2"));
        assertEquals(0, rows(f).size());
        assertEquals(context().getString(R.string.NoDogsGroup), count(f));
    }

    @Test
    public void closingTheAppWhileRemovingAllIsReportedAsAnError() {
        VkWorld.User banned = member("Бан", "banned");
        DeactivatedUsersFragment f = open();
        synchronized (world) {                                          // the answers wait
            click(f.getView(), R.id.buttonDeletedAllDog);
            confirm();
            // The activity is torn down while the answers are held back by the monitor, so they
            // are handled after the screen is gone. The error toast must still show, and on the
            // world side the banned member is removed all the same.
            controller.pause().stop().destroy();
        }
        waitFor(() -> context().getString(R.string.Error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!group.members.contains(banned.id));
    }

    @Test
    public void anErrorAnswerStopsRemovingAllAndIsShown() {
        VkWorld.User admin = member("Адм", "banned");
        // The administrator is the first deactivated member, so its removal fails before the
        // deleted member is tried. The assertions below show that nothing after the failure is
        // removed and the counts stay as loaded.
        group.addManager(admin.id, "administrator");                  // groups.removeUser answers error 15
        VkWorld.User deleted = member("Дел", "deleted");
        DeactivatedUsersFragment f = open();
        click(f.getView(), R.id.buttonDeletedAllDog);
        confirm();
        // Waits for the progress dialog to close, which happens once the failed answer is handled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context().getString(R.string.Error), ShadowToast.getTextOfLatestToast());
        assertTrue(group.members.contains(admin.id) && group.members.contains(deleted.id));
        assertEquals(2, rows(f).size());
        assertEquals(context().getString(R.string.CountDogs) + " 2", count(f));
        assertTrue(subtitle().endsWith(" 3"));
    }
}
