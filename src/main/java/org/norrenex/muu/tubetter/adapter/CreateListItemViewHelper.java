/*
 * Fills in the widgets of an already inflated row for one kind of content and returns the same
 * view. Each binder that loads a thumbnail first clears the image view, because rows are recycled.
 * It then loads a picture from a resource or a local file, falls back to a placeholder drawable,
 * and sets the text fields from the data object. Thumbnail fields are opened with FileInputStream,
 * so they hold file paths, and a missing or unreadable file leaves the image empty. A debug
 * preference in SharedPreferencesUtil shows the row id, and a view-analytics preference shows
 * per-period counts on video rows.
 */
package org.norrenex.muu.tubetter.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.data.CustomContent;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;

public class CreateListItemViewHelper {

    /*-------------------------------------------------------------------------*
     * イメージリストのアイテムをつくる
     *-------------------------------------------------------------------------*/
    public static View createImageListView(Context context, View convertView, int imageResourceID, String imageResourePath, String title) {

        ((TextView)convertView.findViewById(R.id.text1)).setText(title);

        // Both the drawable and the bitmap are cleared, so a recycled row never shows the previous
        // item's picture when nothing below sets one.
        ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
        imageView.setImageDrawable(null);
        imageView.setImageBitmap(null);

        // Priority: a non-zero resource id wins, then a non-empty file path, then the placeholder.
        // A path that cannot be opened or decoded is logged and leaves the image empty instead of
        // showing the placeholder.
        if(imageResourceID != 0) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), imageResourceID));

        }else if((imageResourePath != null) && (!"".equals(imageResourePath))) {
            InputStream in = null;
            try {
                in = new FileInputStream(imageResourePath);
                imageView.setImageBitmap(BitmapFactory.decodeStream(in));
            }catch(Exception ex) {
                Logger.put(ex, false);
            } finally {
                // クローズ時の例外は無視する.
                if(in != null) {
                    try {
                        in.close();
                    }catch(Exception ex) {
                    }
                }
            }

        }else {
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown));
        }

        return convertView;
    }

    /*-------------------------------------------------------------------------*
     * 動画のアイテムをつくる
     *-------------------------------------------------------------------------*/
    public static View createVideoView(Context context, View convertView, VideoInfo videoInfo) {

        ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
        imageView.setImageDrawable(null);
        imageView.setImageBitmap(null);

        // A null item gets only the placeholder and the title Unknown; the other text fields are
        // not touched on this path.
        if(videoInfo == null) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown));
            TextView titleView = (TextView)convertView.findViewById(R.id.title);
            titleView.setText("Unknown");
            return convertView;
        }

        //--------------------------------------------------------------------------------
        // サムネイルを更新.
        //--------------------------------------------------------------------------------
        if((videoInfo.getThumbnailUrl() != null) && (!"".equals(videoInfo.getThumbnailUrl()))) {

            // Any failure in opening, decoding or closing the file is swallowed and leaves the
            // image cleared. The inner finally closes the stream before the outer catch runs.
            InputStream in = null;
            try {
                try {
                    in = new FileInputStream(videoInfo.getThumbnailUrl());
                    imageView.setImageBitmap(BitmapFactory.decodeStream(in));

                } finally {
                    if(in != null) {
                        in.close();
                    }
                }
            }catch(Exception ex) {
            }
        }

        //--------------------------------------------------------------------------------
        // タイトルを更新.
        //--------------------------------------------------------------------------------
        TextView titleView = (TextView)convertView.findViewById(R.id.title);
        titleView.setText(videoInfo.getTitle());

        //--------------------------------------------------------------------------------
        // ビュー数を更新.
        //--------------------------------------------------------------------------------
        TextView viewCountView = (TextView)convertView.findViewById(R.id.viewCount);
        // The counts are shown as plain numbers through String.valueOf, with no grouping
        // separators.
        viewCountView.setText(String.valueOf(videoInfo.getViewCount()));

        //--------------------------------------------------------------------------------
        // コメント数を設定する.
        //--------------------------------------------------------------------------------
        TextView commentCountView = (TextView)convertView.findViewById(R.id.commentCount);
        commentCountView.setText(String.valueOf(videoInfo.getCommentCount()));

        //--------------------------------------------------------------------------------
        // いいね数を設定する.
        //--------------------------------------------------------------------------------
        TextView likeCountView = (TextView)convertView.findViewById(R.id.likeCount);
        likeCountView.setText(String.valueOf(videoInfo.getLikeCount()));

        //--------------------------------------------------------------------------------
        // よくね数を設定する.
        //--------------------------------------------------------------------------------
        TextView dislikeCountView = (TextView)convertView.findViewById(R.id.dislikeCount);
        dislikeCountView.setText(String.valueOf(videoInfo.getDislikeCount()));

        //--------------------------------------------------------------------------------
        // デバッグ用.
        // コンテンツIDを表示する.
        //--------------------------------------------------------------------------------
        if(SharedPreferencesUtil.getInstance().getBoolean(SharedPreferencesUtil.DEBUG_ENABLE, false)) {
            // The id appears only when the debug preference, off by default, is true.
            TextView contentIdView = (TextView)convertView.findViewById(R.id.contentId);
            contentIdView.setText(String.valueOf(videoInfo.getRowId()));
            contentIdView.setVisibility(View.VISIBLE);
        }

        //--------------------------------------------------------------------------------
        // アナリティクス数値に依存する表示の更新.
        //--------------------------------------------------------------------------------
        boolean isDisplayViewAnalytics = SharedPreferencesUtil.getInstance().getBoolean(SharedPreferencesUtil.DISPLAY_VIEW_ANALYTICS, true);
        SharedPreferencesUtil.getInstance().getBoolean(SharedPreferencesUtil.DISPLAY_ESTIMATE_REVENUE, true);
        // -1 marks a period that has no analytics figure.
        long dayViewCount = videoInfo.getDayViewCount();
        long weekViewCount = videoInfo.getWeekViewCount();
        long monthViewCount = videoInfo.getMonthViewCount();
        // When no period has a figure, both panels are hidden whatever the preference says.
        if((dayViewCount == -1) && (weekViewCount == -1) && (monthViewCount == -1)) {
            convertView.findViewById(R.id.viewAnalytics).setVisibility(View.GONE);
            convertView.findViewById(R.id.grossRevenueAnalytics).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.viewAnalytics).setVisibility((isDisplayViewAnalytics) ? View.VISIBLE : View.GONE);
            // 推定収益は常に非表示.
            convertView.findViewById(R.id.grossRevenueAnalytics).setVisibility(View.GONE);

            // Each period is handled on its own. -1 shows a dash for both count and revenue;
            // otherwise the count is shown as a number and the revenue with two decimals, so 3.5
            // shows as 3.50.
            if(dayViewCount == -1) {
                ((TextView) convertView.findViewById(R.id.viewDay)).setText("-");
                ((TextView) convertView.findViewById(R.id.revenueDay)).setText("-");
            } else {
                ((TextView) convertView.findViewById(R.id.viewDay)).setText(String.valueOf(dayViewCount));
                ((TextView) convertView.findViewById(R.id.revenueDay)).setText(String.format("%.2f", videoInfo.getDayEstimateRevenue()));
            }

            if(weekViewCount == -1) {
                ((TextView) convertView.findViewById(R.id.viewWeek)).setText("-");
                ((TextView) convertView.findViewById(R.id.revenueWeek)).setText("-");
            } else {
                ((TextView) convertView.findViewById(R.id.viewWeek)).setText(String.valueOf(weekViewCount));
                ((TextView) convertView.findViewById(R.id.revenueWeek)).setText(String.format("%.2f", videoInfo.getWeekEstimateRevenue()));
            }

            if(monthViewCount == -1) {
                ((TextView) convertView.findViewById(R.id.viewMonth)).setText("-");
                ((TextView) convertView.findViewById(R.id.revenueMonth)).setText("-");
            } else {
                ((TextView) convertView.findViewById(R.id.viewMonth)).setText(String.valueOf(monthViewCount));
                ((TextView) convertView.findViewById(R.id.revenueMonth)).setText(String.format("%.2f", videoInfo.getMonthEstimateRevenue()));
            }
        }

        //--------------------------------------------------------------------------------
        // 更新日時を表示する.
        //--------------------------------------------------------------------------------
        if(videoInfo.getUpdateTime() != 0) {
            // The update time is passed to DateFormat.format as a number of epoch milliseconds,
            // giving a short date with a medium time in the default locale. 0 is treated as
            // unknown, and the field is cleared.
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            TextView updateTimeView = (TextView) convertView.findViewById(R.id.updateTime);
            // The label from resources is followed directly by the formatted time; no separator is
            // added here.
            updateTimeView.setText(context.getString(R.string.last_update_time) + formatter.format(videoInfo.getUpdateTime()));
        } else {
            ((TextView) convertView.findViewById(R.id.updateTime)).setText("");
        }

        //--------------------------------------------------------------------------------
        // 公開アイコン、非公開アイコンを表示.
        //--------------------------------------------------------------------------------
        if(videoInfo.getPrivacyStatus() != null) {
            // "public" shows the public icon. "private" and every other value show the private
            // icon, and any status other than "private" gets the unlisted label. With a null
            // status both icons are hidden and the label is cleared.
            if(videoInfo.getPrivacyStatus().equals("public")) {
                convertView.findViewById(R.id.publicIcon).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.privateIcon).setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.privacyStatus)).setText(context.getString(R.string.public_content));

            } else if(videoInfo.getPrivacyStatus().equals("private")){
                convertView.findViewById(R.id.publicIcon).setVisibility(View.GONE);
                convertView.findViewById(R.id.privateIcon).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.privacyStatus)).setText(context.getString(R.string.private_content));

            } else {
                convertView.findViewById(R.id.publicIcon).setVisibility(View.GONE);
                convertView.findViewById(R.id.privateIcon).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.privacyStatus)).setText(context.getString(R.string.unlisted_content));
            }
        } else {
            convertView.findViewById(R.id.publicIcon).setVisibility(View.GONE);
            convertView.findViewById(R.id.privateIcon).setVisibility(View.GONE);
            ((TextView) convertView.findViewById(R.id.privacyStatus)).setText("");
        }

        return convertView;
    }

    /*-------------------------------------------------------------------------*
     * カスタムコンテンツのアイテムをつくる.
     *-------------------------------------------------------------------------*/
    public static View createCustomContentView(Context context, View convertView, CustomContent customContent) {

        ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
        imageView.setImageDrawable(null);
        imageView.setImageBitmap(null);

        // As in createVideoView, a null item gets only the placeholder and the title Unknown.
        if(customContent == null) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown));
            TextView titleView = (TextView)convertView.findViewById(R.id.title);
            titleView.setText("Unknown");
            return convertView;
        }

        //--------------------------------------------------------------------------------
        // サムネイルを更新.
        //--------------------------------------------------------------------------------
        if((customContent.getThumbnailUrl() != null) && (!"".equals(customContent.getThumbnailUrl()))) {

            // Same silent file read as the video thumbnail: any failure leaves the image cleared.
            InputStream in = null;
            try {
                try {
                    in = new FileInputStream(customContent.getThumbnailUrl());
                    imageView.setImageBitmap(BitmapFactory.decodeStream(in));

                } finally {
                    if(in != null) {
                        in.close();
                    }
                }
            }catch(Exception ex) {
            }
        }

        //--------------------------------------------------------------------------------
        // タイトルを更新.
        //--------------------------------------------------------------------------------
        TextView titleView = (TextView)convertView.findViewById(R.id.title);
        titleView.setText(customContent.getTitle());

        //--------------------------------------------------------------------------------
        // 説明文を設定する.
        //--------------------------------------------------------------------------------
        TextView descriptionView = (TextView)convertView.findViewById(R.id.description);
        descriptionView.setText(customContent.getDescription());

        //--------------------------------------------------------------------------------
        // 値を設定する.
        //--------------------------------------------------------------------------------
        TextView valueView = (TextView)convertView.findViewById(R.id.value);
        // The value is rendered with String.valueOf, so it shows in its default text form.
        valueView.setText(String.valueOf(customContent.getValue()));

        //--------------------------------------------------------------------------------
        // デバッグ用.
        // コンテンツIDを表示する.
        //--------------------------------------------------------------------------------
        if(SharedPreferencesUtil.getInstance().getBoolean(SharedPreferencesUtil.DEBUG_ENABLE, false)) {
            TextView contentIdView = (TextView)convertView.findViewById(R.id.contentId);
            contentIdView.setText(String.valueOf(customContent.getRowId()));
            contentIdView.setVisibility(View.VISIBLE);
        }

        //--------------------------------------------------------------------------------
        // 更新日時を表示する.
        //--------------------------------------------------------------------------------
        if(customContent.getUpdateTime() != 0) {
            // Unlike the video binder, a zero time sets nothing here, so the field is neither
            // filled nor cleared.
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            TextView updateTimeView = (TextView) convertView.findViewById(R.id.updateTime);
            updateTimeView.setText(context.getString(R.string.last_update_time) + formatter.format(customContent.getUpdateTime()));
        }

        return convertView;
    }

    /*-------------------------------------------------------------------------*
     * チャンネルのアイテムをつくる
     *-------------------------------------------------------------------------*/
    public static View createChannelView(Context context, View convertView, ChannelInfo channelInfo) {

        // The null path does not clear the image first; the placeholder bitmap replaces whatever
        // the view showed.
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        if(channelInfo == null) {

            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown));
            TextView titleView = (TextView) convertView.findViewById(R.id.title);
            titleView.setText("Unknown");
            return convertView;
        }

        //--------------------------------------------------------------------------------
        // 更新日時を表示する.
        //--------------------------------------------------------------------------------
        if(channelInfo.getUpdateTime() != 0) {
            // Written before the thumbnail is loaded. A zero time leaves the field as it was.
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            TextView updateTimeView = (TextView) convertView.findViewById(R.id.updateTime);
            updateTimeView.setText(context.getString(R.string.last_update_time) + formatter.format(channelInfo.getUpdateTime()));
        }

        //--------------------------------------------------------------------------------
        // サムネイルを更新.
        //--------------------------------------------------------------------------------
        imageView.setImageDrawable(null);
        // Cleared only after the null check, for the same recycling reason as in the other
        // binders.
        imageView.setImageBitmap(null);

        if((channelInfo.getThumbnailUrl() != null) && (!"".equals(channelInfo.getThumbnailUrl()))
                ) {

            // Same silent file read as the other binders: any failure leaves the image cleared.
            InputStream in = null;
            try {
                try {
                    in = new FileInputStream(channelInfo.getThumbnailUrl());
                    imageView.setImageBitmap(BitmapFactory.decodeStream(in));

                } finally {
                    if(in != null) {
                        in.close();
                    }
                }
            }catch(Exception ex) {
            }
        }

        //--------------------------------------------------------------------------------
        // タイトルを更新.
        //--------------------------------------------------------------------------------
        TextView titleView = (TextView)convertView.findViewById(R.id.title);
        titleView.setText(channelInfo.getTitle());

        //--------------------------------------------------------------------------------
        // 概要を更新する.
        //--------------------------------------------------------------------------------
        TextView descriptionView = (TextView)convertView.findViewById(R.id.description);
        descriptionView.setText(channelInfo.getDescription());

        //--------------------------------------------------------------------------------
        // チャンネルの視聴者を設定する.
        //--------------------------------------------------------------------------------
        TextView subscriberView = (TextView)convertView.findViewById(R.id.subscriberUser);
        // These three strings are format resources. The count is passed as the format argument, so
        // the resource decides the wording and where the number goes.
        subscriberView.setText(context.getString(R.string.channel_subscriber_user, channelInfo.getSubscriberCount()));

        //--------------------------------------------------------------------------------
        // 動画視聴数を設定する.
        //--------------------------------------------------------------------------------
        TextView viewCountView = (TextView)convertView.findViewById(R.id.viewCount);
        viewCountView.setText(context.getString(R.string.channel_view_count, channelInfo.getViewCount()));

        //--------------------------------------------------------------------------------
        // 動画アップロード数を設定する.
        //--------------------------------------------------------------------------------
        TextView videoCountView = (TextView)convertView.findViewById(R.id.videoCount);
        videoCountView.setText(context.getString(R.string.channel_uploaded_video_count, channelInfo.getVideoCount()));

        return convertView;
    }
}
