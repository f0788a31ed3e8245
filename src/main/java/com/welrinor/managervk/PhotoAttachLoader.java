package com.welrinor.managervk;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picasso target that appends one loaded photo to the feed item at positions[0] and refreshes that
 * row.
 */
class PhotoAttachLoader implements Target {
    final GroupSettingsFragment.PhotoLoader owner;
    final ArrayList bitmaps;
    final ArrayList urls;
    final JSONArray photos;
    final ArrayList flags;
    final ArrayList items;
    final JSONObject json;
    final int[] positions;

    PhotoAttachLoader(GroupSettingsFragment.PhotoLoader owner, ArrayList bitmaps, ArrayList urls, JSONArray photos, ArrayList flags, ArrayList items, JSONObject json, int[] positions) {
        this.owner = owner;
        owner.fragment.imageLoaders.add(this);
        this.bitmaps = bitmaps;
        this.urls = urls;
        this.photos = photos;
        this.flags = flags;
        this.items = items;
        this.json = json;
        this.positions = positions;
    }

    @Override
    public void onBitmapFailed(Drawable drawable) {
    }

    @Override
    public void onPrepareLoad(Drawable drawable) {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        try {
            // Everything is read before anything is added, so when JSON reading fails the four
            // lists stay the same length. The URL comes from the last element of photos.
            String url = photos.getJSONObject(photos.length() - 1).getString("url");
            PhotoEntry item = new PhotoEntry(json.getString("id"), "jpg", json.getString("owner_id"), json.getString("id"), json.getString("access_key"));
            bitmaps.add(bitmap);
            urls.add(url);
            // false marks a photo entry; WallLinkLoader adds true for wall links.
            flags.add(false);
            items.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((FeedItem) owner.fragment.wallPostsData.get(positions[0])).setPhotoPreviews(bitmaps);
        ((FeedItem) owner.fragment.wallPostsData.get(positions[0])).setPhotoUrls(urls);
        ((FeedItem) owner.fragment.wallPostsData.get(positions[0])).setPhotosData(items);
        // positions[0] is read when the bitmap arrives, and only that adapter row is redrawn.
        owner.fragment.adapter.notifyItemChanged(positions[0]);
    }
}
