/*
 * Maps custom content items to the custom_content table of the SQLCipher database and back, keyed
 * by account id and content id. setContentValues and the static convertContentValues write the
 * same eleven columns. getEntity reads them back from index 1 onward because each query here puts
 * ROWID at index 0. The three finder methods query by account id, optionally narrowed to one
 * content id, and close their cursor before returning.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.norrenex.muu.tubetter.data.CustomContent;

public class CustomContentDao extends BaseDao<CustomContent> {
    static final String TABLE_NAME = "custom_content";

    static final String COLUMN_ACCOUNT_ID = "account_id";
    static final String COLUMN_CONTNET_ID = "content_id";
    static final String COLUMN_TITLE = "title";
    static final String COLUMN_DESCRIPTION = "description";
    static final String COLUMN_THUMBNAIL_PATH = "thumbnail_path";
    static final String COLUMN_URL = "url";
    static final String COLUMN_VALUE = "value";
    static final String COLUMN_DISP_EXTRA = "display_extra";
    static final String COLUMN_MACRO_EXTRA = "macro_extra";
    static final String COLUMN_VALUE_CNAME = "value_cname";
    static final String COLUMN_UPDATETIME = "last_update";

    /**
     * ROWID is declared explicitly so queries can select it by name; the UNIQUE pair allows the
     * same content id under different accounts but at most one row per account_id and content_id.
     */
    static final String DDL = "create table " + TABLE_NAME + "(" +
            "ROWID integer primary key autoincrement, " +
            COLUMN_ACCOUNT_ID + " integer not null, " +
            COLUMN_CONTNET_ID + " text not null, " +
            COLUMN_TITLE + " text, " +
            COLUMN_DESCRIPTION + " text, " +
            COLUMN_THUMBNAIL_PATH + " text, " +
            COLUMN_URL + " text, " +
            COLUMN_VALUE + " integer, " +
            COLUMN_DISP_EXTRA + " text, " +
            COLUMN_MACRO_EXTRA + " text, " +
            COLUMN_VALUE_CNAME + " text, " +
            COLUMN_UPDATETIME + " integer, " +
            "UNIQUE(" + COLUMN_ACCOUNT_ID + ", " + COLUMN_CONTNET_ID +
            "));";

    /**
     * Order matters: getEntity reads by position, so COLUMNS index i is cursor index i+1 once
     * ROWID is prepended; a new column has to be added to the DDL, COLUMNS, both value writers and
     * getEntity together.
     */
    static List<String> COLUMNS = Arrays.asList(COLUMN_ACCOUNT_ID, COLUMN_CONTNET_ID,
            COLUMN_TITLE, COLUMN_DESCRIPTION, COLUMN_THUMBNAIL_PATH, COLUMN_URL, COLUMN_VALUE,
            COLUMN_DISP_EXTRA, COLUMN_MACRO_EXTRA, COLUMN_VALUE_CNAME, COLUMN_UPDATETIME);

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    @Override
    protected void setContentValues(ContentValues values, CustomContent info) {
        values.put(COLUMN_ACCOUNT_ID, info.getAccountId());
        values.put(COLUMN_CONTNET_ID, info.getId());
        values.put(COLUMN_TITLE, info.getTitle());
        values.put(COLUMN_DESCRIPTION, info.getDescription());
        // The thumbnail_path column holds the entity's thumbnail URL.
        values.put(COLUMN_THUMBNAIL_PATH, info.getThumbnailUrl());
        values.put(COLUMN_URL, info.getUrl());
        values.put(COLUMN_VALUE, info.getValue());
        values.put(COLUMN_DISP_EXTRA, info.getDisplayExtra());
        values.put(COLUMN_MACRO_EXTRA, info.getMacroExtra());
        values.put(COLUMN_VALUE_CNAME, info.getValueDisplay());
        values.put(COLUMN_UPDATETIME, info.getUpdateTime());
    }

    /**
     * Static counterpart of setContentValues that writes the same columns into a new ContentValues
     * without needing a DAO instance; the two must be kept in step.
     */
    public static ContentValues convertContentValues(CustomContent info) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ACCOUNT_ID, info.getAccountId());
        values.put(COLUMN_CONTNET_ID, info.getId());
        values.put(COLUMN_TITLE, info.getTitle());
        values.put(COLUMN_DESCRIPTION, info.getDescription());
        values.put(COLUMN_THUMBNAIL_PATH, info.getThumbnailUrl());
        values.put(COLUMN_URL, info.getUrl());
        values.put(COLUMN_VALUE, info.getValue());
        values.put(COLUMN_DISP_EXTRA, info.getDisplayExtra());
        values.put(COLUMN_MACRO_EXTRA, info.getMacroExtra());
        values.put(COLUMN_VALUE_CNAME, info.getValueDisplay());
        values.put(COLUMN_UPDATETIME, info.getUpdateTime());

        return values;
    }

    @Override
    protected CustomContent getEntity(Cursor cursor) {
        CustomContent ret = new CustomContent();
        // Index 0 is ROWID, so fields start at 1; reading by position means the cursor must use
        // exactly the ROWID-plus-COLUMNS projection.
        ret.setAccountId(cursor.getLong(1));
        ret.setId(cursor.getString(2));
        ret.setTitle(cursor.getString(3));
        ret.setDescription(cursor.getString(4));
        ret.setThumbnailUrl(cursor.getString(5));
        ret.setUrl(cursor.getString(6));
        ret.setValue(cursor.getLong(7));
        ret.setDisplayExtra(cursor.getString(8));
        ret.setMacroExtra(cursor.getString(9));
        ret.setValueDisplay(cursor.getString(10));
        ret.setUpdateTime(cursor.getLong(11));

        return ret;
    }

    /**
     * Returns the row for this account and content id, or null if there is none; the UNIQUE
     * constraint means at most one row can match, so only the first is read.
     */
    CustomContent findContentByContentId(SQLiteDatabase database, long accountId, String contentId) {
        // 結果取得カラム
        List<String> columns = new ArrayList<>();
        columns.add("ROWID");
        columns.addAll(getColumns());

        //　WHERE句
        StringBuilder sb = new StringBuilder();
        sb.append(COLUMN_ACCOUNT_ID).append(" = ? AND ");
        sb.append(COLUMN_CONTNET_ID).append(" = ?");

        // Both arguments are bound as strings; SQLite applies the column's integer affinity in the
        // comparison, so a bound "5" still matches a stored 5.
        Cursor cursor = database.query(getTableName(), columns.toArray(new String[columns.size()]), sb.toString(),
                new String[]{String.valueOf(accountId), contentId}, null, null, null);
        CustomContent ret = null;
        if (cursor.moveToNext()) {
            ret = getEntity(cursor);
            ret.setRowId(cursor.getLong(0));
        }
        cursor.close();
        return ret;
    }

    /**
     * Returns every content row of one account with row ids set; an account with no rows gives an
     * empty list.
     */
    List<CustomContent> findByAccountId(SQLiteDatabase database, long accountId) {
        // 結果取得カラム
        List<String> columns = new ArrayList<>();
        columns.add("ROWID");
        columns.addAll(getColumns());

        //　WHERE句
        StringBuilder sb = new StringBuilder();
        sb.append(COLUMN_ACCOUNT_ID).append(" = ?");

        Cursor cursor = database.query(getTableName(), columns.toArray(new String[columns.size()]), sb.toString(),
                new String[]{String.valueOf(accountId)}, null, null, null);
        List<CustomContent> ret = new ArrayList<>();
        while (cursor.moveToNext()) {
            CustomContent info = getEntity(cursor);
            info.setRowId(cursor.getLong(0));
            ret.add(info);
        }
        cursor.close();
        return ret;
    }

    /**
     * Returns only the content ids of one account, a lighter query than findByAccountId when the
     * full rows are not needed.
     */
    List<String> listContentIds(SQLiteDatabase database, long accountId) {
        //　WHERE句
        StringBuilder sb = new StringBuilder();
        sb.append(COLUMN_ACCOUNT_ID).append(" = ?");

        Cursor cursor = database.query(getTableName(), new String[]{COLUMN_CONTNET_ID}, sb.toString(),
                new String[]{String.valueOf(accountId)}, null, null, null);
        List<String> ret = new ArrayList<>();
        while (cursor.moveToNext()) {
            ret.add(cursor.getString(0));
        }
        cursor.close();
        return ret;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
}
