/*
 * Exercises the community wall screen under Robolectric: the published, postponed and suggested
 * tabs, paging, how a post row is drawn, and what its buttons and menus do against the VkWorld
 * model. open starts signed in and settles until the adapter holds the expected number of rows.
 * settle, settleTiles and menu then run the main looper with the clock moving so that answers and
 * images arrive, while pick clicks a menu item without running the looper, which lets a test hold
 * an answer back. Rows and nested lists are reached through RecyclerView view holders by adapter
 * position. Intents, downloads and toasts are read from Robolectric's shadows.
 */
package com.welrinor.managervk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.VkWorld.Media;
import standin.VkWorld.Post;

public class WallTest extends AppTestBase {
    /**
     * LONG has twelve lines, enough for the row to collapse it behind the expand control; ERROR is
     * the toast text of a failed call.
     */
    private static final String LONG = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12", ERROR = "Произошла ошибка";
    private GroupSettingsFragment wall;

    private void open(int rows) {
        startSignedIn(user, group);
        wall = (GroupSettingsFragment) shown();
        settle(() -> wall.adapter.getItemCount() == rows);
    }

    /** Idles with the clock moving, so Picasso's batched images arrive too. */
    private static void settle(BooleanSupplier done) {
        waitFor(() -> {
            // Moving the clock 250 ms on each check lets delayed and batched work run; waitFor
            // repeats this until done holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return done.getAsBoolean();
        });
    }

    private void settleTiles(int post, int tiles) {
        // Waits until the post at index post has tile URLs, exactly tiles of them. For example,
        // settleTiles(1, 2) waits for a post with one photo and one video.
        settle(() -> wall.wallPostsData.size() > post && wall.wallPostsData.get(post).getPhotoUrls() != null
                && wall.wallPostsData.get(post).getPhotoUrls().size() == tiles);
    }

    private TabLayout tab(int i) {
        TabLayout tabs = wall.getView().findViewById(R.id.tabsWallPosts);
        // Selecting a tab also loads its list; the tabs are returned so that their titles can be
        // read.
        tabs.selectTab(tabs.getTabAt(i));
        return tabs;
    }

