package org.norrenex.muu.tubetter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.norrenex.muu.tubetter.AppTest;
import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.StandIn;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.ActivityType;
import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.constants.ConditionMap;
import org.norrenex.muu.tubetter.constants.ExtraData;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ActivityLog;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.PostHistory;
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerHistory;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.data.UpdateHistory;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TriggerModel;
import org.norrenex.muu.tubetter.model.TubetterServiceConnection;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The background update, run as the system runs the job, against the stand-in server. */
public class UpdateJobTest extends AppTest {
    private static final long DAY = 24L * 3600 * 1000;
    private static StandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void resetServer() throws Exception {
        server.reset();
    }

    @Before
    public void customContentIsOwned() {
        // Set paid here, in test code only: the billing stand-in answers unpaid.
        AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.CUSTOM_CONTENT, true);
    }

    @After
    public void customContentIsNotOwned() {
        AdditionalFunctionManager.getInstance().setAvailable(AdditionalFunctionManager.CUSTOM_CONTENT, false);
    }

    static String day(int daysAgo) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - daysAgo * DAY));
    }

    static JsonObject video(JsonObject data, String id) {
        for (JsonElement channel : data.getAsJsonObject("google").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("channels")) {
            for (JsonElement video : channel.getAsJsonObject().getAsJsonArray("videos")) {
                if (video.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return video.getAsJsonObject();
                }
            }
        }
        throw new AssertionError(id);
    }

    private static AccountModel accounts() {
        return (AccountModel) ModelLocator.getInstance().getModel("ACCOUNT_MODEL");
    }

    /** Adds an account through the service, as the sign-in screens do. */
    static AccountInfo addAccount(AccountInfo info) throws Exception {
        TubetterServiceConnection connection = accounts().bindService();
        waitFor(() -> true);
        accounts().addAccount(connection, info);
        waitFor(() -> !accounts().getAccounts(info.getType()).isEmpty());
        accounts().unbindService(connection);
        return accounts().getAccounts(info.getType()).get(0);
    }

    static AccountInfo addYouTube() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("alice@example.com", "com.google"));
        AccountInfo info = new AccountInfo(AccountType.YOUTUBE, "alice@example.com", "gms.alice@example.com", null);
        info.setExtraData(new JSONObject().put(ExtraData.AUTH_YT_ANALITICS, true));
        return addAccount(info);
    }

    /** A Twitter account whose access token the server has issued to user 1001. */
    static AccountInfo addTwitter() throws Exception {
        server.edit(data -> {
            JsonObject access = new JsonObject();
            access.addProperty("secret", "test-secret");
            access.addProperty("user", "1001");
            access.addProperty("consumer", "tubetter-consumer-key");
            JsonObject issued = data.getAsJsonObject("issued");
            if (!issued.has("twitterAccess")) {
                issued.add("twitterAccess", new JsonObject());
            }
            issued.getAsJsonObject("twitterAccess").add("1001-test", access);
        });
        return addAccount(new AccountInfo(AccountType.TWITTER, "alice_cooks", "1001-test", "test-secret"));
    }

    /** Runs the update job once, as the system would, and waits for it to finish. */
    static void runJob() throws Exception {
        TubetterSQLiteOpenHelper.getInstance().setLastUpdateTime(0);
        TubetterJobService job = Robolectric.buildService(TubetterJobService.class).create().get();
        job.onStartJob(null);
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    @Test
    public void anUpdateRunStoresWhatTheServicesHold() throws Exception {
        AccountInfo youtube = addYouTube();
        AccountInfo twitter = addTwitter();
        AccountInfo shop = addAccount(new AccountInfo(AccountType.CUSTOM_CONTENT, "http://127.0.0.1:8089/shop"));
        server.edit(data -> {
            JsonObject views = new JsonObject();
            views.addProperty(day(3), 7);
            views.addProperty(day(5), 10);
            views.addProperty(day(20), 100);
            video(data, "vidA01").add("dailyViews", views);
            video(data, "vidA01").addProperty("viewCount", 4321);
            data.getAsJsonObject("twitter").getAsJsonArray("users").get(0).getAsJsonObject().addProperty("followers_count", 333);
            data.getAsJsonObject("custom").getAsJsonArray("providers").get(0).getAsJsonObject()
                    .getAsJsonArray("contents").get(0).getAsJsonObject().addProperty("value", 160);
        });

        runJob();

        VideoInfo video = null;
        for (VideoInfo v : TubetterSQLiteOpenHelper.getInstance().findVideoByAccount(youtube)) {
            video = v.getId().equals("vidA01") ? v : video;
        }
        assertEquals(4321, video.getViewCount());
        assertEquals(7, video.getDayViewCount());
        assertEquals(17, video.getWeekViewCount());
        assertEquals(117, video.getMonthViewCount());
        assertEquals(8, TubetterSQLiteOpenHelper.getInstance().findVideoByAccount(youtube).size());
        assertEquals(333, TubetterSQLiteOpenHelper.getInstance().findProfileByAccountId(twitter.getRowId()).getFollowersCount());
        assertEquals(160, TubetterSQLiteOpenHelper.getInstance().findContentByContentId(shop.getRowId(), "book").getValue());

        int youtubeRows = 0;
        int shopRows = 0;
        for (ActivityLog log : TubetterSQLiteOpenHelper.getInstance().listActivityLog()) {
            if (log.getType() == ActivityType.UPDATE && log.getCreateTime() > System.currentTimeMillis() - 60000) {
                youtubeRows += ((UpdateHistory) log).getAccountId() == youtube.getRowId() ? 1 : 0;
                shopRows += ((UpdateHistory) log).getAccountId() == shop.getRowId() ? 1 : 0;
            }
        }
        assertTrue(youtubeRows >= 1 && shopRows >= 1);

        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).getMinLatencyMillis() > 3 * 3600 * 1000 - 60000);

        ContentModel contents = (ContentModel) ModelLocator.getInstance().getModel("CONTENT_MODEL");
        waitFor(() -> {
            for (VideoInfo v : contents.getVideos(youtube)) {
                if (v.getId().equals("vidA01") && v.getViewCount() == 4321) {
                    return true;
                }
            }
            return false;
        });
    }

    static VideoInfo storedVideo(AccountInfo account, String id) {
        for (VideoInfo video : TubetterSQLiteOpenHelper.getInstance().findVideoByAccount(account)) {
            if (video.getId().equals(id)) {
                return video;
            }
        }
        return null;
    }

    static TriggerInfo addTrigger(Condition condition, long step, AccountInfo youtube, VideoInfo video, AccountInfo... destinations) throws Exception {
        TriggerInfo trigger = new TriggerInfo();
        trigger.setSpecifiedNumber(step);
        return addTrigger(condition, trigger, youtube, video, destinations);
    }

    /** Adds a trigger through the service, as the trigger screen does. */
    static TriggerInfo addTrigger(Condition condition, TriggerInfo trigger, AccountInfo youtube, VideoInfo video, AccountInfo... destinations) throws Exception {
        trigger.setCondition(condition);
        TargetContent content = new TargetContent();
        content.setAccount(youtube);
        content.getTarget().put(video.getRowId(), video.getTitle());
        trigger.getContentList().add(content);
        for (AccountInfo account : destinations) {
            PostDestination destination = new PostDestination();
            destination.setAccount(account);
            destination.setPostMessage(RuntimeEnvironment.getApplication().getString(ConditionMap.CONDITION_POST_MESSAGE.get(condition.getValue())));
            trigger.getDestinationList().add(destination);
        }
        TriggerModel triggers = (TriggerModel) ModelLocator.getInstance().getModel("TRIGGER_MODEL");
        int before = triggers.getTriggers().size();
        TubetterServiceConnection connection = triggers.bindService();
        waitFor(() -> true);
        triggers.addTrigger(connection, trigger);
        waitFor(() -> triggers.getTriggers().size() > before);
        triggers.unbindService(connection);
        return triggers.getTriggers().get(triggers.getTriggers().size() - 1);
    }

    static JsonArray statuses() throws Exception {
        return server.read().getAsJsonObject("twitter").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("statuses");
    }

    static List<String> notifications() {
        List<String> texts = new java.util.ArrayList<>();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence big = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            texts.add(String.valueOf(big != null ? big : notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void countTriggersPostOnceEachStepIsPassed() throws Exception {
        AccountInfo youtube = addYouTube();
        AccountInfo twitter = addTwitter();
        AccountInfo notification = accounts().getAccounts(AccountType.NOTIFICATION).get(0);
        runJob();
        VideoInfo video = storedVideo(youtube, "vidA01");
        addTrigger(Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT, 1000, youtube, video, twitter, notification);
        addTrigger(Condition.YOUTUBE_BASIC_VIDEO_LIKECOUNT, 50, youtube, video, twitter);

        runJob();
        assertEquals("the first run only takes the baseline", 0, statuses().size());

        server.edit(data -> {
            video(data, "vidA01").addProperty("viewCount", 2500);
            video(data, "vidA01").addProperty("likeCount", 120);
        });
        runJob();

        String viewMessage = "Knife skills in ten minutes has passed 2,000 views (now 2,500) https://youtu.be/vidA01 #Tubetter 3.0.0";
        JsonArray posted = statuses();
        assertEquals(2, posted.size());
        List<String> texts = new java.util.ArrayList<>();
        for (JsonElement status : posted) {
            texts.add(status.getAsJsonObject().get("text").getAsString());
        }
        assertTrue(texts.toString(), texts.contains(viewMessage));
        assertTrue(texts.toString(), texts.toString().contains("has passed 100 likes"));
        assertTrue(notifications().toString(), notifications().contains(viewMessage.replace(" #Tubetter 3.0.0", "")));

        List<PostHistory> history = TubetterSQLiteOpenHelper.getInstance().listPostHistory();
        assertEquals(3, history.size());
        for (PostHistory post : history) {
            assertTrue(post.getMessage(), post.isSuccess());
        }
        int executed = 0;
        for (ActivityLog log : TubetterSQLiteOpenHelper.getInstance().listActivityLog()) {
            executed += log.getType() == ActivityType.TRIGGER && ((TriggerHistory) log).isExecute() ? 1 : 0;
        }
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
        runJob();
        assertEquals("not again the same day", 1, TubetterSQLiteOpenHelper.getInstance().listPostHistory().size());
    }

    @Test
    public void anErrorIsLoggedAndNotifiedAndTheNextRunScheduled() throws Exception {
        addYouTube();
        server.close();
        try {
            runJob();
        } finally {
            server = StandIn.start();
        }
        assertTrue(notifications().toString(), notifications().get(0).startsWith("An error occurred during the update."));
        ActivityLog last = TubetterSQLiteOpenHelper.getInstance().listActivityLog().get(0);
        assertEquals(ActivityType.SYSTEM, last.getType());
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void aVideoThatIsGoneDoesNotEndTheRun() throws Exception {
        AccountInfo youtube = addYouTube();
        AccountInfo twitter = addTwitter();
        server.edit(data -> {
            video(data, "vidA03").addProperty("deleted", true);
            data.getAsJsonObject("twitter").getAsJsonArray("users").get(0).getAsJsonObject().addProperty("followers_count", 444);
        });

        runJob();

        assertTrue(TubetterSQLiteOpenHelper.getInstance().getLastUpdateTime() > 0);
        assertEquals(444, TubetterSQLiteOpenHelper.getInstance().findProfileByAccountId(twitter.getRowId()).getFollowersCount());
    }

    @Test
    public void aRevokedTwitterTokenFailsThatAccountOnly() throws Exception {
        AccountInfo twitter = addTwitter();
        server.edit(data -> data.getAsJsonObject("issued").getAsJsonObject("twitterAccess").remove("1001-test"));

        runJob();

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
        runJob();
        TubetterServiceConnection connection = accounts().bindService();
        waitFor(() -> true);
        accounts().deleteAccount(connection, twitter);
        waitFor(() -> accounts().getAccounts(AccountType.TWITTER).isEmpty());
        server.edit(data -> video(data, "vidA01").addProperty("viewCount", 2500));

        runJob();

        List<PostHistory> history = TubetterSQLiteOpenHelper.getInstance().listPostHistory();
        assertEquals(1, history.size());
        assertEquals(notification.getRowId(), history.get(0).getPostAccountId());
        assertTrue(history.get(0).isSuccess());
    }

    @Test
    public void bootSchedulesTheJobOnlyWhenStartOnBootIsOn() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancelAll();
        SharedPreferencesUtil.getInstance().put("SERVICE_START_ON_BOOT", false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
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
        Notification running = shadowOf(manager).getNotification(1);
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(String.valueOf(running.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Tubetter is watching. Next update at "));
    }
}
