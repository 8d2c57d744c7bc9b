/*
 * Maps VideoInfo objects to rows of the video table and back, and holds that table's column names,
 * which the helper's upgrade code also uses. setContentValues writes the COLUMNS entries by name,
 * while getEntity reads by position: ROWID at index 0, then COLUMNS in list order. The two finders
 * that return VideoInfo build exactly that projection before calling getEntity. The helper's
 * insert, update, delete and list calls on this class are inherited from BaseDao, which gets the
 * table name, the columns and the sort order through the overrides.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.api.client.util.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.norrenex.muu.tubetter.data.VideoInfo;

public class VideoDao extends BaseDao<VideoInfo> {
    /**
     * Package-visible so TubetterSQLiteOpenHelper can name the table in its ALTER statements.
     */
    static final String TABLE_NAME = "video";
    final static String COLUMN_ACCOUNT_ID = "account_id";
    final static String COLUMN_CHANNEL_ID = "channel_id";
    final static String COLUMN_VIDEO_ID = "video_id";
    final static String COLUMN_TITLE = "title";
    final static String COLUMN_DESCRIPTION = "description";
    public final static String COLUMN_PUBLISHEDAT = "published_at";
    final static String COLUMN_THUMBNAIL_PATH = "thumbnail_path";
    final static String COLUMN_THUMBNAIL_WIDTH = "thumbnail_width";
    final static String COLUMN_THUMBNAIL_HEIGHT = "thumbnail_height";
    final static String COLUMN_PRIVACY_STATUS = "privacy_status";
    public final static String COLUMN_VIEWCOUNT = "view_count";
    /**
     * The day, week and month view counts default to -1, both in the DDL and in the upgrade, so a
     * row never given a value reads back as -1.
     */
    public final static String COLUMN_DAY_VIEWCOUNT = "day_view_count";
    public final static String COLUMN_WEEK_VIEWCOUNT = "week_view_count";
    public final static String COLUMN_MONTH_VIEWCOUNT = "month_view_count";
    final static String COLUMN_DAY_ESTIMATE_REVENUE = "day_estimate_revenue";
    final static String COLUMN_WEEK_ESTIMATE_REVENUE = "week_estimate_revenue";
    final static String COLUMN_MONTH_ESTIMATE_REVENUE = "month_estimate_revenue";
    final static String COLUMN_DAY_GROSS_REVENUE = "day_gross_revenue";
    final static String COLUMN_WEEK_GROSS_REVENUE = "week_gross_revenue";
    final static String COLUMN_MONTH_GROSS_REVENUE = "month_gross_revenue";
    final static String COLUMN_LIKECOUNT = "like_count";
    final static String COLUMN_DISLIKECOUNT = "dislike_count";
    final static String COLUMN_FAVORITECOUNT = "favorite_count";
    final static String COLUMN_COMMENTCOUNT = "comment_count";
    final static String COLUMN_URL = "url";
    final static String COLUMN_EXTRA_DATA = "extra_data";
    final static String COLUMN_UPDATETIME = "last_update";
    /**
     * Used by onCreate for a fresh file. UNIQUE(account_id, video_id) keeps one row per video per
     * account.
     */
    final static String DDL =
            "create table " + TABLE_NAME + "(ROWID integer primary key autoincrement, " +
                    COLUMN_ACCOUNT_ID + " integer not null, " +
                    COLUMN_CHANNEL_ID + " text, " +
                    COLUMN_VIDEO_ID + " text not null, " +
                    COLUMN_TITLE + " text, " +
                    COLUMN_DESCRIPTION + " text, " +
                    COLUMN_PUBLISHEDAT + " integer, " +
                    COLUMN_THUMBNAIL_PATH + " text, " +
                    COLUMN_THUMBNAIL_WIDTH + " integer, " +
                    COLUMN_THUMBNAIL_HEIGHT + " integer, " +
                    COLUMN_PRIVACY_STATUS + " text, " +
                    COLUMN_VIEWCOUNT + " integer, " +
                    COLUMN_LIKECOUNT + " integer, " +
                    COLUMN_COMMENTCOUNT + " integer, " +
                    COLUMN_DISLIKECOUNT + " integer, " +
                    COLUMN_FAVORITECOUNT + " integer, " +
                    COLUMN_DAY_VIEWCOUNT + " integer default -1, " +
                    COLUMN_WEEK_VIEWCOUNT + " integer default -1, " +
                    COLUMN_MONTH_VIEWCOUNT + " integer default -1, " +
                    COLUMN_DAY_ESTIMATE_REVENUE + " real, " +
                    COLUMN_WEEK_ESTIMATE_REVENUE + " real, " +
                    COLUMN_MONTH_ESTIMATE_REVENUE + " real, " +
                    COLUMN_DAY_GROSS_REVENUE + " real, " +
                    COLUMN_WEEK_GROSS_REVENUE + " real, " +
                    COLUMN_MONTH_GROSS_REVENUE + " real, " +
                    COLUMN_URL + " text, " +
                    COLUMN_EXTRA_DATA + " text, " +
                    COLUMN_UPDATETIME + " integer, " +
                    "UNIQUE(" + COLUMN_ACCOUNT_ID + ", " + COLUMN_VIDEO_ID + ")" +
                    ");";
    /**
     * This order sets the cursor positions that getEntity reads: entry n sits at index n+1 once
     * ROWID is put in front. Inserting a column in the middle therefore means shifting every later
     * index in getEntity. The column order in DDL doesn't matter, because queries name their
     * columns.
     */
    static List<String> COLUMNS = Arrays.asList(
            COLUMN_ACCOUNT_ID,
            COLUMN_CHANNEL_ID,
            COLUMN_VIDEO_ID,
            COLUMN_TITLE,
            COLUMN_DESCRIPTION,
            COLUMN_PUBLISHEDAT,
            COLUMN_THUMBNAIL_PATH,
            COLUMN_THUMBNAIL_WIDTH,
            COLUMN_THUMBNAIL_HEIGHT,
            COLUMN_PRIVACY_STATUS,
            COLUMN_VIEWCOUNT,
            COLUMN_LIKECOUNT,
            COLUMN_COMMENTCOUNT,
            COLUMN_DISLIKECOUNT,
            COLUMN_FAVORITECOUNT,
            COLUMN_DAY_VIEWCOUNT,
            COLUMN_WEEK_VIEWCOUNT,
            COLUMN_MONTH_VIEWCOUNT,
            COLUMN_DAY_ESTIMATE_REVENUE,
            COLUMN_WEEK_ESTIMATE_REVENUE,
            COLUMN_MONTH_ESTIMATE_REVENUE,
            COLUMN_DAY_GROSS_REVENUE,
            COLUMN_WEEK_GROSS_REVENUE,
            COLUMN_MONTH_GROSS_REVENUE,
            COLUMN_URL,
            COLUMN_EXTRA_DATA,
            COLUMN_UPDATETIME
    );

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    /**
     * published_at holds epoch milliseconds, so descending order puts the newest video first.
     */
    @Override
    protected String getListOrderBy() {
        //投稿日時の降順。
        return COLUMN_PUBLISHEDAT + " DESC";
    }

    @Override
    protected void setContentValues(ContentValues values, VideoInfo info) {
        values.put(COLUMN_ACCOUNT_ID, info.getAccountId());
        values.put(COLUMN_CHANNEL_ID, info.getChannelId());
        values.put(COLUMN_VIDEO_ID, info.getId());
        values.put(COLUMN_TITLE, info.getTitle());
        values.put(COLUMN_DESCRIPTION, info.getDescription());
        // Stores DateTime.getValue(), which is milliseconds since the epoch; getPublishedAt must
        // not be null, or this line throws. Next, the thumbnail URL goes into the thumbnail_path
        // column.
        values.put(COLUMN_PUBLISHEDAT, info.getPublishedAt().getValue());
        values.put(COLUMN_THUMBNAIL_PATH, info.getThumbnailUrl());
        values.put(COLUMN_THUMBNAIL_WIDTH, info.getThumbnailWidth());
        values.put(COLUMN_THUMBNAIL_HEIGHT, info.getThumbnailHeight());
        values.put(COLUMN_PRIVACY_STATUS, info.getPrivacyStatus());
        values.put(COLUMN_VIEWCOUNT, info.getViewCount());
        values.put(COLUMN_LIKECOUNT, info.getLikeCount());
        values.put(COLUMN_COMMENTCOUNT, info.getCommentCount());
        values.put(COLUMN_DISLIKECOUNT, info.getDislikeCount());
        values.put(COLUMN_FAVORITECOUNT, info.getFavoriteCount());
        values.put(COLUMN_DAY_VIEWCOUNT, info.getDayViewCount());
        values.put(COLUMN_WEEK_VIEWCOUNT, info.getWeekViewCount());
        values.put(COLUMN_MONTH_VIEWCOUNT, info.getMonthViewCount());
        values.put(COLUMN_DAY_ESTIMATE_REVENUE, info.getDayEstimateRevenue());
        values.put(COLUMN_WEEK_ESTIMATE_REVENUE, info.getWeekEstimateRevenue());
        values.put(COLUMN_MONTH_ESTIMATE_REVENUE, info.getMonthEstimateRevenue());
        values.put(COLUMN_DAY_GROSS_REVENUE, info.getDayGrossRevenue());
        values.put(COLUMN_WEEK_GROSS_REVENUE, info.getWeekGrossRevenue());
        values.put(COLUMN_MONTH_GROSS_REVENUE, info.getMonthGrossRevenue());
        values.put(COLUMN_URL, info.getUrl());
        values.put(COLUMN_EXTRA_DATA, info.getExtraData());
        values.put(COLUMN_UPDATETIME, info.getUpdateTime());
    }

    /**
     * Indexes are COLUMNS positions plus one. For example, published_at is entry 5, so it is read
     * from index 6, and last_update is entry 26, read from 27. The row id at index 0 is left for
     * the caller to set.
     */
    @Override
    protected VideoInfo getEntity(Cursor cursor) {
        VideoInfo info = new VideoInfo();

        info.setAccountId(cursor.getLong(1));
        info.setChannelId(cursor.getString(2));
        info.setId(cursor.getString(3));
        info.setTitle(cursor.getString(4));
        info.setDescription(cursor.getString(5));
        // Rebuilds the DateTime from the stored milliseconds.
        info.setPublishedAt(new DateTime(cursor.getLong(6)));
        info.setThumbnailUrl(cursor.getString(7));
        info.setThumbnailWidth(cursor.getInt(8));
        info.setThumbnailHeight(cursor.getInt(9));
        info.setPrivacyStatus(cursor.getString(10));
        info.setViewCount(cursor.getLong(11));
        info.setLikeCount(cursor.getLong(12));
        info.setCommentCount(cursor.getLong(13));
        info.setDislikeCount(cursor.getLong(14));
        info.setFavoriteCount(cursor.getLong(15));
        info.setDayViewCount(cursor.getLong(16));
        info.setWeekViewCount(cursor.getLong(17));
        info.setMonthViewCount(cursor.getLong(18));
        // The revenue columns are declared real but read back with getFloat, so values return at
        // float precision.
        info.setDayEstimateRevenue(cursor.getFloat(19));
        info.setWeekEstimateRevenue(cursor.getFloat(20));
        info.setMonthEstimateRevenue(cursor.getFloat(21));
        info.setDayGrossRevenue(cursor.getFloat(22));
        info.setWeekGrossRevenue(cursor.getFloat(23));
        info.setMonthGrossRevenue(cursor.getFloat(24));
        info.setUrl(cursor.getString(25));
        info.setExtraData(cursor.getString(26));
        info.setUpdateTime(cursor.getLong(27));

        return info;
    }

    /**
     * Returns the row for this account row id and YouTube id, or null if there is none. The
     * account id is bound as a string argument.
     */
    VideoInfo findVideoByVideoId(SQLiteDatabase db, long accountId, String videoId) {
        List<String> columnsWithId = new ArrayList<String>();
        columnsWithId.add("ROWID");
        columnsWithId.addAll(getColumns());

        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_ACCOUNT_ID).append(" = ? AND ")
                .append(COLUMN_VIDEO_ID).append(" = ?");

        Cursor cursor = db.query(getTableName(),
                columnsWithId.toArray(new String[columnsWithId.size()]),
                builder.toString(),
                new String[] {String.valueOf(accountId), videoId},
                null,
                null,
                null);
        VideoInfo result = null;

        // The UNIQUE pair allows at most one match, and the break stops after the first row in any
        // case.
        while (cursor.moveToNext()) {
            result = getEntity(cursor);
            result.setRowId(cursor.getLong(0));
            break;
        }

        // Closed only after the entity has been built, because getEntity reads straight from the
        // cursor.
        cursor.close();

        return result;
    }

    /**
     * Returns all videos for the account, with row ids set, or an empty list. No ORDER BY is
     * passed, so the order is whatever SQLite returns, unlike the published_at order given to
     * BaseDao.
     */
    List<VideoInfo> findByAccountId(SQLiteDatabase db, long accountId) {
        List<String> columnsWithId = new ArrayList<String>();
        columnsWithId.add("ROWID");
        columnsWithId.addAll(getColumns());

        Cursor cursor = db.query(getTableName(),
                columnsWithId.toArray(new String[columnsWithId.size()]),
                COLUMN_ACCOUNT_ID + " = ?",
                new String[] {String.valueOf(accountId)},
                null,
                null,
                null);
        List<VideoInfo> result = new ArrayList<VideoInfo>();

        while (cursor.moveToNext()) {
            VideoInfo entity = getEntity(cursor);
            entity.setRowId(cursor.getLong(0));
            result.add(entity);
        }

        cursor.close();

        return result;
    }

    /**
     * Projects only video_id, which is why each value is read from index 0. An account with no
     * videos gives an empty list.
     */
    List<String> listVideoIds(SQLiteDatabase db, long accountId) {
        StringBuilder builder = new StringBuilder();
        builder.append(COLUMN_ACCOUNT_ID).append(" = ?");

        Cursor cursor = db.query(getTableName(),
                new String[] {COLUMN_VIDEO_ID},
                builder.toString(),
                new String[] {String.valueOf(accountId)},
                null,
                null,
                null);
        List<String> result = new ArrayList<String>();

        while (cursor.moveToNext()) {
            result.add(cursor.getString(0));
        }

        cursor.close();

        return result;
    }
}
