/*
 * Builds a community management screen for the group whose id and token sit in MainActivity's
 * static fields. onCreateView first sends offline users and access levels 4 and 5 to
 * StartOrNotFoundFragment. Otherwise it locks controls by access level, starts groups.getById and
 * groups.getOnlineStatus, and wires the save, post, load, tab and online-switch controls.
 * tabWall() pages wall.get for the current filter into wallPostsData, which the current
 * WallPostAdapter displays. For each post it resolves repost authors and signers with extra
 * users.get or groups.getById calls, and posts photo and video preview loaders to the main thread.
 * postsCount, mode and the list are shared state between tabWall(), the tab listener and the load
 * button.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.google.android.material.tabs.TabLayout;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a community's settings and its wall. The wall has three tabs for all, postponed and
 * suggested posts. Which settings can be edited depends on the access level.
 */
public class GroupSettingsFragment extends Fragment {
    /**
     * These views are bound in onCreateView before any request is sent. saveData() and the request
     * callbacks rely on that, because they touch the views without null checks.
     */
    private Switch onlineSwitch, messagesSwitch;
    private TextView descriptionView, nameView;
    private Button buttonLoadPosts;
    private Spinner spinnerAccess;
    private TabLayout tabsWallPosts;
    /**
     * The adapter is replaced together with wallPostsData on every tab change. tabWall() calls
     * notifyDataSetChanged on whichever adapter the field holds when its response arrives.
     */
    WallPostAdapter adapter;

    /**
     * Set to true only in the groups.getById callback, when the community type is "group".
     * saveData() reads it to decide whether to send the access value.
     */
    private boolean isGroup = false;
    /**
     * Becomes true after the first successful wall.get adds the three tabs, and is never reset.
     * While it is false, tab selection events start no load.
     */
    private boolean isPostsTabAdded = false;

    /**
     * Both are filled by the groups.getById callback from photo_100 and name, and are copied into
     * every FeedItem that tabWall() builds afterwards.
     */
    private Bitmap communityAvatar = null;
    private String communityName = null;

    /**
     * The wall.get offset of the next page. tabWall() first resets it to the list size, adds 15
     * after each page and compares it with the server total. The tab listener sets it to 0.
     */
    private int postsCount = 0;
    /**
     * Shared by reference with the adapter, so items that tabWall() appends show up once the
     * adapter is notified. A tab change swaps in a new list.
     */
    ArrayList<FeedItem> wallPostsData = new ArrayList<>();
    // Picasso keeps its targets only weakly: the screen holds the loaders until they are done.
    final ArrayList<Object> imageLoaders = new ArrayList<>();
    /**
     * The wall.get filter: "all", "postponed" or "suggests", set by the tab listener and also
     * handed to each new WallPostAdapter.
     */
    private String mode = "all";
    /**
     * While true, the next change of the online switch is taken to come from the loaded status. It
     * is consumed without sending a request, and the flag is then cleared.
     */
    private boolean checkStatus = true;

