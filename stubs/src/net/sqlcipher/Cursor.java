/*
 * Stand-in for SQLCipher's Cursor: SQLCipher's native library can't load on the JVM, so this
 * wraps the cursor of android.database.sqlite.
 */
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {
    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
