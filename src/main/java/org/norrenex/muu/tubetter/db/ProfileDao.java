/*
 * Maps ProfileInfo objects to and from rows of the profile table. setContentValues and the static
 * convertContentValues fill the same thirteen columns from an entity, and getEntity rebuilds an
 * entity from a cursor whose position 0 holds ROWID and whose positions 1 to 13 follow COLUMNS.
 * findProfileByAccountId builds exactly that projection. The column-name constants are shared by
 * the projection, the writers and the DDL, so renaming one changes all of them together.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.norrenex.muu.tubetter.data.ProfileInfo;

public class ProfileDao extends BaseDao<ProfileInfo>{

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    /**
     * Fills every column in COLUMNS but not ROWID, so SQLite assigns the row id on insert; the
     * keys must stay in step with convertContentValues below.
     */
    @Override
    protected void setContentValues(ContentValues values, ProfileInfo entity) {
        values.put(COLUMN_ACCOUNT_ID, entity.getAccountId());
        values.put(COLUMN_ID, entity.getId());
        values.put(COLUMN_NAME, entity.getName());
        values.put(COLUMN_SCREENNAME, entity.getScreenName());
        values.put(COLUMN_LOCATION, entity.getLocation());
        values.put(COLUMN_DESCRIPTION, entity.getDescription());
        values.put(COLUMN_PROFILEIMAGEPATH, entity.getProfileImageURL());
        values.put(COLUMN_URL, entity.getUrl());
        values.put(COLUMN_FOLLOWERSCOUNT, entity.getFollowersCount());
        values.put(COLUMN_FRIENDSCOUNT, entity.getFriendsCount());
        values.put(COLUMN_STATUSESCOUNT, entity.getStatusesCount());
        values.put(COLUMN_EXTRADATA, entity.getExtraData());
        values.put(COLUMN_UPDATETIME, entity.getUpdateTime());
    }

    /**
     * Static counterpart of setContentValues for callers without a dao instance; it returns a new
     * ContentValues holding the same thirteen entries.
     */
    public static ContentValues convertContentValues(ProfileInfo entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACCOUNT_ID, entity.getAccountId());
        values.put(COLUMN_ID, entity.getId());
        values.put(COLUMN_NAME, entity.getName());
        values.put(COLUMN_SCREENNAME, entity.getScreenName());
        values.put(COLUMN_LOCATION, entity.getLocation());
        values.put(COLUMN_DESCRIPTION, entity.getDescription());
        values.put(COLUMN_PROFILEIMAGEPATH, entity.getProfileImageURL());
        values.put(COLUMN_URL, entity.getUrl());
        values.put(COLUMN_FOLLOWERSCOUNT, entity.getFollowersCount());
        values.put(COLUMN_FRIENDSCOUNT, entity.getFriendsCount());
        values.put(COLUMN_STATUSESCOUNT, entity.getStatusesCount());
        values.put(COLUMN_EXTRADATA, entity.getExtraData());
        values.put(COLUMN_UPDATETIME, entity.getUpdateTime());
        return values;
    }

    /**
     * Reads by position, not by name. Each index is one more than the field's place in COLUMNS
     * because the caller puts ROWID first, so reordering COLUMNS or dropping ROWID from the
     * projection shifts every value here. The row id itself is left for the caller to set.
     */
    @Override
    protected ProfileInfo getEntity(Cursor cursor) {
        ProfileInfo account = new ProfileInfo();
        account.setAccountId(cursor.getLong(1));
        account.setId(cursor.getString(2));
        account.setName(cursor.getString(3));
        account.setScreenName(cursor.getString(4));
        account.setLocation(cursor.getString(5));
        account.setDescription(cursor.getString(6));
        account.setProfileImageURL(cursor.getString(7));
        account.setUrl(cursor.getString(8));
        account.setFollowersCount(cursor.getInt(9));
        account.setFriendsCount(cursor.getInt(10));
        account.setStatusesCount(cursor.getInt(11));
        account.setExtraData(cursor.getString(12));
        account.setUpdateTime(cursor.getLong(13));
        return account;
    }

    /**
     * Returns the first profile row whose account_id equals id, with its row id filled in, or null
     * when no row matches; for id 7 the selection is "account_id = ?" bound to "7".
     */
    ProfileInfo findProfileByAccountId(SQLiteDatabase db, long id) {
        List<String> columns = new ArrayList<>();
        columns.add("ROWID");
        columns.addAll(getColumns());

        StringBuilder builder = new StringBuilder();
        List<String> args = new ArrayList<>();

        builder.append(COLUMN_ACCOUNT_ID).append(" = ?");
        args.add(String.valueOf(id));

        Cursor cursor = db.query(getTableName(), columns.toArray(new String[columns.size()]),
                builder.toString(), args.toArray(new String[args.size()]), null, null, null);
        ProfileInfo result = null;
        // The break reads a single row. The table is unique only on account id, profile id and
        // name together, so one account can have several rows, and with no ORDER BY their order is
        // up to SQLite.
        while(cursor.moveToNext()) {
            result = getEntity(cursor);
            result.setRowId(cursor.getInt(0));
            break;
        }
        cursor.close();
        return result;
    }

    static final String TABLE_NAME = "profile";

    static final String COLUMN_ACCOUNT_ID = "account_id";
    static final String COLUMN_ID = "profile_id";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_SCREENNAME = "screen_name";
    static final String COLUMN_LOCATION = "location";
    static final String COLUMN_DESCRIPTION = "description";
    static final String COLUMN_PROFILEIMAGEPATH = "image_path";
    static final String COLUMN_URL = "url";
    static final String COLUMN_FOLLOWERSCOUNT = "followers_count";
    static final String COLUMN_FRIENDSCOUNT = "friends_count";
    static final String COLUMN_STATUSESCOUNT = "status_count";
    static final String COLUMN_EXTRADATA = "extra_data";
    static final String COLUMN_UPDATETIME = "last_update";

    /**
     * This order fixes the cursor positions getEntity reads, after ROWID at 0.
     */
    static List<String> COLUMNS = Arrays.asList(
            COLUMN_ACCOUNT_ID,
            COLUMN_ID,
            COLUMN_NAME,
            COLUMN_SCREENNAME,
            COLUMN_LOCATION,
            COLUMN_DESCRIPTION,
            COLUMN_PROFILEIMAGEPATH,
            COLUMN_URL,
            COLUMN_FOLLOWERSCOUNT,
            COLUMN_FRIENDSCOUNT,
            COLUMN_STATUSESCOUNT,
            COLUMN_EXTRADATA,
            COLUMN_UPDATETIME);

    /**
     * ROWID is declared as the integer primary key, so it names SQLite's own row id. The UNIQUE
     * clause rejects a second row with the same account_id, profile_id and name, while the columns
     * after name accept NULL.
     */
    static final String DDL = "create table " + TABLE_NAME + "(" +
            "ROWID" + " integer primary key autoincrement, " +
            COLUMN_ACCOUNT_ID + " integer not null, " +
            COLUMN_ID + " text not null, " +
            COLUMN_NAME + " text not null, " +
            COLUMN_SCREENNAME + " text, " +
            COLUMN_LOCATION + " text, " +
            COLUMN_DESCRIPTION + " text, " +
            COLUMN_PROFILEIMAGEPATH + " text, " +
            COLUMN_URL + " text, " +
            COLUMN_FOLLOWERSCOUNT + " integer, " +
            COLUMN_FRIENDSCOUNT + " integer, " +
            COLUMN_STATUSESCOUNT + " integer, " +
            COLUMN_EXTRADATA + " text, " +
            COLUMN_UPDATETIME + " integer, " +
            "UNIQUE(" + COLUMN_ACCOUNT_ID +
            ", " + COLUMN_ID + ", " + COLUMN_NAME + "));";
}
