/*
 * Registers itself in the fragment's imageLoaders list on construction, as PhotoAttachLoader does,
 * so Picasso's weak reference does not let it be collected. On load, it appends the preview, a
 * wall-post link and a true flag to the lists shared with the post's other attachments. It then
 * re-binds the feed row at positions[0]. Unlike PhotoAttachLoader, it adds nothing to photosData.
 */
package com.welrinor.managervk;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Picasso target that adds a video's preview and its wall link to the feed item at positions[0].
 */
class WallLinkLoader implements Target {
    final GroupSettingsFragment.PhotoLoader owner;
    final ArrayList bitmaps;
    final ArrayList urls;
    final JSONObject post;
    final ArrayList flags;
    final int[] positions;

    WallLinkLoader(GroupSettingsFragment.PhotoLoader owner, ArrayList bitmaps, ArrayList urls, JSONObject post, ArrayList flags, int[] positions) {
        this.owner = owner;
        owner.fragment.imageLoaders.add(this);
        this.bitmaps = bitmaps;
        this.urls = urls;
        this.post = post;
        this.flags = flags;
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
        bitmaps.add(bitmap);

        try {
            // The link joins owner_id and id with an underscore; for example, owner_id "-5" and id
            // "12" give a link ending in wall-5_12.
            urls.add("https://vk.com/samplepage?w=wall" + post.getString("owner_id") + "_" + post.getString("id"));
            // true marks a video entry, as opposed to photos added with false.
            flags.add(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only previews and URLs are pushed; the item's photosData is left as it was.
        owner.fragment.wallPostsData.get(positions[0]).setPhotoPreviews(bitmaps);
        owner.fragment.wallPostsData.get(positions[0]).setPhotoUrls(urls);
        owner.fragment.adapter.notifyItemChanged(positions[0]);

    }
}
