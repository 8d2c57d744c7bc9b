/*
 * Backs an expandable list whose groups show an image with text and whose children are check-box
 * rows, drawn as video rows when they hold a video. Callers fill it with clear, addGroup and
 * addChild or addChildren. Groups and child lists sit in two lists matched by index, so the nth
 * child list belongs to the nth group. Each child row's check box writes its state back into its
 * item, and getCheckedItem later walks every child list to collect the checked ones.
 */
package org.norrenex.muu.tubetter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.util.Logger;

/**
 * チェックボックスと画像付きリスト
 *
 */
public class ExpandableImageListCheckedChildListAdapter extends BaseExpandableListAdapter {
    private Context context;
    private int prentLayout;
    private int childrenLayout;
    /**
     * Parallel to children: group n's rows are children.get(n), so both lists must grow in the
     * same order.
     */
    private List<ImageListItem> groups = new ArrayList<ImageListItem>();
    private List<List<CheckedContentListItem>> children = new ArrayList<List<CheckedContentListItem>>();

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param groupLayout 親アイテムのレイアウト
     * @param childrenLayout 子アイテムのレイアウト
     */
    public ExpandableImageListCheckedChildListAdapter(Context context, int groupLayout, int childrenLayout) {
        this.context = context;
        this.prentLayout = groupLayout;
        this.childrenLayout = childrenLayout;
    }

    /**
     * クリア
     */
    public void clear(){
        this.groups.clear();
        this.children.clear();
    }

    /**
     * 親アイテム追加
     *
     * @param item 親アイテム
     */
    public void addGroup(ImageListItem item){
        this.groups.add(item);
    }

    /**
     * 子アイテム追加
     *
     * @param groupPosition 親のポジション
     * @param item 子アイテム
     */
    public void addChild(int groupPosition, CheckedContentListItem item){
        // Adds at most one new list, so groups must be filled in order. With two lists, position 2
        // gets a new list, but position 4 would still fail on get.
        if(this.children.size()-1 < groupPosition){
            this.children.add(new ArrayList<CheckedContentListItem>());
        }
        this.children.get(groupPosition).add(item);
    }

    /**
     * 子アイテムまとめて追加
     *
     * @param items 子アイテム
     */
    public void addChildren(Collection<CheckedContentListItem> items){
        // Copies the collection as the next group's child list, so calls must follow the same
        // order as addGroup.
        this.children.add(new ArrayList<CheckedContentListItem>(items));
    }

    /**
     * チェックされているアイテムをまとめて取得
     *
     * @return チェックされているアイテム
     */
    public List<CheckedContentListItem> getCheckedItem(){
        List<CheckedContentListItem> ret = new ArrayList<CheckedContentListItem>();
        // Collects checked items group by group, in each group's insertion order; an empty result
        // means nothing is checked.
        Iterator<List<CheckedContentListItem>> iterator = this.children.iterator();
        while(iterator.hasNext()){
            for(CheckedContentListItem item: iterator.next()){
                if(item.isChecked()){
                    ret.add(item);
                }
            }
        }
        return ret;
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group needs a child list, even an empty one, made by addChild or addChildren, or
        // this lookup has no entry.
        return this.children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are just positions, so they shift if groups are cleared and added in a new
        // order.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids come from the item itself, and hasStableIds reports true, so the list tracks
        // rows by these ids.
        return this.children.get(groupPosition).get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(this.prentLayout, null);
        }
        // Indents the row 100 pixels on the left; a recycled view gets the same padding again.
        convertView.setPadding(100, 0, 0, 0);

        ImageListItem item = this.groups.get(groupPosition);
        // The helper may hand back a different view, and that view is what gets returned.
        convertView = CreateListItemViewHelper.createImageListView(this.context, convertView, item.getImageResourceId(), item.getImageResourcePath(), item.getText());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(this.childrenLayout, null);
        }

        try{
            convertView.setPadding(100, 0, 0, 0);

            final CheckedContentListItem item = this.children.get(groupPosition).get(childPosition);
            CheckBox checkBoxView = (CheckBox)convertView.findViewById(R.id.checkBox);
            if(checkBoxView != null){
                // The listener is replaced before setChecked, so a recycled box writes into this
                // row's item and not into the item it showed before.
                checkBoxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.setChecked(isChecked);
                    }
                });
                checkBoxView.setChecked(item.isChecked());
            }
            // 動画
            if(item.getTargetType() == ContentListItem.TYPE_VIDEO){
                VideoInfo info = (VideoInfo)item.getContent();
                convertView = CreateListItemViewHelper.createVideoView(this.context, convertView, info);
            }

        }catch(Exception e){
            // Any failure is only logged, and the view is returned as far as it was filled.
            Logger.put(e);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
