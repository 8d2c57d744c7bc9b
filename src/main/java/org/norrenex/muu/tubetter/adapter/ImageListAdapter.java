/*
 * Backs a plain list whose rows show text and an image. The image comes from a drawable resource
 * when the item's resource id is nonzero, otherwise from a file path. Items sit in one list that
 * add and addAll fill and clear empties, and row ids are positions.
 */
package org.norrenex.muu.tubetter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.norrenex.muu.tubetter.R;

/**
 * 画像付きリスト
 *
 */
public class ImageListAdapter extends BaseAdapter {
    private List<ImageListItem> items = new ArrayList<ImageListItem>();
    private LayoutInflater layoutInflater = null;
    private Context context;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public ImageListAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * クリア
     */
    public void clear(){
        this.items.clear();
    }

    /**
     * アイテム追加
     *
     * @param item アイテム
     */
    public void add(ImageListItem item){
        this.items.add(item);
    }

    /**
     * アイテム追加
     *
     * @param items アイテム
     */
    public void addAll(Collection<? extends ImageListItem> items){
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ビューを受け取る
        View view = convertView;

        if (view == null) {
           // Inflates against the parent for its layout params without attaching, as the list
           // attaches rows itself.
           view = this.layoutInflater.inflate(R.layout.image_list_item, parent, false);
        }

        ImageListItem item = items.get(position);

        // テキスト
        TextView textView = (TextView) view.findViewById(R.id.text1);
        textView.setText(item.getText());

        // イメージ
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // Blanks the image first so a recycled row never keeps the previous item's picture when
        // this item has none or its file fails to load.
        imageView.setImageDrawable(null);
        imageView.setImageBitmap(null);

        // A resource id of 0 means none; a nonzero id wins even when a path is also set.
        if(item.getImageResourceId() != 0){
            // リソースから
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), item.getImageResourceId());
            imageView.setImageBitmap(bitmap);
        }else if(item.getImageResourcePath() != null && !"".equals(item.getImageResourcePath())){
            // ファイルから
            InputStream inputStream = null;
            try {
                // The file is read and decoded again on every getView call, with no cache here.
                inputStream = new FileInputStream(item.getImageResourcePath());
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                // 読み込めない場合は画像なし
            } finally{
                // Closes the stream whatever happened, ignoring close errors, so a failed read
                // still releases the file.
                try{
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }catch(Exception e){}
            }
        }

        return view;
    }

}
