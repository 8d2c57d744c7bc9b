/*
 * Stand-in for SQLCipher's SQLiteQueryBuilder: hands on to android.database.sqlite's builder.
 */
package net.sqlcipher.database;

import net.sqlcipher.Cursor;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder builder = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String tables) {
        builder.setTables(tables);
    }

    public Cursor query(SQLiteDatabase database, String[] projection, String selection, String[] selectionArgs,
                        String groupBy, String having, String sortOrder) {
        return SQLiteDatabase.call(() -> SQLiteDatabase.filled(
                builder.query(database.db, projection, selection, selectionArgs, groupBy, having, sortOrder)));
    }
}
