/*
 * Holds one document attachment of a wall post as five immutable values that are set once by the
 * package-private constructor and read through getters.
 */
package com.welrinor.managervk;

/**
 * One document attached to a wall post: title, size text, VK document type, extension and URL.
 */
public class DocAttachment {
    private final String title;
    private final String info;
    private final int type;
    private final String extension;
    private final String url;

    /**
     * The size text is stored as info and returned by getInfo(). tabWall() builds it from the byte
     * count before this constructor is called.
     */
    DocAttachment(String title, String sizeText, int type, String ext, String url) {
        this.title = title;
        this.info = sizeText;
        this.type = type;
        this.extension = ext;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public int getType() {
        return type;
    }

    public String getExtension() {
        return extension;
    }

    public String getUrl() {
        return url;
    }
}
