/*
 * Holds one row of a content list: a type that selects layout and binder, a nesting level, an
 * optional image given by resource id or file path, the content to show and a background colour.
 * The constructors fill different subsets of these fields and leave the rest at their defaults.
 */
package org.norrenex.muu.tubetter.adapter;

import org.norrenex.muu.tubetter.data.TargetContent;

public class ContentListItem {

    /**
     * ContentListAdapter uses the type both to pick a layout and as the view tag that decides
     * reuse. For the video, channel and custom types it casts the content to VideoInfo,
     * ChannelInfo and CustomContent respectively.
     */
    public static final int TYPE_IMAGE_LIST = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_CHANNEL = 3;
    public static final int TYPE_CUSTOM = 4;

    private int targetType;
    /**
     * Level 1 is flush left, and each level above it adds 50 pixels of indentation in the adapter.
     * A level below 1 gives negative padding.
     */
    private int level;
    /**
     * 0 means no resource image. In that case the image list binder tries imageResourcePath and
     * then a placeholder.
     */
    private int imageResourceId = 0;
    private String imageResourcePath;
    private TargetContent contentContainer;
    /**
     * Text for image list rows and a data object for the other types; the image list binder calls
     * toString on it.
     */
    private Object content;
    /**
     * An ARGB colour passed to setBackgroundColor. The default has zero alpha and so is
     * transparent, and only the five-argument constructor and setBackground change it.
     */
    private int background = 0xffffff;

    public ContentListItem(int type, int level, int imageResourceId, String content, int background) {
        this.targetType = type;
        this.level = level;
        this.imageResourceId = imageResourceId;
        this.content = content;
        this.background = background;
    }

    public ContentListItem(int type, int level, int imageResourceId, String content) {
        this.targetType = type;
        this.level = level;
        this.imageResourceId = imageResourceId;
        this.content = content;
    }

    /**
     * For rows whose content is a data object such as a VideoInfo; no image fields are set, so the
     * binder relies on the object's own thumbnail.
     */
    public ContentListItem(int type, int level, Object content) {
        this.targetType = type;
        this.level = level;
        this.content = content;
    }

    public ContentListItem(int type, int level, String imageResourcePath, String content) {
        this.targetType = type;
        this.level = level;
        this.imageResourcePath = imageResourcePath;
        this.content = content;
    }

    public ContentListItem(int type, int level, int imageResourceId, TargetContent contentContainer, String content) {
        this.targetType = type;
        this.level = level;
        this.imageResourceId= imageResourceId;
        this.contentContainer = contentContainer;
        this.content = content;
    }

    public ContentListItem(int type, int level, String imageResourcePath, TargetContent contentContainer, Object content) {
        this.targetType = type;
        this.level = level;
        this.imageResourcePath = imageResourcePath;
        this.contentContainer = contentContainer;
        this.content = content;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }

    public void setImageResourceId(int imageDrawable) {
        this.imageResourceId = imageDrawable;
    }

    public String getImageResourcePath() {
        return imageResourcePath;
    }

    public void setImageResourcePath(String imageResourcePath) {
        this.imageResourcePath = imageResourcePath;
    }

    public TargetContent getContentContainer() {
        return contentContainer;
    }

    public void setContentContainer(TargetContent contentContainer) {
        this.contentContainer = contentContainer;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }
}
