/*
 * Stand-in for SQLCipher's SQLiteException (SQLCipher's native library can't load on the JVM).
 * Failures of android.database.sqlite are handed on as this type.
 */
package net.sqlcipher.database;

public class SQLiteException extends RuntimeException {
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