    private View row(int i) {
        // A row that is not laid out has no view holder, so reading itemView then throws.
        return ((RecyclerView) wall.getView().findViewById(R.id.recycleViewWallPosts)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static View sub(View row, int list, int i) {
        return ((RecyclerView) row.findViewById(list)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String body(int row) {
        return text(row(row), R.id.textViewItemTextWallPost);
    }

    private static boolean shows(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int likeIcon(int row) {
        // Compares the like icon by the drawable resource it was created from, which tells the
        // liked and unliked states apart.
        return shadowOf(((ImageView) row(row).findViewById(R.id.imgLikesPost)).getDrawable()).getCreatedFromResId();
    }

    private String opened() {
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    private String lastDownload() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Returns the URI of the newest request queued on DownloadManager.
        return shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1)).getUri().toString();
    }

    private Media media(String type) {
        // Each photo gets a distinct hex colour string. With no media yet it is 100000; after two
        // media it is 0x100000 + 1998, which is 1007ce.
        return "photo".equals(type) ? world.addPhoto(-group.id, Integer.toHexString(0x100000 + world.media.size() * 999))
                : "video".equals(type) ? world.addVideo(-group.id, "клип", 30) : world.addAudio(-group.id, "Артист", "Песня", 60);
    }

    /** Signed, sourced, marked as ads, with a link, a track, three documents, a photo and a video. */
    private Post rich(Post p) {
        p.signerId = user.id;
        p.copyrightLink = "https://example.com/src";
        p.copyrightName = "Сайт";
        p.ads = true;
        // Attachment order matters: 0 is the link, 1 the audio, 2 to 4 the txt, pdf and zip
        // documents, 5 the photo and 6 the video. So attachments.get(3) is the pdf, and the post
        // has two tiles.
        p.attach(standin.VkWorld.link("https://example.com/l", "Ссылка")).attach(media("audio"))
                .attach(world.addDoc(-group.id, "a", "txt", 512, 1)).attach(world.addDoc(-group.id, "b", "pdf", 1536, 1))
                .attach(world.addDoc(-group.id, "c", "zip", 3 << 20, 2)).attach(media("photo")).attach(media("video"));
        return p;
    }

    private Media last() {
        return world.media.get(world.media.size() - 1);
    }

    private static int tile(int i) {
        // Maps a tile slot from 0 to 3 to its view id.
        return new int[]{R.id.photoItemWallPost1, R.id.photoItemWallPost2, R.id.photoItemWallPost3, R.id.photoItemWallPost4}[i];
    }

    /** Opens a post's menu (or the viewer's); returns the titles it lists after picking pick. */
    private List<String> menu(View button, String pick) {
        List<String> titles = pick(button, pick);
        idle();
        return titles;
    }

    /** The same without running the main looper, so no answer is taken in meanwhile. */
    private List<String> pick(View button, String pick) {
        button.performClick();
        // The popup is taken to be the newest window root in WindowManagerGlobal's mViews, read by
        // reflection; its item list is the first child of that root's first child.
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        ListView items = (ListView) ((ViewGroup) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
            // Every title is collected, including those after the match, so the returned list
            // shows the whole menu.
            if (titles.get(i).equals(pick)) items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
        }
        return titles;
    }

    private String menu(int row, String pick) {
        // The titles are returned as their list string, which the tests compare in bracketed form.
        return menu(row(row).findViewById(R.id.imgButtonItemMoreWallPost), pick).toString();
    }

    @Test
    public void wallListsEachTabWithItsCountAndLoadsMoreBy15() {
        // These are 30 published posts. p0 is added first, lists last as the oldest, and carries
        // the photo; the postponed post is an hour ahead and is left out of the first tab's count.
        for (int i = 0; i < 30; i++) group.addPost("published", "p" + i);
        group.posts.get(0).attach(media("photo"));
        group.addPost("postponed", "later").date += 3600;
        // A page holds 15 rows, so the load-more button is visible; one click brings the other 15
        // and hides it.
        open(15);
        View more = wall.getView().findViewById(R.id.butLoadEvenPosts);
        assertEquals("Записи 30", tab(0).getTabAt(0).getText().toString());
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        settleTiles(29, 1);
        assertEquals("p0", body(29));
        assertTrue(shows(row(29), R.id.photoItemWallPost1));
        assertEquals(View.GONE, more.getVisibility());
        TabLayout tabs = tab(1);
        settle(() -> wall.adapter.getItemCount() == 1);
        // Once the postponed tab is selected, the count moves to that tab and the first tab shows
        // its name only.
        assertEquals("Записи Отложенные 1", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        assertEquals("later", body(0));
        // Postponed rows have no like button.
        assertFalse(shows(row(0), R.id.imgButtonItemLikesPost));
    }

    @Test
    public void postRowShowsTextCountersMarksRepostAndAttachments() {
        Post repost = group.addPost("published", "репост");
        repost.repostOf = world.addGroup("Источник", "page").addPost("published", "оригинал");
        repost.repostOf.date = 1_600_000_000L;
        repost.pinned = true;
        repost.likes = 1499;
        repost.likedBy.add(user.id);
        repost.comments = 999;
        repost.reposts = 1_000_000;
        repost.views = 999_999;
        Post p = rich(group.addPost("published", LONG));
        p.date = 1_700_000_000L;
        open(2);
        settleTiles(1, 2);
        View r = row(0);
        assertTrue(shows(r, R.id.imgViewPinnedWallPost));
        assertEquals(R.drawable.ic_like_24, likeIcon(0));
        // Counters are cut down, not rounded: 1499 gives 1K, 999 stays 999, 1 000 000 gives 1M and
        // 999 999 gives 999K.
        assertEquals("1K 999 1M 999K", text(r, R.id.countLikesItemTextPost) + " " + text(r, R.id.countCommentsItemTextPost)
                + " " + text(r, R.id.countRepostsItemTextPost) + " " + text(r, R.id.countViewsItemTextPost));
        // The repost row shows its own text, then the source community's name and the original's
        // text.
        assertEquals("репост Источник оригинал", body(0) + " " + text(r, R.id.itemGroupNameRepost) + " " + text(r, R.id.textViewRepostTextWallPost));
        SimpleDateFormat date = new SimpleDateFormat("dd MMMM HH:mm");
        // The original's date is stored in seconds and shown as dd MMMM HH:mm.
        assertEquals(date.format(repost.repostOf.date * 1000), text(r, R.id.itemDateRepost));
        assertTrue(((ImageView) r.findViewById(R.id.itemAvatarGroupRepost)).getDrawable() != null);
        r = row(1);
        assertEquals(date.format(p.date * 1000), text(r, R.id.itemDatePost));
        assertTrue(shows(r, R.id.textViewItemSpinnerTextWallPost));
        click(r, R.id.textViewItemSpinnerTextWallPost);
        // Clicking the expand control removes the line limit.
        assertEquals(Integer.MAX_VALUE, ((TextView) r.findViewById(R.id.textViewItemTextWallPost)).getMaxLines());
        assertEquals("Иван Петров | Источник: Сайт | Ссылка https://example.com/l", text(r, R.id.nameSignerPost) + " | "
                + text(r, R.id.copyrightWallPost) + " | " + text(r, R.id.titleLinkPost) + " " + text(r, R.id.linkPost));
        // The rich post shows the ads mark but neither the pin mark nor the repost header, which
        // belong to row 0.
        assertTrue(shows(r, R.id.adsPostLayout) && !shows(r, R.id.imgViewPinnedWallPost) && !shows(r, R.id.layoutRepostGroupInfo));
        View track = sub(r, R.id.recycleViewTracksWallPost, 0);
        assertEquals("Песня Артист", text(track, R.id.titleItemTrackPost) + " " + text(track, R.id.artistItemTrackPost));
        // Sizes step by 1024 and show one decimal: 512 gives 512.0 Б, 1536 / 1024 gives 1.5 КБ,
        // and 3 << 20 = 3 145 728 gives 3.0 МБ.
        String[] sizes = {"TXT, 512.0 Б", "PDF, 1.5 КБ", "ZIP, 3.0 МБ"};
        for (int i = 0; i < 3; i++) assertEquals(sizes[i], text(sub(r, R.id.recycleViewDocsWallPost, i), R.id.artistItemTrackPost));
        // The photo and the video fill tiles 1 and 2; tile 3 stays hidden.
        assertTrue(shows(r, R.id.photoItemWallPost2) && !shows(r, R.id.photoItemWallPost3));
    }

    @Test
    public void likeAndUnlikeFollowTheServersCount() {
        Post p = group.addPost("published", "p");
        p.likes = 5;
        open(1);
        click(row(0), R.id.imgButtonItemLikesPost);
        // The counter follows the server: 5 becomes 6 after a like and returns to 5 after the
        // unlike, and the icon switches along with it.
        settle(() -> "6".equals(text(row(0), R.id.countLikesItemTextPost)));
        assertTrue(p.likedBy.contains(user.id));
        assertEquals(R.drawable.ic_like_24, likeIcon(0));
        click(row(0), R.id.imgButtonItemLikesPost);
        settle(() -> "5".equals(text(row(0), R.id.countLikesItemTextPost)));
        assertTrue(p.likedBy.isEmpty());
        assertEquals(R.drawable.ic_like_outline_24, likeIcon(0));
    }

    @Test
    public void deletePinAndPublishChangeTheWallAndTheList() {
        Post a = group.addPost("published", "a");
        Post b = group.addPost("published", "b");
        b.pinned = true;
        Post s = group.addPost("suggested", "s");
        // b is the newest post and pinned, so it is row 0 and a is row 1; an unpinned row's menu
        // lists pin, then delete.
        open(2);
        assertEquals("[Закрепить, Удалить]", menu(1, "Закрепить"));
        settle(() -> a.pinned);
        // Pinning a unpins b on the server and clears row 0's pin mark, without reordering the
        // rows.
        assertFalse(b.pinned || shows(row(0), R.id.imgViewPinnedWallPost));
        assertTrue(shows(row(1), R.id.imgViewPinnedWallPost));
        assertEquals("[Открепить, Удалить]", menu(1, "Открепить"));
        settle(() -> !a.pinned && !shows(row(1), R.id.imgViewPinnedWallPost));
        // Deleting row 0 removes b from both the server and the list, and a toast reports the
        // deletion.
        menu(0, "Удалить");
        settle(() -> wall.adapter.getItemCount() == 1);
        assertFalse(group.posts.contains(b));
        assertEquals("Запись удалена", ShadowToast.getTextOfLatestToast());
        assertEquals("a", body(0));
        // Tab 2 lists suggested posts. Publishing s switches back to tab 0, which then holds a and
        // s.
        TabLayout tabs = tab(2);
        settle(() -> wall.adapter.getItemCount() == 1);
        assertEquals("[Опубликовать, Удалить]", menu(0, "Опубликовать"));
        settle(() -> tabs.getSelectedTabPosition() == 0 && wall.adapter.getItemCount() == 2);
        assertEquals("published", s.kind);
        assertEquals("Опубликовано", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksSignerSourceAndVideoOpenTheirPagesAudioExplainsDocsDownload() {
        Post p = rich(group.addPost("published", "p"));
        open(1);
        settleTiles(0, 2);
        click(row(0), R.id.itemLinkWallPost);
        assertEquals("https://example.com/l", opened());
        click(row(0), R.id.signerPostLayout);
        // The signer opens the user's VK profile through a vk-scheme URI.
        assertEquals("vk://vk.com/id" + user.id, opened());
        click(row(0), R.id.copyrightWallPost);
        assertEquals("https://example.com/src", opened());
        // The video's tile slot is found from the video flags; clicking it opens the post on the
        // wall.
        click(row(0), tile(wall.wallPostsData.get(0).getVideoFlags().indexOf(true)));
        assertTrue(opened().endsWith("w=wall-" + group.id + "_" + p.id));
        // The audio track's play button leads to a dialog saying the track cannot be played.
        click(sub(row(0), R.id.recycleViewTracksWallPost, 0), R.id.itemPlayMusicPost);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Невозможно воспроизвести аудиозапись", text(dialog.getWindow().getDecorView(), R.id.alertTitle));
        dialog.dismiss();
        // Docs row 1 is the pdf, attachments.get(3); it is downloaded from a URL that carries its
        // access key as hash.
        sub(row(0), R.id.recycleViewDocsWallPost, 1).performClick();
        Media doc = p.attachments.get(3);
        assertEquals("https://vk.com/doc-" + group.id + "_" + doc.id + "?hash=" + doc.accessKey, lastDownload());
        assertEquals("Файл скачивается…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoViewerPagesOverThePhotosSavesDownloadsAndCopiesOneAndNeedsAConnection() {
        group.addPost("published", "p").attach(media("photo")).attach(media("video")).attach(media("photo")).attach(media("photo"));
        open(1);
        settleTiles(0, 4);
        ArrayList<Boolean> videos = wall.wallPostsData.get(0).getVideoFlags();
        // The post has three photos and one video. Clicking the last photo tile opens the viewer
        // at 3 of 3, so the video is not among the pages.
        click(row(0), tile(videos.lastIndexOf(false)));
        PhotoViewerFragment viewer = (PhotoViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("PhotoViewerFragment");
        View v = viewer.getView(), more = v.findViewById(R.id.imgButMorePhotoViewer);
        assertEquals("3 из 3", text(v, R.id.textViewCounterPhotoViewer));
        ((ViewPager) v.findViewById(R.id.viewPagerPhotoViewer)).setCurrentItem(0);
        assertEquals("1 из 3", text(v, R.id.textViewCounterPhotoViewer));
        // After paging back to the first page, the viewer shows the first non-video tile's URL.
        String url = wall.wallPostsData.get(0).getPhotoUrls().get(videos.indexOf(false));
        menu(more, "Сохранить к себе");
        // Saving makes a copy owned by the user; the copy's colour appears in the shown URL's
        // path, which ties the copy to the page shown.
        settle(() -> last().ownerId == user.id);
        assertTrue(url.contains("/" + last().color + "/"));
        assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
        menu(more, "Скачать");
        assertEquals(url, lastDownload());
        menu(more, "Копировать ссылку");
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clip.getPrimaryClip().getItemAt(0).getText().toString());
        viewer.dismiss();
        // Offline, a tile click shows the offline screen instead of the viewer.
        setOnline(false);
        click(row(0), R.id.photoItemWallPost1);
        assertTrue(shown() instanceof StartOrNotFoundFragment);
        assertEquals(0, shown().getArguments().getInt("keyAdminAndInternet"));
    }

    @Test
    public void deletingAPostThenLoadingMoreSkipsNoPostAndPutsImagesOnTheirRow() {
        // 16 posts make one full page of 15, leaving p0 for the next page.
        for (int i = 0; i < 16; i++) group.addPost("published", "p" + i);
        group.posts.get(0).attach(media("photo"));
        open(15);
        menu(0, "Удалить");
        settle(() -> wall.adapter.getItemCount() == 14);
        // After the delete 14 rows remain. The next page has to continue after those 14, so p0 is
        // not skipped and its photo lands on row 14, its own row.
        click(wall.getView(), R.id.butLoadEvenPosts);
        settleTiles(14, 1);
        assertEquals("p0", body(14));
        assertTrue(shows(row(14), R.id.photoItemWallPost1));
    }

    @Test
    public void twoDeletesInQuickSuccessionEachRemoveTheirOwnPost() throws InterruptedException {
        group.addPost("published", "c");
        group.addPost("published", "b");
        Post a = group.addPost("published", "a");
        open(3);
        // Deletes a, the newest post at row 0, without letting the list take in the answer.
        pick(row(0).findViewById(R.id.imgButtonItemMoreWallPost), "Удалить");
        while (world.post(-group.id, a.id) != null) Thread.sleep(10);
        Thread.sleep(500);                                  // the first answer is in, not yet taken
        // Row 1 still shows b because the first answer has not been taken in yet; this second
        // delete must remove b and not slide onto c.
        pick(row(1).findViewById(R.id.imgButtonItemMoreWallPost), "Удалить");
        settle(() -> group.posts.size() == 1 && wall.adapter.getItemCount() == 1);
        assertEquals("c", body(0));
    }

    @Test
    public void aRowReusedForAnotherPostKeepsNothingOfTheFormerPost() {
        group.addPost("published", "plain");
        Post repost = group.addPost("published", LONG);
        repost.likedBy.add(user.id);
        repost.repostOf = rich(world.addGroup("Источник", "page").addPost("published", "оригинал"));
        open(2);
        settleTiles(0, 2);
        // Deleting the rich repost rebinds row 0 to plain, and every view the repost used must be
        // reset.
        menu(0, "Удалить");
        settle(() -> wall.adapter.getItemCount() == 1);
        assertEquals("plain", body(0));
        assertEquals(R.drawable.ic_like_outline_24, likeIcon(0));
        // After rebinding, the short text has no line limit.
        assertEquals(Integer.MAX_VALUE, ((TextView) row(0).findViewById(R.id.textViewItemTextWallPost)).getMaxLines());
        for (int id : new int[]{R.id.itemLinkWallPost, R.id.signerPostLayout, R.id.copyrightWallPost, R.id.adsPostLayout,
                R.id.layoutRepostGroupInfo, R.id.recycleViewTracksWallPost, R.id.recycleViewDocsWallPost,
                R.id.photoItemWallPost1, R.id.textViewItemSpinnerTextWallPost}) {
            // The resource name labels any view that was left visible.
            assertFalse(activity.getResources().getResourceEntryName(id), shows(row(0), id));
        }
    }

    @Test
    public void failedCallsLeaveThePostAsItWasAndSaySo() {
        Post p = group.addPost("published", "gone");
        open(1);
        // The post is removed on the server after it has been listed, so the like, pin and delete
        // calls all fail.
        group.posts.remove(p);
        click(row(0), R.id.imgButtonItemLikesPost);
        menu(0, "Закрепить");
        settle(() -> ERROR.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        menu(0, "Удалить");
        settle(() -> ERROR.equals(ShadowToast.getTextOfLatestToast()));
        // Each failure shows ERROR and leaves the text, like icon and pin mark as they were.
        assertEquals("gone", body(0));
        assertEquals(R.drawable.ic_like_outline_24, likeIcon(0));
        assertFalse(shows(row(0), R.id.imgViewPinnedWallPost));
    }
}
