/*
 * Loads service keys and secrets from a database file into public static fields. initialize checks
 * whether a file of version DB_VERSION already opens and deletes one with another version. It then
 * builds the helper and copies the database from the app assets when no valid file was found.
 * Finally readKeys copies the first row of secret_master into the fields. All of this runs under a
 * lock on the class, so concurrent callers cannot copy or read the file at the same time.
 */
package org.norrenex.muu.tubetter.db;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.norrenex.muu.tubetter.util.Logger;

public class SecretMaster extends SQLiteOpenHelper {

    /**
     * These fields keep their initial values until initialize has run readKeys.
     */
    public static String TWITTER_API_KEY = "";
    public static String TWITTER_API_SECRET = "";
    public static String FACEBOOK_API_KEY = "";
    public static String FACEBOOK_API_SECRET = "";
    public static String FACEBOOK_CALLBACK_URL = "";
    public static String BILLING_PUBLIC_KEY = "";
    public static String YOUTUBE_CLIENT_ID = "";
    public static String YOUTUBE_CLIENT_SECRET = "";

    public static void initialize(Context context) {
        synchronized(SecretMaster.class) {
            File dbFile = context.getDatabasePath(DB_NAME);
            // This check runs before the helper is built because the constructor opens the
            // database through SQLiteOpenHelper. That call creates a missing file and stamps its
            // version, so checking afterwards would pass on an empty database.
            boolean exists = checkDataBaseExists(dbFile);
            SecretMaster master = new SecretMaster(context);

            if (!exists) {
                boolean availableOnAssets = true;
                List<String> files = new ArrayList<>();
                try {
                    String[] fileAry = context.getAssets().list("");
                    files = Arrays.asList(fileAry);
                } catch (Exception e) {
                    availableOnAssets = false;
                }
                // The copy happens only when listing the assets succeeded and a root entry is
                // named DB_NAME. A failed copy is logged, and readKeys still runs against whatever
                // file exists.
                availableOnAssets = availableOnAssets && files.contains(DB_NAME);
                if (availableOnAssets) {
                    try {
                        copyDataBaseFromAsset(context, dbFile);
                    } catch (Exception e) {
                        Logger.put(e);
                    }
                }
            }
            master.readKeys();
        }
    }

    /**
     * Returns true only when the file opens read-only with the helper's passphrase and reports
     * version DB_VERSION (2). A missing or unreadable file throws SQLiteException, which leaves
     * checkDb null and the result false. A file with another version is closed and deleted so that
     * a fresh copy replaces it.
     */
    private static boolean checkDataBaseExists(File dbFile) {
        boolean exists = false;
        SQLiteDatabase checkDb = null;
        try {
            String dbPath = dbFile.getAbsolutePath();
            checkDb = SQLiteDatabase.openDatabase(dbPath, SecretMaster.class.getName(), null, SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {
        }

        if (checkDb != null) {
            if (checkDb.getVersion() == DB_VERSION) {
                exists = true;
                checkDb.close();
            } else {
                checkDb.close();
                dbFile.delete();
            }
        }
        return exists;
    }

    private static void copyDataBaseFromAsset(Context context, File dbFile) throws IOException {
        InputStream ins = context.getAssets().open(DB_NAME);

        String outFileName = dbFile.getAbsolutePath();
        OutputStream outs = new FileOutputStream(outFileName);

        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at the end of the stream, which ends the loop; each pass writes only the
        // bytes actually read, up to 1024.
        while ((length = ins.read(buffer)) > 0) {
            outs.write(buffer, 0, length);
        }

        outs.flush();
        outs.close();
        ins.close();
    }

    private static final String DB_NAME = "secrectmaster.db";
    private static final int DB_VERSION = 2;

    private static final String TABLE_NAME = "secret_master";

    private static final String COLUMN_TWITTER_API_KEY = "twitter_api_key";
    private static final String COLUMN_TWITTER_API_SECRET = "twitter_api_secret";
    private static final String COLUMN_FACEBOOK_API_KEY = "facebook_api_key";
    private static final String COLUMN_FACEBOOK_API_SECRET = "facebook_api_secret";
    private static final String COLUMN_FACEBOOK_CALLBACK_URL = "facebook_callback_url";
    private static final String COLUMN_BILLING_PUBLIC_KEY = "builling_public_key";
    private static final String COLUMN_YOUTUBE_CLIENT_ID = "youtube_client_id";
    private static final String COLUMN_YOUTUBE_CLIENT_SECRET = "youtube_client_secret";

    /**
     * Opening and closing once here makes SQLiteOpenHelper create the file when it is absent; the
     * asset copy in initialize then overwrites it.
     */
    private SecretMaster(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        SQLiteDatabase db = getReadableDatabase(SecretMaster.class.getName());
        db.close();
    }

    private void readKeys() {
        SQLiteDatabase db = getReadableDatabase(SecretMaster.class.getName());
        try {
            String[] columns = {
                    COLUMN_TWITTER_API_KEY,
                    COLUMN_TWITTER_API_SECRET,
                    COLUMN_FACEBOOK_API_KEY,
                    COLUMN_FACEBOOK_API_SECRET,
                    COLUMN_FACEBOOK_CALLBACK_URL,
                    COLUMN_BILLING_PUBLIC_KEY,
                    COLUMN_YOUTUBE_CLIENT_ID,
                    COLUMN_YOUTUBE_CLIENT_SECRET};
            Cursor c = db.query(TABLE_NAME, columns, null, null, null, null, null);
            // Only the first row is read; with an empty table the fields keep their previous
            // values. Indexes follow the order of the columns array.
            if (c.moveToNext()) {
                TWITTER_API_KEY = c.getString(0);
                TWITTER_API_SECRET = c.getString(1);
                FACEBOOK_API_KEY = c.getString(2);
                FACEBOOK_API_SECRET = c.getString(3);
                FACEBOOK_CALLBACK_URL = c.getString(4);
                BILLING_PUBLIC_KEY = c.getString(5);
                YOUTUBE_CLIENT_ID = c.getString(6);
                YOUTUBE_CLIENT_SECRET = c.getString(7);
            }
            c.close();
        } catch (Exception e) {
            Logger.put(e);
            throw e;
        } finally {
            db.close();
        }
    }

    /**
     * Creates no tables; readKeys relies on secret_master being present in the file copied from
     * the assets.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
