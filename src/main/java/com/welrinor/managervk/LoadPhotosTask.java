/*
 * Wraps a later call to PhotoLoader.loadPhotos in a Runnable. All arguments are captured when the
 * task is built, so it can be posted to a thread or handler and run afterwards. Lists and arrays
 * are held by reference, so loadPhotos sees and changes the same objects as the code that created
 * the task.
 */
package com.welrinor.managervk;

import java.util.ArrayList;

import org.json.JSONObject;

public final class LoadPhotosTask implements Runnable {
    public final GroupSettingsFragment.PhotoLoader owner;
    /**
     * A one-element holder, read as position[0] by the Picasso targets, so its value can change
     * after the task is built.
     */
    public final int[] position;
    public final int offset;
    public final String videoUrl;
    public final ArrayList photoPreviews;
    public final ArrayList photoUrls;
    public final JSONObject post;
    public final ArrayList videoFlags;

    public LoadPhotosTask(GroupSettingsFragment.PhotoLoader owner, int[] position, int offset, String videoUrl, ArrayList photoPreviews, ArrayList photoUrls, JSONObject post, ArrayList videoFlags) {
        this.owner = owner;
        this.position = position;
        this.offset = offset;
        this.videoUrl = videoUrl;
        this.photoPreviews = photoPreviews;
        this.photoUrls = photoUrls;
        this.post = post;
        this.videoFlags = videoFlags;
    }

    @Override
    public final void run() {
        // Runs loadPhotos with exactly the captured values; no state is read at run time.
        this.owner.loadPhotos(position, offset, videoUrl, photoPreviews, photoUrls, post, videoFlags);
    }
}
