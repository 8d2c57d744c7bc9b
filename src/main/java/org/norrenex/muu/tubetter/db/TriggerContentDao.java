/*
 * Stores the content items attached to a trigger in the trigger_content table, one row per
 * trigger, account and content id. setContentValues and getEntity map the nested
 * TriggerContentInfo to and from rows. list returns every row of one trigger with its row id,
 * ordered by account id, and delete removes every row of one trigger. getEntity reads by position
 * and expects the ROWID-first projection that list builds.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.norrenex.muu.tubetter.data.Entity;

public class TriggerContentDao extends BaseDao<TriggerContentDao.TriggerContentInfo> {

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    /**
     * Writes the four COLUMNS; SQLite assigns ROWID.
     */
    @Override
    protected void setContentValues(ContentValues values, TriggerContentInfo entity) {
        values.put(COLUMN_TRIGGER_ID, entity.getTriggerId());
        values.put(COLUMN_ACCOUNT_ID, entity.getAccountId());
        values.put(COLUMN_CONTENT_ID, entity.getContentId());
        values.put(COLUMN_CONTENT_NAME, entity.getContentName());
    }

    /**
     * Indexes are shifted by one because position 0 is ROWID in the projection that list builds.
     * The ids are read with getInt and widened into the long fields.
     */
    @Override
    protected TriggerContentInfo getEntity(Cursor cursor) {
        TriggerContentInfo info = new TriggerContentInfo();
        info.setTriggerId(cursor.getInt(1));
        info.setAccountId(cursor.getInt(2));
        info.setContentId(cursor.getInt(3));
        info.setContentName(cursor.getString(4));
        return info;
    }

    /**
     * Returns an empty list, never null, when the trigger has no rows. Only account_id is sorted,
     * so rows for the same account come back in no fixed order among themselves.
     */
    List<TriggerContentInfo> list(SQLiteDatabase db, long triggerId) {
        List<TriggerContentInfo> results = new ArrayList<>();

        List<String> columns = new ArrayList<>();
        columns.add("ROWID");
        columns.addAll(getColumns());

        StringBuilder builder = new StringBuilder();
        List<String> args = new ArrayList<>();

        builder.append(COLUMN_TRIGGER_ID).append(" = ?");
        args.add(String.valueOf(triggerId));

        StringBuilder order = new StringBuilder();
        order.append(COLUMN_ACCOUNT_ID).append(" ASC");


        Cursor cursor = db.query(getTableName(), columns.toArray(new String[columns.size()]),
                builder.toString(), args.toArray(new String[args.size()]), null, null, order.toString());
        while (cursor.moveToNext()) {
            TriggerContentInfo element = getEntity(cursor);
            element.setRowId(cursor.getInt(0));
            results.add(element);
        }
        cursor.close();
        return results;
    }

    /**
     * The long argument is matched against trigger_id, not the row id, so one call removes every
     * content row of that trigger. It returns how many rows were deleted.
     */
    @Override
    int delete(SQLiteDatabase db, long triggerId) {
        return db.delete(getTableName(),
                COLUMN_TRIGGER_ID + " = ?",
                new String[] {String.valueOf(triggerId)});
    }

    /**
     * This is a non-static inner class, so each instance needs an enclosing TriggerContentDao.
     * getEntity supplies it implicitly; code outside the dao must create instances through a dao
     * instance.
     */
    class TriggerContentInfo extends Entity {

        private long triggerId;
        private long accountId;
        private long contentId;
        private String contentName;

        public TriggerContentInfo() {}

        public TriggerContentInfo(long triggerId, long accountId, long contentId, String contentName) {
            this.triggerId = triggerId;
            this.accountId = accountId;
            this.contentId = contentId;
            this.contentName = contentName;
        }

        public long getTriggerId() {
            return triggerId;
        }

        public void setTriggerId(long triggerId) {
            this.triggerId = triggerId;
        }

        public long getAccountId() {
            return accountId;
        }

        public void setAccountId(long accountId) {
            this.accountId = accountId;
        }

        public long getContentId() {
            return contentId;
        }

        public void setContentId(long contentId) {
            this.contentId = contentId;
        }

        public String getContentName() {
            return contentName;
        }

        public void setContentName(String contentName) {
            this.contentName = contentName;
        }
    }

    static final String TABLE_NAME = "trigger_content";

    static final String COLUMN_TRIGGER_ID = "trigger_id";
    static final String COLUMN_ACCOUNT_ID = "account_id";
    static final String COLUMN_CONTENT_ID = "content_id";
    static final String COLUMN_CONTENT_NAME = "content_name";

    static List<String> COLUMNS = Arrays.asList(
            COLUMN_TRIGGER_ID,
            COLUMN_ACCOUNT_ID,
            COLUMN_CONTENT_ID,
            COLUMN_CONTENT_NAME);

    /**
     * Only content_name may be NULL. With no unique constraint, the same content can be attached
     * to one trigger more than once.
     */
    static final String DDL = "create table " + TABLE_NAME + "(" +
            "ROWID" + " integer primary key autoincrement, " +
            COLUMN_TRIGGER_ID + " integer not null, " +
            COLUMN_ACCOUNT_ID + " integer not null, " +
            COLUMN_CONTENT_ID + " integer not null, " +
            COLUMN_CONTENT_NAME + " text);";
}
