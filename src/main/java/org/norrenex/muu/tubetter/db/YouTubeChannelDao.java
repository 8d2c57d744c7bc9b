/*
 * Stores YouTube channel details and statistics per account in the youtube_channel table and reads
 * them back as ChannelInfo objects. The column constants build both the DDL and COLUMNS;
 * setContentValues writes entity fields into those columns, and getEntity reads them from cursor
 * positions 1 to 10. The two finders select ROWID followed by COLUMNS so those positions line up,
 * then copy ROWID from position 0 into the entity. Each finder closes its cursor before returning.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;

public class YouTubeChannelDao extends BaseDao<ChannelInfo> {

    // youtubechannelテーブルにてデータを参照するためのクエリで使用するカラム定義
    static List<String> COLUMNS;

    static final String TABLE_NAME = "youtube_channel";
    static final String COLUMN_ACCOUNT_ID = "account_id";
    static final String COLUMN_CHANNEL_ID = "channel_id";
    static final String COLUMN_TITLE = "title";
    static final String COLUMN_DESCRIPTION = "description";
    static final String COLUMN_THUMBNAIL_PATH = "thumbnail_path";
    static final String COLUMN_UPLOADPLAYLIST_ID = "uploadplaylist_id";
    static final String COLUMN_VIEWCOUNT = "view_count";
    static final String COLUMN_SUBSCRIBERCOUNT = "subscriber_count";
    static final String COLUMN_VIDEOCOUNT = "video_count";
    static final String COLUMN_UPDATETIME = "last_update";

    // YoutubeChannel Tableに対するDDL
    final static String DDL = "create table " + TABLE_NAME + "(" +
            "ROWID integer primary key autoincrement, " +   // 行ID + 自動加算
            COLUMN_ACCOUNT_ID + " integer not null, " +     // アカウントID
            COLUMN_CHANNEL_ID + " text not null, " +        // チャネルID
            COLUMN_TITLE + " text, "+                       // タイトル
            COLUMN_DESCRIPTION + " text, "+                 // 説明
            COLUMN_THUMBNAIL_PATH + " text, "+              // サムネイルパス
            COLUMN_UPLOADPLAYLIST_ID + " text, " +          // アップロード再生リストID
            COLUMN_VIEWCOUNT + " integer, "+          // 再生回数
            COLUMN_SUBSCRIBERCOUNT + " integer, " +         // 登録者数
            COLUMN_VIDEOCOUNT + " integer, "+  // 総Video数
            COLUMN_UPDATETIME + " integer, "+  // 更新日時
            "UNIQUE(" + COLUMN_ACCOUNT_ID + ", " + COLUMN_CHANNEL_ID + "));";

    static {
        // The order of this list sets getEntity's indices: after the leading ROWID, account_id is
        // at 1 and last_update at 10.
        COLUMNS = Arrays.asList(
                COLUMN_ACCOUNT_ID,
                COLUMN_CHANNEL_ID,
                COLUMN_TITLE,
                COLUMN_DESCRIPTION,
                COLUMN_THUMBNAIL_PATH,
                COLUMN_UPLOADPLAYLIST_ID,
                COLUMN_VIEWCOUNT,
                COLUMN_SUBSCRIBERCOUNT,
                COLUMN_VIDEOCOUNT,
                COLUMN_UPDATETIME
        );
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    /**
     * Writes every column except ROWID; the thumbnail_path column receives the channel's thumbnail
     * URL value.
     */
    @Override
    protected void setContentValues(ContentValues contentValues, ChannelInfo channelInfo) {
        contentValues.put(COLUMN_ACCOUNT_ID, channelInfo.getAccountId());
        contentValues.put(COLUMN_CHANNEL_ID, channelInfo.getId());
        contentValues.put(COLUMN_TITLE, channelInfo.getTitle());
        contentValues.put(COLUMN_DESCRIPTION, channelInfo.getDescription());
        contentValues.put(COLUMN_THUMBNAIL_PATH, channelInfo.getThumbnailUrl());
        contentValues.put(COLUMN_UPLOADPLAYLIST_ID, channelInfo.getUploadPlaylistId());
        contentValues.put(COLUMN_VIEWCOUNT, channelInfo.getViewCount());
        contentValues.put(COLUMN_SUBSCRIBERCOUNT, channelInfo.getSubscriberCount());
        contentValues.put(COLUMN_VIDEOCOUNT, channelInfo.getVideoCount());
        contentValues.put(COLUMN_UPDATETIME, channelInfo.getUpdateTime());
    }

    /**
     * Reads by position, not by name, so the cursor must have exactly the layout the finders
     * build; a query that left out the leading ROWID would shift every field by one.
     */
    @Override
    protected ChannelInfo getEntity(Cursor cursor) {
        ChannelInfo info = new ChannelInfo();
        info.setAccountId(cursor.getLong(1));
        info.setId(cursor.getString(2));
        info.setTitle(cursor.getString(3));
        info.setDescription(cursor.getString(4));
        info.setThumbnailUrl(cursor.getString(5));
        info.setUploadPlaylistId(cursor.getString(6));
        info.setViewCount(cursor.getLong(7));
        info.setSubscriberCount(cursor.getLong(8));
        info.setVideoCount(cursor.getLong(9));
        info.setUpdateTime(cursor.getLong(10));
        return info;
    }

    /**
     * Looks up the channel with the given account and channel ID and returns it with its row ID
     * set, or null when no row matches. The UNIQUE(account_id, channel_id) constraint in the DDL
     * allows at most one match, so only the first row is read.
     */
    ChannelInfo findByChannelId(SQLiteDatabase db, long accountId, String channelId) {
        // カラム指定
        List<String> pullColumns = new ArrayList<>();
        // ROWID goes first so it lands at cursor index 0 and the entity columns start at index 1,
        // matching getEntity.
        pullColumns.add("ROWID");
        pullColumns.addAll(getColumns());

        // WHERE句生成
        StringBuilder where = new StringBuilder();
        where.append(COLUMN_ACCOUNT_ID);
        where.append(" = ? AND ");
        where.append(COLUMN_CHANNEL_ID);
        where.append(" = ?");

        // 検索
        Cursor cursor = db.query(getTableName(),
                pullColumns.toArray(new String[pullColumns.size()]),
                where.toString(),
                new String[]{
                        String.valueOf(accountId),
                        channelId
                },
                null,
                null,
                null
        );

        ChannelInfo info = null;
        // The account ID is bound as its decimal text, e.g. 42 as "42", and the channel ID fills
        // the second placeholder; an empty cursor makes moveToNext return false, leaving info
        // null.
        if (cursor.moveToNext()) {
            info = getEntity(cursor);
            // The row ID is taken from index 0 here because getEntity never reads that position.
            info.setRowId(cursor.getInt(0));
        }

        cursor.close();

        return info;
    }

    /**
     * Returns every channel stored for the account, each with its row ID set, in the order the
     * query yields them; an account with no channels gives an empty list, not null.
     */
    List<ChannelInfo> findByAccountId(SQLiteDatabase db, long accountId) {
        // カラム指定
        List<String> pullColumns = new ArrayList<>();
        pullColumns.add("ROWID");
        pullColumns.addAll(getColumns());

        // WHERE句生成
        StringBuilder where = new StringBuilder();
        where.append(COLUMN_ACCOUNT_ID);
        where.append(" = ?");

        // 検索
        Cursor cursor = db.query(getTableName(),
                pullColumns.toArray(new String[pullColumns.size()]),
                where.toString(),
                new String[]{
                        String.valueOf(accountId)
                },
                null,
                null,
                null
        );

        List<ChannelInfo> channelInfos = new ArrayList<>();
        // Each row is mapped the same way as in findByChannelId, with the account ID bound as its
        // decimal text.
        while (cursor.moveToNext()) {
            ChannelInfo info = getEntity(cursor);
            info.setRowId(cursor.getInt(0));
            channelInfos.add(info);
        }

        // The entities hold copied values, so closing the cursor after the loop leaves the
        // returned list usable.
        cursor.close();

        return channelInfos;
    }
}
