/*
 * Stores triggers in the "trigger" table and rebuilds each one together with its target contents
 * and post destinations, which live in two child tables keyed by trigger id. The three list
 * methods all follow the same path. Each query puts ROWID first in the column list, sorts rows by
 * ROWID, maps every row through getEntity and then hands the list to compensateTrigger, which
 * attaches the child rows and resolves their account ids against every stored account. insert
 * writes the parent row first, because its new row id becomes the trigger_id of each child row.
 * update and delete remove the child rows by trigger id before they rewrite or remove the parent
 * row.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.json.JSONObject;

public class TriggerDao extends BaseDao<TriggerInfo> {
    static final String COLUMN_CONDITION = "condition";
    static final String COLUMN_SPECIFIED_NUMBER = "specified_number";
    static final String COLUMN_DELETE_IF_MATCH = "delete_if_match";
    static final String COLUMN_EXTRA_DATA = "extra_data";
    static final String TABLE_NAME = "trigger";
    /**
     * ROWID is declared explicitly with autoincrement, so the list queries can select and sort by
     * it by name; condition and specified_number are required, while delete_if_match and
     * extra_data may be null.
     */
    static final String DDL = "create table "
            + TABLE_NAME
            + "(ROWID integer primary key autoincrement, "
            + COLUMN_CONDITION + " integer not null, "
            + COLUMN_SPECIFIED_NUMBER + " integer not null, "
            + COLUMN_DELETE_IF_MATCH + " integer, "
            + COLUMN_EXTRA_DATA + " text);";

    @Override
    protected List<String> getColumns() {
        return COLUMNS;
    }

    /**
     * This order fixes the cursor indexes 1 to 4 that getEntity reads, because every query here
     * prepends ROWID at index 0; reordering the list means changing getEntity as well.
     */
    static List<String> COLUMNS = Arrays.asList(
            COLUMN_CONDITION,
            COLUMN_SPECIFIED_NUMBER,
            COLUMN_DELETE_IF_MATCH,
            COLUMN_EXTRA_DATA
    );

    @Override
    protected void setContentValues(ContentValues values, TriggerInfo info) {
        // The condition is stored as its integer value, and getEntity turns it back with
        // Condition.getCondition.
        values.put(COLUMN_CONDITION, info.getCondition().getValue());
        values.put(COLUMN_SPECIFIED_NUMBER, info.getSpecifiedNumber());
        // The flag is written as "1" or "0", and getEntity treats only the integer 1 as true.
        values.put(COLUMN_DELETE_IF_MATCH, info.isDeleteIfMatch() ? "1" : "0");
        // The extra data is stored as JSON text, so getExtraData must not return null here.
        values.put(COLUMN_EXTRA_DATA, info.getExtraData().toString());
    }

    @Override
    protected TriggerInfo getEntity(Cursor c) {
        TriggerInfo t = new TriggerInfo();
        // The indexes start at 1 because column 0 of every query in this class is ROWID.
        t.setCondition(Condition.getCondition(c.getInt(1)));
        t.setSpecifiedNumber(c.getInt(2));
        t.setDeleteIfMatch(c.getInt(3) == 1);
        // If the stored text is missing or is not valid JSON, the exception is swallowed and this
        // method never sets the extra data.
        try {
            t.setExtraData(new JSONObject(c.getString(4)));
        } catch (Exception ignored) {
        }
        return t;
    }

    /**
     * Returns only the triggers whose condition equals SCHEDULE, in ROWID order, with their
     * children attached.
     */
    List<TriggerInfo> listScheduleTrigger(SQLiteDatabase db) {
        List<TriggerInfo> ret = new ArrayList<>();

        List<String> columns = new ArrayList<>();
        columns.add("ROWID");
        columns.addAll(getColumns());

        StringBuilder where = new StringBuilder();
        where.append(COLUMN_CONDITION).append(" = ?");

        Cursor c = db.query(
                getTableName(),
                columns.toArray(new String[columns.size()]),
                where.toString(),
                new String[]{String.valueOf(Condition.SCHEDULE.getValue())},
                null,
                null,
                "ROWID");
        while (c.moveToNext()) {
            TriggerInfo trigger = getEntity(c);
            // The row id is set here because getEntity never reads column 0.
            trigger.setRowId(c.getInt(0));
            ret.add(trigger);
        }
        c.close();
        return compensateTrigger(db, ret);
    }

    /**
     * Returns the complement of listScheduleTrigger: every trigger whose condition is anything
     * other than SCHEDULE.
     */
    List<TriggerInfo> listUnscheduleTrigger(SQLiteDatabase db) {
        List<TriggerInfo> ret = new ArrayList<>();

        List<String> columns = new ArrayList<>();
        columns.add("ROWID");
        columns.addAll(getColumns());

        StringBuilder where = new StringBuilder();
        where.append(COLUMN_CONDITION).append(" <> ?");

        Cursor c = db.query(
                getTableName(),
                columns.toArray(new String[columns.size()]),
                where.toString(),
                new String[]{String.valueOf(Condition.SCHEDULE.getValue())},
                null,
                null,
                "ROWID");
        while (c.moveToNext()) {
            TriggerInfo trigger = getEntity(c);
            trigger.setRowId(c.getInt(0));
            ret.add(trigger);
        }
        c.close();
        return compensateTrigger(db, ret);
    }

    @Override
    List<TriggerInfo> list(SQLiteDatabase db) {
        List<TriggerInfo> ret = new ArrayList<>();

        List<String> columns = new ArrayList<>();
        columns.add("ROWID");
        columns.addAll(getColumns());

        Cursor c = db.query(
                getTableName(),
                columns.toArray(new String[columns.size()]),
                null,
                null,
                null,
                null,
                "ROWID");
        while (c.moveToNext()) {
            TriggerInfo trigger = getEntity(c);
            trigger.setRowId(c.getInt(0));
            ret.add(trigger);
        }
        c.close();
        return compensateTrigger(db, ret);
    }

    /**
     * Loads all accounts once, then runs two child queries per trigger. An account id with no
     * matching account row leaves that target with its placeholder account and that destination
     * with none, rather than failing.
     */
    private List<TriggerInfo> compensateTrigger(SQLiteDatabase db, List<TriggerInfo> triggerList) {
        AccountDao accountDao = new AccountDao();
        TriggerContentDao tcm = new TriggerContentDao();
        TriggerDestinationDao pdd = new TriggerDestinationDao();
        List<AccountInfo> accountList = accountDao.list(db);
        // Keying the accounts by row id lets each child row find its account without running one
        // query per row.
        Map<Long, AccountInfo> accountMap = new HashMap<>();
        for (AccountInfo a : accountList) {
            accountMap.put(a.getRowId(), a);
        }
        for (TriggerInfo t : triggerList) {
            // Content rows are grouped by account id: rows (account 5, content 10), (5, 11) and
            // (7, 12) give two TargetContent objects, one for account 5 holding contents 10 and 11
            // and one for account 7 holding content 12.
            Map<Long, TargetContent> targetContentMap = new HashMap<>();
            for (TriggerContentDao.TriggerContentInfo tc : tcm.list(db, t.getRowId())) {
                if (!targetContentMap.containsKey(tc.getAccountId())) {
                    TargetContent targetContent = new TargetContent();
                    if (accountMap.containsKey(tc.getAccountId())) {
                        targetContent.setAccount(accountMap.get(tc.getAccountId()));
                    }
                    targetContentMap.put(tc.getAccountId(), targetContent);
                }
                targetContentMap.get(tc.getAccountId()).getTarget().put(tc.getContentId(), tc.getContentName());
            }
            // The order of the content list follows HashMap iteration, not ROWID or account id.
            t.getContentList().addAll(targetContentMap.values());

            // Each destination row becomes its own PostDestination without grouping, in the
            // ascending account-id order that pdd.list returns.
            for (TriggerDestinationDao.PostDestinationInfo ci : pdd.list(db, t.getRowId())) {
                PostDestination destination = new PostDestination();
                // Null for a deleted account, so posting skips the destination.
                destination.setAccount(accountMap.get(ci.getAccountId()));
                destination.setPostMessage(ci.getPostMessage());
                t.getDestinationList().add(destination);
            }
        }
        return triggerList;
    }

    @Override
    long insert(SQLiteDatabase db, TriggerInfo info) {
        ContentValues cv = new ContentValues();
        setContentValues(cv, info);
        // db.insert returns -1 on failure; in that case no child rows are written and the row id
        // of info is left unchanged.
        long ret = db.insert(getTableName(), null, cv);
        if (ret != -1) {
            // The row id has to be known before the child rows are written, because it is stored
            // as their trigger_id.
            info.setRowId(ret);

            // insert into target content
            TriggerContentDao tcm = new TriggerContentDao();
            for (TargetContent target : info.getContentList()) {
                for (long key : target.getTarget().keySet()) {
                    // One content row is written per pair of account and content id, so every
                    // target must have an account.
                    tcm.insert(db, tcm.new TriggerContentInfo(ret, target.getAccount().getRowId(), key, target.getTarget().get(key)));
                }
            }

            // insert into post destination
            TriggerDestinationDao pdd = new TriggerDestinationDao();
            for (PostDestination destination : info.getDestinationList()) {
                // Every destination must have an account, because its row id is written as
                // account_id.
                pdd.insert(db, pdd.new PostDestinationInfo(ret, destination.getAccount().getRowId(), destination.getPostMessage()));
            }
        }

        return ret;
    }

    @Override
    int update(SQLiteDatabase db, TriggerInfo info) {

        // replace target content and post destinations
        TriggerContentDao tcm = new TriggerContentDao();
        TriggerDestinationDao pdd = new TriggerDestinationDao();

        // The child rows are replaced wholesale: all rows for this trigger are deleted and then
        // rebuilt from the current lists, so entries removed from info disappear.
        tcm.delete(db, info.getRowId());
        pdd.delete(db, info.getRowId());

        ContentValues cv = new ContentValues();
        setContentValues(cv, info);
        for (TargetContent target : info.getContentList()) {
            for (long key : target.getTarget().keySet()) {
                tcm.insert(db, tcm.new TriggerContentInfo(info.getRowId(), target.getAccount().getRowId(), key, target.getTarget().get(key)));
            }
        }

        // insert into post destination
        for (PostDestination destination : info.getDestinationList()) {
            pdd.insert(db, pdd.new PostDestinationInfo(info.getRowId(), destination.getAccount().getRowId(), destination.getPostMessage()));
        }

        // The returned count covers only the trigger row; the child rows above are rewritten
        // whatever this count turns out to be.
        String where = "ROWID = " + info.getRowId();
        return db.update(
                getTableName(),
                cv,
                where,
                null);
    }

    @Override
    int delete(SQLiteDatabase db, TriggerInfo info) {
        // The child rows are removed by trigger id before the parent row, and the returned count
        // covers only the parent row.
        TriggerContentDao tcm = new TriggerContentDao();
        tcm.delete(db, info.getRowId());
        TriggerDestinationDao pdd = new TriggerDestinationDao();
        pdd.delete(db, info.getRowId());

        String where = "ROWID=" + info.getRowId();
        return db.delete(
                getTableName(),
                where,
                null);
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }
}
