/*
 * Holds one wall post's data for display: the author's avatar, name and date, the text, counters,
 * pin and like state, attachments, and the reposted post's name, avatar, date and text. Every
 * value is set through the constructor. The only setters are for the like count, liked state, pin
 * state and the three photo lists. Fields use boxed types, so each getter returns null when null
 * was passed in.
 */
package com.welrinor.managervk;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Map;

public class FeedItem {
    private Bitmap avatar;
    private String name;
    private String date;
    private String repostText;
    private String postId;
    private String ownerId;
    private ArrayList<PhotoEntry> photosData;
    private ArrayList<Bitmap> photoPreviews;
    private ArrayList<String> photoUrls;
    private ArrayList<Boolean> videoFlags;
    private Map<String, String> tracks;
    private Pair<String, String> link;
    private Pair<String, String> signer;
    private Pair<String, String> copyright;
    private ArrayList<DocAttachment> docs;
    /**
     * A boxed Boolean: isPinned returns null if null was given, and unboxing that value in a
     * condition throws.
     */
    private Boolean pinned;
    private Integer commentsCount;
    private Integer likesCount;
    private Integer repostsCount;
    private Integer viewsCount;
    private Boolean liked;
    private Integer markedAsAds;
    private Bitmap repostAvatar;
    private String repostName;
    private String repostDate;
    private String text;

    /**
     * accessKey is accepted but not stored.
     */
    FeedItem(Bitmap avatar, String name, String date, String repostText, Boolean pinned, String postId, String ownerId, String accessKey,  Integer likesCount, Integer commentsCount, Integer repostsCount, Integer viewsCount, Boolean liked, ArrayList<PhotoEntry> photosData, ArrayList<Bitmap> photoPreviews, ArrayList<String> photoUrls, ArrayList<Boolean> videoFlags, Map<String, String> tracks, Pair<String, String> link, Pair<String, String> signer, Pair<String, String> copyright,  ArrayList<DocAttachment> docs, Integer markedAsAds, String repostName, Bitmap repostAvatar, String repostDate, String text) {
        // Bitmaps, lists and the map are stored by reference, not copied, so later changes through
        // the caller's references show in this item.
        this.avatar = avatar;
        this.name = name;
        this.date = date;
        this.repostText = repostText;
        this.pinned = pinned;
        this.postId = postId;
        this.ownerId = ownerId;
        this.likesCount = likesCount;
        this.commentsCount = commentsCount;
        this.repostsCount = repostsCount;
        this.viewsCount = viewsCount;
        this.liked = liked;
        this.photosData = photosData;
        this.photoPreviews = photoPreviews;
        this.photoUrls = photoUrls;
        this.videoFlags = videoFlags;
        this.tracks = tracks;
        this.link = link;
        this.signer = signer;
        this.copyright = copyright;
        this.docs = docs;
        // markedAsAds is kept as an Integer and returned unchanged by getMarkedAsAds.
        this.markedAsAds = markedAsAds;
        this.repostName = repostName;
        this.repostAvatar = repostAvatar;
        this.repostDate = repostDate;
        this.text = text;
}

    /**
     * Changes only the count. Nothing here keeps it in step with liked.
     */
    public void setLikesCount(Integer likesCount) {
        this.likesCount = likesCount;
    }

    /**
     * Each of the photo setters replaces only its own list. photosData, photoPreviews and
     * photoUrls are never changed together here.
     */
    public void setPhotosData(ArrayList<PhotoEntry> photosData) {
        this.photosData = photosData;
    }

    /**
     * Separate from setLikesCount. A caller toggling a like updates both itself.
     */
    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    /**
     * The pin callbacks call this only after the server accepted the change.
     */
    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public void setPhotoPreviews(ArrayList<Bitmap> photoPreviews) {
        this.photoPreviews = photoPreviews;
    }

    public void setPhotoUrls(ArrayList<String> photoUrls) {
        this.photoUrls = photoUrls;
    }

    public Integer getMarkedAsAds() {
        return markedAsAds;
    }

    public Bitmap getRepostAvatar() {
        return repostAvatar;
    }

    Bitmap getAvatar() {
        return avatar;
    }

    Pair<String, String> getCopyright() {
        return copyright;
    }

    Integer getCommentsCount() {
        return commentsCount;
    }

    Integer getLikesCount() {
        return likesCount;
    }

    Integer getRepostsCount() {
        return repostsCount;
    }

    Integer getViewsCount() {
        return viewsCount;
    }

    public ArrayList<PhotoEntry> getPhotosData() {
        return photosData;
    }

    String getDate() {
        return date;
    }

    public String getRepostDate() {
        return repostDate;
    }

    ArrayList<DocAttachment> getDocs() {
        return docs;
    }

    public ArrayList<Boolean> getVideoFlags() {
        return videoFlags;
    }

    /**
     * Returns the boxed value, which can be null.
     */
    Boolean isLiked() {
        return liked;
    }

    Boolean isPinned() {
        return pinned;
    }

    String getName() {
        return name;
    }

    public String getRepostName() {
        return repostName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    String getPostId() {
        return postId;
    }

    ArrayList<Bitmap> getPhotoPreviews() {
        return photoPreviews;
    }

    Pair<String, String> getSigner() {
        return signer;
    }

    String getRepostText() {
        return repostText;
    }

    public String getText() {
        return text;
    }

    Map<String, String> getTracks() {
        return tracks;
    }

    Pair<String, String> getLink() {
        return link;
    }

    /**
     * Returns the stored list itself, so changes to it alter this item.
     */
    ArrayList<String> getPhotoUrls() {
        return photoUrls;
    }


}
