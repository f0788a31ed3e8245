/*
 * Binds a list of wall posts (FeedItem objects) into RecyclerView rows, filling the header, the
 * text, the counters, a link, the signer, the source, the ad mark, a repost block, nested track
 * and document lists, and up to ten photo or video tiles. Most optional parts are shown or hidden
 * afresh on each bind, so a recycled row does not keep what the previous post put there. The
 * filter string chosen at construction has two effects: the value "all" shows the counters, and
 * any other value hides the counter buttons; it also decides which overflow-menu items appear.
 * Taps open links, profiles and the photo viewer, or send VKRequest calls with MainActivity's
 * access token, passing this adapter and the row position to callback objects.
 */
package com.welrinor.managervk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Adapter for wall-post rows; each row uses the single layout item_wall_post, and all state lives
 * in the fields below plus the FeedItem list.
 */
public class WallPostAdapter extends RecyclerView.Adapter<WallPostAdapter.WallPostViewHolder> {

    /**
     * This is the same list object the caller passed in, not a copy. Rows read it by adapter
     * position, so any change made to it elsewhere must be matched by a RecyclerView notify call
     * before the next bind.
     */
    ArrayList<FeedItem> posts;
    /**
     * Used to resolve drawables and strings, to build the popup menu and nested layout managers,
     * and to start activities for links, profiles, sources and videos.
     */
    Context context;
    /**
     * Cast to MainActivity when showing fragments and when reading its fragment manager, so the
     * adapter must be created with a MainActivity.
     */
    Activity activity;
    TabLayout tabLayout;
    /**
     * Compared with "all" in both onBindViewHolder and showPostMenu, so it must not be null or
     * those calls throw.
     */
    private String filter;

    /**
     * Stores references only; nothing is read from the list until RecyclerView asks for the item
     * count and binds the first rows.
     */
    WallPostAdapter(final Context context, final Activity activity, final ArrayList<FeedItem> itemsSourceList, final String filter, TabLayout tabLayout) {
        this.filter = filter;
        posts = itemsSourceList;
        this.context = context;
        this.activity = activity;
        this.tabLayout = tabLayout;
    }