    /**
     * Loads the next 15 posts of the current filter, starting at postsCount, and appends them to
     * wallPostsData.
     */
    private void tabWall() {
        // Posts deleted or published from this list have left the filter on the server too.
        postsCount = wallPostsData.size();
        // count 15 matches the step by which postsCount is raised after each page, so pages
        // neither overlap nor skip while the list keeps the server's order.
        VKRequest getWall = new VKRequest("wall.get", VKParameters.from(
                "access_token", MainActivity.accessToken,
                "owner_id", "-" + MainActivity.groupId,
                "count", 15, "offset", postsCount, "filter", mode));
        // The listener is a PhotoLoader, so the preview loaders started below can be handed this
        // listener and reach the fragment through its fragment field.
        getWall.executeWithListener(new PhotoLoader() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // The response is parsed twice, the outer object and then its "response"
                    // member. That member holds the total count and the items array of this page.
                    JSONObject responseFromJson = new JSONObject(response.json.toString());
                    JSONObject wall = new JSONObject(responseFromJson.getString("response"));
                    JSONArray items = wall.getJSONArray("items");
                    // The three tabs are added only on the first successful load. The tab listener
                    // reloads only once this flag is set.
                    if (!isPostsTabAdded) {
                        tabsWallPosts.addTab(tabsWallPosts.newTab().setText(getString(R.string.posts)));
                        tabsWallPosts.addTab(tabsWallPosts.newTab().setText(getString(R.string.postponed)));
                        tabsWallPosts.addTab(tabsWallPosts.newTab().setText(getString(R.string.suggests)));
                        isPostsTabAdded = true;
                    }
                    // Titles are reset before the count is appended, so reloading or paging never
                    // adds a second number to the same tab.
                    tabsWallPosts.getTabAt(0).setText(getString(R.string.posts));
                    tabsWallPosts.getTabAt(1).setText(getString(R.string.postponed));
                    tabsWallPosts.getTabAt(2).setText(getString(R.string.suggests));
                    // count is the server's total for the current filter, not the size of this
                    // page. It labels the selected tab and decides below whether the load button
                    // stays visible.
                    long count = Long.parseLong(wall.getString("count"));
                    // Only the selected tab shows the total, appended after a space.
                    tabsWallPosts.getTabAt(tabsWallPosts.getSelectedTabPosition()).setText(tabsWallPosts.getTabAt(tabsWallPosts.getSelectedTabPosition()).getText() + " " + count);
                    // Each item becomes exactly one FeedItem, appended in server order. So the
                    // index of item num in wallPostsData is the page offset plus num, the value
                    // the photo and video loaders later compute.
                    for (int num = 0; num < items.length(); num++) {
                        JSONObject post = items.getJSONObject(num);
                        // Dates arrive in seconds and are multiplied by 1000 for milliseconds. The
                        // pattern uses the default locale and time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM HH:mm");
                        // One-element arrays let the nested callbacks assign values that are read
                        // when the FeedItem is built, since captured locals must be effectively
                        // final.
                        final String[] repostName = new String[]{null};
                        final Bitmap[] repostAvatar = new Bitmap[]{null};
                        // postId and ownerId are read before post may be swapped for the repost
                        // source. The FeedItem therefore always carries the ids of the wall post
                        // itself.
                        final String postId = post.getString("id");
                        final String ownerId = post.getString("owner_id");
                        String accessKey;
                        try {
                            // accessKey stays null when the post has no access_key.
                            accessKey = post.getString("access_key");
                        } catch (org.json.JSONException ignored) {
                            accessKey = null;
                        }
                        // Counters missing from the post default to 0.
                        int likes_count;
                        try {
                            likes_count = post.getJSONObject("likes").getInt("count");
                        } catch (org.json.JSONException ignored) {
                            likes_count = 0;
                        }
                        int comments_count;
                        try {
                            comments_count = post.getJSONObject("comments").getInt("count");
                        } catch (org.json.JSONException ignored) {
                            comments_count = 0;
                        }
                        int reposts_count;
                        try {
                            reposts_count = post.getJSONObject("reposts").getInt("count");
                        } catch (org.json.JSONException ignored) {
                            reposts_count = 0;
                        }
                        int views_count;
                        try {
                            views_count = post.getJSONObject("views").getInt("count");
                        } catch (org.json.JSONException ignored) {
                            views_count = 0;
                        }
                        boolean liked;
                        try {
                            // liked is true only when user_likes is exactly 1.
                            liked = post.getJSONObject("likes").getInt("user_likes") == 1;
                        } catch (Exception ignored) {
                            liked = false;
                        }
                        // postDate and postText stay null only if reading the wall post's text or
                        // date throws.
                        String postDate = null;
                        String postText = null;
                        // For a repost the rest is read from the original post, whose author is loaded
                        try {
                            // Text and date are read before copy_history. For a plain post
                            // getJSONArray throws, the empty catch is reached and post still
                            // refers to the wall post. Every later read then uses the same object.
                            postText = post.getString("text");
                            postDate = sdf.format(post.getLong("date") * 1000L);
                            post = (JSONObject) post.getJSONArray("copy_history").get(0);
                            long repostOwnerId = post.getLong("owner_id");
                            // A negative owner_id marks a community. Its id is the negated value,
                            // so -42 is sent to groups.getById as 42.
                            if (repostOwnerId >= 0) {
                                // The listener fills repostName[0] with first and last name and
                                // repostAvatar[0] with the photo_100 image. Its empty onError and
                                // its catch leave both at null.
                                VKRequest getUsers = new VKRequest("users.get", VKParameters.from("access_token", MainActivity.accessToken, "user_ids", repostOwnerId, "fields", "photo_100,trending,verified"));
                                getUsers.executeSyncWithListener(new VKRequest.VKRequestListener() {
                                    @Override
                                    public void onComplete(VKResponse ownerResponse) {
                                        super.onComplete(ownerResponse);
                                        try {
                                            JSONObject ownerBody = new JSONObject(ownerResponse.json.toString());
                                            // Only the first element of the response array is
                                            // read, matching the single id that was sent.
                                            JSONObject repostOwner = new JSONObject(ownerBody.getJSONArray("response").get(0).toString());
                                            repostName[0] = repostOwner.getString("first_name") + " " + repostOwner.getString("last_name");
                                            repostAvatar[0] = Picasso.with(getContext()).load(repostOwner.getString("photo_100")).get();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(VKError error) {
                                    }
                                });
                            } else {
                                // For a community the name field is used instead of first and last
                                // name. The avatar is read the same way from photo_100.
                                VKRequest getGroups = new VKRequest("groups.getById", VKParameters.from("access_token", MainActivity.accessToken, "group_ids", repostOwnerId * -1L, "fields", "photo_100,trending,verified"));
                                getGroups.executeSyncWithListener(new VKRequest.VKRequestListener() {
                                    @Override
                                    public void onComplete(VKResponse ownerResponse) {
                                        super.onComplete(ownerResponse);
                                        try {
                                            JSONObject ownerBody = new JSONObject(ownerResponse.json.toString());
                                            JSONObject repostOwner = new JSONObject(ownerBody.getJSONArray("response").get(0).toString());
                                            repostName[0] = repostOwner.getString("name");
                                            repostAvatar[0] = Picasso.with(getContext()).load(repostOwner.getString("photo_100")).get();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(VKError error) {
                                    }
                                });
                            }
                        } catch (Exception ignored) {
                        }
                        boolean pinned;
                        try {
                            // is_pinned is read from items.getJSONObject(num), the wall post
                            // itself, because post may now be the reposted source. A missing flag
                            // counts as not pinned.
                            pinned = items.getJSONObject(num).getInt("is_pinned") == 1;
                        } catch (Exception e) {
                            pinned = false;
                        }
                        // Every attachment container stays null when the post has no attachment of
                        // that kind, and FeedItem receives the null.
                        ArrayList<PhotoEntry> photosData = null;
                        ArrayList<Bitmap> photoPreviews = null;
                        ArrayList<String> photoUrls = null;
                        ArrayList<Boolean> videoFlags = null;
                        Map<String, String> songs = null;
                        Pair<String, String> web_link = null;
                        // A one-element array for the same reason as repostName: the signer
                        // callback assigns into it and the FeedItem reads sign[0].
                        Pair<String, String>[] sign = new Pair[]{null};
                        ArrayList<DocAttachment> docs = null;
                        // Stays 0 when marked_as_ads is absent.
                        Integer adsMarker = 0;
                        try {
                            // Attachments come from post, so a repost shows the source's
                            // attachments. Unknown types are ignored. Any exception ends the loop
                            // for this post, and the attachments collected so far are kept.
                            final JSONArray attachments = post.getJSONArray("attachments");
                            for (int j = 0; j < attachments.length(); j++) {
                                if (attachments.getJSONObject(j).getString("type").equals("photo")) {
                                    // A photo creates all four lists because the loader is given
                                    // every one of them. A video creates all of them except
                                    // photosData.
                                    if (photosData == null)
                                        photosData = new ArrayList<>();
                                    if (photoPreviews == null)
                                        photoPreviews = new ArrayList<>();
                                    if (photoUrls == null)
                                        photoUrls = new ArrayList<>();
                                    if (videoFlags == null)
                                        videoFlags = new ArrayList<>();
                                    // The first entry of sizes supplies the URL loaded below. The
                                    // whole sizes array and the photo object are passed on to
                                    // PhotoAttachLoader.
                                    final JSONObject photoObj = attachments.getJSONObject(j).getJSONObject("photo");
                                    final JSONArray sizes = photoObj.getJSONArray("sizes");
                                    final int[] position = new int[]{num};
                                    // The offset is copied now because postsCount is raised by 15
                                    // after this loop, before the posted task runs. The task adds
                                    // it to num, so position holds the item's index in wallPostsData:
                                    // item 3 of the page at offset 15 gives 18.
                                    int offset = postsCount;
                                    // Effectively final copies are needed because the lambda
                                    // captures them, and the originals are reassigned inside the
                                    // loop.
                                    final ArrayList<PhotoEntry> photosDataThis = photosData;
                                    final ArrayList<Bitmap> photoPreviewsThis = photoPreviews;
                                    final ArrayList<String> photoUrlsThis = photoUrls;
                                    final ArrayList<Boolean> videoFlagsThis = videoFlags;
                                    // The loader is started on the main thread.
                                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                                    // The lambda runs later on the main thread. Inside it, this is
                                    // the PhotoLoader listener, which is what PhotoAttachLoader is
                                    // given.
                                    mainHandler.post(() -> {
                                        // The offset is added only when the task runs, so each
                                        // task turns its own copy of num into the list index once.
                                        position[0] = position[0] + offset;
                                        try {
                                            Picasso.with(getContext()).load(sizes.getJSONObject(0).getString("url")).into(new PhotoAttachLoader(this, photoPreviewsThis, photoUrlsThis, sizes, videoFlagsThis, photosDataThis, photoObj, position));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    });
                                } else if (attachments.getJSONObject(j).getString("type").equals("audio")) {
                                    // songs maps title to artist. Its insertion order is not kept,
                                    // because it is a HashMap.
                                    if (songs == null)
                                        songs = new HashMap<>();
                                    JSONObject audio = attachments.getJSONObject(j).getJSONObject("audio");
                                    // Songs are keyed by title, so a second track with the same
                                    // title replaces the first one's artist.
                                    songs.put(attachments.getJSONObject(j).getJSONObject("audio").getString("title"), audio.getString("artist"));
                                } else if (attachments.getJSONObject(j).getString("type").equals("link")) {
                                    // Only the first link attachment is kept.
                                    if (web_link == null)
                                        web_link = new Pair<>(attachments.getJSONObject(j).getJSONObject("link").getString("title"), attachments.getJSONObject(j).getJSONObject("link").getString("url"));
                                } else if (attachments.getJSONObject(j).getString("type").equals("doc")) {
                                    if (docs == null)
                                        docs = new ArrayList<>();
                                    JSONObject doc = attachments.getJSONObject(j).getJSONObject("doc");
                                    // unit counts how many times the size was divided by 1024: 0
                                    // bytes, 1 kilobytes and so on up to 4.
                                    int unit = 0;
                                    // The size is read as a double so the fractional part survives
                                    // the repeated division. 3145728 bytes becomes 3072 and then
                                    // 3.0 with unit 2, shown with the МБ label.
                                    double bytes = doc.getDouble("size");
                                    // Each pass moves to the next unit. 1536 bytes ends at 1.5
                                    // with unit 1 and is shown in КБ; 512 bytes stays at unit
                                    // 0 and is shown in Б.
                                    while (bytes / 1024 >= 1) {
                                        bytes = bytes / 1024;
                                        unit++;
                                    }
                                    String size = "";
                                    switch (unit) {
                                        case 1:
                                            // %.1f uses the device's default locale, so the
                                            // decimal separator may be a comma.
                                            size = (String.format("%.1f", bytes) + " " + "КБ");
                                            break;
                                        case 2:
                                            size = (String.format("%.1f", bytes) + " " + "МБ");
                                            break;
                                        case 3:
                                            size = (String.format("%.1f", bytes) + " " + "ГБ");
                                            break;
                                        case 4:
                                            size = (String.format("%.1f", bytes) + " " + "ТБ");
                                            break;
                                        // unit 0, and any unit above 4 (1024 to the fifth power
                                        // bytes or more), land here and get the Б label with the
                                        // reduced number. A zero-byte document shows 0.0 with that
                                        // label.
                                        default:
                                            size = (String.format("%.1f", bytes) + " " + "Б");
                                    }
                                    // title, type, ext and url must all be present. A missing one
                                    // throws, and the catch below skips this and every later
                                    // attachment of the post.
                                    docs.add(new DocAttachment(doc.getString("title"), size, doc.getInt("type"), doc.getString("ext"), doc.getString("url")));
                                } else if (attachments.getJSONObject(j).getString("type").equals("video")) {
                                    // A video adds a thumbnail to the same preview, URL and flag
                                    // lists as photos. videoFlags presumably lets the loaders tell
                                    // the two apart.
                                    if (photoPreviews == null)
                                        photoPreviews = new ArrayList<>();
                                    if (photoUrls == null)
                                        photoUrls = new ArrayList<>();
                                    if (videoFlags == null)
                                        videoFlags = new ArrayList<>();
                                    final JSONObject videoObj = attachments.getJSONObject(j).getJSONObject("video");
                                    // The thumbnail is the first entry of the video's image array.
                                    final String videoUrl = ((JSONObject) videoObj.getJSONArray("image").get(0)).getString("url");
                                    // position and offset follow the photo scheme. LoadPhotosTask
                                    // receives this listener and later calls loadPhotos, which
                                    // adds the offset.
                                    final int[] position = new int[]{num};
                                    int offset = postsCount;
                                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(new LoadPhotosTask(this, position, offset, videoUrl, photoPreviews, photoUrls, post, videoFlags));
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            // A post without signer_id throws here, and sign[0] stays null.
                            String signer = post.getString("signer_id");
                            VKRequest getSigner = new VKRequest("users.get", VKParameters.from("user_ids", signer));
                            getSigner.executeSyncWithListener(new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse response) {
                                    super.onComplete(response);
                                    try {
                                        JSONObject object = new JSONObject(response.json.toString());
                                        JSONArray responseArray = new JSONArray(object.getString("response"));
                                        // The pair holds the signer's id and full name. Its
                                        // callback writes sign[0], which the FeedItem constructor
                                        // reads below.
                                        sign[0] = new Pair<>(signer, responseArray.getJSONObject(0).getString("first_name") + " " + responseArray.getJSONObject(0).getString("last_name"));
                                    } catch (Exception ignored) {
                                    }
                                }

                                @Override
                                public void onError(VKError error) {
                                    super.onError(error);
                                }
                            });
                        } catch (Exception ignored) {
                        }
                        Pair<String, String> copyright;
                        try {
                            JSONObject object = post.getJSONObject("copyright");
                            copyright = new Pair<>(object.getString("name"), object.getString("link"));
                        } catch (Exception ignored) {
                            copyright = null;
                        }
                        try {
                            adsMarker = post.getInt("marked_as_ads");
                        } catch (Exception ignored) {
                        }
                        // For a plain post the two dates and the two texts are equal. For a
                        // repost, the last date and postText belong to the reposting wall post.
                        wallPostsData.add(new FeedItem(communityAvatar, communityName, postDate, post.getString("text"), pinned, postId, ownerId, accessKey, likes_count, comments_count, reposts_count,
                                views_count, liked, photosData, photoPreviews, photoUrls, videoFlags, songs, web_link, sign[0], copyright, docs, adsMarker, repostName[0], repostAvatar[0],
                                sdf.format(post.getLong("date") * 1000L), postText));
                        // The adapter is notified after every item, so posts appear one by one
                        // while their author and signer lookups run.
                        adapter.notifyDataSetChanged();
                    }
                    // With count 40, postsCount goes 15, 30, 45, and the button hides after the
                    // third page.
                    postsCount += 15;
                    // Example with count 20: after the first page postsCount is 15, which is below
                    // 20, so the button shows. After the second page it is 30 and the button
                    // hides.
                    if (postsCount >= count) {
                        buttonLoadPosts.setVisibility(View.GONE);
                    } else {
                        buttonLoadPosts.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // A failed wall.get leaves wallPostsData, postsCount and the tabs unchanged.
                super.onError(error);
                // A failed wall.get hides the load button.
                buttonLoadPosts.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The wall.get listener of tabWall(). The loaders it starts reach the screen's post list and
     * adapter through fragment.
     */
    class PhotoLoader extends VKRequest.VKRequestListener {
        /**
         * The outer fragment, reached by loaders that receive this listener instead of the
         * fragment.
         */
        final GroupSettingsFragment fragment = GroupSettingsFragment.this;

        /**
         * Run by LoadPhotosTask on the main thread: turns position[0] into the item's index in
         * wallPostsData and loads the video thumbnail into a WallLinkLoader.
         */
        void loadPhotos(int[] position, int offset, String videoUrl, ArrayList<Bitmap> photoPreviews, ArrayList<String> photoUrls, JSONObject post, ArrayList<Boolean> videoFlags) {
            // position[0] starts as the item's index in its page. Adding the offset copied when
            // the task was made gives its index in wallPostsData.
            position[0] = position[0] + offset;
            try {
                // The WallLinkLoader gets this listener, the preview lists, the post and the
                // computed position.
                Picasso.with(getContext()).load(videoUrl).into(new WallLinkLoader(this, photoPreviews, photoUrls, post, videoFlags, position));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes no arguments. Everything the screen needs is read from MainActivity's static state
     * when the view is built.
     */
    static GroupSettingsFragment newInstance() {
        return new GroupSettingsFragment();
    }

    /**
     * Sends name, description, the messages flag and, for type "group", access to groups.edit.
     * messages is 1 when the switch is on, else 0.
     */
    private void saveData() {
        // A one-element array so the request listener can record the outcome that is checked after
        // the call.
        final boolean[] saved = new boolean[]{false};
        Toast.makeText(getActivity(), getString(R.string.saving), Toast.LENGTH_SHORT).show();
        int messages = 0;
        if (messagesSwitch.isChecked())
            messages = 1;
        VKRequest setGroup = new VKRequest("groups.edit", VKParameters.from(
                "access_token", MainActivity.accessToken,
                "group_id", Long.parseLong(MainActivity.groupId),
                "title", nameView.getText().toString(),
                "description", descriptionView.getText().toString(),
                "messages", messages));
        // access is sent only for communities of type "group", the only case in which the spinner
        // is filled.
        if (isGroup)
            setGroup.addExtraParameters(VKParameters.from("access", spinnerAccess.getSelectedItemId()));
        // Title and description are taken from the text views as shown, including any unsaved
        // edits.
        setGroup.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // The online switch is offered only while messages are enabled.
                // This listener runs on the SDK's thread, the switch's change on the main one.
                if (messagesSwitch.isChecked())
                    onlineSwitch.post(() -> onlineSwitch.setVisibility(View.VISIBLE));
                else
                    onlineSwitch.post(() -> onlineSwitch.setVisibility(View.GONE));
                // On success the online switch's visibility follows the messages switch.
                saved[0] = true;
            }

            @Override
            public void onError(VKError error) {
                saved[0] = false;
            }
        });
        // The result toast reads saved[0] right after the call returns. It shows success only if
        // the listener has already set the flag by then.
        if (saved[0])
            Toast.makeText(getActivity(), getString(R.string.SuccSave), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(getActivity(), getString(R.string.ErrorOccurredSaving), Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("WrongConstant")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_edit_group_settings, container, false);
        // The access level is read once here. Only the create-post click reads it again.
        int accessLevel = MainActivity.getAccessLevel();
        // keyAdminAndInternet is 0 when this check fails and 1 for access levels 4 and 5. In both
        // cases the view is returned without setup, and no request is made.
        if (!MainActivity.isInternetAvailable(Objects.requireNonNull(getContext()))) {
            Bundle result = new Bundle();
            result.putInt("keyAdminAndInternet", 0);
            ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), result, false);
            return view;
        } else if (accessLevel == 5 || accessLevel == 4) {
            Bundle result = new Bundle();
            result.putInt("keyAdminAndInternet", 1);
            ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), result, false);
            return view;
        }
        // The action bar and bottom navigation are shown again only on this path, after both early
        // exits.
        Objects.requireNonNull(((MainActivity) Objects.requireNonNull(getActivity())).getSupportActionBar()).show();
        Objects.requireNonNull(((MainActivity) Objects.requireNonNull(getActivity())).bottomNavigation).setVisibility(View.VISIBLE);
        spinnerAccess = view.findViewById(R.id.spinnerAccessGroup);
        nameView = view.findViewById(R.id.textViewGroupName);
        descriptionView = view.findViewById(R.id.textViewDescriptionGroup);
        messagesSwitch = view.findViewById(R.id.switchAccessMessages);
        onlineSwitch = view.findViewById(R.id.switchGroupOnline);
        Button saveButton = view.findViewById(R.id.buttonSaveData);
        Button buttonCreatePost = view.findViewById(R.id.buttonCreatePost);
        buttonLoadPosts = view.findViewById(R.id.butLoadEvenPosts);
        ImageView imageViewCover = view.findViewById(R.id.imageViewCover);
        tabsWallPosts = view.findViewById(R.id.tabsWallPosts);
        final RecyclerView wallPosts = view.findViewById(R.id.recycleViewWallPosts);
        // A vertical, non-reversed list for the wall posts.
        wallPosts.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // Level 1 is read-only. Save and post creation are hidden, the fields and the messages
        // switch can't be changed, and the online switch is hidden.
        if (accessLevel == 1) {
            saveButton.setVisibility(View.GONE);
            buttonCreatePost.setVisibility(View.GONE);
            nameView.setClickable(false);
            nameView.setFocusableInTouchMode(false);
            descriptionView.setClickable(false);
            descriptionView.setFocusableInTouchMode(false);
            messagesSwitch.setClickable(false);
            onlineSwitch.setVisibility(View.GONE);

        } else if (accessLevel == 2) {
            // Level 2 keeps post creation but not saving. Two constraints of the create-post
            // button are replaced, each with a margin of 24.
            ConstraintLayout constraintLayout = view.findViewById(R.id.constraintLayoutOnScrollViewSettings);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.clear(R.id.buttonCreatePost, ConstraintSet.END);
            constraintSet.clear(R.id.buttonCreatePost, ConstraintSet.START);
            constraintSet.connect(R.id.buttonCreatePost, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 24);
            constraintSet.connect(R.id.buttonCreatePost, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 24);
            constraintSet.applyTo(constraintLayout);
            saveButton.setVisibility(View.GONE);
            nameView.setClickable(false);
            nameView.setFocusableInTouchMode(false);
            descriptionView.setClickable(false);
            descriptionView.setFocusableInTouchMode(false);
            messagesSwitch.setClickable(false);

        }
        // The listener is attached at every access level. For levels 1 and 2 the button is hidden,
        // so it cannot be clicked.
        saveButton.setOnClickListener(v -> saveData());

        // Access is checked again on every click, with the same outcomes as when the view is
        // built.
        buttonCreatePost.setOnClickListener(v -> {
            int accessLvl = MainActivity.getAccessLevel();
            Bundle result = new Bundle();
            if (!MainActivity.isInternetAvailable(Objects.requireNonNull(getContext()))) {
                result.putInt("keyAdminAndInternet", 0);
                ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), result, false);
            } else if (accessLvl == 5 || accessLvl == 4) {
                result.putInt("keyAdminAndInternet", 1);
                ((MainActivity) Objects.requireNonNull(getActivity())).showFragment(StartOrNotFoundFragment.newInstance(), result, false);
            } else {
                // The dialog is shown with a new fragment transaction under the tag
                // "NewPostGroup".
                PublishPostFragment dialog = new PublishPostFragment();
                dialog.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction(), "NewPostGroup");

            }
        });

        VKRequest request;
        // cover, trending, verified, status and type are requested along with name and description
        // because the callback reads them all. A missing field throws and ends the callback early.
        request = new VKRequest("groups.getById", VKParameters.from("access_token", MainActivity.accessToken, "group_ids", MainActivity.groupId, "fields", "description,members_count,type,cover,photo_100,photo_200,is_closed,status,trending,verified"));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject responseFromJSON = new JSONObject(response.json.toString());
                    // Only the first element of the response array is read, since a single group
                    // id is sent.
                    JSONObject responseFromJSONObject = new JSONObject(responseFromJSON.getJSONArray("response").get(0).toString());
                    String typeGroup = responseFromJSONObject.getString("type");
                    String status = responseFromJSONObject.getString("status");
                    // The community name is kept in communityName, and communityAvatar is set below.
                    // FeedItems built before this response carry null for both.
                    communityName = responseFromJSONObject.getString("name");
                    String description = responseFromJSONObject.getString("description");
                    // members_count is stored on MainActivity and shown in the subtitle.
                    MainActivity.membersCount = responseFromJSONObject.getString("members_count");
                    // Both flags give the combined badge, one flag gives its own badge, and
                    // neither leaves the image as inflated.
                    if (responseFromJSONObject.getInt("trending") == 1 && responseFromJSONObject.getInt("verified") == 1) {
                        ImageView imageTrend = view.findViewById(R.id.imageVerifiedGroup);
                        imageTrend.setImageResource(R.drawable.ic_fire_verified_24);
                    } else if (responseFromJSONObject.getInt("trending") == 1) {
                        ImageView imageTrend = view.findViewById(R.id.imageVerifiedGroup);
                        imageTrend.setImageResource(R.drawable.ic_fire_24);
                    } else if (responseFromJSONObject.getInt("verified") == 1) {
                        ImageView imageTrend = view.findViewById(R.id.imageVerifiedGroup);
                        imageTrend.setImageResource(R.drawable.ic_verified_24);
                    }
                    if (responseFromJSONObject.getJSONObject("cover").getInt("enabled") == 1) {
                        // The third cover image is used. With fewer than three entries get(2)
                        // throws, and the catch below then skips everything after it, including
                        // name, description and spinner.
                        JSONObject imageObject = (JSONObject) responseFromJSONObject.getJSONObject("cover").getJSONArray("images").get(2);
                        // The view height is set to the image's height in pixels.
                        imageViewCover.getLayoutParams().height = imageObject.getInt("height");
                        imageViewCover.requestLayout();
                        // The cover is loaded asynchronously into the view whose height was just
                        // set.
                        new ProfileFragment.ImageLoadTask(imageViewCover).execute(imageObject.getString("url"));
                    }
                    // The larger photo_200 is shown on screen, while the smaller photo_100 bitmap
                    // is kept for the post items.
                    new ProfileFragment.ImageLoadTask(view.findViewById(R.id.imageViewGroupAva)).execute(responseFromJSONObject.getString("photo_200"));
                    // Picasso's get() returns the decoded bitmap directly rather than loading into
                    // a view.
                    communityAvatar = Picasso.with(getContext()).load(responseFromJSONObject.getString("photo_100")).get();

                    nameView.setText(communityName);
                    descriptionView.setText(description);
                    // The status line is filled only when the status is not empty.
                    if (status.length() > 0) {
                        TextView statusView = view.findViewById(R.id.textViewStatusGroup);
                        statusView.setText(status);
                    }
                    // This listener runs on the SDK's thread; the action bar is on screen.
                    Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                    try {
                        // Errors here are caught separately, so a missing activity or action bar
                        // does not stop the type and spinner setup below.
                        Objects.requireNonNull(((MainActivity) Objects.requireNonNull(getActivity())).getSupportActionBar()).setTitle(Html.fromHtml("<font color=\"" + "#" + "FFFFFF" + "\">" + communityName + "</font>"));
                        // The subtitle joins the subscribers label and the members count stored
                        // above, both in white.
                        Objects.requireNonNull(((MainActivity) Objects.requireNonNull(getActivity())).getSupportActionBar()).setSubtitle(Html.fromHtml("<font color=\"" + "#" + "FFFFFF" + "\">" + getString(R.string.SubscribersCommunity) + " " + MainActivity.membersCount + "</font>"));
                    } catch (Exception e) {e.printStackTrace();}
                    });

                    // Only a community of type "group" gets the access spinner. Any other type
                    // hides the spinner and its label.
                    if (typeGroup.equals("group")) {
                        isGroup = true;
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(view.getContext(), R.array.accesslist, android.R.layout.simple_spinner_item);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerAccess.setAdapter(adapter);
                        // is_closed is used as the spinner position, so the entries of accesslist
                        // must be in is_closed order. saveData sends back getSelectedItemId, which
                        // for an ArrayAdapter equals that position.
                        spinnerAccess.setSelection(Integer.parseInt(responseFromJSONObject.getString("is_closed")));
                    } else {
                        spinnerAccess.setVisibility(View.GONE);
                        view.findViewById(R.id.textViewTypeGroup).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
            }
        });
        // executeWithListener sends this request asynchronously, so its result may arrive before
        // or after the groups.getById callback.
        request = new VKRequest("groups.getOnlineStatus", VKParameters.from("access_token", MainActivity.accessToken, "group_id", MainActivity.groupId));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                // The messages switch follows whether this call succeeds. On success it is on; on
                // error it is off and the online switch is hidden.
                messagesSwitch.setChecked(true);
                try {
                    JSONObject responseFromJSON = new JSONObject(response.json.toString());
                    JSONObject responseFromJSONObject = new JSONObject(responseFromJSON.getString("response"));
                    // Any status other than "none" checks the switch. That change is the one the
                    // switch listener skips while checkStatus is still true.
                    if (responseFromJSONObject.getString("status").equals("none")) {
                        onlineSwitch.setChecked(false);
                        // setChecked(false) on a switch that is already unchecked does not call
                        // the change listener, so the skip flag is cleared here directly.
                        // Otherwise the user's first toggle would send nothing.
                        checkStatus = false;
                    } else
                        onlineSwitch.setChecked(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                // messagesSwitch.setChecked(false) fires no online-switch listener. checkStatus is
                // therefore cleared directly, as in the "none" case.
                messagesSwitch.setChecked(false);
                onlineSwitch.setVisibility(View.GONE);
                checkStatus = false;
            }
        });

        // The first adapter wraps the initial empty list and the "all" mode.
        adapter = new WallPostAdapter(getContext(), getActivity(), wallPostsData, mode, tabsWallPosts);
        wallPosts.setAdapter(adapter);
        // The first page is requested immediately. Its success adds the tabs that enable the tab
        // listener's reloads.
        tabWall();
        // Each click loads the next page of the current filter. tabWall() takes the offset from
        // the current list size.
        buttonLoadPosts.setOnClickListener(v -> tabWall());
        tabsWallPosts.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // An unknown index falls back to "all".
                switch (tab.getPosition()) {
                    case 0:
                    default:
                        // case 0 and default share this branch.
                        mode = "all";
                        break;
                    case 1:
                        mode = "postponed";
                        break;
                    case 2:
                        mode = "suggests";
                        break;
                }
                // Each tab gets a new list and adapter, and paging restarts at 0.
                postsCount = 0;
                wallPostsData = new ArrayList<>();
                // The new adapter gets the new list and mode. Responses for the previous tab that
                // are still in flight append to the old list, because tabWall()'s callback reads
                // wallPostsData only when it runs.
                adapter = new WallPostAdapter(getContext(), getActivity(), wallPostsData, mode, tabsWallPosts);
                wallPosts.setAdapter(adapter);
                // Until the first load has added the tabs, selection events start no second load.
                // The first page is already requested when the view is built.
                if (isPostsTabAdded) {
                    tabWall();
                }

            }
        });

        // The first change comes from showing the loaded online status and sends no request
        onlineSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            // After the skip, each toggle sends enableOnline or disableOnline to match the new
            // state.
            if (!checkStatus) {
                // The switch's new state picks the call: checked enables online status, unchecked
                // disables it.
                if (onlineSwitch.isChecked()) {
                    VKRequest enableOnlineStatus = new VKRequest("groups.enableOnline", VKParameters.from("access_token", MainActivity.accessToken, "group_id", MainActivity.groupId));
                    // Inside the lambda, this is the fragment, which GroupOnCallback and
                    // GroupOffCallback receive.
                    enableOnlineStatus.executeWithListener(new GroupOnCallback(this));
                } else {
                    VKRequest disableOnlineStatus = new VKRequest("groups.disableOnline", VKParameters.from("access_token", MainActivity.accessToken, "group_id", MainActivity.groupId));
                    disableOnlineStatus.executeWithListener(new GroupOffCallback(this));
                }
                try {
                    Thread.sleep(700);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                checkStatus = false;
        });
        return view;
    }
}
