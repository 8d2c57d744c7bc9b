/*
 * Shared query code for the table classes. Each subclass names its table, its columns other than
 * ROWID and the mapping each way. BaseDao puts ROWID first in every query, so getEntity reads the
 * subclass columns from index 1 while BaseDao reads the row id from index 0. Lookup, update and
 * delete all match rows by ROWID.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.norrenex.muu.tubetter.data.Entity;

public abstract class BaseDao<T extends Entity> {

    protected static final String COLUMN_ROWID = "ROWID";

    /**
     * Returns null when no row has this id.
     */
    public T findById(SQLiteDatabase db, long rowId) {
        List<String> columns = new ArrayList<>();
        columns.add(COLUMN_ROWID);
        columns.addAll(getColumns());

        Cursor c = db.query(getTableName(), columns.toArray(new String[columns.size()]),
                COLUMN_ROWID + " = ?",
                new String[] {String.valueOf(rowId)},
                null, null, null);

        T ret = null;
        if (c.moveToNext()) {
            ret = getEntity(c);
            ret.setRowId(c.getLong(0));
        }

        c.close();

        return ret;
    }

    /**
     * Order comes from getListOrderBy, which is ROWID ascending unless a subclass overrides it.
     */
    List<T> list(SQLiteDatabase db) {
        List<T> list = new ArrayList<T>();

        List<String> columns = new ArrayList<>();
        columns.add(COLUMN_ROWID);
        columns.addAll(getColumns());

        Cursor c = db.query(getTableName(), columns.toArray(new String[columns.size()]),
                null, null, null, null, getListOrderBy());

        while (c.moveToNext()) {
            T entity = getEntity(c);
            entity.setRowId(c.getLong(0));
            list.add(entity);
        }

        c.close();

        return list;
    }

    long insert(SQLiteDatabase db, T entity) {
        ContentValues values = new ContentValues();

        setContentValues(values, entity);

        // db.insert gives -1 on failure, so the entity's row id changes only on success.
        long ret = db.insert(getTableName(), null, values);

        if (ret != -1) {
            entity.setRowId(ret);
        }

        return ret;
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has the entity's row id; delete
     * counts the same way.
     */
    int update(SQLiteDatabase db, T entity) {
        ContentValues values = new ContentValues();
        setContentValues(values, entity);

        String whereClause = COLUMN_ROWID + " = " + entity.getRowId();

        return db.update(getTableName(), values, whereClause, null);
    }

    int delete(SQLiteDatabase db, T entity) {
        return delete(db, entity.getRowId());

    }

    int delete(SQLiteDatabase db, long rowId) {

        String where = COLUMN_ROWID + "=" + rowId;

        return db.delete(getTableName(), where, null);
    }

    protected abstract void setContentValues(ContentValues values, T entity);

    protected abstract List<String> getColumns();

    protected abstract T getEntity(Cursor cursor);

    protected String getListOrderBy() {
        return COLUMN_ROWID;
    }

    protected abstract String getTableName();

}
