/*
 * Stand-in for SQLCipher's SQLiteDatabase. SQLCipher's native library can't load on the JVM, so
 * this hands on to android.database.sqlite and ignores the passphrase (the files are plain).
 *
 * SQLCipher keeps one connection per database, so a transaction belongs to the database and not
 * to a thread. Android ties a transaction to the thread that began it, so every call here runs
 * on one database thread; a call from another thread during a transaction joins it instead of
 * waiting for it (which could deadlock against the app's synchronized wrappers).
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    public interface CursorFactory {
    }

    private static Thread dbThread;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        dbThread = new Thread(runnable, "sqlcipher-stand-in");
        dbThread.setDaemon(true);
        return dbThread;
    });

    static <T> T call(Callable<T> task) {
        try {
            if (Thread.currentThread() == dbThread) {
                return task.call();
            }
            Future<T> future = EXECUTOR.submit(task);
            return future.get();
        } catch (ExecutionException e) {
            throw rethrow(e.getCause());
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    private static RuntimeException rethrow(Throwable e) {
        if (e instanceof android.database.sqlite.SQLiteException) {
            return new SQLiteException(e.getMessage(), e);
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e);
    }

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static void loadLibs(Context context) {
        // Nothing to load: android.database.sqlite does the work.
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(call(() -> android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags)));
    }

    public int getVersion() {
        return call(db::getVersion);
    }

    public void close() {
        call(() -> {
            db.close();
            return null;
        });
    }

    public void execSQL(String sql) {
        call(() -> {
            db.execSQL(sql);
            return null;
        });
    }

    public void setLockingEnabled(boolean enabled) {
        // Every call already runs on the one database thread.
    }

    public void beginTransaction() {
        call(() -> {
            db.beginTransaction();
            return null;
        });
    }

    public void setTransactionSuccessful() {
        call(() -> {
            db.setTransactionSuccessful();
            return null;
        });
    }

    public void endTransaction() {
        call(() -> {
            db.endTransaction();
            return null;
        });
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return call(() -> filled(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)));
    }

    /** Fills the cursor's window on the database thread, so that reading it needs no connection. */
    static Cursor filled(android.database.Cursor cursor) {
        cursor.getCount();
        return new Cursor(cursor);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return call(() -> db.insert(table, nullColumnHack, values));
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return call(() -> db.insertOrThrow(table, nullColumnHack, values));
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return call(() -> db.update(table, values, whereClause, whereArgs));
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return call(() -> db.delete(table, whereClause, whereArgs));
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(call(() -> db.compileStatement(sql)));
    }
}
