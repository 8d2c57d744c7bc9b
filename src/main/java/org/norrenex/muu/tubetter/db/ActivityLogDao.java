/*
 * Stores activity log entries as a type number, a data string and a creation time. getEntity picks
 * the entry class from the type number and hands the data string to that object's setData, so each
 * class parses its own format. Lists come back newest first. deleteAll and the batch insert act on
 * the whole table, and the insert writes each entry's row id as given.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.norrenex.muu.tubetter.constants.ActivityType;
import org.norrenex.muu.tubetter.data.ActivityLog;
import org.norrenex.muu.tubetter.data.SystemLog;
import org.norrenex.muu.tubetter.data.TriggerHistory;
import org.norrenex.muu.tubetter.data.UpdateHistory;

public class ActivityLogDao extends BaseDao<ActivityLog> {

    static final String TABLE_NAME = "activity_log";
    static final String COLUMN_ACTIVITY_TYPE = "type";
    static final String COLUMN_DATA = "data";
    static final String COLUMN_CREATE_TIME = "create_time";

    static final String DDL = "create table " + TABLE_NAME + "("
            + COLUMN_ROWID + " integer primary key autoincrement, "
            + COLUMN_ACTIVITY_TYPE + " integer not null, "
            + COLUMN_DATA + " text, "
            + COLUMN_CREATE_TIME + " integer not null"
            + ");";

    static List<String> COLUMNS = Arrays.asList(
            COLUMN_ACTIVITY_TYPE, COLUMN_DATA, COLUMN_CREATE_TIME);

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    @Override
    protected void setContentValues(ContentValues values, ActivityLog log) {

        // Stored as the type's int value, which getEntity maps back through
        // ActivityType.getActivityType.
        values.put(ActivityLogDao.COLUMN_ACTIVITY_TYPE, log.getType().getValue());

        values.put(ActivityLogDao.COLUMN_DATA, log.getData());

        values.put(ActivityLogDao.COLUMN_CREATE_TIME, log.getCreateTime());
    }

    public static ContentValues convertContentValues(ActivityLog log) {
        ContentValues values = new ContentValues();

        values.put(ActivityLogDao.COLUMN_ACTIVITY_TYPE, log.getType().getValue());

        values.put(ActivityLogDao.COLUMN_DATA, log.getData());

        values.put(ActivityLogDao.COLUMN_CREATE_TIME, log.getCreateTime());

        return values;
    }

    @Override
    protected ActivityLog getEntity(Cursor cursor) {
        //COLUMN_ACTIVITY_TYPE, COLUMN_DATA, COLUMN_CREATE_TIME

        ActivityLog ret;
        ActivityType type = ActivityType.getActivityType(cursor.getInt(1));
        // UPDATE and TRIGGER get their own classes and every other type gets a SystemLog. setType
        // then records the type that was read.
        switch (type) {
            case UPDATE:
                ret = new UpdateHistory();
                break;
            case TRIGGER:
                ret = new TriggerHistory();
                break;
            default:
                ret = new SystemLog();
        }

        ret.setType(type);
        // For an UpdateHistory this fills the account id and the message.
        ret.setData(cursor.getString(2));
        ret.setCreateTime(cursor.getLong(3));


        return ret;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getListOrderBy() {
        return COLUMN_CREATE_TIME + " DESC";
    }

    protected void deleteAll(SQLiteDatabase db) {
        db.delete(getTableName(), null, null);
    }

    protected void insert(SQLiteDatabase db, List<ActivityLog> list) {
        // The four placeholders follow the column order of DDL (ROWID, type, data, create time),
        // so a column change must be made here too. Binding each entry's row id keeps it, and an
        // id already in the table makes that insert fail. One statement is rebound per entry and
        // closed in finally even if an insert throws.
        SQLiteStatement statement = db.compileStatement("INSERT INTO " + getTableName() + " VALUES (?, ?, ?, ?)");
        try {
            for(ActivityLog l : list) {
                statement.bindLong(1, l.getRowId());
                statement.bindLong(2, l.getType().getValue());
                statement.bindString(3, l.getData());
                statement.bindLong(4, l.getCreateTime());
                statement.executeInsert();
            }
        } finally {
            statement.close();
        }
    }
}
