package com.welrinor.managervk;

import android.graphics.Bitmap;

import b.h.k.d_2;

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
    private ArrayList<Attachment> attachments;
    private ArrayList<Bitmap> images;
    private ArrayList<String> tags;
    private ArrayList<Boolean> flags;
    private Map<String, String> extras;
    private d_2<String, String> likers;
    private d_2<String, String> commenters;
    private d_2<String, String> reposters;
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
    FeedItem(Bitmap photo, String title, String text, String link, Boolean selected, String author, String authorId, String authorName,  Integer likesCount, Integer commentsCount, Integer repostsCount, Integer viewsCount, Boolean liked, ArrayList<Attachment> attachments, ArrayList<Bitmap> images, ArrayList<String> tags, ArrayList<Boolean> Flags, Map<String, String> extras, d_2<String, String> likers, d_2<String, String> commenters, d_2<String, String> reposters,  ArrayList<DocAttachment> comments, Integer postId, String createdAt, Bitmap thumbnail, String caption, String sourceUrl) {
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

    public void setAttachments(ArrayList<Attachment> attachments) {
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

    public Integer getPostId() {
        return postId;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    Bitmap getPhoto() {
        return photo;
    }

    d_2<String, String> getReposters() {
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
    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    String getText() {
        return text;
    }

    public String getCaption() {
        return caption;
    }

    ArrayList<DocAttachment> getComments() {
        return comments;
    }

    public ArrayList<Boolean> getFlags() {
        return flags;
    }

    Boolean getLiked() {
        return liked;
    }

    Boolean getSelected() {
        return selected;
    }

    String getTitle() {
        return title;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getAuthorId() {
        return authorId;
    }

    String getAuthor() {
        return author;
    }

    ArrayList<Bitmap> getImages() {
        return images;
    }

    d_2<String, String> getCommenters() {
        return commenters;
    }

    String getLink() {
        return link;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    Map<String, String> getExtras() {
        return extras;
    }

    d_2<String, String> getLikers() {
        return likers;
    }

    ArrayList<String> getTags() {
        return tags;
    }


}
