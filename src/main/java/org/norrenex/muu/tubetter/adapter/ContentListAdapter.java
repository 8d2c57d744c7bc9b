/*
 * Turns a flat list of ContentListItem entries into list rows, using an indentation per level to
 * show a tree. getView reuses a recycled row only when the view type stored in its tag matches the
 * item's type; otherwise it inflates a new row through the create methods. It then sets padding
 * and background, calls the prepareView hook, and hands the row to CreateListItemViewHelper to
 * fill in the data. Subclasses change a row's layout by overriding a create method and add
 * behaviour in prepareView, and they share the protected items list. clear, add and addAll only
 * change the list, so callers must call notifyDataSetChanged to redraw.
 */
package org.norrenex.muu.tubetter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.data.CustomContent;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;
import org.norrenex.muu.tubetter.util.Logger;

public class ContentListAdapter extends BaseAdapter {

    protected Context context = null;
    protected LayoutInflater layoutInflater = null;
    /**
     * The order of this list is the row order on screen.
     */
    protected List<ContentListItem> items = new ArrayList<ContentListItem>();
    /**
     * One flag covers every row: isEnabled ignores the position, so either all rows respond to
     * clicks or none do.
     */
    protected boolean isClicable = true;

    /*-------------------------------------------------------------------------*
     * コンストラクタ
     *-------------------------------------------------------------------------*/
    public ContentListAdapter(Context context) {

        this.context = context;
        // Fetched once from the context and used by every create method.
        this.layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*-------------------------------------------------------------------------*
     * リスト項目をクリアします.
     *-------------------------------------------------------------------------*/
    public void clear() {
        // Changes only the backing list; the list view keeps showing the old rows until
        // notifyDataSetChanged is called.
        this.items.clear();
    }

    /*-------------------------------------------------------------------------*
     * リスト項目を追加します.
     *-------------------------------------------------------------------------*/
    public void add(ContentListItem item) {
        // Appends at the end. Duplicates are kept, and no redraw is requested.
        this.items.add(item);
    }

    public void addAll(Collection<? extends ContentListItem> items) {
        // Adds in the collection's iteration order, also without a redraw.
        this.items.addAll(items);
    }

    /*-------------------------------------------------------------------------*
     * クリッカブルを設定します.
     *-------------------------------------------------------------------------*/
    public void setClicable(boolean flag) {
        this.isClicable = flag;
    }

    /*-------------------------------------------------------------------------*
     * クリッカブルかどうかを調べます.
     *-------------------------------------------------------------------------*/
    @Override
    public boolean isEnabled(int position) {
        return this.isClicable;
    }

    /*-------------------------------------------------------------------------*
     * アイテムカウントを取得します。
     *-------------------------------------------------------------------------*/
    @Override
    public int getCount() {
        return this.items.size();
    }

    /*-------------------------------------------------------------------------*
     * アイテムを取得します。
     *-------------------------------------------------------------------------*/
    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    /*-------------------------------------------------------------------------*
     * アイテムIDを取得します.
     *-------------------------------------------------------------------------*/
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across clear, add at other points
        // or reordering.
        return position;
    }

