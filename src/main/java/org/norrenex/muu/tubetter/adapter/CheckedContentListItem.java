package org.norrenex.muu.tubetter.adapter;

/**
 * A content row with a check box. The id is the row id of the content it stands for.
 */
public class CheckedContentListItem extends ContentListItem {
    private boolean checked;
    private long id;

    public CheckedContentListItem(int type, int level, String imageResourcePath, Object content, boolean checked) {
        super(type, level, imageResourcePath, null, content);
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
