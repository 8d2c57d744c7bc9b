/*
 * Checks the singleton database helper in a freshly started app. The tests cover the secrets read
 * at start-up and the one notification account seeded on first start. They also check that
 * triggers and the three kinds of activity log round-trip through insert and the list queries. The
 * count of exactly one account in the first test relies on each test starting with an empty
 * database.
 */
package org.norrenex.muu.tubetter.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.norrenex.muu.tubetter.AppTest;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.ActivityType;
import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.constants.TargetType;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ActivityLog;
import org.norrenex.muu.tubetter.data.SystemLog;
import org.norrenex.muu.tubetter.data.TriggerHistory;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.data.UpdateHistory;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ModelLocator;

public class StorageTest extends AppTest {

    @Test
    public void firstStartReadsTheSecretsAndSeedsTheNotificationAccount() {
        // Both secrets must equal the values supplied to the test build.
        assertEquals("tubetter-consumer-key", SecretMaster.TWITTER_API_KEY);
        assertEquals("tubetter-client-secret", SecretMaster.YOUTUBE_CLIENT_SECRET);

        List<AccountInfo> accounts = ((AccountModel) ModelLocator.getInstance().getModel("ACCOUNT_MODEL")).getAccounts();
        // Before any account is added, the notification account is the only one.
        assertEquals(1, accounts.size());
        assertEquals(AccountType.NOTIFICATION, accounts.get(0).getType());
        assertEquals("Notification", accounts.get(0).getAccount());
        // A fresh database has every table of the latest version.
        TubetterSQLiteOpenHelper.getInstance().getReadableDb().query("video_day_analytics", null, null, null, null, null, null).close();
    }

    @Test
    public void triggerKeepsItsConditionAndSchedule() {
        TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
        TriggerInfo schedule = new TriggerInfo();
        schedule.setCondition(Condition.SCHEDULE);
        schedule.setScheduleTuesday(true);
        schedule.setScheduleTime(21);
        schedule.setScheduleMin(35);
        helper.insert(schedule);
        TriggerInfo likes = new TriggerInfo();
        likes.setCondition(Condition.YOUTUBE_BASIC_VIDEO_LIKECOUNT);
        likes.setSpecifiedNumber(500);
        helper.insert(likes);

        // The index-based asserts rely on listTrigger returning triggers in the order they were
        // inserted.
        List<TriggerInfo> stored = helper.listTrigger();
        assertEquals(Condition.SCHEDULE, stored.get(0).getCondition());
        assertTrue(stored.get(0).getScheduleTuesday());
        // Checks that an unticked day reads back false, not only that the ticked day reads back
        // true.
        assertFalse(stored.get(0).getScheduleMonday());
        assertEquals(21, stored.get(0).getScheduleTime());
        assertEquals(35, stored.get(0).getScheduleMin());
        assertEquals(Condition.YOUTUBE_BASIC_VIDEO_LIKECOUNT, stored.get(1).getCondition());
        assertEquals(500, stored.get(1).getSpecifiedNumber());
        // Exactly one of the two is listed as scheduled, and the like-count trigger is the one
        // listUnscheduleTrigger returns.
        assertEquals(1, helper.listScheduleTrigger().size());
        assertEquals(Condition.YOUTUBE_BASIC_VIDEO_LIKECOUNT, helper.listUnscheduleTrigger().get(0).getCondition());
    }

    @Test
    public void activityLogOfEachTypeReadsBack() {
        TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
        UpdateHistory update = new UpdateHistory();
        update.setAccountId(7);
        update.setMessage("Updated 3");
        update.setCreateTime(1000);
        helper.insert(update);
        TriggerHistory trigger = new TriggerHistory();
        trigger.setTriggerId(4);
        trigger.setTargetType(TargetType.VIDEO);
        trigger.setContentId(9);
        trigger.setActualValue(1234);
        trigger.setCreateTime(2000);
        helper.insert(trigger);
        SystemLog system = new SystemLog();
        // The message contains ':', '=' and '&' to check that it is stored and read back
        // unchanged.
        system.setMessage("error: a=b&c");
        system.setCreateTime(3000);
        helper.insert(system);

        // Each entry is checked against the fields of its own type, so the loop does not depend on
        // the order listActivityLog returns.
        for (ActivityLog log : helper.listActivityLog()) {
            if (log.getType() == ActivityType.UPDATE) {
                assertEquals(7, ((UpdateHistory) log).getAccountId());
                assertEquals("Updated 3", ((UpdateHistory) log).getMessage());
                assertEquals(1000, log.getCreateTime());
            } else if (log.getType() == ActivityType.TRIGGER) {
                assertEquals(4, ((TriggerHistory) log).getTriggerId());
                assertEquals(TargetType.VIDEO, ((TriggerHistory) log).getTargetType());
                assertEquals(9, ((TriggerHistory) log).getContentId());
                assertEquals(1234, ((TriggerHistory) log).getActualValue());
            } else {
                // Any entry that is neither an update nor a trigger must be the system log.
                assertEquals(ActivityType.SYSTEM, log.getType());
                assertEquals("error: a=b&c", ((SystemLog) log).getMessage());
            }
        }
        // The count is checked separately because the loop alone would also pass on an empty list.
        assertEquals(3, helper.listActivityLog().size());
    }
}
