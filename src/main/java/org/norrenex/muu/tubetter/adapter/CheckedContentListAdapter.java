/*
 * Extends the content list with a check box on video rows, and keeps each row's checked state in
 * its CheckedContentListItem instead of in the view. The three bulk methods treat the item at a
 * given index as a parent. Its children are the unbroken run of CheckedContentListItem entries
 * right after it. Each bulk method walks forward from index + 1, stops at the first item of
 * another class, and then asks the list to redraw. getCheckedItem reads the stored states back,
 * and prepareView ties each recycled check box to the item it now shows.
 */
package org.norrenex.muu.tubetter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.data.VideoInfo;

public class CheckedContentListAdapter extends ContentListAdapter {

    /*-------------------------------------------------------------------------*
     * コンストラクタ
     *-------------------------------------------------------------------------*/
    public CheckedContentListAdapter(Context context) {

        super(context);
    }

    /*-------------------------------------------------------------------------*
     * チェックされたコンテンツを取得する.
     *-------------------------------------------------------------------------*/
    public List<CheckedContentListItem> getCheckedItem() {

        // Builds a new list in adapter order. It is empty when nothing is checked, and plain
        // ContentListItem entries are never included.
        List<CheckedContentListItem> checkedItems = new ArrayList<CheckedContentListItem>();
        for(ContentListItem item : this.items) {
            if(item instanceof CheckedContentListItem) {
                CheckedContentListItem checkedItem = (CheckedContentListItem)item;
                if(checkedItem.isChecked()) {
                    checkedItems.add(checkedItem);
                }
            }
        }
        return checkedItems;
    }

    /*-------------------------------------------------------------------------*
     * 子コンテンツのうち公開動画だけをチェックする.
     *-------------------------------------------------------------------------*/
    public void checkAllPublicContent(int index) {

        // Example: with items [header, public video, private video, header] and index 0, row 1 is
        // checked, row 2 is unchecked and the loop breaks at row 3. Checked items that are not
        // videos are left as they are.
        for(int i=index + 1; i<this.items.size(); i++) {
            if(this.items.get(i) instanceof CheckedContentListItem) {
                CheckedContentListItem item = (CheckedContentListItem)this.items.get(i);
                if(item.getTargetType() == ContentListItem.TYPE_VIDEO) {
                    VideoInfo videoInfo = (VideoInfo)item.getContent();
                    if(videoInfo.getPrivacyStatus().equals("public")) {
                        item.setChecked(true);
                    } else {
                        item.setChecked(false);
                    }
                }
            } else {
                // The first item that is not a CheckedContentListItem ends the child run, so later
                // groups are not touched.
                break;
            }
        }
        // The state lives in the items, so the list only shows the change after this redraw
        // request.
        this.notifyDataSetChanged();
    }

    /*-------------------------------------------------------------------------*
     * 子コンテンツがすべてチェックをされる.
     *-------------------------------------------------------------------------*/
    public void checkAllContent(int index) {

        // Uses the same child run as checkAllPublicContent, but checks every child whatever its
        // type or privacy status.
        for(int i=index + 1; i<this.items.size(); i++) {
            if(this.items.get(i) instanceof CheckedContentListItem) {
                CheckedContentListItem item = (CheckedContentListItem)this.items.get(i);
                item.setChecked(true);
            } else {
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /*-------------------------------------------------------------------------*
     * 子コンテンツがすべてチェック解除をされる.
     *-------------------------------------------------------------------------*/
    public void uncheckAllContent(int index) {

        // Mirror of checkAllContent: clears every child in the run and stops at the same boundary.
        for(int i=index + 1; i<this.items.size(); i++) {
            if(this.items.get(i) instanceof CheckedContentListItem) {
                CheckedContentListItem item = (CheckedContentListItem)this.items.get(i);
                item.setChecked(false);
            } else {
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /*-------------------------------------------------------------------------*
     * 動画リストのアイテムをつくる.
     *-------------------------------------------------------------------------*/
    @Override
    protected View createVideoListItem(ViewGroup parent) {
        // Only video rows get the layout with a check box; the other row types keep the parent's
        // layouts.
        return this.layoutInflater.inflate(R.layout.checked_video_list_item, parent, false);
    }

    /*-------------------------------------------------------------------------*
     * ビューを調整する
     *-------------------------------------------------------------------------*/
    @Override
    protected void prepareView(View view, final ContentListItem item) {

        // Rows backed by a plain ContentListItem have no stored check state and are left
        // unchanged.
        if(!(item instanceof CheckedContentListItem)) {
            return;
        }

        final CheckedContentListItem checkedItem = (CheckedContentListItem)item;

        CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
        if(checkBox != null) {

            // The listener is replaced before the box is set. A recycled view still carries the
            // listener of the item it showed before, so calling setChecked first could write this
            // item's state into that earlier item. In this order, setChecked only writes the same
            // value back into checkedItem.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkedItem.setChecked(isChecked);
                }
            });
            checkBox.setChecked(checkedItem.isChecked());
        }
    }
}
