/*
 * Persists LastPostInfo records in the last_post table, at most one per trigger, content type and
 * content id, each holding an actual value, a specified value and an update time. The TargetType
 * enum is stored as its integer value and restored with TargetType.getTargetType. Rows are looked
 * up by all three key parts and deleted either by trigger or by content type plus content id.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.norrenex.muu.tubetter.constants.TargetType;
import org.norrenex.muu.tubetter.data.LastPostInfo;

public class LastPostInfoDao extends BaseDao<LastPostInfo> {
    static final String TABLE_NAME = "last_post";

    static final String COLUMN_TRIGGER_ID = "trigger_id";
    static final String COLUMN_CONTENT_TYPE = "content_type";
    static final String COLUMN_CONTENT_ID = "content_id";
    static final String COLUMN_ACTUAL_VALUE = "actual_value";
    static final String COLUMN_SPECIFIED_VALUE = "specified_value";
    static final String COLUMN_UPDATE_TIME = "update_time";

    /**
     * The three-column UNIQUE key allows at most one row per trigger, content type and content id.
     */
    static final String DDL = "create table " + TABLE_NAME + "(" +
            "ROWID integer primary key autoincrement, " +
            COLUMN_TRIGGER_ID + " integer not null, " +
            COLUMN_CONTENT_TYPE + " integer not null, " +
            COLUMN_CONTENT_ID + " integer not null, " +
            COLUMN_ACTUAL_VALUE + " integer, " +
            COLUMN_SPECIFIED_VALUE + " integer, " +
            COLUMN_UPDATE_TIME + " integer, " +
            "UNIQUE(" + COLUMN_TRIGGER_ID + ", " + COLUMN_CONTENT_TYPE + ", " + COLUMN_CONTENT_ID +
            "));";

    static List<String> COLUMNS = Arrays.asList(COLUMN_TRIGGER_ID, COLUMN_CONTENT_TYPE, COLUMN_CONTENT_ID,
            COLUMN_ACTUAL_VALUE, COLUMN_SPECIFIED_VALUE, COLUMN_UPDATE_TIME);

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    @Override
    protected void setContentValues(ContentValues values, LastPostInfo info) {
        values.put(COLUMN_TRIGGER_ID, info.getTriggerId());
        // The enum is stored as its int value, so getType() must not be null when values are
        // built.
        values.put(COLUMN_CONTENT_TYPE, info.getType().getValue());
        values.put(COLUMN_CONTENT_ID, info.getContentId());
        values.put(COLUMN_ACTUAL_VALUE, info.getActualValue());
        // The entity's postValue goes into specified_value, and getEntity reads it back into
        // postValue.
        values.put(COLUMN_SPECIFIED_VALUE, info.getPostValue());
        values.put(COLUMN_UPDATE_TIME, info.getUpdateTime());
    }

    @Override
    protected LastPostInfo getEntity(Cursor cursor) {
        LastPostInfo ret = new LastPostInfo();
        ret.setTriggerId(cursor.getLong(1));
        // Turns the stored int back into the enum; the mapping is whatever getTargetType defines.
        ret.setType(TargetType.getTargetType(cursor.getInt(2)));
        ret.setContentId(cursor.getLong(3));
        ret.setActualValue(cursor.getLong(4));
        ret.setPostValue(cursor.getLong(5));
        ret.setUpdateTime(cursor.getLong(6));

        return ret;
    }

    /**
     * Looks up the single row for this trigger, type and content id, or returns null; all three
     * values are bound as strings.
     */
    protected LastPostInfo findLastPostInfoByCondition(SQLiteDatabase database, long triggerId, TargetType type, long targetId) {
        // 結果取得カラム
        List<String> columns = new ArrayList<>();
        columns.add("ROWID");
        columns.addAll(getColumns());

        //　WHERE句
        String whereStr = COLUMN_TRIGGER_ID + " = ? AND " + COLUMN_CONTENT_TYPE + " = ? AND " + COLUMN_CONTENT_ID + " = ?";

        Cursor cursor = database.query(getTableName(), columns.toArray(new String[columns.size()]), whereStr,
                new String[]{String.valueOf(triggerId), String.valueOf(type.getValue()), String.valueOf(targetId)}, null, null, null);
        LastPostInfo ret = null;
        if (cursor.moveToNext()) {
            ret = getEntity(cursor);
            ret.setRowId(cursor.getLong(0));
        }
        cursor.close();
        return ret;
    }

    /**
     * Removes every row of one trigger and returns how many rows were deleted.
     */
    protected int deleteRelativeTrigger(SQLiteDatabase database, long triggerId) {
        //　WHERE句
        StringBuilder sb = new StringBuilder();
        sb.append(COLUMN_TRIGGER_ID).append(" = ?");

        return database.delete(getTableName(), sb.toString(), new String[]{String.valueOf(triggerId)});
    }

    /**
     * Removes the rows for one content of the given type across all triggers, returning the
     * deleted count.
     */
    protected int deleteRelativeContent(SQLiteDatabase database, TargetType type, long contentId) {
        //　WHERE句
        StringBuilder sb = new StringBuilder();
        sb.append(COLUMN_CONTENT_TYPE).append(" = ? AND ");
        sb.append(COLUMN_CONTENT_ID).append(" = ?");

        return database.delete(getTableName(), sb.toString(), new String[]{String.valueOf(type.getValue()), String.valueOf(contentId)});
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
}
