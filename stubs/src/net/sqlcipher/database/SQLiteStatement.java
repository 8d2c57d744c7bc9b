/*
 * Stand-in for SQLCipher's SQLiteStatement: hands on to android.database.sqlite's statement, on
 * the stand-in's database thread.
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindNull(int index) {
        statement.bindNull(index);
    }

    public long executeInsert() {
        return SQLiteDatabase.call(statement::executeInsert);
    }

    public void close() {
        statement.close();
    }
}
