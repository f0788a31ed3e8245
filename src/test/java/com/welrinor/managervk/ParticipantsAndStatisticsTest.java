/*
 * Robolectric tests for two bottom-navigation screens against the VkWorld test world. The
 * participants half opens the member list and taps a row to open the manage dialog fragment tagged
 * ParticipantsGroupManage. It checks role changes and removals in the world, in the static
 * Participants.participantIds list and in the action bar subtitle. The statistics half seeds daily
 * figures with group.addDay and opens the statistics screen. It reads the total labels, the line
 * chart's points and the date range buttons, then changes the metric or the range through radio
 * buttons and date picker dialogs. Holding the world's monitor delays answers so that dismissals
 * and teardown happen first.
 */
package com.welrinor.managervk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eazegraph.lib.charts.ValueLineChart;
import org.eazegraph.lib.models.ValueLinePoint;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.VkWorld;

public class ParticipantsAndStatisticsTest extends AppTestBase {

    // ------------------------------------------------------------ participants

    private RecyclerView openParticipants() {
        // Signs in as the creator, so callers must seed members and roles first because the list
        // is loaded when the screen opens.
        startSignedIn(user, group);
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_participants);
        idle();
        return shown().getView().findViewById(R.id.recyclerViewParticipants);
    }

    /** Taps the row and returns the manage dialog's view. */
    private View tap(RecyclerView list, int position) {
        // Scrolling first makes the RecyclerView lay out the row, since
        // findViewHolderForAdapterPosition returns null for a position with no bound view holder.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        // The manage dialog is found by its fragment tag; the returned view belongs to that
        // dialog, not to the list.
        return activity.getSupportFragmentManager().findFragmentByTag("ParticipantsGroupManage").getView();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private VkWorld.User member() {
        VkWorld.User anna = world.addUser("Анна", "Ли");
        group.members.add(anna.id);
        return anna;
    }

    /**
     * Returns the row's avatar bitmap, or null while the image has not yet been replaced by a
     * loaded bitmap.
     */
    private static Bitmap avatar(RecyclerView list, int position) {
        ImageView view = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.itemUserAvatar);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void listsEveryMemberOfAllPagesWithNameIdAndAvatar() {
        VkWorld.User anna = member();
        anna.color = "ff0000";
        // With the creator and Анна this gives 1002 members, more than 1000 ids, so the list must
        // be assembled from more than one page.
        for (int i = 0; i < 1000; i++) group.members.add(world.addUser("U", "" + i).id);
        RecyclerView list = openParticipants();
        assertEquals(1002, list.getAdapter().getItemCount());
        // participantIds holds one string id per member, so the last id, at index 1001 of the
        // world's list, must be present.
        assertEquals(1002, Participants.participantIds.size());
        assertTrue(Participants.participantIds.contains(String.valueOf(group.members.get(1001))));
        // Row 0 is the creator, so the first seeded member is row 1.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Анна Ли", ((TextView) row.findViewById(R.id.itemUserTitle)).getText().toString());
        assertEquals("ID: " + anna.id, ((TextView) row.findViewById(R.id.itemUserSubTitle)).getText().toString());
        waitFor(() -> avatar(list, 1) != null);
        // With colour ff0000 set on the user, the loaded avatar's centre pixel reads as opaque
        // red, 0xffff0000.
        assertEquals(0xffff0000, avatar(list, 1).getPixel(50, 50));
    }

    @Test
    public void anOrdinaryMemberIsGivenARole() {
        VkWorld.User anna = member();
        View dialog = tap(openParticipants(), 1);
        Spinner roles = dialog.findViewById(R.id.spinnerManageParticipantGroup);
        // A member without a manager entry shows the plain member role.
        assertEquals("Участник", roles.getSelectedItem().toString());
        // Position 2 of the role spinner maps to the editor role, as asserted below; position 0 is
        // the plain member.
        roles.setSelection(2);
        click(dialog, R.id.buttonSaveParticipantGroup);
        assertEquals("editor", group.managers.get(anna.id));
        assertEquals(context().getString(R.string.SuccSave), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aManagerShowsTheRoleAndLosesItWhenSavedAsMember() {
        VkWorld.User anna = member();
        group.addManager(anna.id, "moderator");
        View dialog = tap(openParticipants(), 1);
        Spinner roles = dialog.findViewById(R.id.spinnerManageParticipantGroup);
        assertEquals("Модератор", roles.getSelectedItem().toString());
        // Saving position 0 removes the manager entry but keeps the user as a member.
        roles.setSelection(0);
        click(dialog, R.id.buttonSaveParticipantGroup);
        assertFalse(group.managers.containsKey(anna.id));
        assertTrue(group.members.contains(anna.id));
    }

    @Test
    public void theCreatorsRoleCanBeNeitherChangedNorRemoved() {
        member();
        // Row 0 is the signed-in creator, whose role is locked: the spinner is disabled and both
        // buttons are hidden.
        View dialog = tap(openParticipants(), 0);
        Spinner roles = dialog.findViewById(R.id.spinnerManageParticipantGroup);
        assertEquals("Создатель", roles.getSelectedItem().toString());
        assertFalse(roles.isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonSaveParticipantGroup).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonDeleteParticipantGroup).getVisibility());
    }

    @Test
    public void aConfirmedRemovalTakesTheMemberOutAndDropsTheCounts() {
        VkWorld.User anna = member();
        member();
        RecyclerView list = openParticipants();
        // The subtitle is set after the list loads. Waiting for 3 (the creator plus two members)
        // makes sure the count is in place before the removal drops it to 2.
        waitFor(() -> activity.getSupportActionBar().getSubtitle().toString().endsWith(" 3"));
        click(tap(list, 1), R.id.buttonDeleteParticipantGroup);
        confirm();
        // The removal completes without a wait, and the id list, the subtitle and the closed
        // dialog all reflect it.
        assertFalse(group.members.contains(anna.id));
        assertFalse(Participants.participantIds.contains(String.valueOf(anna.id)));
        assertEquals(2, Participants.participantIds.size());
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().endsWith(" 2"));
        assertEquals(context().getString(R.string.UserDeleted), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ParticipantsGroupManage"));
    }

    @Test
    public void aModeratorIsOfferedOnlyRemoval() {
        VkWorld.User anna = member();
        // Overwriting the creator's own manager entry makes the signed-in user a moderator, who
        // cannot assign roles.
        group.managers.put(user.id, "moderator");
        RecyclerView list = openParticipants();
        // Waits for the subtitle so the member count is loaded before the removal lowers it.
        waitFor(() -> activity.getSupportActionBar().getSubtitle() != null);
        View dialog = tap(list, 1);
        assertEquals(View.GONE, dialog.findViewById(R.id.spinnerManageParticipantGroup).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonSaveParticipantGroup).getVisibility());
        click(dialog, R.id.buttonDeleteParticipantGroup);
        confirm();
        assertFalse(group.members.contains(anna.id));
        assertEquals(1, Participants.participantIds.size());
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().endsWith(" 1"));
    }

    @Test
    public void closingTheDialogBeforeTheRemovalAnswersStillDropsTheMember() {
        VkWorld.User anna = member();
        group.managers.put(user.id, "moderator");
        RecyclerView list = openParticipants();
        waitFor(() -> activity.getSupportActionBar().getSubtitle() != null);
        View dialog = tap(list, 1);
        synchronized (world) {                                          // the answer waits
            // Confirming and dismissing inside the block closes the dialog before the answer is
            // handled. The toast, the member list, participantIds and the subtitle must still
            // update afterwards.
            click(dialog, R.id.buttonDeleteParticipantGroup);
            confirm();
            ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ParticipantsGroupManage")).dismiss();
            idle();
        }
        waitFor(() -> context().getString(R.string.UserDeleted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(group.members.contains(anna.id));
        assertEquals(1, Participants.participantIds.size());
        assertTrue(activity.getSupportActionBar().getSubtitle().toString().endsWith(" 1"));
    }

    @Test
    public void anEditorCannotRemoveTheCreator() {
        VkWorld.User anna = member();
        // The signed-in editor tries to remove the creator, and the world refuses. The member
        // stays, the id list keeps both entries and the error toast shows.
        group.managers.put(user.id, "editor");
        group.addManager(anna.id, "creator");
        View dialog = tap(openParticipants(), 1);
        click(dialog, R.id.buttonDeleteParticipantGroup);
        confirm();
        assertTrue(group.members.contains(anna.id));
        assertEquals(2, Participants.participantIds.size());
        assertEquals(context().getString(R.string.Error), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------ statistics

    private View openStatistics() {
        // Callers seed days with addDay before this, since the default range is loaded when the
        // screen opens.
        startSignedIn(user, group);
        activity.bottomNavigation.setSelectedItemId(R.id.navigation_statistics);
        idle();
        return shown().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Flattens the chart's first series into "label=value" strings, with the value cast to int, so
     * expected points compare as plain text.
     */
    private static List<String> chart(View root) {
        List<String> points = new ArrayList<>();
        for (ValueLinePoint p : ((ValueLineChart) root.findViewById(R.id.ChartStats)).getDataSeries().get(0).getSeries())
            points.add(p.getLegendLabel() + "=" + (int) p.getValue());
        return points;
    }

    private static String date(VkWorld.Day d, String pattern) {
        // Day.day is in seconds and is multiplied by 1000 for Date; formatting uses the default
        // time zone and locale.
        return new SimpleDateFormat(pattern).format(new Date(d.day * 1000));
    }

    /** Picks a date daysAgo before today in the date dialog the button opens. */
    private void pick(View root, int button, int daysAgo) {
        click(root, button);
        // Calendar months are zero-based, matching the month argument DatePickerDialog.updateDate
        // expects, so the fields pass through unchanged.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        // Pressing the positive button applies the date, which starts the reload that the caller
        // checks.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void showsLastWeeksTotalsAndReachChart() {
        // After the day offset, addDay takes views, visitors, reach, subscriber reach, subscribed,
        // unsubscribed, men and women, as the totals below show: views 10 + 20 = 30, visitors 5 +
        // 7 = 12, reach 8 + 9 = 17, men 4 + 1 = 5.
        VkWorld.Day today = group.addDay(0, 10, 5, 8, 3, 2, 1, 4, 6);
        VkWorld.Day first = group.addDay(6, 20, 7, 9, 4, 0, 0, 1, 2);
        // This day, seven days back with 1000 in every field, lies outside the default range of
        // today and the six days before; had it been included, every total would exceed 1000.
        group.addDay(7, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000);
        View root = openStatistics();
        assertEquals("Просмотры: 30", text(root, R.id.labelStatisticsViews));
        assertEquals("Уникальные посетители: 12", text(root, R.id.labelStatisticsVisitors));
        assertEquals("Охват: 17", text(root, R.id.labelStatisticsReach));
        assertEquals("Охват подписчиков: 7", text(root, R.id.labelStatisticsReachSubscribers));
        assertEquals("Подписались: 2", text(root, R.id.labelStatisticsSubscribed));
        assertEquals("Отписались: 1", text(root, R.id.labelStatisticsUnsubscribed));
        assertEquals("Мужчины: 5", text(root, R.id.labelStatisticPolM));
        assertEquals("Женщины: 8", text(root, R.id.labelStatisticPolZh));
        // The reach chart has one point per day, oldest first, labelled dd.MM: 9 six days back,
        // then 8 today.
        assertEquals(List.of(date(first, "dd.MM") + "=9", date(today, "dd.MM") + "=8"), chart(root));
        assertEquals(date(first, "dd.MM.yyyy"), text(root, R.id.buttonSelectDateStatsFrom));
        assertEquals(date(today, "dd.MM.yyyy"), text(root, R.id.buttonSelectDateStatsTo));
    }

    @Test
    public void anotherMetricRedrawsTheChartWithoutARequest() {
        VkWorld.Day today = group.addDay(0, 10, 5, 8, 3, 2, 1, 4, 6);
        View root = openStatistics();
        // Clearing the world's days after loading shows that switching metric redraws from the
        // figures already loaded rather than asking again.
        group.stats.clear();
        click(root, R.id.radioButtonViews);
        assertEquals(List.of(date(today, "dd.MM") + "=10"), chart(root));
        click(root, R.id.radioButtonVisitors);
        assertEquals(List.of(date(today, "dd.MM") + "=5"), chart(root));
    }

    @Test
    public void pickedDatesReloadTheRange() {
        group.addDay(0, 10, 5, 8, 3, 2, 1, 4, 6);
        VkWorld.Day last = group.addDay(3, 20, 7, 9, 4, 0, 0, 1, 2);
        VkWorld.Day first = group.addDay(10, 100, 0, 0, 0, 0, 0, 0, 0);
        group.addDay(11, 1000, 0, 0, 0, 0, 0, 0, 0);
        View root = openStatistics();
        assertEquals("Просмотры: 30", text(root, R.id.labelStatisticsViews));
        // From 10 days back to today covers days 0, 3 and 10: 10 + 20 + 100 = 130, while day 11
        // stays outside.
        pick(root, R.id.buttonSelectDateStatsFrom, 10);
        assertEquals("Просмотры: 130", text(root, R.id.labelStatisticsViews));
        // Moving the end to 3 days back drops today: 20 + 100 = 120.
        pick(root, R.id.buttonSelectDateStatsTo, 3);
        assertEquals("Просмотры: 120", text(root, R.id.labelStatisticsViews));
        assertEquals(date(first, "dd.MM.yyyy"), text(root, R.id.buttonSelectDateStatsFrom));
        assertEquals(date(last, "dd.MM.yyyy"), text(root, R.id.buttonSelectDateStatsTo));
    }

    @Test
    public void aDayWithoutVisitorsIsAnErrorAndEveryMetricStillDraws() {
        VkWorld.Day today = group.addDay(0, 10, 5, 8, 3, 2, 1, 4, 6);
        // The 0 visitors on this day lead to the error toast, yet the views chart below still
        // draws and holds only today's point.
        group.addDay(1, 0, 0, 4, 2, 0, 0, 1, 1);                         // nobody visited
        View root = openStatistics();
        assertEquals(context().getString(R.string.Error), ShadowToast.getTextOfLatestToast());
        click(root, R.id.radioButtonViews);
        assertEquals(List.of(date(today, "dd.MM") + "=10"), chart(root));
    }

    @Test
    public void anAnswerAfterTheAppClosedIsDropped() {
        group.addDay(0, 10, 5, 8, 3, 2, 1, 4, 6);
        View root = openStatistics();
        synchronized (world) {                                          // the answer waits
            pick(root, R.id.buttonSelectDateStatsFrom, 3);
            // The activity is torn down before the reload's answer arrives, so the answer is
            // ignored and the label keeps the earlier total of 10.
            controller.pause().stop().destroy();
        }
        idle();
        assertEquals("Просмотры: 10", text(root, R.id.labelStatisticsViews));
    }

    @Test
    public void aReversedRangeShowsWrongDateAndSendsNothing() {
        group.addDay(0, 10, 5, 8, 3, 2, 1, 4, 6);
        View root = openStatistics();
        // The end date, 8 days back, falls before the start date, which defaults to 6 days back.
        // The screen shows the wrong-date toast and keeps the earlier total of 10.
        pick(root, R.id.buttonSelectDateStatsTo, 8);
        assertEquals(context().getString(R.string.WrongDateSelected), ShadowToast.getTextOfLatestToast());
        assertEquals("Просмотры: 10", text(root, R.id.labelStatisticsViews));
    }

    @Test
    public void aModeratorIsToldStatisticsAreNotAvailable() {
        // As a moderator the user gets only the not-available text; the labels, metric choice,
        // date buttons and chart are all hidden.
        group.managers.put(user.id, "moderator");
        View root = openStatistics();
        assertEquals(context().getString(R.string.StatsNotAccess), text(root, R.id.textViewIsEnabledStats));
        for (int id : new int[]{R.id.labelStatisticsViews, R.id.labelStatisticPolM, R.id.radioGroupSelectStats,
                R.id.buttonSelectDateStatsFrom, R.id.buttonSelectDateStatsTo, R.id.ChartStats})
            assertEquals(View.GONE, root.findViewById(id).getVisibility());
    }
}
