/*
 * Exposes the app's tables through a ContentProvider under one authority. Each Contract constant
 * registers two URI forms: the bare table name, and the table name plus a numeric id. Every query,
 * insert, update and delete first checks the URI against these forms and then takes the table from
 * the first path segment. With an id segment, appendSelection and appendSelectionArgs prepend a
 * ROWID condition and its argument in matching order. Writes notify the content resolver so
 * cursors returned by query can refresh.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class SQLiteProvider extends ContentProvider {

    /**
     * Ordinals space the match codes by 100: PROFILE, at ordinal 6, gets 600 for the table and 601
     * for one row. ACCOUNT gets 0 and 1, which stay distinct from UriMatcher.NO_MATCH (-1).
     * Reordering the constants changes the codes.
     */
    enum Contract {

        ACCOUNT("account"),
        ACTIVITY_LOG("activity_log"),
        APP_INFO("app_info"),
        CUSTOM_CONTENT("custom_content"),
        LAST_POST_INFO("last_post"),
        POST_HISTORY("post_history"),
        PROFILE("profile"),
        TRIGGER_CONTENT("trigger_content"),
        TRIGGER("trigger"),
        TRIGGER_DESTINATION("trigger_destination"),
        VIDEO("video"),
        YOUTUBE_CHANNEL("youtube_channel");

        private final int allCode;
        private final int byIdCode;
        private String tableName;
        /**
         * The constructor appends the table name, giving for example
         * vnd.android.cursor.item/vnd.norrenex.profile.
         */
        private String mimeTypeForOne = "vnd.android.cursor.item/vnd.norrenex.";
        private String mimeTypeForAll = "vnd.android.cursor.dir/vnd.norrenex.";

        Contract(String tableName) {
            this.allCode = ordinal() * 100;
            this.byIdCode = ordinal() * 100 + 1;
            mimeTypeForOne += tableName;
            mimeTypeForAll += tableName;
            this.tableName = tableName;
        }
    }

    static final String AUTHORITY = "org.norrenex.muu.tubetter.provider";
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        for (Contract c : Contract.values()) {
            uriMatcher.addURI(AUTHORITY, c.tableName, c.allCode);
            // "#" matches one numeric segment, so "profile/5" matches but "profile/abc" does not.
            uriMatcher.addURI(AUTHORITY, c.tableName + "/#", c.byIdCode);
        }
    }

    private TubetterSQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        SQLiteDatabase.loadLibs(this.getContext());
        TubetterSQLiteOpenHelper.initialize(getContext());
        helper = TubetterSQLiteOpenHelper.getInstance();
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        checkUri(uri);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // The table name is taken straight from the URI; checkUri has already limited it to a
        // registered table.
        queryBuilder.setTables(uri.getPathSegments().get(0));
        SQLiteDatabase db = helper.getReadableDb();

        Cursor cursor = queryBuilder.query(db, projection,
                appendSelection(uri, selection),
                appendSelectionArgs(uri, selectionArgs), null,
                null, sortOrder);
        // Ties the cursor to this URI so the notifyChange calls in the write methods reach its
        // observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // An unregistered URI yields NO_MATCH, which equals no code, so it falls through to the
        // exception.
        int match = uriMatcher.match(uri);
        for (Contract c : Contract.values()) {
            if (match == c.allCode) {
                return c.mimeTypeForAll;
            } else if (match == c.byIdCode) {
                return c.mimeTypeForOne;
            }
        }
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkUri(uri);

        SQLiteDatabase db = helper.getWritableDb();

        String tableName = uri.getPathSegments().get(0);
        // insertOrThrow throws instead of returning -1 on failure; for row 42 the result ends in
        // "/42", and that row URI is the one notified.
        long id = db.insertOrThrow(tableName, null, values);
        Uri result = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkUri(uri);

        SQLiteDatabase db = helper.getWritableDb();

        String tableName = uri.getPathSegments().get(0);
        int count = db.delete(tableName, appendSelection(uri, selection),
                appendSelectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);

        SQLiteDatabase db = helper.getWritableDb();

        String tableName = uri.getPathSegments().get(0);
        int count = db.update(tableName, values, appendSelection(uri, selection),
                appendSelectionArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Throws IllegalArgumentException for an unregistered URI, which stops query, insert, delete
     * and update before they open the database.
     */
    private Contract checkUri(Uri uri) {
        int match = uriMatcher.match(uri);
        for (Contract c : Contract.values()) {
            if (match == c.allCode) {
                return c;
            } else if (match == c.byIdCode) {
                return c;
            }
        }
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    /**
     * For "profile/5" with selection "name = ?" this gives "ROWID = ? AND (name = ?)". The
     * parentheses keep an OR inside the caller's clause from escaping the row restriction.
     */
    private String appendSelection(Uri uri, String org) {
        if (uri.getPathSegments().size() == 1) {
            return org;
        }
        return "ROWID" + " = ?" +
                (org == null ? "" : (" AND (" + org + ")"));
    }

    private String[] appendSelectionArgs(Uri uri, @Nullable String[] org) {
        List<String> list = uri.getPathSegments();
        if (list.size() == 1) {
            return org;
        }
        // The id is placed first to bind the leading ROWID placeholder: URI "profile/5" with
        // arguments ["x"] gives ["5", "x"].
        if (org == null || org.length == 0) {
            return new String[]{list.get(1)};
        }
        String[] newAry = new String[org.length + 1];
        newAry[0] = list.get(1);
        System.arraycopy(org, 0, newAry, 1, org.length);
        return newAry;
    }
}
