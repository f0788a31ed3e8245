/*
 * Holds five values fixed at construction and hands them out only through getters; being
 * Serializable, an entry can be put into a Bundle as it is.
 */
package com.welrinor.managervk;

import java.io.Serializable;

/**
 * One photo of a wall post as PhotoViewerFragment needs it: title, extension, owner id, photo id
 * and access key.
 */
public class PhotoEntry implements Serializable {
    private final String title;
    private final String extension;
    private final String ownerId;
    private final String photoId;
    private final String accessKey;

    /**
     * The constructor is package-private, so entries are made only inside this package; no value
     * is checked, and a null is kept as given.
     */
    PhotoEntry(String title, String extension, String ownerId, String photoId, String accessKey) {
        this.title = title;
        this.extension = extension;
        this.ownerId = ownerId;
        this.photoId = photoId;
        this.accessKey = accessKey;
    }

    public String getTitle() {
        return title;
    }

    public String getExtension() {
        return extension;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getAccessKey() {
        return accessKey;
    }
}
