/*
 * Runs the background update job the way the system does, through runJob, against a local server
 * whose JSON data each test edits first with server.edit. Afterwards the tests check the database,
 * the posted statuses, the notifications and the pending jobs. Custom content is made available
 * before each test and unavailable after it, so the flag does not carry over. Tests that check
 * posting run the job several times, because one run records a baseline and a later run compares
 * against it.
 */
package org.norrenex.muu.tubetter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.norrenex.muu.tubetter.ServerTest;
import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.StandIn;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.ActivityType;
import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ActivityLog;
import org.norrenex.muu.tubetter.data.PostHistory;
import org.norrenex.muu.tubetter.data.TriggerHistory;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.data.UpdateHistory;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;
import org.robolectric.RuntimeEnvironment;

/** The background update, run as the system runs the job, against the stand-in server. */
public class UpdateJobTest extends ServerTest {
    @Before
    public void customContentIsOwned() {
        // Set paid here, in test code only: the billing stand-in answers unpaid.
        AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.CUSTOM_CONTENT, true);
    }

    /**
     * Runs after every test, including failed ones, so the next test starts with custom content
     * off.
     */
    @After
    public void customContentIsNotOwned() {
        AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.CUSTOM_CONTENT, false);
    }

    @Test
    public void anUpdateRunStoresWhatTheServicesHold() throws Exception {
        AccountInfo youtube = addYouTube();
        AccountInfo twitter = addTwitter();
        AccountInfo shop = addAccount(new AccountInfo(AccountType.CUSTOM_CONTENT, "http://127.0.0.1:8089/shop"));
        server.edit(data -> {
            JsonObject views = new JsonObject();
            // With 7, 10 and 100 views on these days, the run must store 7 for the day, 7+10 = 17
            // for the week and 7+10+100 = 117 for the month. So day(3) falls in all three windows,
            // day(5) in the week and the month, and day(20) in the month only.
            views.addProperty(day(3), 7);
            views.addProperty(day(5), 10);
            views.addProperty(day(20), 100);
            video(data, "vidA01").add("dailyViews", views);
            video(data, "vidA01").addProperty("viewCount", 4321);
            JsonObject travelViews = new JsonObject();
            travelViews.addProperty(day(3), 4);
            video(data, "vidB01").add("dailyViews", travelViews);
            data.getAsJsonObject("twitter").getAsJsonArray("users").get(0).getAsJsonObject().addProperty("followers_count", 333);
            data.getAsJsonObject("custom").getAsJsonArray("providers").get(0).getAsJsonObject()
                    .getAsJsonArray("contents").get(0).getAsJsonObject().addProperty("value", 160);
        });

        runJob();

        VideoInfo video = null;
        for (VideoInfo v : TubetterSQLiteOpenHelper.getInstance().findVideoByAccount(youtube)) {
            // Keeps the last row with id vidA01. If none matches, video stays null and the next
            // assert throws.
            video = v.getId().equals("vidA01") ? v : video;
        }
        assertEquals(4321, video.getViewCount());
        assertEquals(7, video.getDayViewCount());
        assertEquals(17, video.getWeekViewCount());
        assertEquals(117, video.getMonthViewCount());
        assertEquals("the second channel's analytics too", 4, storedVideo(youtube, "vidB01").getDayViewCount());
        // Eight videos are expected across the account's channels after the run.
        assertEquals(8, TubetterSQLiteOpenHelper.getInstance().findVideoByAccount(youtube).size());
        assertEquals(333, TubetterSQLiteOpenHelper.getInstance().findProfileByAccountId(twitter.getRowId()).getFollowersCount());
        assertEquals(160, TubetterSQLiteOpenHelper.getInstance().findContentByContentId(shop.getRowId(), "book").getValue());

        int youtubeRows = 0;
        int shopRows = 0;
        for (ActivityLog log : TubetterSQLiteOpenHelper.getInstance().listActivityLog()) {
            // Only update entries from the last minute are counted, and each account needs at
            // least one, since a run may log more than one per account.
            if (log.getType() == ActivityType.UPDATE && log.getCreateTime() > System.currentTimeMillis() - 60000) {
                youtubeRows += ((UpdateHistory) log).getAccountId() == youtube.getRowId() ? 1 : 0;
                shopRows += ((UpdateHistory) log).getAccountId() == shop.getRowId() ? 1 : 0;
            }
        }
        assertTrue(youtubeRows >= 1 && shopRows >= 1);

        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        // The next job must wait close to three hours: 3 * 3600 * 1000 - 60000 = 10,740,000 ms,
        // where the one minute covers time spent in the run.
        assertTrue(jobs.get(0).getMinLatencyMillis() > 3 * 3600 * 1000 - 60000);

        ContentModel contents = (ContentModel) ModelLocator.getInstance().getModel("CONTENT_MODEL");
        // The content model is expected to show the stored view count as well, and the check is
        // repeated until it does.
        waitFor(() -> {
            for (VideoInfo v : contents.getVideos(youtube)) {
                if (v.getId().equals("vidA01") && v.getViewCount() == 4321) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void countTriggersPostOnceEachStepIsPassed() throws Exception {
        AccountInfo youtube = addYouTube();
        AccountInfo twitter = addTwitter();
        AccountInfo notification = accounts().getAccounts(AccountType.NOTIFICATION).get(0);
        // This first run stores the videos, so storedVideo finds vidA01 and the triggers can point
        // at it.
        runJob();
        VideoInfo video = storedVideo(youtube, "vidA01");
        addTrigger(Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT, 1000, youtube, video, twitter, notification);
        // The like trigger posts only to Twitter.
        addTrigger(Condition.YOUTUBE_BASIC_VIDEO_LIKECOUNT, 50, youtube, video, twitter);

        runJob();
        assertEquals("the first run only takes the baseline", 0, statuses().size());

        server.edit(data -> {
            video(data, "vidA01").addProperty("viewCount", 2500);
            video(data, "vidA01").addProperty("likeCount", 120);
        });
        runJob();

        // The view count goes from below 1000 to 2500, so the passed step is the 2,000 mark. The
        // message gives that mark and the current value with thousands separators.
        String viewMessage = "Knife skills in ten minutes has passed 2,000 views (now 2,500) https://youtu.be/vidA01 #Tubetter 3.0.0";
        JsonArray posted = statuses();
        // One status per trigger: the view trigger's Twitter post and the like trigger's.
        assertEquals(2, posted.size());
        List<String> texts = new java.util.ArrayList<>();
        for (JsonElement status : posted) {
            texts.add(status.getAsJsonObject().get("text").getAsString());
        }
        assertTrue(texts.toString(), texts.contains(viewMessage));
        assertTrue(texts.toString(), texts.contains("Knife skills in ten minutes has passed 100 likes (now 120) https://youtu.be/vidA01 #Tubetter 3.0.0"));
        // The notification carries the same text without the footer.
        assertTrue(notifications().toString(), notifications().contains(viewMessage.replace(" #Tubetter 3.0.0", "")));

        List<PostHistory> history = TubetterSQLiteOpenHelper.getInstance().listPostHistory();
        // Three posts in total, two statuses and one notification, and each must have succeeded.
        assertEquals(3, history.size());
        for (PostHistory post : history) {
            assertTrue(post.getMessage(), post.isSuccess());
        }
        int executed = 0;
        for (ActivityLog log : TubetterSQLiteOpenHelper.getInstance().listActivityLog()) {
            executed += log.getType() == ActivityType.TRIGGER && ((TriggerHistory) log).isExecute() ? 1 : 0;
        }
        // Both triggers are logged as executed.
        assertEquals(2, executed);

        runJob();
        assertEquals("no new step, no post", 2, statuses().size());
    }

    @Test
    public void aScheduleTriggerPostsOnceOnItsDay() throws Exception {
        AccountInfo youtube = addYouTube();
        AccountInfo notification = accounts().getAccounts(AccountType.NOTIFICATION).get(0);
        runJob();
        TriggerInfo schedule = new TriggerInfo();
        Calendar now = Calendar.getInstance();
        // For example, at 50.300 s the sleep is 60000 - 50000 - 300 = 9700 ms, which lands on the
        // start of the next minute.
        if (now.get(Calendar.SECOND) > 45) {
            // Too little of this minute is left to add the trigger and start the run in it.
            Thread.sleep(60_000 - now.get(Calendar.SECOND) * 1000 - now.get(Calendar.MILLISECOND));
            now = Calendar.getInstance();
        }
        // The trigger is due at the current hour and minute, and only on today's weekday.
        schedule.setScheduleTime(now.get(Calendar.HOUR_OF_DAY));
        schedule.setScheduleMin(now.get(Calendar.MINUTE));
        schedule.setScheduleMonday(now.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY);
        schedule.setScheduleTuesday(now.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY);
        schedule.setScheduleWednesday(now.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY);
        schedule.setScheduleThursday(now.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY);
        schedule.setScheduleFriday(now.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY);
        schedule.setScheduleSaturday(now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY);
        schedule.setScheduleSunday(now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        addTrigger(Condition.SCHEDULE, schedule, youtube, storedVideo(youtube, "vidA02"), notification);

        runJob();
        assertTrue(notifications().toString(), notifications().contains("Watch Miso soup from scratch https://youtu.be/vidA02"));
        // A second run in the same minute finds the trigger already done for today.
        runJob();
        assertEquals("not again the same day", 1, TubetterSQLiteOpenHelper.getInstance().listPostHistory().size());
    }

    @Test
    public void anErrorIsLoggedAndNotifiedAndTheNextRunScheduled() throws Exception {
        addYouTube();
        // With the server closed, every request the run makes fails.
        server.close();
        try {
            runJob();
        } finally {
            // The server is restarted in finally, so later code finds one even if runJob throws.
            server = StandIn.start();
        }
        assertTrue(notifications().toString(), notifications().get(0).startsWith("An error occurred during the update."));
        // The first entry listed must be the system log written for the failure.
        ActivityLog last = TubetterSQLiteOpenHelper.getInstance().listActivityLog().get(0);
        assertEquals(ActivityType.SYSTEM, last.getType());
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Even after the failure, the next run is scheduled.
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void aVideoThatIsGoneOrHasCommentsOffDoesNotEndTheRun() throws Exception {
        AccountInfo youtube = addYouTube();
        AccountInfo twitter = addTwitter();
        server.edit(data -> {
            video(data, "vidA03").addProperty("deleted", true);
            video(data, "vidA02").remove("commentCount");
            video(data, "vidA02").addProperty("viewCount", 9999);
            data.getAsJsonObject("twitter").getAsJsonArray("users").get(0).getAsJsonObject().addProperty("followers_count", 444);
        });

        runJob();

        // A positive last update time shows that the run finished despite the deleted video and
        // the missing comment count.
        assertTrue(TubetterSQLiteOpenHelper.getInstance().getLastUpdateTime() > 0);
        // vidA02 lost its comment count, yet its new view count is still stored.
        assertEquals(9999, storedVideo(youtube, "vidA02").getViewCount());
        assertEquals(444, TubetterSQLiteOpenHelper.getInstance().findProfileByAccountId(twitter.getRowId()).getFollowersCount());
    }

    @Test
    public void aRevokedTwitterTokenFailsThatAccountOnly() throws Exception {
        AccountInfo twitter = addTwitter();
        // Without the issued access token, the server refuses that account's requests.
        server.edit(data -> data.getAsJsonObject("issued").getAsJsonObject("twitterAccess").remove("1001-test"));

        runJob();

        // The first log entry must be the update failure for the Twitter account, carrying the
        // app's Twitter failure text.
        UpdateHistory failed = (UpdateHistory) TubetterSQLiteOpenHelper.getInstance().listActivityLog().get(0);
        assertEquals(twitter.getRowId(), failed.getAccountId());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failed_to_update_twitter), failed.getMessage());
    }

    @Test
    public void aDestinationWhoseAccountWasDeletedIsSkipped() throws Exception {
        AccountInfo youtube = addYouTube();
        AccountInfo twitter = addTwitter();
        AccountInfo notification = accounts().getAccounts(AccountType.NOTIFICATION).get(0);
        runJob();
        addTrigger(Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT, 1000, youtube, storedVideo(youtube, "vidA01"), twitter, notification);
        // This run takes the baseline for the new trigger.
        runJob();
        // After the delete, the trigger's Twitter destination no longer has an account.
        deleteAccount(twitter);
        server.edit(data -> video(data, "vidA01").addProperty("viewCount", 2500));

        runJob();

        List<PostHistory> history = TubetterSQLiteOpenHelper.getInstance().listPostHistory();
        // Only the notification post is recorded, so the orphaned destination was skipped and not
        // logged as a failure.
        assertEquals(1, history.size());
        assertEquals(notification.getRowId(), history.get(0).getPostAccountId());
        assertTrue(history.get(0).isSuccess());
    }

    @Test
    public void bootSchedulesTheJobOnlyWhenStartOnBootIsOn() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // cancelAll clears any job scheduled during setup, so the empty check below depends only
        // on the boot broadcast.
        scheduler.cancelAll();
        SharedPreferencesUtil.getInstance().put("SERVICE_START_ON_BOOT", false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With the preference off, the boot broadcast schedules nothing.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        SharedPreferencesUtil.getInstance().put("SERVICE_START_ON_BOOT", true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void notifyRunningLeavesTheNextWakeUpTime() throws Exception {
        SharedPreferencesUtil.getInstance().put("NOTIFY_SERVICE_RUNNING", true);
        runJob();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the running notice. FLAG_ONGOING_EVENT marks it as one the user
        // cannot dismiss.
        Notification running = shadowOf(manager).getNotification(1);
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(String.valueOf(running.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Tubetter is watching. Next update at "));
    }
}
