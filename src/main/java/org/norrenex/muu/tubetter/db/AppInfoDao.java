/*
 * Maps AppInfo to a table that holds one non-null last-update time per row. BaseDao adds ROWID at
 * index 0 of every query, so getEntity finds the time at index 1.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.norrenex.muu.tubetter.data.AppInfo;

public class AppInfoDao extends BaseDao<AppInfo> {

    static final String TABLE_NAME = "app_info";
    static final String COLUMN_LAST_UPDATETIME = "last_update";

    static final String DDL = "create table " + TABLE_NAME + "("
            + COLUMN_ROWID + " integer primary key autoincrement, "
            + COLUMN_LAST_UPDATETIME + " integer not null"
            + ");";

    static List<String> COLUMNS = Arrays.asList(
            COLUMN_LAST_UPDATETIME);

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    @Override
    protected void setContentValues(ContentValues values, AppInfo info) {

        values.put(COLUMN_LAST_UPDATETIME, info.getUpdateTime());
    }

    @Override
    protected AppInfo getEntity(Cursor cursor) {
        AppInfo ret = new AppInfo();

        // Only the time is read here; BaseDao sets the row id afterwards.
        ret.setUpdateTime(cursor.getLong(1));


        return ret;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

}
