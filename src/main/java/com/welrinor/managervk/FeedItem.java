package com.welrinor.managervk;

import android.graphics.Bitmap;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Map;

/**
 * Holder for one post shown by the adapter. Every field is stored as passed, with no copying or
 * null checks.
 */
public class FeedItem {
    private Bitmap photo;
    private String title;
    private String text;
    private String link;
    private String author;
    private String authorId;
    private ArrayList<PhotoEntry> attachments;
    private ArrayList<Bitmap> images;
    private ArrayList<String> tags;
    private ArrayList<Boolean> flags;
    private Map<String, String> extras;
    private Pair<String, String> likers;
    private Pair<String, String> commenters;
    private Pair<String, String> reposters;
    private ArrayList<DocAttachment> comments;
    /**
     * The Boolean and Integer fields are boxed and stay null when constructed with null, so
     * unboxing them can throw.
     */
    private Boolean selected;
    private Integer commentsCount;
    private Integer likesCount;
    private Integer repostsCount;
    private Integer viewsCount;
    private Boolean liked;
    private Integer postId;
    private Bitmap thumbnail;
    private String createdAt;
    private String caption;
    private String sourceUrl;

    /**
     * authorName is accepted but not stored. Flags is stored into flags.
     */
    FeedItem(Bitmap photo, String title, String text, String link, Boolean selected, String author, String authorId, String authorName,  Integer likesCount, Integer commentsCount, Integer repostsCount, Integer viewsCount, Boolean liked, ArrayList<PhotoEntry> attachments, ArrayList<Bitmap> images, ArrayList<String> tags, ArrayList<Boolean> Flags, Map<String, String> extras, Pair<String, String> likers, Pair<String, String> commenters, Pair<String, String> reposters,  ArrayList<DocAttachment> comments, Integer postId, String createdAt, Bitmap thumbnail, String caption, String sourceUrl) {
        this.photo = photo;
        this.title = title;
        this.text = text;
        this.link = link;
        this.selected = selected;
        this.author = author;
        this.authorId = authorId;
        this.likesCount = likesCount;
        this.commentsCount = commentsCount;
        this.repostsCount = repostsCount;
        this.viewsCount = viewsCount;
        this.liked = liked;
        this.attachments = attachments;
        this.images = images;
        this.tags = tags;
        this.flags = Flags;
        this.extras = extras;
        this.likers = likers;
        this.commenters = commenters;
        this.reposters = reposters;
        this.comments = comments;
        this.postId = postId;
        this.createdAt = createdAt;
        this.thumbnail = thumbnail;
        this.caption = caption;
        this.sourceUrl = sourceUrl;
}

    /**
     * Likes count and liked state are set separately, so a caller toggling a like must update both
     * to keep them consistent.
     */
    public void setLikesCount(Integer likesCount) {
        this.likesCount = likesCount;
    }

    public void setAttachments(ArrayList<PhotoEntry> attachments) {
        this.attachments = attachments;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    /**
     * The flag callbacks call this only after the server accepted the change.
     */
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setImages(ArrayList<Bitmap> images) {
        this.images = images;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public Integer getMarkedAsAds() {
        return postId;
    }

    public Bitmap getRepostAvatar() {
        return thumbnail;
    }

    Bitmap getAvatar() {
        return photo;
    }

    Pair<String, String> getCopyright() {
        return reposters;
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

    /**
     * Getters return the stored lists and maps themselves, so changes made through them affect
     * this item.
     */
    public ArrayList<PhotoEntry> getPhotosData() {
        return attachments;
    }

    String getDate() {
        return text;
    }

    public String getRepostDate() {
        return caption;
    }

    ArrayList<DocAttachment> getDocs() {
        return comments;
    }

    public ArrayList<Boolean> getVideoFlags() {
        return flags;
    }

    Boolean isLiked() {
        return liked;
    }

    Boolean isPinned() {
        return selected;
    }

    String getName() {
        return title;
    }

    public String getRepostName() {
        return createdAt;
    }

    public String getOwnerId() {
        return authorId;
    }

    String getPostId() {
        return author;
    }

    ArrayList<Bitmap> getPhotoPreviews() {
        return images;
    }

    Pair<String, String> getSigner() {
        return commenters;
    }

    String getRepostText() {
        return link;
    }

    public String getText() {
        return sourceUrl;
    }

    Map<String, String> getTracks() {
        return extras;
    }

    Pair<String, String> getLink() {
        return likers;
    }

    ArrayList<String> getPhotoUrls() {
        return tags;
    }


}
