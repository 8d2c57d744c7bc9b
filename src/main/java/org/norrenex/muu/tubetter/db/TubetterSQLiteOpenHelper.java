/*
 * Opens the app's one SQLCipher-encrypted database, builds or migrates its tables, and sends each
 * typed read and write to a matching DAO. Callers call initialize once with a Context and then use
 * getInstance, which returns null until that has happened. Each data method fetches a handle
 * through getReadableDb or getWritableDb and passes it to a newly built DAO. The data methods are
 * synchronized on the singleton, so they run one at a time. App-wide state is a single last-update
 * timestamp held in the app_info table.
 */
package org.norrenex.muu.tubetter.db;

import android.content.Context;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.TargetType;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ActivityLog;
import org.norrenex.muu.tubetter.data.AppInfo;
import org.norrenex.muu.tubetter.data.CustomContent;
import org.norrenex.muu.tubetter.data.LastPostInfo;
import org.norrenex.muu.tubetter.data.PostHistory;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;

public class TubetterSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * Set only by initialize and never replaced after that; getInstance reads it without taking
     * the lock.
     */
    private static TubetterSQLiteOpenHelper theInstance;
    /**
     * Raising this makes onUpgrade run on existing files, with the stored number as oldVersion;
     * version 3 is the layout that both onCreate and the last upgrade step produce.
     */
    private static final int DB_VERSION = 3;
    private static final String DB_NAME = "tubetter.db";

    private boolean isService;
    /**
     * Kept so onCreate can read the notification account's display name from string resources.
     */
    private Context context;

    /**
     * Builds the singleton on the first call only, so later calls keep the first instance even
     * when they pass a different Context. The class lock means two threads making the first call
     * at once still create one helper.
     */
    public static void initialize(Context context) {
        synchronized (TubetterSQLiteOpenHelper.class) {
            if (theInstance == null) {
                theInstance = new TubetterSQLiteOpenHelper(context);
            }
        }
    }

    /**
     * Returns null if initialize has not run yet.
     */
    public static TubetterSQLiteOpenHelper getInstance() {
        return theInstance;
    }

    private TubetterSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * This runs once, when the file has no schema yet. It must create the latest layout directly,
     * because onUpgrade is not applied to a fresh database. VideoDao.DDL already includes the
     * columns that onUpgrade adds for version 2, and video_day_analytics is created here too.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE pairs in these tables, such as type plus account here, stop a second row with
        // the same key from being stored.
        db.execSQL("create table account(ROWID integer primary key autoincrement, type text not null, account text not null, token text, token_secret text, image_path text, extra_data text, last_update integer, UNIQUE(type, account));");
        db.execSQL("create table youtube_channel(ROWID integer primary key autoincrement, account_id integer not null, channel_id text not null, title text, description text, thumbnail_path text, uploadplaylist_id text, view_count integer, subscriber_count integer, video_count integer, last_update integer, UNIQUE(account_id, channel_id));");
        db.execSQL(VideoDao.DDL);
        db.execSQL(VideoDayAnalyticsDao.DDL);
        db.execSQL("create table profile(ROWID integer primary key autoincrement, account_id integer not null, profile_id text not null, name text not null, screen_name text, location text, description text, image_path text, url text, followers_count integer, friends_count integer, status_count integer, extra_data text, last_update integer, UNIQUE(account_id, profile_id, name));");
        // The trigger table already has extra_data here, which is the column that onUpgrade adds
        // when moving to version 3.
        db.execSQL("create table trigger(ROWID integer primary key autoincrement, condition integer not null, specified_number integer not null, delete_if_match integer, extra_data text);");
        db.execSQL("create table trigger_content(ROWID integer primary key autoincrement, trigger_id integer not null, account_id integer not null, content_id integer not null, content_name text);");
        db.execSQL("create table trigger_destination(ROWID integer primary key autoincrement, trigger_id integer not null, account_id integer not null, message text);");
        db.execSQL("create table post_history(ROWID integer primary key autoincrement, trigger_id integer not null, account_id integer, content_id integer not null, specified_value integer not null, success integer, message text, create_time integer not null);");
        db.execSQL("create table app_info(ROWID integer primary key autoincrement, last_update integer not null);");
        db.execSQL("create table activity_log(ROWID integer primary key autoincrement, type integer not null, data text, create_time integer not null);");
        db.execSQL("create table last_post(ROWID integer primary key autoincrement, trigger_id integer not null, content_type integer not null, content_id integer not null, actual_value integer, specified_value integer, update_time integer, UNIQUE(trigger_id, content_type, content_id));");
        db.execSQL("create table custom_content(ROWID integer primary key autoincrement, account_id integer not null, content_id text not null, title text, description text, thumbnail_path text, url text, value integer, display_extra text, macro_extra text, value_cname text, last_update integer, UNIQUE(account_id, content_id));");

        // Seeds one NOTIFICATION account so a fresh database starts with it. It is written through
        // the db passed in, because the helper's own getters can't be called while onCreate is
        // still running.
        AccountInfo notificationAccountInfo = new AccountInfo();
        notificationAccountInfo.setType(AccountType.NOTIFICATION);
        notificationAccountInfo.setAccount(context.getString(R.string.notification_account_name));
        new AccountDao().insert(db, notificationAccountInfo);
    }

    /**
     * Runs each step whose starting version is at or below oldVersion, so steps chain across
     * skipped versions. Going from 1 to 3 runs both blocks: the analytics table and nine video
     * columns first, then trigger.extra_data. Going from 2 runs only the second block, and
     * newVersion is never read.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //バージョン2への対応。
        if (oldVersion == 1) {
            // This table's DDL is written out here, while onCreate uses VideoDayAnalyticsDao.DDL,
            // so a change to this table's layout has to be made in both places.
            db.execSQL("create table video_day_analytics(ROWID integer primary key autoincrement, channel_row_id integer not null, video_id text not null, view_count integer, estimate_revenue real, gross_revenue real, date integer, extra_data text);");
            // Existing video rows get -1 in the three view-count columns, the same default
            // VideoDao.DDL gives new files; the six revenue columns start as null.
            db.execSQL("ALTER TABLE " + VideoDao.TABLE_NAME + " ADD " + VideoDao.COLUMN_DAY_VIEWCOUNT + " integer default -1;");
            db.execSQL("ALTER TABLE " + VideoDao.TABLE_NAME + " ADD " + VideoDao.COLUMN_WEEK_VIEWCOUNT + " integer default -1;");
            db.execSQL("ALTER TABLE " + VideoDao.TABLE_NAME + " ADD " + VideoDao.COLUMN_MONTH_VIEWCOUNT + " integer default -1;");
            db.execSQL("ALTER TABLE " + VideoDao.TABLE_NAME + " ADD " + VideoDao.COLUMN_DAY_ESTIMATE_REVENUE + " real;");
            db.execSQL("ALTER TABLE " + VideoDao.TABLE_NAME + " ADD " + VideoDao.COLUMN_WEEK_ESTIMATE_REVENUE + " real;");
            db.execSQL("ALTER TABLE " + VideoDao.TABLE_NAME + " ADD " + VideoDao.COLUMN_MONTH_ESTIMATE_REVENUE + " real;");
            db.execSQL("ALTER TABLE " + VideoDao.TABLE_NAME + " ADD " + VideoDao.COLUMN_DAY_GROSS_REVENUE + " real;");
            db.execSQL("ALTER TABLE " + VideoDao.TABLE_NAME + " ADD " + VideoDao.COLUMN_WEEK_GROSS_REVENUE + " real;");
            db.execSQL("ALTER TABLE " + VideoDao.TABLE_NAME + " ADD " + VideoDao.COLUMN_MONTH_GROSS_REVENUE + " real;");
        }

        // Uses <= so that a database coming from version 1 also takes this step, after the block
        // above.
        if (oldVersion <= 2) {
            db.execSQL("ALTER TABLE trigger ADD extra_data text;");
        }
    }

    /**
     * Both getters pass the same passphrase to SQLCipher, and opening with a different one would
     * leave the existing file unreadable. Internal locking is turned off on the returned handle,
     * so keeping calls apart depends on the synchronized methods below.
     */
    public SQLiteDatabase getReadableDb() {
        SQLiteDatabase db = getReadableDatabase(TubetterSQLiteOpenHelper.class.getName());
        db.setLockingEnabled(false);

        return db;
    }

    public SQLiteDatabase getWritableDb() {
        SQLiteDatabase db = getWritableDatabase(TubetterSQLiteOpenHelper.class.getName());
        db.setLockingEnabled(false);

        return db;
    }

    /**
     * These three are not synchronized, and each one fetches the writable handle again. They pair
     * up only because the helper returns the same open database while it stays open, so calling
     * finish between begin and end breaks the transaction. Call them in begin, mark successful,
     * end order; ending without marking success rolls the changes back.
     */
    public void beginTransaction() {
        getWritableDb().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDb().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDb().endTransaction();
    }

    public synchronized long insert(AccountInfo info) {
        return new AccountDao().insert(getWritableDb(), info);
    }

    public synchronized void update(AccountInfo info) {
        new AccountDao().update(getWritableDb(), info);
    }

    public synchronized int delete(AccountInfo info) {
        return new AccountDao().delete(getWritableDb(), info);
    }

    public synchronized long insert(ChannelInfo info) {
        return new YouTubeChannelDao().insert(getWritableDb(), info);
    }

    /**
     * Filters on the account's row id, so the AccountInfo must have been read from or inserted
     * into the database with its row id set.
     */
    public synchronized List<ChannelInfo> findChannelByAccount(AccountInfo info) {
        return new YouTubeChannelDao().findByAccountId(getReadableDb(), info.getRowId());
    }

    /**
     * accountId is the account row's id, and youtubeChannelId is the channel id stored in
     * channel_id.
     */
    public synchronized ChannelInfo findChannelByChannelId(long accountId, String youtubeChannelId) {
        return new YouTubeChannelDao().findByChannelId(getReadableDb(), accountId, youtubeChannelId);
    }

    public synchronized int delete(ChannelInfo input) {
        return new YouTubeChannelDao().delete(getWritableDb(), input);
    }

    public synchronized void update(ChannelInfo input) {
        new YouTubeChannelDao().update(getWritableDb(), input);
    }

    public synchronized long insert(VideoInfo input) {
        return new VideoDao().insert(getWritableDb(), input);
    }

    /**
     * accountId is the account row id and videoId is the YouTube id; the two match the UNIQUE pair
     * on the video table, so at most one row is found.
     */
    public synchronized VideoInfo findVideoByVideoId(long accountId, String videoId) {
        return new VideoDao().findVideoByVideoId(getReadableDb(), accountId, videoId);
    }

    public synchronized List<String> listVideoIdsByAccountId(long accountId) {
        return new VideoDao().listVideoIds(getReadableDb(), accountId);
    }

    public synchronized int delete(VideoInfo input) {
        return new VideoDao().delete(getWritableDb(), input);
    }

    public synchronized void update(VideoInfo input) {
        new VideoDao().update(getWritableDb(), input);
    }

    public synchronized long insert(CustomContent input) {
        return new CustomContentDao().insert(getWritableDb(), input);
    }

    public synchronized CustomContent findContentByContentId(long accountId, String contentId) {
        return new CustomContentDao().findContentByContentId(getReadableDb(), accountId, contentId);
    }

    public synchronized List<String> listContentIdsByAccountId(long accountId) {
        return new CustomContentDao().listContentIds(getReadableDb(), accountId);
    }

    public synchronized int delete(CustomContent input) {
        return new CustomContentDao().delete(getWritableDb(), input);
    }

    public synchronized void update(CustomContent input) {
        new CustomContentDao().update(getWritableDb(), input);
    }


    public synchronized List<ProfileInfo> listProfile() {
        return new ProfileDao().list(getReadableDb());
    }

    public synchronized long insert(ProfileInfo info) {
        return new ProfileDao().insert(getWritableDb(), info);
    }

    public synchronized int delete(ProfileInfo info) {
        return new ProfileDao().delete(getWritableDb(), info);
    }

    public synchronized ProfileInfo findProfileByAccountId(long accountId) {
        return new ProfileDao().findProfileByAccountId(getReadableDb(), accountId);
    }

    public synchronized long insert(PostHistory info) {
        return new PostHistoryDao().insert(getWritableDb(), info);
    }

    public synchronized int delete(PostHistory info) {
        return new PostHistoryDao().delete(getWritableDb(), info);
    }

    public synchronized long insert(ActivityLog info) {
        return new ActivityLogDao().insert(getWritableDb(), info);
    }

    public synchronized int delete(ActivityLog info) {
        return new ActivityLogDao().delete(getWritableDb(), info);
    }

    public synchronized void update(LastPostInfo info) {
        new LastPostInfoDao().update(getWritableDb(), info);
    }

    public synchronized long insert(LastPostInfo info) {
        return new LastPostInfoDao().insert(getWritableDb(), info);
    }

    /**
     * Unlike most deletes here, this one returns nothing, so callers can't tell how many rows were
     * removed.
     */
    public synchronized void delete(LastPostInfo info) {
        new LastPostInfoDao().delete(getWritableDb(), info);
    }

    /**
     * Removes the last_post rows that belong to this trigger's row id.
     */
    public synchronized void deleteRelativeTrigger(TriggerInfo triggerInfo) {
        new LastPostInfoDao().deleteRelativeTrigger(getWritableDb(), triggerInfo.getRowId());
    }

    /**
     * Removes the last_post rows whose content type and content id match.
     */
    public synchronized void deleteRelativeContent(TargetType type, long id) {
        new LastPostInfoDao().deleteRelativeContent(getWritableDb(), type, id);
    }

    public synchronized void update(ProfileInfo info) {
        new ProfileDao().update(getWritableDb(), info);
    }

    public synchronized long insert(TriggerInfo info) {
        return new TriggerDao().insert(getWritableDb(), info);
    }

    public synchronized void delete(TriggerInfo info) {
        new TriggerDao().delete(getWritableDb(), info);
    }

    public synchronized void update(TriggerInfo info) {
        new TriggerDao().update(getWritableDb(), info);
    }

    public synchronized List<AccountInfo> listAccount() {
        return new AccountDao().list(getReadableDb());
    }

    public synchronized List<ChannelInfo> listYouTubeChannel() {
        return new YouTubeChannelDao().list(getReadableDb());
    }

    public synchronized List<VideoInfo> listVideo() {
        return new VideoDao().list(getReadableDb());
    }

    public synchronized List<CustomContent> listCustomContent() {
        return new CustomContentDao().list(getReadableDb());
    }

    public synchronized List<TriggerInfo> listTrigger() {
        return new TriggerDao().list(getReadableDb());
    }

    public synchronized List<TriggerInfo> listScheduleTrigger() {
        return new TriggerDao().listScheduleTrigger(getReadableDb());
    }

    public synchronized List<TriggerInfo> listUnscheduleTrigger() {
        return new TriggerDao().listUnscheduleTrigger(getReadableDb());
    }

    public synchronized List<ActivityLog> listActivityLog() {
        return new ActivityLogDao().list(getReadableDb());
    }

    public synchronized List<PostHistory> listPostHistory() {
        return new PostHistoryDao().list(getReadableDb());
    }

    /**
     * Needs the account's row id set. The videos come back with their own row ids filled in.
     */
    public synchronized List<VideoInfo> findVideoByAccount(AccountInfo input) {
        return new VideoDao().findByAccountId(getReadableDb(), input.getRowId());
    }

    /**
     * Looks up by the video table's row id, not by the YouTube id that findVideoByVideoId uses.
     */
    public synchronized VideoInfo findVideo(long videoId) {
        return new VideoDao().findById(getReadableDb(), videoId);
    }

    /**
     * Matches the triple that last_post declares UNIQUE, so at most one row can match.
     */
    public synchronized LastPostInfo findLastPostInfo(long triggerId, TargetType type, long contentId) {
        return new LastPostInfoDao().findLastPostInfoByCondition(getReadableDb(), triggerId, type, contentId);
    }

    /**
     * Reads the first app_info row and returns 0 when the table is empty, so callers see 0 before
     * any time has been stored. After setLastUpdateTime(1500), this returns 1500.
     */
    public synchronized long getLastUpdateTime() {
        AppInfoDao dao = new AppInfoDao();
        List<AppInfo> result = dao.list(getReadableDb());

        if (result.isEmpty()) {
            return 0;
        } else {
            return result.get(0).getUpdateTime();
        }
    }

    /**
     * Rewrites the first app_info row, or inserts one if the table is empty. Because the method is
     * synchronized, two calls on the singleton can't both see an empty table and insert two rows.
     * A first call with 1000 inserts a row, and a second call with 2000 rewrites that same row.
     */
    public synchronized void setLastUpdateTime(long updateTime) {
        AppInfoDao dao = new AppInfoDao();
        List<AppInfo> result = dao.list(getReadableDb());

        if (result.isEmpty()) {
            AppInfo info = new AppInfo();
            info.setUpdateTime(updateTime);
            dao.insert(getWritableDb(), info);
        } else {
            AppInfo info = result.get(0);

            info.setUpdateTime(updateTime);
            dao.update(getWritableDb(), info);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Closes the open database; the next data call opens it again through the getters.
     */
    public synchronized void finish() {
        close();
    }
}
