/*
 * Picasso target for one photo attachment of a wall post. When the bitmap arrives, it appends the
 * bitmap, the photo URL, a false flag and a PhotoEntry to four lists shared by the post's
 * attachments. It then pushes those lists into the wallPostsData item at positions[0] and asks the
 * adapter to redraw that row. Failed and pending loads are ignored.
 */
package com.welrinor.managervk;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class PhotoAttachLoader implements Target {
    final GroupSettingsFragment.PhotoLoader owner;
    final ArrayList bitmaps;
    final ArrayList urls;
    final JSONArray sizes;
    final ArrayList flags;
    final ArrayList photosData;
    final JSONObject photo;
    final int[] positions;

    PhotoAttachLoader(GroupSettingsFragment.PhotoLoader owner, ArrayList bitmaps, ArrayList urls, JSONArray sizes, ArrayList flags, ArrayList photosData, JSONObject photo, int[] positions) {
        this.owner = owner;
        // Picasso keeps only a weak reference to a Target, so adding it to the fragment's
        // imageLoaders list keeps it from being collected before onBitmapLoaded runs.
        owner.fragment.imageLoaders.add(this);
        this.bitmaps = bitmaps;
        this.urls = urls;
        this.sizes = sizes;
        this.flags = flags;
        this.photosData = photosData;
        this.photo = photo;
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
            // lists stay the same length. The URL comes from the last element of sizes.
            String url = sizes.getJSONObject(sizes.length() - 1).getString("url");
            // The id and access_key fields are read here; a missing key throws before any list is
            // changed.
            PhotoEntry item = new PhotoEntry(photo.getString("id"), "jpg", photo.getString("owner_id"), photo.getString("id"), photo.getString("access_key"));
            bitmaps.add(bitmap);
            urls.add(url);
            // false marks a photo entry; WallLinkLoader adds true for videos.
            flags.add(false);
            photosData.add(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even when the JSON read failed, so the row is re-bound with the lists as they
        // were.
        owner.fragment.wallPostsData.get(positions[0]).setPhotoPreviews(bitmaps);
        owner.fragment.wallPostsData.get(positions[0]).setPhotoUrls(urls);
        owner.fragment.wallPostsData.get(positions[0]).setPhotosData(photosData);
        // Only the row at positions[0] is re-bound, not the whole list.
        owner.fragment.adapter.notifyItemChanged(positions[0]);
    }
}