    /**
     * Renders a drawable resource into a new ARGB_8888 bitmap at the drawable's intrinsic size.
     * The bind code uses it to turn the play-button vector into a bitmap for video tiles. A new
     * bitmap is built on every call, so every video tile bound gets its own copy.
     */
    public static Bitmap drawableToBitmap (Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Objects.requireNonNull throws if the resource id resolves to nothing.
        // Bitmap.createBitmap rejects a width or height of zero or less, so a drawable with no
        // intrinsic size (one that reports -1) cannot be used here.
        Bitmap bitmap = Bitmap.createBitmap(Objects.requireNonNull(drawable).getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints only inside its bounds, which start out empty. Without this call the
        // canvas would stay transparent. Bounds equal to the canvas size make it fill the whole
        // bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final WallPostViewHolder holder, int position) {
        // The avatar is already a decoded Bitmap in FeedItem, so no image loading happens during
        // bind.
        holder.groupAvatar.setImageBitmap(posts.get(position).getAvatar());
        holder.groupName.setText(posts.get(position).getName());
        holder.postDate.setText(posts.get(position).getDate());
        // getText must not return null, because length() is called on it. Empty text sets the view
        // to GONE, so it takes no space, rather than INVISIBLE, which would leave a blank gap.
        if (posts.get(position).getText().length() != 0) {
            holder.postText.setVisibility(View.VISIBLE);
            holder.postText.setText(posts.get(position).getText());
        } else {
            holder.postText.setVisibility(View.GONE);
        }
        // Long texts are collapsed to 10 lines until "show more" is tapped
        holder.postText.setMaxLines(Integer.MAX_VALUE);
        // The show-more label is hidden before measuring, so a recycled row shows it only if this
        // post's own text turns out to need it.
        holder.showMoreText.setVisibility(View.GONE);
        // The check is posted to run after the TextView has been laid out, because getLineCount is
        // 0 before layout. For example, text that wraps to 14 lines is capped at 10 with a
        // trailing ellipsis and the label appears, while text of 7 lines stays in full with the
        // label still hidden.
        holder.postText.post(() -> {
            if (holder.postText.getLineCount() > 10) {
                holder.postText.setMaxLines(10);
                holder.postText.setEllipsize(TextUtils.TruncateAt.END);
                holder.showMoreText.setVisibility(View.VISIBLE);
            }
            // The listener is attached whether or not the label became visible. A tap lifts the
            // line cap to Integer.MAX_VALUE, and hiding the label keeps the full text from being
            // expanded a second time.
            holder.showMoreText.setOnClickListener(v1 -> {
                holder.postText.setMaxLines(Integer.MAX_VALUE);
                holder.showMoreText.setVisibility(View.GONE);
            });
        });
        // Only in "all" mode are the four counters formatted and shown. Any other filter value
        // takes the else branch and hides them.
        if (filter.equals("all")) {
            // Counters are shortened to thousands (K) and millions (M)
            String likes, comments, reposts, views;
            // Counts from 1000 to 999999 are divided by 1000 with integer division, so the result
            // truncates rather than rounds. For example, 1500 and 1999 both become "1K", 999 stays
            // "999", and 2500000 becomes "2M".
            if (posts.get(position).getLikesCount() < 1000000 && posts.get(position).getLikesCount() >= 1000) {
                likes = String.valueOf(posts.get(position).getLikesCount() / 1000) + "K";
            } else if (posts.get(position).getLikesCount() < 1000000) {
                // Reached for any value below 1000, including zero and negatives, and printed
                // unchanged. The getter returns a boxed Integer, hence toString().
                likes = posts.get(position).getLikesCount().toString();
            } else {
                likes = String.valueOf(posts.get(position).getLikesCount() / 1000000) + "M";
            }
            if (posts.get(position).getCommentsCount() < 1000000 && posts.get(position).getCommentsCount() >= 1000) {
                comments = String.valueOf(posts.get(position).getCommentsCount() / 1000) + "K";
            } else if (posts.get(position).getCommentsCount() < 1000000) {
                comments = posts.get(position).getCommentsCount().toString();
            } else {
                comments = String.valueOf(posts.get(position).getCommentsCount() / 1000000) + "M";
            }
            if (posts.get(position).getRepostsCount() < 1000000 && posts.get(position).getRepostsCount() >= 1000) {
                reposts = String.valueOf(posts.get(position).getRepostsCount() / 1000) + "K";
            } else if (posts.get(position).getRepostsCount() < 1000000) {
                reposts = posts.get(position).getRepostsCount().toString();
            } else {
                reposts = String.valueOf(posts.get(position).getRepostsCount() / 1000000) + "M";
            }
            // The views counter tests the million case before the plain case, but the results
            // match the other three counters: 1000 to 999999 gives K, 1000000 and up gives M, and
            // anything else prints as is.
            if (posts.get(position).getViewsCount() < 1000000 && posts.get(position).getViewsCount() >= 1000) {
                views = String.valueOf(posts.get(position).getViewsCount() / 1000) + "K";
            } else if (posts.get(position).getViewsCount() >= 1000000) {
                views = String.valueOf(posts.get(position).getViewsCount() / 1000000) + "M";
            } else {
                views = posts.get(position).getViewsCount().toString();
            }
            // All four strings are always assigned by the if/else chains above, so these setText
            // calls never receive an unset value.
            holder.likesCount.setText(likes);
            holder.commentsCount.setText(comments);
            holder.repostsCount.setText(reposts);
            holder.viewsCount.setText(views);
        } else {
            // In this mode the like, comment and repost buttons and the whole views counter are
            // removed from the layout, so no counter values are read at all.
            holder.likesButton.setVisibility(View.GONE);
            holder.commentsButton.setVisibility(View.GONE);
            holder.repostsButton.setVisibility(View.GONE);
            holder.viewsIcon.setVisibility(View.GONE);
            holder.viewsCount.setVisibility(View.GONE);
        }
        // The pinned icon follows the post's flag on every bind, so a recycled row never keeps
        // another post's pin mark.
        if (posts.get(position).isPinned()) {
            holder.pinnedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.pinnedIcon.setVisibility(View.GONE);
        }
        // A filled heart means liked and an outline heart means not liked. The like button's tap
        // handler at the end of this method decides between adding and removing a like from the
        // same isLiked flag.
        if (posts.get(position).isLiked()) {
            holder.likedIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_like_24));
        } else holder.likedIcon.setImageDrawable(activity.getDrawable(R.drawable.ic_like_outline_24));
        // The menu receives the position captured at bind time and acts on that list index when an
        // item is chosen.
        holder.moreButton.setOnClickListener(v -> showPostMenu(v, position));
        // A non-null link shows the whole link block, and a null link hides it.
        if (posts.get(position).getLink() != null) {
            holder.linkLayout.setVisibility(View.VISIBLE);
            // Field first is shown as the link title, and second is both shown and opened as the URI.
            holder.linkTitle.setText(posts.get(position).getLink().first);
            holder.linkUrl.setText(posts.get(position).getLink().second);
            // The URI is parsed when the tap happens, from whatever entry is at this position in
            // the list at that moment.
            holder.linkLayout.setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getLink().second))));
        } else holder.linkLayout.setVisibility(View.GONE);
        // For the signer, field first is the user id appended to the profile address, and field
        // second is the name shown.
        if (posts.get(position).getSigner() != null) {
            holder.signerLayout.setVisibility(View.VISIBLE);
            holder.signerName.setText(posts.get(position).getSigner().second);
            holder.signerLayout.setOnClickListener(v -> {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vk://vk.com/id" + posts.get(position).getSigner().first)));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/id" + posts.get(position).getSigner().first)));
                }
            });
        } else holder.signerLayout.setVisibility(View.GONE);
        if (posts.get(position).getCopyright() != null) {
            holder.copyrightText.setVisibility(View.VISIBLE);
            // Prefixes the localized "source" label to field first. Field second is the address opened on
            // tap.
            holder.copyrightText.setText(context.getString(R.string.source) + ": " + posts.get(position).getCopyright().first);
            holder.copyrightText.setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getCopyright().second))));
        } else holder.copyrightText.setVisibility(View.GONE);
        // Any nonzero value counts as marked.
        if (posts.get(position).getMarkedAsAds() != 0) {
            holder.adsLayout.setVisibility(View.VISIBLE);
        } else holder.adsLayout.setVisibility(View.GONE);
        // A non-null repost name is what switches the repost block on. The avatar, date and text
        // getters are then read unchecked, and the text must not be null because length() is
        // called on it.
        if (posts.get(position).getRepostName() != null) {
            holder.repostInfoLayout.setVisibility(View.VISIBLE);
            holder.repostGroupName.setText(posts.get(position).getRepostName());
            holder.repostAvatar.setImageBitmap(posts.get(position).getRepostAvatar());
            holder.repostDate.setText(posts.get(position).getRepostDate());
            if (posts.get(position).getRepostText().length() != 0) {
                holder.repostText.setVisibility(View.VISIBLE);
                holder.repostText.setText(posts.get(position).getRepostText());
            } else {
                holder.repostText.setVisibility(View.GONE);
            }
            // Same collapse rule as the main text, but applied to the repost text and its own
            // show-more label, so the two texts expand independently.
            holder.repostText.setMaxLines(Integer.MAX_VALUE);
            holder.repostShowMoreText.setVisibility(View.GONE);
            holder.repostText.post(() -> {
                if (holder.repostText.getLineCount() > 10) {
                    holder.repostText.setMaxLines(10);
                    holder.repostText.setEllipsize(TextUtils.TruncateAt.END);
                    holder.repostShowMoreText.setVisibility(View.VISIBLE);
                }
                holder.repostShowMoreText.setOnClickListener(v1 -> {
                    holder.repostText.setMaxLines(Integer.MAX_VALUE);
                    holder.repostShowMoreText.setVisibility(View.GONE);
                });
            });
        } else holder.repostInfoLayout.setVisibility(View.GONE);
        // Each bind installs a fresh vertical, non-reversed LinearLayoutManager and a new nested
        // adapter. This means a recycled row never keeps the previous post's tracks.
        if (posts.get(position).getTracks() != null) {
            holder.tracksList.setVisibility(View.VISIBLE);
            LinearLayoutManager tracksLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            holder.tracksList.setLayoutManager(tracksLayoutManager);
            // TrackAdapter gets the post's track list together with the same context and activity
            // this adapter holds.
            holder.tracksList.setAdapter(new TrackAdapter(context, activity, posts.get(position).getTracks()));
        } else holder.tracksList.setVisibility(View.GONE);
        if (posts.get(position).getDocs() != null) {
            holder.docsList.setVisibility(View.VISIBLE);
            LinearLayoutManager docsLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            holder.docsList.setLayoutManager(docsLayoutManager);
            // The documents list is driven by TracksWallPostAdapter, built from getDocs() in the
            // same way as the tracks list.
            holder.docsList.setAdapter(new TracksWallPostAdapter(context, activity, posts.get(position).getDocs()));
        } else holder.docsList.setVisibility(View.GONE);
        // Up to ten attachments; videos show a play icon over the preview and open by URL
        for (ImageView tile : new ImageView[]{holder.photo1, holder.photo2, holder.photo3, holder.photo4, holder.photo5, holder.photo6, holder.photo7, holder.photo8, holder.photo9, holder.photo10}) {
            // All ten tiles are hidden first. The switch below then makes visible only the indexes
            // this post has, so tiles left over from a longer previous post disappear.
            tile.setVisibility(View.GONE);
            // A video's preview is the tile's background; a photo shows none.
            tile.setBackground(null);
        }
        // getVideoFlags() and getPhotoUrls() are read at the same index i as getPhotoPreviews(),
        // so all three lists must be parallel and at least as long as the previews list.
        if (posts.get(position).getPhotoPreviews() != null) {
            for (int i = 0; i < posts.get(position).getPhotoPreviews().size(); ++i) {
                // A fixed copy of the loop counter for the click lambdas, which can capture only
                // effectively final locals. With this copy each tile remembers its own index.
                final int photoIndex = i;
                // Index 0 maps to photo1, and so on up to index 9 for photo10. There is no default
                // case, so an eleventh preview or later is simply not shown.
                switch (i) {
                    case 0:
                        holder.photo1.setVisibility(View.VISIBLE);
                        // A video tile shows the play icon as its image and the preview as its
                        // background. A photo tile shows the preview itself, and its background
                        // was cleared in the loop above.
                        if (posts.get(position).getVideoFlags().get(i)) {
                            // CENTER keeps the play icon at its natural size in the middle of the
                            // tile. The preview set as the background is stretched to the tile's
                            // bounds behind it.
                            holder.photo1.setScaleType(ImageView.ScaleType.CENTER);
                            holder.photo1.setImageBitmap(drawableToBitmap(context, R.drawable.ic_play_button_gray_36));
                            holder.photo1.setBackground(new BitmapDrawable(context.getResources(), posts.get(position).getPhotoPreviews().get(i)));
                        } else {
                            // CENTER_CROP fills the whole tile with the photo and crops whatever
                            // overflows, so tiles of a fixed size stay covered.
                            holder.photo1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.photo1.setImageBitmap(posts.get(position).getPhotoPreviews().get(i));
                        }
                        holder.photo1.setOnClickListener(v0 -> {
                            // Connectivity is checked at tap time, not at bind time. When offline,
                            // StartOrNotFoundFragment is shown with keyAdminAndInternet set to 0
                            // and false as the third argument, instead of opening anything.
                            if (!MainActivity.isInternetAvailable(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("keyAdminAndInternet", 0);
                                ((MainActivity) activity).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
                            } else if (posts.get(position).getVideoFlags().get(photoIndex)) {
                                // A video opens through an ACTION_VIEW intent built from the URL
                                // at the same index in getPhotoUrls().
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getPhotoUrls().get(photoIndex))));
                            } else {
                                Bundle bundle = new Bundle();
                                // The viewer receives the whole post's attachment data, the full
                                // URL list and the video flags, not just the tapped item.
                                // num_photo carries the index that was tapped.
                                bundle.putSerializable("dataPhotos", posts.get(position).getPhotosData());
                                bundle.putStringArrayList("photos", posts.get(position).getPhotoUrls());
                                bundle.putInt("num_photo", photoIndex);
                                bundle.putSerializable("videoFlags", posts.get(position).getVideoFlags());
                                PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                                photoViewerFragment.setArguments(bundle);
                                // The viewer is shown through a new transaction on MainActivity's
                                // support fragment manager, under the tag "PhotoViewerFragment".
                                photoViewerFragment.show(((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "PhotoViewerFragment");
                            }
                        });
                        break;
                    // Cases 1 through 9 repeat case 0 exactly. The only difference is which tile
                    // view is filled and given a listener.
                    case 1:
                        holder.photo2.setVisibility(View.VISIBLE);
                        if (posts.get(position).getVideoFlags().get(i)) {
                            holder.photo2.setScaleType(ImageView.ScaleType.CENTER);
                            holder.photo2.setImageBitmap(drawableToBitmap(context, R.drawable.ic_play_button_gray_36));
                            holder.photo2.setBackground(new BitmapDrawable(context.getResources(), posts.get(position).getPhotoPreviews().get(i)));
                        } else {
                            holder.photo2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.photo2.setImageBitmap(posts.get(position).getPhotoPreviews().get(i));
                        }
                        holder.photo2.setOnClickListener(v0 -> {
                            if (!MainActivity.isInternetAvailable(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("keyAdminAndInternet", 0);
                                ((MainActivity) activity).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);

                            } else if (posts.get(position).getVideoFlags().get(photoIndex)) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getPhotoUrls().get(photoIndex))));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("dataPhotos", posts.get(position).getPhotosData());
                                bundle.putStringArrayList("photos", posts.get(position).getPhotoUrls());
                                bundle.putInt("num_photo", photoIndex);
                                bundle.putSerializable("videoFlags", posts.get(position).getVideoFlags());
                                PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                                photoViewerFragment.setArguments(bundle);
                                photoViewerFragment.show(((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "PhotoViewerFragment");
                            }
                        });
                        break;
                    case 2:
                        holder.photo3.setVisibility(View.VISIBLE);
                        if (posts.get(position).getVideoFlags().get(i)) {
                            holder.photo3.setScaleType(ImageView.ScaleType.CENTER);
                            holder.photo3.setImageBitmap(drawableToBitmap(context, R.drawable.ic_play_button_gray_36));
                            holder.photo3.setBackground(new BitmapDrawable(context.getResources(), posts.get(position).getPhotoPreviews().get(i)));
                        } else {
                            holder.photo3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.photo3.setImageBitmap(posts.get(position).getPhotoPreviews().get(i));
                        }
                        holder.photo3.setOnClickListener(v0 -> {
                            if (!MainActivity.isInternetAvailable(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("keyAdminAndInternet", 0);
                                ((MainActivity) activity).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
                            } else if (posts.get(position).getVideoFlags().get(photoIndex)) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getPhotoUrls().get(photoIndex))));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("dataPhotos", posts.get(position).getPhotosData());
                                bundle.putStringArrayList("photos", posts.get(position).getPhotoUrls());
                                bundle.putInt("num_photo", photoIndex);
                                bundle.putSerializable("videoFlags", posts.get(position).getVideoFlags());
                                PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                                photoViewerFragment.setArguments(bundle);
                                photoViewerFragment.show(((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "PhotoViewerFragment");
                            }
                        });
                        break;
                    case 3:
                        holder.photo4.setVisibility(View.VISIBLE);
                        if (posts.get(position).getVideoFlags().get(i)) {
                            holder.photo4.setScaleType(ImageView.ScaleType.CENTER);
                            holder.photo4.setImageBitmap(drawableToBitmap(context, R.drawable.ic_play_button_gray_36));
                            holder.photo4.setBackground(new BitmapDrawable(context.getResources(), posts.get(position).getPhotoPreviews().get(i)));
                        } else {
                            holder.photo4.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.photo4.setImageBitmap(posts.get(position).getPhotoPreviews().get(i));
                        }
                        holder.photo4.setOnClickListener(v0 -> {
                            if (!MainActivity.isInternetAvailable(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("keyAdminAndInternet", 0);
                                ((MainActivity) activity).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
                            } else if (posts.get(position).getVideoFlags().get(photoIndex)) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getPhotoUrls().get(photoIndex))));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("dataPhotos", posts.get(position).getPhotosData());
                                bundle.putStringArrayList("photos", posts.get(position).getPhotoUrls());
                                bundle.putInt("num_photo", photoIndex);
                                bundle.putSerializable("videoFlags", posts.get(position).getVideoFlags());
                                PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                                photoViewerFragment.setArguments(bundle);
                                photoViewerFragment.show(((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "PhotoViewerFragment");
                            }
                        });
                        break;
                    case 4:
                        holder.photo5.setVisibility(View.VISIBLE);
                        if (posts.get(position).getVideoFlags().get(i)) {
                            holder.photo5.setScaleType(ImageView.ScaleType.CENTER);
                            holder.photo5.setImageBitmap(drawableToBitmap(context, R.drawable.ic_play_button_gray_36));
                            holder.photo5.setBackground(new BitmapDrawable(context.getResources(), posts.get(position).getPhotoPreviews().get(i)));
                        } else {
                            holder.photo5.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.photo5.setImageBitmap(posts.get(position).getPhotoPreviews().get(i));
                        }
                        holder.photo5.setOnClickListener(v0 -> {
                            if (!MainActivity.isInternetAvailable(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("keyAdminAndInternet", 0);
                                ((MainActivity) activity).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
                            } else if (posts.get(position).getVideoFlags().get(photoIndex)) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getPhotoUrls().get(photoIndex))));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("dataPhotos", posts.get(position).getPhotosData());
                                bundle.putStringArrayList("photos", posts.get(position).getPhotoUrls());
                                bundle.putInt("num_photo", photoIndex);
                                bundle.putSerializable("videoFlags", posts.get(position).getVideoFlags());
                                PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                                photoViewerFragment.setArguments(bundle);
                                photoViewerFragment.show(((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "PhotoViewerFragment");
                            }
                        });
                        break;
                    case 5:
                        holder.photo6.setVisibility(View.VISIBLE);
                        if (posts.get(position).getVideoFlags().get(i)) {
                            holder.photo6.setScaleType(ImageView.ScaleType.CENTER);
                            holder.photo6.setImageBitmap(drawableToBitmap(context, R.drawable.ic_play_button_gray_36));
                            holder.photo6.setBackground(new BitmapDrawable(context.getResources(), posts.get(position).getPhotoPreviews().get(i)));
                        } else {
                            holder.photo6.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.photo6.setImageBitmap(posts.get(position).getPhotoPreviews().get(i));
                        }
                        holder.photo6.setOnClickListener(v0 -> {
                            if (!MainActivity.isInternetAvailable(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("keyAdminAndInternet", 0);
                                ((MainActivity) activity).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
                            } else if (posts.get(position).getVideoFlags().get(photoIndex)) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getPhotoUrls().get(photoIndex))));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("dataPhotos", posts.get(position).getPhotosData());
                                bundle.putStringArrayList("photos", posts.get(position).getPhotoUrls());
                                bundle.putInt("num_photo", photoIndex);
                                bundle.putSerializable("videoFlags", posts.get(position).getVideoFlags());
                                PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                                photoViewerFragment.setArguments(bundle);
                                photoViewerFragment.show(((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "PhotoViewerFragment");
                            }
                        });
                        break;
                    case 6:
                        holder.photo7.setVisibility(View.VISIBLE);
                        if (posts.get(position).getVideoFlags().get(i)) {
                            holder.photo7.setScaleType(ImageView.ScaleType.CENTER);
                            holder.photo7.setImageBitmap(drawableToBitmap(context, R.drawable.ic_play_button_gray_36));
                            holder.photo7.setBackground(new BitmapDrawable(context.getResources(), posts.get(position).getPhotoPreviews().get(i)));
                        } else {
                            holder.photo7.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.photo7.setImageBitmap(posts.get(position).getPhotoPreviews().get(i));
                        }
                        holder.photo7.setOnClickListener(v0 -> {
                            if (!MainActivity.isInternetAvailable(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("keyAdminAndInternet", 0);
                                ((MainActivity) activity).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
                            } else if (posts.get(position).getVideoFlags().get(photoIndex)) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getPhotoUrls().get(photoIndex))));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("dataPhotos", posts.get(position).getPhotosData());
                                bundle.putStringArrayList("photos", posts.get(position).getPhotoUrls());
                                bundle.putInt("num_photo", photoIndex);
                                bundle.putSerializable("videoFlags", posts.get(position).getVideoFlags());
                                PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                                photoViewerFragment.setArguments(bundle);
                                photoViewerFragment.show(((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "PhotoViewerFragment");
                            }
                        });
                        break;
                    case 7:
                        holder.photo8.setVisibility(View.VISIBLE);
                        if (posts.get(position).getVideoFlags().get(i)) {
                            holder.photo8.setScaleType(ImageView.ScaleType.CENTER);
                            holder.photo8.setImageBitmap(drawableToBitmap(context, R.drawable.ic_play_button_gray_36));
                            holder.photo8.setBackground(new BitmapDrawable(context.getResources(), posts.get(position).getPhotoPreviews().get(i)));
                        } else {
                            holder.photo8.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.photo8.setImageBitmap(posts.get(position).getPhotoPreviews().get(i));
                        }
                        holder.photo8.setOnClickListener(v0 -> {
                            if (!MainActivity.isInternetAvailable(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("keyAdminAndInternet", 0);
                                ((MainActivity) activity).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
                            } else if (posts.get(position).getVideoFlags().get(photoIndex)) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getPhotoUrls().get(photoIndex))));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("dataPhotos", posts.get(position).getPhotosData());
                                bundle.putStringArrayList("photos", posts.get(position).getPhotoUrls());
                                bundle.putInt("num_photo", photoIndex);
                                bundle.putSerializable("videoFlags", posts.get(position).getVideoFlags());
                                PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                                photoViewerFragment.setArguments(bundle);
                                photoViewerFragment.show(((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "PhotoViewerFragment");
                            }
                        });
                        break;
                    case 8:
                        holder.photo9.setVisibility(View.VISIBLE);
                        if (posts.get(position).getVideoFlags().get(i)) {
                            holder.photo9.setScaleType(ImageView.ScaleType.CENTER);
                            holder.photo9.setImageBitmap(drawableToBitmap(context, R.drawable.ic_play_button_gray_36));
                            holder.photo9.setBackground(new BitmapDrawable(context.getResources(), posts.get(position).getPhotoPreviews().get(i)));
                        } else {
                            holder.photo9.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.photo9.setImageBitmap(posts.get(position).getPhotoPreviews().get(i));
                        }
                        holder.photo9.setOnClickListener(v0 -> {
                            if (!MainActivity.isInternetAvailable(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("keyAdminAndInternet", 0);
                                ((MainActivity) activity).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
                            } else if (posts.get(position).getVideoFlags().get(photoIndex)) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getPhotoUrls().get(photoIndex))));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("dataPhotos", posts.get(position).getPhotosData());
                                bundle.putStringArrayList("photos", posts.get(position).getPhotoUrls());
                                bundle.putInt("num_photo", photoIndex);
                                bundle.putSerializable("videoFlags", posts.get(position).getVideoFlags());
                                PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                                photoViewerFragment.setArguments(bundle);
                                photoViewerFragment.show(((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "PhotoViewerFragment");
                            }
                        });
                        break;
                    // This is the last case. Ten tiles is the most a post can display here,
                    // whatever the size of the previews list.
                    case 9:
                        holder.photo10.setVisibility(View.VISIBLE);
                        if (posts.get(position).getVideoFlags().get(i)) {
                            holder.photo10.setScaleType(ImageView.ScaleType.CENTER);
                            holder.photo10.setImageBitmap(drawableToBitmap(context, R.drawable.ic_play_button_gray_36));
                            holder.photo10.setBackground(new BitmapDrawable(context.getResources(), posts.get(position).getPhotoPreviews().get(i)));
                        } else {
                            holder.photo10.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.photo10.setImageBitmap(posts.get(position).getPhotoPreviews().get(i));
                        }
                        holder.photo10.setOnClickListener(v0 -> {
                            if (!MainActivity.isInternetAvailable(context)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("keyAdminAndInternet", 0);
                                ((MainActivity) activity).showFragment(StartOrNotFoundFragment.newInstance(), bundle, false);
                            } else if (posts.get(position).getVideoFlags().get(photoIndex)) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(posts.get(position).getPhotoUrls().get(photoIndex))));
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("dataPhotos", posts.get(position).getPhotosData());
                                bundle.putStringArrayList("photos", posts.get(position).getPhotoUrls());
                                bundle.putInt("num_photo", photoIndex);
                                bundle.putSerializable("videoFlags", posts.get(position).getVideoFlags());
                                PhotoViewerFragment photoViewerFragment = new PhotoViewerFragment();
                                photoViewerFragment.setArguments(bundle);
                                photoViewerFragment.show(((MainActivity) activity).getSupportFragmentManager().beginTransaction(), "PhotoViewerFragment");
                            }
                        });
                        break;
                }
            }
        }
        // The like state is read again when the tap happens, so the request matches the flag at
        // that moment. The adapter, the holder and the bound position are passed to UnlikeCallback
        // or LikeCallback.
        holder.likesButton.setOnClickListener(v -> {
            if (posts.get(position).isLiked()) {
                // Both requests address the post by owner_id and item_id, with type "post", and
                // use the static access token held by MainActivity.
                new VKRequest("likes.delete", VKParameters.from("access_token", MainActivity.accessToken, "type", "post", "owner_id", posts.get(position).getOwnerId(), "item_id", posts.get(position).getPostId())).executeWithListener(new UnlikeCallback(WallPostAdapter.this, holder, position));
            } else {
                new VKRequest("likes.add", VKParameters.from("access_token", MainActivity.accessToken, "type", "post", "owner_id", posts.get(position).getOwnerId(), "item_id", posts.get(position).getPostId())).executeWithListener(new LikeCallback(WallPostAdapter.this, holder, position));
            }
        });
    }

    /**
     * The layout is inflated against the parent so that its XML layout params apply. attachToRoot
     * is false because RecyclerView attaches the row itself. There is a single view type, so
     * viewType is ignored.
     */
    @Override
    public WallPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wall_post, parent, false);
        return new WallPostViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list's current size.
        return posts.size();
    }

    /**
     * Builds and shows the overflow menu for the post at the given position. Items are hidden and
     * relabelled by their index in menu_wall_post, so reordering that menu resource changes which
     * items these lines affect.
     */
    private void showPostMenu(View view, final int position) {
        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.inflate(R.menu.menu_wall_post);
        // "all" mode hides the item at index 0, and every other mode hides the item at index 1.
        // Exactly one of the two is hidden each time.
        if (filter.equals("all")) {
            popupMenu.getMenu().getItem(0).setVisible(false);
        } else {
            popupMenu.getMenu().getItem(1).setVisible(false);
        }
        // The item at index 1 is relabelled "unpin" or "pin" from the post's current pinned flag.
        if (posts.get(position).isPinned()) {
            popupMenu.getMenu().getItem(1).setTitle(context.getString(R.string.unpin));
        } else {
            popupMenu.getMenu().getItem(1).setTitle(context.getString(R.string.pin));
        }
        popupMenu.setOnMenuItemClickListener(item -> {
            // Items are matched by resource id, not by index, so the actions below do not depend
            // on the order of items in the menu.
            switch (item.getItemId()) {
                case R.id.menuItemWallPost_deletePost:
                    // wall.delete addresses the post by owner_id and post_id. DeletePostCallback
                    // receives this adapter and the position.
                    new VKRequest("wall.delete", VKParameters.from("access_token", MainActivity.accessToken, "owner_id", posts.get(position).getOwnerId(), "post_id", posts.get(position).getPostId()))
                        .executeWithListener(new DeletePostCallback(WallPostAdapter.this, position));
                    return true;
                case R.id.menuItemWallPost_publishPost:
                    // wall.post is sent with the same owner_id and post_id pair. SendCallback
                    // receives the adapter and the position.
                    new VKRequest("wall.post", VKParameters.from("access_token", MainActivity.accessToken, "owner_id", posts.get(position).getOwnerId(), "post_id", posts.get(position).getPostId()))
                            .executeWithListener(new SendCallback(WallPostAdapter.this, position));
                    return true;
                case R.id.menuItemWallPost_pinPost:
                    // The pinned flag read here picks wall.unpin or wall.pin, so the request
                    // always toggles the current state. ClearDogFlagCallback and
                    // SetDogFlagCallback each receive the adapter and the position.
                    if (posts.get(position).isPinned()) {
                        new VKRequest("wall.unpin", VKParameters.from("access_token", MainActivity.accessToken, "owner_id", posts.get(position).getOwnerId(), "post_id", posts.get(position).getPostId()))
                                .executeWithListener(new ClearDogFlagCallback(WallPostAdapter.this, position));
                    } else {
                        new VKRequest("wall.pin", VKParameters.from("access_token", MainActivity.accessToken, "owner_id", posts.get(position).getOwnerId(), "post_id", posts.get(position).getPostId()))
                                .executeWithListener(new SetDogFlagCallback(WallPostAdapter.this, position));
                    }
                    return true;
                default:
                    // Returning false for any other id lets the menu's default handling process
                    // it.
                    return false;
            }
        });
        popupMenu.setOnDismissListener(menu -> {

        });
        popupMenu.show();
    }

    /**
     * Looks up every view of an item_wall_post row once, when the row is inflated, so that binding
     * does not call findViewById. Any id missing from the layout leaves its field null, and
     * onBindViewHolder would then throw when it touches that field.
     */
    static class WallPostViewHolder extends RecyclerView.ViewHolder {
        CircleImageView groupAvatar;
        TextView groupName, postDate, postText;
        ImageView pinnedIcon;
        ImageButton moreButton;
        TextView showMoreText;
        LinearLayout likesButton, commentsButton, repostsButton;
        ImageView viewsIcon, likedIcon;
        TextView likesCount, commentsCount, repostsCount, viewsCount;
        ImageView photo1, photo2, photo3, photo4, photo5, photo6, photo7, photo8, photo9, photo10;
        RecyclerView tracksList, docsList;
        LinearLayout linkLayout;
        TextView linkTitle, linkUrl;
        LinearLayout signerLayout;
        TextView signerName;
        TextView copyrightText;
        LinearLayout adsLayout;
        LinearLayout repostInfoLayout;
        CircleImageView repostAvatar;
        TextView repostGroupName;
        TextView repostDate;
        TextView repostText;
        TextView repostShowMoreText;

        /**
         * The constructor is private, so within this code only the enclosing adapter's
         * onCreateViewHolder can create holders.
         */
        private WallPostViewHolder(View itemView) {
            super(itemView);

            groupAvatar = itemView.findViewById(R.id.itemAvatarGroupPost);
            groupName = itemView.findViewById(R.id.itemGroupNamePost);
            postDate = itemView.findViewById(R.id.itemDatePost);
            postText = itemView.findViewById(R.id.textViewItemTextWallPost);
            pinnedIcon = itemView.findViewById(R.id.imgViewPinnedWallPost);
            moreButton = itemView.findViewById(R.id.imgButtonItemMoreWallPost);
            showMoreText = itemView.findViewById(R.id.textViewItemSpinnerTextWallPost);
            likesButton = itemView.findViewById(R.id.imgButtonItemLikesPost);
            commentsButton = itemView.findViewById(R.id.imgButtonItemCommentsPost);
            repostsButton = itemView.findViewById(R.id.imgButtonItemRepostsPost);
            viewsIcon = itemView.findViewById(R.id.imgViewItemViewsPost);
            likedIcon = itemView.findViewById(R.id.imgLikesPost);
            likesCount = itemView.findViewById(R.id.countLikesItemTextPost);
            commentsCount = itemView.findViewById(R.id.countCommentsItemTextPost);
            repostsCount = itemView.findViewById(R.id.countRepostsItemTextPost);
            viewsCount = itemView.findViewById(R.id.countViewsItemTextPost);
            // photo1 to photo10 are looked up in order, matching preview indexes 0 to 9 in the
            // bind switch.
            photo1 = itemView.findViewById(R.id.photoItemWallPost1);
            photo2 = itemView.findViewById(R.id.photoItemWallPost2);
            photo3 = itemView.findViewById(R.id.photoItemWallPost3);
            photo4 = itemView.findViewById(R.id.photoItemWallPost4);
            photo5 = itemView.findViewById(R.id.photoItemWallPost5);
            photo6 = itemView.findViewById(R.id.photoItemWallPost6);
            photo7 = itemView.findViewById(R.id.photoItemWallPost7);
            photo8 = itemView.findViewById(R.id.photoItemWallPost8);
            photo9 = itemView.findViewById(R.id.photoItemWallPost9);
            photo10 = itemView.findViewById(R.id.photoItemWallPost10);
            tracksList = itemView.findViewById(R.id.recycleViewTracksWallPost);
            docsList = itemView.findViewById(R.id.recycleViewDocsWallPost);
            linkLayout = itemView.findViewById(R.id.itemLinkWallPost);
            linkTitle = itemView.findViewById(R.id.titleLinkPost);
            linkUrl = itemView.findViewById(R.id.linkPost);
            signerLayout = itemView.findViewById(R.id.signerPostLayout);
            signerName = itemView.findViewById(R.id.nameSignerPost);
            copyrightText = itemView.findViewById(R.id.copyrightWallPost);
            adsLayout = itemView.findViewById(R.id.adsPostLayout);
            // These views form the repost block, which the bind code shows or hides as a whole
            // through repostInfoLayout.
            repostInfoLayout = itemView.findViewById(R.id.layoutRepostGroupInfo);
            repostAvatar = itemView.findViewById(R.id.itemAvatarGroupRepost);
            repostGroupName = itemView.findViewById(R.id.itemGroupNameRepost);
            repostDate = itemView.findViewById(R.id.itemDateRepost);
            repostText = itemView.findViewById(R.id.textViewRepostTextWallPost);
            repostShowMoreText = itemView.findViewById(R.id.textViewRepostSpinnerTextWallPost);
        }
    }
}
