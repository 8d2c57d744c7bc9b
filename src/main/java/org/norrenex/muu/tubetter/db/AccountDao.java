/*
 * Maps account records to and from the account table for BaseDao, which adds ROWID and runs the
 * queries. setContentValues and convertContentValues fill the same seven columns: the first serves
 * BaseDao's insert and update, and the second builds a standalone set of values. getEntity reads
 * those columns back by position. The table allows one row per pair of type and account.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.json.JSONObject;

class AccountDao extends BaseDao<AccountInfo> {

    static final String TABLE_NAME = "account";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_ACCOUNT = "account";
    static final String COLUMN_TOKEN = "token";
    static final String COLUMN_TOKEN_SECRET = "token_secret";
    static final String COLUMN_IMAGE_PATH = "image_path";
    static final String COLUMN_EXTRA_DATA = "extra_data";
    static final String COLUMN_LAST_UPDATE = "last_update";

    /**
     * Because of the UNIQUE pair, a second insert with the same type and account fails.
     */
    static final String DDL = "create table " + TABLE_NAME + "("
            + COLUMN_ROWID + " integer primary key autoincrement, "
            + COLUMN_TYPE + " text not null, "
            + COLUMN_ACCOUNT + " text not null, "
            + COLUMN_TOKEN + " text, "
            + COLUMN_TOKEN_SECRET + " text, "
            + COLUMN_IMAGE_PATH + " text, "
            + COLUMN_EXTRA_DATA + " text, "
            + COLUMN_LAST_UPDATE + " integer, "
            + "UNIQUE(" + COLUMN_TYPE + ", " + COLUMN_ACCOUNT + ")"
            + ");";

    /**
     * Order matters: BaseDao puts ROWID at index 0, so getEntity reads these from index 1 in this
     * order. Adding a column means changing this list, both value writers and getEntity together.
     */
    static List<String> COLUMNS = Arrays.asList(
            COLUMN_TYPE, COLUMN_ACCOUNT, COLUMN_TOKEN, COLUMN_TOKEN_SECRET, COLUMN_IMAGE_PATH, COLUMN_EXTRA_DATA, COLUMN_LAST_UPDATE
    );

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    @Override
    protected void setContentValues(ContentValues values, AccountInfo info) {

        // Stored as the enum's toString text. getEntity upper-cases it before valueOf, so it must
        // match a constant name apart from case, or valueOf throws IllegalArgumentException.
        values.put(AccountDao.COLUMN_TYPE, info.getType().toString());

        values.put(AccountDao.COLUMN_ACCOUNT, info.getAccount());

        values.put(AccountDao.COLUMN_TOKEN, info.getToken());

        values.put(AccountDao.COLUMN_TOKEN_SECRET, info.getTokenSecret());

        values.put(AccountDao.COLUMN_IMAGE_PATH, info.getImagePath());

        values.put(AccountDao.COLUMN_EXTRA_DATA, info.getExtraData().toString());

        values.put(AccountDao.COLUMN_LAST_UPDATE, info.getLastUpdate());
    }

    public static ContentValues convertContentValues(AccountInfo info) {
        ContentValues values = new ContentValues();

        values.put(AccountDao.COLUMN_TYPE, info.getType().toString());

        values.put(AccountDao.COLUMN_ACCOUNT, info.getAccount());

        values.put(AccountDao.COLUMN_TOKEN, info.getToken());

        values.put(AccountDao.COLUMN_TOKEN_SECRET, info.getTokenSecret());

        values.put(AccountDao.COLUMN_IMAGE_PATH, info.getImagePath());

        values.put(AccountDao.COLUMN_EXTRA_DATA, info.getExtraData().toString());

        values.put(AccountDao.COLUMN_LAST_UPDATE, info.getLastUpdate());

        return values;
    }

    @Override
    protected AccountInfo getEntity(Cursor cursor) {
        AccountInfo ret = new AccountInfo();

        //"type", "account", "token", "token_secret", "image_path", "extra_data", "last_update"
        ret.setType(AccountType.valueOf(cursor.getString(1).toUpperCase()));
        ret.setAccount(cursor.getString(2));
        ret.setToken(cursor.getString(3));
        ret.setTokenSecret(cursor.getString(4));
        ret.setImagePath(cursor.getString(5));
        // If the stored extra data is null or not valid JSON, the exception is swallowed and
        // setExtraData is skipped, leaving whatever AccountInfo starts with.
        try {
            ret.setExtraData(new JSONObject(cursor.getString(6)));
        } catch (Exception e) {

        }
        ret.setLastUpdate(cursor.getLong(7));


        return ret;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
}
