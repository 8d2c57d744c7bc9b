/*
 * Row data for image lists with no setters. One pair of constructors takes a drawable resource id
 * and the other an image path, and each has an optional content object that defaults to null. Only
 * the field set by the chosen constructor is filled: a path row reports resource id 0, and a
 * resource row reports a null path.
 */
package org.norrenex.muu.tubetter.adapter;

/**
 * Model of one image row: a drawable resource (0 = none) or an image path, a text, and the object
 * the row stands for.
 */
public class ImageListItem {
    private int imageResourceId = 0;
    private String imageResourcePath;
    private String text;
    private Object content;

    public ImageListItem(int imageResourceId, String text) {
        this(imageResourceId, text, null);
    }

    public ImageListItem(int imageResourceId, String text, Object content) {
        this.imageResourceId = imageResourceId;
        this.text = text;
        this.content = content;
    }

    public ImageListItem(String imageResourcePath, String text) {
        this(imageResourcePath, text, null);
    }

    public ImageListItem(String imageResourcePath, String text, Object content) {
        this.imageResourcePath = imageResourcePath;
        this.text = text;
        this.content = content;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public String getImageResourcePath() {
        return imageResourcePath;
    }

    public String getText() {
        return text;
    }

    public Object getContent() {
        return content;
    }
}
