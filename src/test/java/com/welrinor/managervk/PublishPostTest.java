/*
 * Drives the new-post screen end to end under Robolectric: each test signs in, opens the post form
 * over the community screen, fills it in through its buttons and dialogs, sends it, and then
 * checks the posts, attachments and uploads recorded in the VkWorld model. The helpers are meant
 * to be used in order. openNewPost signs in and returns the form's view, and addPhotos, choose,
 * click and send then act on that view. Results are read from the latest toast, which send clears
 * and then waits for, and from the latest dialog Robolectric has recorded.
 */
package com.welrinor.managervk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.VkSignInStandIn;
import standin.VkWorld;

public class PublishPostTest extends AppTestBase {

    /** Signs in for the first time (the SDK keeps the token its uploads use): the community screen. */
    private void signIn() {
        // Storage permissions are granted before start, because picked photos are read from the
        // file paths that the gallery cursor returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        click(shown().getView(), R.id.butAuthVKStartOrNotFound);
        // Completes the VK sign-in that the button started, for the user's id, and then waits
        // until the community screen is shown.
        VkSignInStandIn.signIn(activity, server, user.id);
        waitFor(() -> shown() instanceof GroupSettingsFragment);
    }

    private View openNewPost(String text) {
        signIn();
        click(shown().getView(), R.id.buttonCreatePost);
        // The form is the fragment tagged NewPostGroup; other tests look up the same tag to see
        // whether the form was closed.
        View v = activity.getSupportFragmentManager().findFragmentByTag("NewPostGroup").getView();
        ((EditText) v.findViewById(R.id.editTextPostVk)).setText(text);
        return v;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the items of the latest list dialog, then its positive button. */
    private static void choose(int... items) {
        AlertDialog d = (AlertDialog) dialog();
        // Each click toggles a multi-choice item. choose(1) ticks item 1 if it was unticked, and
        // unticks it if it was already ticked.
        for (int i : items) d.getListView().performItemClick(null, i, 0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void send(View v) {
        // The toast is cleared first, so that the wait below ends on this send's result and not on
        // an earlier toast such as a previous refusal.
        ShadowToast.reset();
        click(v, R.id.buttonPostVk);
        // Sending is asynchronous; the toast it produces, either a success count or a refusal,
        // marks that it has finished.
        waitFor(() -> toast() != null);
    }

    /** An image in the gallery: its provider gives the file's path, as MediaStore's DATA column. */
    private Uri picture(int n) throws Exception {
        File f = File.createTempFile("pic", ".png");
        f.deleteOnExit();
        // An 8 by 6 PNG is enough for the upload to carry bytes, which the photo test checks with
        // data.length > 0.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", f);
        // Each n gets its own content URI, so several pictures in one pick stay distinct; a URI
        // never registered here is what the gallery-failure test picks.
        Uri uri = Uri.parse("content://gallery/images/" + n);
        // The cursor answers every column lookup with index 0 and every string read with the
        // file's path, so the app gets the path whichever column it asks for.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return f.getPath(); }
            @Override public void close() { }
        });
        return uri;
    }

    /** Picks the photos in the picker the add-photo button starts; one comes as data, more as ClipData. */
    private void addPhotos(View v, Uri... uris) {
        click(v, R.id.butAddImgPost);
        // The add-photo button starts a chooser; the actual pick intent is wrapped in its
        // EXTRA_INTENT, which is why the assertion unwraps it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Intent data = new Intent();
        // A single URI is returned as the intent's data. Two or more go into ClipData: the first
        // URI creates it and the rest are appended, so three URIs give three items and no data.
        if (uris.length == 1) data.setData(uris[0]);
        else for (Uri uri : uris) {
            if (data.getClipData() == null) data.setClipData(ClipData.newRawUri("", uri));
            else data.getClipData().addItem(new ClipData.Item(uri));
        }
        // The result is delivered against the very intent the activity started, so it is routed to
        // that request's handler.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    private Uri[] pictures(int count) throws Exception {
        Uri[] uris = new Uri[count];
        for (int i = 0; i < count; i++) uris[i] = picture(i);
        return uris;
    }

    private static RecyclerView photos(View v) {
        return v.findViewById(R.id.recycleViewAddedPhotos);
    }

    @Test
    public void publishNowPostsToEveryTickedCommunity() {
        // Two more managed communities join the base one. Ticking item 1 adds exactly one of them,
        // and the checks below show that it is other and not third.
        VkWorld.Group other = world.addGroup("Второй", "page").addManager(user.id, "editor");
        VkWorld.Group third = world.addGroup("Третий", "group").addManager(user.id, "administrator");
        View v = openNewPost("Привет");
        click(v, R.id.buttonSelectListGroups);
        choose(1);
        send(v);
        // 2/2 reads as two communities succeeded out of two ticked.
        assertEquals(activity.getString(R.string.SuccSend) + " 2/2", toast());
        for (VkWorld.Post p : new VkWorld.Post[]{group.posts.get(0), other.posts.get(0)}) {
            assertEquals("Привет", p.text);
            assertEquals("published", p.kind);
            assertEquals(p.ownerId, p.fromId);
            assertNull(p.copyrightLink);
        }
        assertTrue(third.posts.isEmpty());
        // After a successful send the form is removed and the community screen is shown again.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NewPostGroup"));
        assertTrue(shown() instanceof GroupSettingsFragment);
    }

    @Test
    public void pickedPhotosAreUploadedShownRemovableAndAttached() throws Exception {
        View v = openNewPost("");
        addPhotos(v, pictures(2));
        // Both pictures are uploaded as soon as they are picked, before send, which is why
        // world.media already holds 2.
        waitFor(() -> photos(v).getChildCount() == 2);
        assertEquals(2, world.media.size());
        assertEquals(View.VISIBLE, v.findViewById(R.id.buttonPostVk).getVisibility());
        // Dismissing the first tile drops that photo; the id of the remaining adapter entry is the
        // one that must end up attached.
        photos(v).getChildAt(0).findViewById(R.id.imgDismissPhoto).performClick();
        idle();
        assertEquals(1, photos(v).getChildCount());
        String kept = PublishPostFragment.photoAdapter.photos.get(0).getPhotoId();
        send(v);
        VkWorld.Post p = group.posts.get(0);
        assertEquals(1, p.attachments.size());
        assertEquals(kept, String.valueOf(p.attachments.get(0).id));
        // Uploaded photos are owned by the signed-in user, not by the community.
        assertEquals(user.id, p.attachments.get(0).ownerId);
        assertTrue(p.attachments.get(0).data.length > 0);
    }

    @Test
    public void aSinglePickUploadsAndNoMoreThanTenPhotosAreTaken() throws Exception {
        View v = openNewPost("");
        addPhotos(v, picture(0));
        waitFor(() -> photos(v).getAdapter().getItemCount() == 1);
        // With 1 photo already picked, a pick of 10 goes over the cap. A MaxPic toast is shown and
        // the list stops at 10, so 9 of the 10 are taken.
        addPhotos(v, pictures(10));
        assertEquals(activity.getString(R.string.MaxPic), toast());
        waitFor(() -> photos(v).getAdapter().getItemCount() == 10);
        // Lets the remaining uploads finish before the media are counted.
        idle();
        assertEquals(10, world.media.size());
        click(v, R.id.butAddImgPost);
        // At the cap the button starts no picker at all and shows the toast again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.MaxPic), toast());
    }

    @Test
    public void aPhotoTheGalleryCannotGiveIsReportedAndTheOthersUploaded() throws Exception {
        View v = openNewPost("");
        // The first URI has no cursor registered, so the gallery cannot give its path. It is
        // reported with ErrorLoadPic while picture(1) still uploads, leaving one tile and one
        // medium.
        addPhotos(v, Uri.parse("content://gallery/images/gone"), picture(1));
        assertEquals(activity.getString(R.string.ErrorLoadPic), toast());
        waitFor(() -> photos(v).getAdapter().getItemCount() == 1);
        assertEquals(1, world.media.size());
        assertEquals(View.VISIBLE, v.findViewById(R.id.buttonPostVk).getVisibility());
    }

    @Test
    public void withoutInternetTheNewPostButtonShowsTheOfflineScreen() {
        signIn();
        // Going offline after sign-in makes the new-post button show the offline screen
        // (keyAdminAndInternet 0) instead of the form.
        setOnline(false);
        click(shown().getView(), R.id.buttonCreatePost);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NewPostGroup"));
        assertTrue(shown() instanceof StartOrNotFoundFragment);
        assertEquals(0, shown().getArguments().getInt("keyAdminAndInternet"));
    }

    @Test
    public void optionsGoWithThePost() {
        View v = openNewPost("Реклама");
        click(v, R.id.butSettingsPost);
        // Ticking items 1 to 4 of the options list produces a post sent from the community, with
        // the ads, closed-comments and muted flags set and the user as signer.
        choose(1, 2, 3, 4);
        send(v);
        VkWorld.Post p = group.posts.get(0);
        assertEquals(-group.id, p.fromId);
        assertTrue(p.ads && p.closeComments && p.muted);
        assertEquals(user.id, p.signerId);
    }

    @Test
    public void aLinkSourceIsCheckedAndGoesWithEveryPost() {
        VkWorld.Group other = world.addGroup("Второй", "page").addManager(user.id, "editor");
        View v = openNewPost("Новость");
        click(v, R.id.buttonSelectListGroups);
        choose(1);
        click(v, R.id.butSourcePost);
        Dialog source = dialog();
        // The link check box enables the link field. Invalid text is refused with a toast and the
        // dialog stays open; a valid URL closes it.
        source.findViewById(R.id.checkBoxLinkSourcePost).performClick();
        EditText link = source.findViewById(R.id.editTextLinkSourcePost);
        link.setText("не ссылка");
        source.findViewById(R.id.saveDialogSourcePost).performClick();
        assertEquals(activity.getString(R.string.InvalidURLSourcePost), toast());
        assertTrue(source.isShowing());
        link.setText("https://example.com/news");
        source.findViewById(R.id.saveDialogSourcePost).performClick();
        assertFalse(source.isShowing());
        send(v);
        // The same link is sent as the source of every ticked community's post.
        assertEquals("https://example.com/news", group.posts.get(0).copyrightLink);
        assertEquals("https://example.com/news", other.posts.get(0).copyrightLink);
    }

    @Test
    public void aCommunitySourceIsPostedFirstAndTheOthersNameItsPost() {
        VkWorld.Group other = world.addGroup("Второй", "page").addManager(user.id, "editor");
        View v = openNewPost("Новость");
        click(v, R.id.buttonSelectListGroups);
        choose(1);
        click(v, R.id.butSourcePost);
        Dialog source = dialog();
        source.findViewById(R.id.checkBoxCommunitySourcePost).performClick();
        // The community picker is a list dialog; choose(1) selects Второй, and its name then ends
        // the dialog's label.
        source.findViewById(R.id.butCommunitySourcePost).performClick();
        choose(1);
        assertTrue(((TextView) source.findViewById(R.id.textViewCommunitySourcePost)).getText().toString().endsWith(": Второй"));
        source.findViewById(R.id.saveDialogSourcePost).performClick();
        send(v);
        assertEquals(activity.getString(R.string.SuccSend) + " 2/2", toast());
        // other is the source, so it is posted first and has no source of its own. group's post
        // then points at other's wall post 1, which is the first post other gets.
        assertNull(other.posts.get(0).copyrightLink);
        assertEquals("vk.com/club" + other.id + "?w=wall-" + other.id + "_1", group.posts.get(0).copyrightLink);
    }

    @Test
    public void aScheduledPostIsPostponedToTheChosenTime() {
        View v = openNewPost("Завтра");
        click(v, R.id.butTimePost);
        View when = activity.getSupportFragmentManager().findFragmentByTag("DialogDateTimePost").getView();
        // The target is tomorrow at 10:30 local time. Seconds are left as they are, so the
        // comparisons below work at minute level.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 30);
        click(when, R.id.butChoiceDate);
        DatePickerDialog date = (DatePickerDialog) dialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // android.R.id.button1 is the picker's positive button; after it is clicked, the date
        // button reads tomorrow.
        click(date.getWindow().getDecorView(), android.R.id.button1);
        assertEquals(activity.getString(R.string.tomorrow), ((TextView) when.findViewById(R.id.butChoiceDate)).getText().toString());
        click(when, R.id.butChoiceTime);
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(10, 30);
        click(time.getWindow().getDecorView(), android.R.id.button1);
        assertEquals("10:30", ((TextView) when.findViewById(R.id.butChoiceTime)).getText().toString());
        click(when, R.id.saveDialogDateTime);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogDateTimePost"));
        // This is the pattern of the label on the form's time button. It has no seconds, so
        // comparing formatted values checks the date and the minute only.
        SimpleDateFormat shown = new SimpleDateFormat("d MMMM в HH:mm");
        assertEquals(shown.format(day.getTime()), ((TextView) v.findViewById(R.id.butTimePost)).getText().toString());
        send(v);
        VkWorld.Post p = group.posts.get(0);
        assertEquals("postponed", p.kind);
        // p.date is in seconds, hence the * 1000 before formatting.
        assertEquals(shown.format(day.getTime()), shown.format(p.date * 1000));
    }

    @Test
    public void aPastTimeIsRefusedAndResetPublishesNow() {
        View v = openNewPost("Сейчас");
        click(v, R.id.butTimePost);
        View when = activity.getSupportFragmentManager().findFragmentByTag("DialogDateTimePost").getView();
        click(when, R.id.butChoiceDate);
        Calendar day = Calendar.getInstance();
        // Yesterday is in the past, so this choice is refused with WrongDateSelected and save is
        // made INVISIBLE.
        day.add(Calendar.DATE, -1);
        DatePickerDialog date = (DatePickerDialog) dialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(date.getWindow().getDecorView(), android.R.id.button1);
        assertEquals(activity.getString(R.string.WrongDateSelected), toast());
        assertEquals(View.INVISIBLE, when.findViewById(R.id.saveDialogDateTime).getVisibility());
        // Reset brings back today. Saving after that labels the post's time as Now, so the post is
        // published at once.
        click(when, R.id.resetDialogDateTime);
        assertEquals(activity.getString(R.string.today), ((TextView) when.findViewById(R.id.butChoiceDate)).getText().toString());
        click(when, R.id.saveDialogDateTime);
        assertEquals(activity.getString(R.string.Now), ((TextView) v.findViewById(R.id.butTimePost)).getText().toString());
        send(v);
        assertEquals("published", group.posts.get(0).kind);
    }

    @Test
    public void noCommunityOrNothingToPostIsRefused() {
        View v = openNewPost("");
        // Empty text and no photo are refused before any community is checked.
        send(v);
        assertEquals(activity.getString(R.string.AddTextOrPic), toast());
        ((EditText) v.findViewById(R.id.editTextPostVk)).setText("Текст");
        click(v, R.id.buttonSelectListGroups);
        // Clicking item 0 leaves no community ticked. That is refused with its own toast, nothing
        // is posted and the form stays visible.
        choose(0);
        send(v);
        assertEquals(activity.getString(R.string.ChooseCommunityForPublish), toast());
        idle();
        assertTrue(group.posts.isEmpty());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("NewPostGroup").isVisible());
    }

    @Test
    public void aCommunityThatRefusesThePostIsLeftOutOfTheCount() {
        // A closed community where the user is an advertiser, and was not added as a manager, can
        // be ticked but refuses the post, so the count reads 1/2.
        VkWorld.Group closed = world.addGroup("Закрытый", "group");
        closed.isClosed = 1;
        closed.advertisers.add(user.id);
        View v = openNewPost("Привет");
        click(v, R.id.buttonSelectListGroups);
        choose(1);
        send(v);
        assertEquals(activity.getString(R.string.SuccSend) + " 1/2", toast());
        assertEquals(1, group.posts.size());
        assertTrue(closed.posts.isEmpty());
    }
}
