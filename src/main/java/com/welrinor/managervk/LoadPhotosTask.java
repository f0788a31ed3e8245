package com.welrinor.managervk;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runnable that defers owner.loadPhotos with arguments captured at construction. Lists and JSON
 * are held by reference, not copied.
 */
public final class LoadPhotosTask implements Runnable {
    public final GroupSettingsFragment.PhotoLoader owner;
    public final int[] photoIds;
    public final int position;
    public final String key;
    public final ArrayList attachments;
    public final ArrayList links;
    public final JSONObject json;
    public final ArrayList flags;

    public LoadPhotosTask(GroupSettingsFragment.PhotoLoader owner, int[] photoIds, int position, String key, ArrayList attachments, ArrayList links, JSONObject json, ArrayList flags) {
        this.owner = owner;
        this.photoIds = photoIds;
        this.position = position;
        this.key = key;
        this.attachments = attachments;
        this.links = links;
        this.json = json;
        this.flags = flags;
    }

    @Override
    public final void run() {
        this.owner.loadPhotos(photoIds, position, key, attachments, links, json, flags);
    }
}
