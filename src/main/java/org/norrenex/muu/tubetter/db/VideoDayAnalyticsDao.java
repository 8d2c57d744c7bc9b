/*
 * Maps per-video, per-date analytics records (view count, estimated and gross revenue, JSON
 * extras) to and from the video_day_analytics table for the generic BaseDao. The table name,
 * COLUMNS and DDL all share the column constants, and setContentValues, convertContentValues and
 * getEntity read or write the same seven columns. getEntity expects a cursor whose column 0 holds
 * some other value and whose columns 1 to 7 follow the COLUMNS order, as when ROWID is selected
 * first.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.norrenex.muu.tubetter.data.VideoDayAnalyticsInfo;
import org.json.JSONObject;

class VideoDayAnalyticsDao extends BaseDao<VideoDayAnalyticsInfo> {

    // video_day_analyticsテーブルにてデータを参照するためのクエリで使用するカラム定義
    static List<String> COLUMNS;

    static final String TABLE_NAME = "video_day_analytics";
    static final String COLUMN_CHANNEL_ROW_ID = "channel_row_id";
    static final String COLUMN_VIDEO_ID = "video_id";
    static final String COLUMN_VIEWCOUNT = "view_count";
    static final String COLUMN_ESTIMATE_REVENUE = "estimate_revenue";
    static final String COLUMN_GROSS_REVENUE = "gross_revenue";
    static final String COLUMN_DATE = "date";
    static final String COLUMN_EXTRA_DATA = "extra_data";

    // VideoDayAnalyticsInfo Tableに対するDDL
    final static String DDL = "create table " + TABLE_NAME + "(" +
            "ROWID integer primary key autoincrement, " +   // 行ID + 自動加算
            COLUMN_CHANNEL_ROW_ID + " integer not null, " +   // チャネルRowID
            COLUMN_VIDEO_ID + " text not null, " +              // ビデオID
            COLUMN_VIEWCOUNT + " integer, " +           // 再生回数
            COLUMN_ESTIMATE_REVENUE + " real, " +       // 予測収益
            COLUMN_GROSS_REVENUE + " real, " +                // 総収益
            COLUMN_DATE + " integer, " +                // 日付
            COLUMN_EXTRA_DATA + " text" +               // その他の情報(JSON)
            ");";

    static {
        // The order here fixes the cursor positions getEntity reads: each column sits one index
        // past its place in this list, so view_count, third here, is read from index 3.
        COLUMNS = Arrays.asList(
                COLUMN_CHANNEL_ROW_ID,
                COLUMN_VIDEO_ID,
                COLUMN_VIEWCOUNT,
                COLUMN_ESTIMATE_REVENUE,
                COLUMN_GROSS_REVENUE,
                COLUMN_DATE,
                COLUMN_EXTRA_DATA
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
     * Fills the caller's ContentValues for a write; extra data is stored as the text form of its
     * JSONObject, which getEntity parses back.
     */
    @Override
    protected void setContentValues(ContentValues contentValues, VideoDayAnalyticsInfo entity) {
        contentValues.put(COLUMN_CHANNEL_ROW_ID, entity.getChannelRowId());
        contentValues.put(COLUMN_VIDEO_ID, entity.getVideoId());
        contentValues.put(COLUMN_VIEWCOUNT, entity.getViewCount());
        contentValues.put(COLUMN_ESTIMATE_REVENUE, entity.getEstimateRevenue());
        contentValues.put(COLUMN_GROSS_REVENUE, entity.getGrossRevenue());
        contentValues.put(COLUMN_DATE, entity.getDate());
        contentValues.put(COLUMN_EXTRA_DATA, entity.getExtraData().toString());
    }

    /**
     * Builds the same seven-column mapping as setContentValues, but into a new ContentValues, and
     * being static it needs no DAO instance.
     */
    public static ContentValues convertContentValues(VideoDayAnalyticsInfo entity) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CHANNEL_ROW_ID, entity.getChannelRowId());
        contentValues.put(COLUMN_VIDEO_ID, entity.getVideoId());
        contentValues.put(COLUMN_VIEWCOUNT, entity.getViewCount());
        contentValues.put(COLUMN_ESTIMATE_REVENUE, entity.getEstimateRevenue());
        contentValues.put(COLUMN_GROSS_REVENUE, entity.getGrossRevenue());
        contentValues.put(COLUMN_DATE, entity.getDate());
        contentValues.put(COLUMN_EXTRA_DATA, entity.getExtraData().toString());

        return contentValues;
    }

    @Override
    protected VideoDayAnalyticsInfo getEntity(Cursor cursor) {
        VideoDayAnalyticsInfo info = new VideoDayAnalyticsInfo();
        // Reading starts at index 1, not 0, because the cursor's first column comes before the
        // COLUMNS list.
        info.setChannelRowId(cursor.getLong(1));
        info.setVideoId(cursor.getString(2));
        info.setViewCount(cursor.getLong(3));
        info.setEstimateRevenue(cursor.getFloat(4));
        info.setGrossRevenue(cursor.getFloat(5));
        info.setDate(cursor.getInt(6));
        // Extra data that is null or not valid JSON makes the JSONObject constructor throw; the
        // catch swallows that so the row still loads, with setExtraData skipped and the entity
        // keeping its default extra data.
        try {
            info.setExtraData(new JSONObject(cursor.getString(7)));
        } catch (Exception ex) {
        }
        return info;
    }
}
