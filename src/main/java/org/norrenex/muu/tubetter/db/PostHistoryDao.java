/*
 * Persists PostHistory records in the post_history table, one row each with trigger, account,
 * content, specified value, success flag, message and creation time. Rows are written one at a
 * time through setContentValues, or in bulk through insert, which binds all eight columns
 * including ROWID. Listings come back newest first.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.norrenex.muu.tubetter.data.PostHistory;

public class PostHistoryDao extends BaseDao<PostHistory> {
    static final String TABLE_NAME = "post_history";

    static final String COLUMN_TRIGGER_ID = "trigger_id";
    static final String COLUMN_POST_ACCOUNT_ID = "account_id";
    static final String COLUMN_CONTENT_ID = "content_id";
    static final String COLUMN_SPECIFIED_VALUE = "specified_value";
    static final String COLUMN_SUCCESS = "success";
    static final String COLUMN_MESSAGE = "message";
    static final String COLUMN_CREATE_TIME = "create_time";

    /**
     * There is no UNIQUE constraint, so duplicate entries are allowed; account_id, success and
     * message may be NULL, and the other columns must be set.
     */
    static final String DDL = "create table " + TABLE_NAME + "(" +
            "ROWID integer primary key autoincrement, " +
            COLUMN_TRIGGER_ID + " integer not null, " +
            COLUMN_POST_ACCOUNT_ID + " integer, " +
            COLUMN_CONTENT_ID + " integer not null, " +
            COLUMN_SPECIFIED_VALUE + " integer not null, " +
            COLUMN_SUCCESS + " integer, " +
            COLUMN_MESSAGE + " text, " +
            COLUMN_CREATE_TIME + " integer not null" +
            ");";

    static List<String> COLUMNS = Arrays.asList(COLUMN_TRIGGER_ID, COLUMN_POST_ACCOUNT_ID, COLUMN_CONTENT_ID,
            COLUMN_SPECIFIED_VALUE, COLUMN_SUCCESS, COLUMN_MESSAGE, COLUMN_CREATE_TIME);

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    @Override
    protected void setContentValues(ContentValues values, PostHistory info) {
        values.put(COLUMN_TRIGGER_ID, info.getTriggerId());
        values.put(COLUMN_POST_ACCOUNT_ID, info.getPostAccountId());
        values.put(COLUMN_CONTENT_ID, info.getContentId());
        values.put(COLUMN_SPECIFIED_VALUE, info.getSpecifiedValue());
        // Success is written as the text "1" or "0"; the column's integer affinity stores it as a
        // number, which getEntity compares with 1.
        values.put(COLUMN_SUCCESS, info.isSuccess() ? "1" : "0");
        values.put(COLUMN_MESSAGE, info.getMessage());
        values.put(COLUMN_CREATE_TIME, info.getCreateTime());
    }

    @Override
    protected PostHistory getEntity(Cursor cursor) {
        PostHistory ret = new PostHistory();
        ret.setTriggerId(cursor.getLong(1));
        ret.setPostAccountId(cursor.getLong(2));
        ret.setContentId(cursor.getLong(3));
        ret.setSpecifiedValue(cursor.getLong(4));
        // Any stored value other than 1 reads back as false.
        ret.setSuccess(cursor.getInt(5) == 1);
        ret.setMessage(cursor.getString(6));
        ret.setCreateTime(cursor.getLong(7));

        return ret;
    }

    protected void deleteAll(SQLiteDatabase database) {
        database.delete(getTableName(), null, null);
    }

    /**
     * Bulk insert using one compiled statement for every item; each bind replaces the previous
     * item's value before executeInsert.
     */
    protected void insert(SQLiteDatabase database, List<PostHistory> data) {
        SQLiteStatement statement;

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(getTableName());
        // The positional VALUES clause has no column list, so the eight placeholders follow the
        // DDL column order: ROWID, trigger_id, account_id, content_id, specified_value, success,
        // message, create_time. The caller's row ids are written as given.
        sb.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        statement = database.compileStatement(sb.toString());

        try {
            for (PostHistory info : data) {
                statement.bindLong(1, info.getRowId());
                statement.bindLong(2, info.getTriggerId());
                // account_id is always bound as a number, so this path never stores NULL there.
                statement.bindLong(3, info.getPostAccountId());
                statement.bindLong(4, info.getContentId());
                statement.bindLong(5, info.getSpecifiedValue());
                statement.bindLong(6, info.isSuccess() ? 1 : 0);
                // message列はNULL可
                if (info.getMessage() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, info.getMessage());
                }
                statement.bindLong(8, info.getCreateTime());

                statement.executeInsert();
            }
        } finally {
            // Closing in finally frees the statement even if an insert throws partway through the
            // list.
            statement.close();
        }
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getListOrderBy() {
        // Newest history entries first.
        return COLUMN_CREATE_TIME + " DESC";
    }
}
