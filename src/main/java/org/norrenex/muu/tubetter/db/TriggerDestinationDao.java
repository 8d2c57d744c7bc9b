/*
 * Keeps the post destinations of triggers, one row per destination, each linking a trigger id, an
 * account id and a message. TriggerDao creates rows through insert with PostDestinationInfo, reads
 * them per trigger through list(db, triggerId), and clears all rows of a trigger through
 * delete(db, triggerId) before it rewrites or removes that trigger.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.norrenex.muu.tubetter.data.Entity;

public class TriggerDestinationDao extends BaseDao<TriggerDestinationDao.PostDestinationInfo> {
    static final String COLUMN_TRIGGER_ID = "trigger_id";
    static final String COLUMN_ACCOUNT_ID = "account_id";
    static final String COLUMN_POST_MESSAGE = "message";
    static final String TABLE_NAME = "trigger_destination";
    /**
     * The message column may be null, while the trigger and account ids are required.
     */
    static final String DDL = "create table " +
            TABLE_NAME +
            "(ROWID integer primary key autoincrement, " +
            COLUMN_TRIGGER_ID + " integer not null, " +
            COLUMN_ACCOUNT_ID + " integer not null, " +
            COLUMN_POST_MESSAGE + " text);";

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    /**
     * This order fixes the cursor indexes 1 to 3 read by getEntity, since list puts ROWID at index
     * 0.
     */
    static List<String> COLUMNS = Arrays.asList(
            COLUMN_TRIGGER_ID,
            COLUMN_ACCOUNT_ID,
            COLUMN_POST_MESSAGE
    );

    @Override
    protected void setContentValues(ContentValues values, PostDestinationInfo info) {
        values.put(COLUMN_TRIGGER_ID, info.getTriggerId());
        values.put(COLUMN_ACCOUNT_ID, info.getAccountId());
        values.put(COLUMN_POST_MESSAGE, info.getPostMessage());
    }

    @Override
    protected PostDestinationInfo getEntity(Cursor c) {
        PostDestinationInfo data = new PostDestinationInfo();
        // The indexes start at 1 because ROWID is column 0; the ids are read with getInt and
        // stored in long fields.
        data.setTriggerId(c.getInt(1));
        data.setAccountId(c.getInt(2));
        data.setPostMessage(c.getString(3));
        return data;
    }

    /**
     * Returns the destinations of one trigger sorted by account id ascending; rows with the same
     * account id have no guaranteed order.
     */
    List<PostDestinationInfo> list(SQLiteDatabase db, long triggerId) {
        List<PostDestinationInfo> ret = new ArrayList<>();

        List<String> columns = new ArrayList<>();
        columns.add("ROWID");
        columns.addAll(getColumns());

        StringBuilder where = new StringBuilder();
        where.append(COLUMN_TRIGGER_ID).append(" = ?");

        StringBuilder order = new StringBuilder();
        order.append(COLUMN_ACCOUNT_ID).append(" ASC");

        Cursor c = db.query(
                getTableName(),
                columns.toArray(new String[columns.size()]),
                where.toString(),
                new String[]{String.valueOf(triggerId)},
                null,
                null,
                order.toString());
        while (c.moveToNext()) {
            PostDestinationInfo destination = getEntity(c);
            // The row id comes from column 0, which getEntity skips.
            destination.setRowId(c.getInt(0));
            ret.add(destination);
        }
        c.close();
        return ret;
    }

    @Override
    int delete(SQLiteDatabase db, long triggerId) {
        return db.delete(
                getTableName(),
                COLUMN_TRIGGER_ID + " = ?",
                new String[]{String.valueOf(triggerId)});
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * This is an inner class, not a static one, so callers create it through an instance, as in
     * pdd.new PostDestinationInfo(...).
     */
    class PostDestinationInfo extends Entity {
        private long triggerId;
        private long accountId;
        private String postMessage;

        public PostDestinationInfo() {
        }

        /**
         * Used when inserting; the row id stays unset because the database assigns it.
         */
        public PostDestinationInfo(long triggerId, long accountId, String postMessage) {
            this.triggerId = triggerId;
            this.accountId = accountId;
            this.postMessage = postMessage;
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

        public String getPostMessage() {
            return postMessage;
        }

        public void setPostMessage(String postMessage) {
            this.postMessage = postMessage;
        }
    }
}