    /*-------------------------------------------------------------------------*
     * ビューを取得します.
     *-------------------------------------------------------------------------*/
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // Any exception while building or binding the row is logged by its message. The view is
        // then returned as far as it got, which may be a recycled view that was never bound.
        try {
            final ContentListItem item = (ContentListItem)this.items.get(position);
            // Rows carry their view type as an Integer tag, set below. A recycled row of another
            // type would lack the widgets this type binds, so it is replaced by a newly inflated
            // one.
            if((view == null) || (item.getTargetType() != ((Integer)view.getTag()).intValue())) {
                switch(item.getTargetType()) {
                    case ContentListItem.TYPE_IMAGE_LIST:
                        view = this.createImageListItem(parent);
                        break;

                    case ContentListItem.TYPE_VIDEO:
                        view = this.createVideoListItem(parent);
                        break;

                    case ContentListItem.TYPE_CHANNEL:
                        view = this.createChannelListItem(parent);
                        break;

                    case ContentListItem.TYPE_CUSTOM:
                        view = this.createCustomListItem(parent);
                        break;

                    // An unknown type falls back to the image list layout. The binding switch
                    // below has no case for it, so that row shows the layout without data.
                    default:
                        view = this.createImageListItem(parent);
                        break;
                }
                // Stored as an autoboxed Integer, which matches the cast in the reuse check on the
                // next call.
                view.setTag(item.getTargetType());
            }

            //--------------------------------------------------------------------------------
            // 階層型のインデントを作成.
            //--------------------------------------------------------------------------------
            int paddingWidth = (item.getLevel() - 1) * 50;
            // Left padding is (level - 1) * 50 pixels, so level 1 gives 0 and level 3 gives 100.
            // It is set on every call because a recycled row keeps the padding of the item it
            // showed before.
            view.setPadding(paddingWidth, 0, 0, 0);

            //--------------------------------------------------------------------------------
            // 背景を設定する.
            //--------------------------------------------------------------------------------
            view.setBackgroundColor(item.getBackground());

            //--------------------------------------------------------------------------------
            // ビューを調整する
            //--------------------------------------------------------------------------------
            this.prepareView(view, item);

            //--------------------------------------------------------------------------------
            // データアイテムをビューにセット.
            //--------------------------------------------------------------------------------
            switch(item.getTargetType()) {
                case ContentListItem.TYPE_IMAGE_LIST:
                    // Image rows use content.toString() as their title, so the content may be any
                    // object. Null content throws here and ends in the catch below.
                    view = CreateListItemViewHelper.createImageListView(this.context, view, item.getImageResourceId(), item.getImageResourcePath(), item.getContent().toString());
                    break;

                case ContentListItem.TYPE_VIDEO:
                    // The content must match the type: a video item needs a VideoInfo, a channel
                    // item a ChannelInfo and a custom item a CustomContent. Otherwise the cast
                    // fails and the exception is logged.
                    VideoInfo videoInfo = (VideoInfo)item.getContent();
                    view = CreateListItemViewHelper.createVideoView(this.context, view, videoInfo);
                    break;

                case ContentListItem.TYPE_CHANNEL:
                    ChannelInfo channelInfo = (ChannelInfo)item.getContent();
                    view = CreateListItemViewHelper.createChannelView(this.context, view, channelInfo);
                    break;

                case ContentListItem.TYPE_CUSTOM:
                    CustomContent customContent = (CustomContent)item.getContent();
                    view = CreateListItemViewHelper.createCustomContentView(this.context, view, customContent);
                    break;
            }

        }catch(Exception ex) {
            Logger.put(ex.getMessage());
        }
        return view;
    }

    /*-------------------------------------------------------------------------*
     * 画像リストのアイテムをつくる.
     *-------------------------------------------------------------------------*/
    protected View createImageListItem(ViewGroup parent) {
        // Inflated against parent to get its layout parameters but not attached, because the list
        // view attaches the returned row itself.
        return this.layoutInflater.inflate(R.layout.image_list_item, parent, false);
    }

    /*-------------------------------------------------------------------------*
     * 動画リストのアイテムをつくる.
     *-------------------------------------------------------------------------*/
    protected View createVideoListItem(ViewGroup parent) {
        return this.layoutInflater.inflate(R.layout.video_list_item, parent, false);
    }

    /*-------------------------------------------------------------------------*
     * チャンネルリストのアイテムをつくる.
     *-------------------------------------------------------------------------*/
    protected View createChannelListItem(ViewGroup parent) {
        return this.layoutInflater.inflate(R.layout.channel_list_item, parent, false);
    }

    /*-------------------------------------------------------------------------*
     * カスタムリストのアイテムをつくる.
     *-------------------------------------------------------------------------*/
    protected View createCustomListItem(ViewGroup parent) {
        return this.layoutInflater.inflate(R.layout.custom_content_list_item, parent, false);
    }

    /*-------------------------------------------------------------------------*
     * ビューを調整する
     *-------------------------------------------------------------------------*/
    protected void prepareView(View view, final ContentListItem item) {
    }
}
