/*
 * Helpers fall into three groups: reading or editing the server's JSON data, driving the app's
 * models through a bound service connection, and inspecting what the app stored or showed. Each
 * service helper binds a connection, sends one request, waits until the model reflects the change,
 * and only then unbinds, so the binding stays open while the service works. Tests usually add
 * accounts, call runJob so the app fetches the data, and then add triggers on the stored videos.
 */
package org.norrenex.muu.tubetter;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.constants.ConditionMap;
import org.norrenex.muu.tubetter.constants.ExtraData;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TriggerModel;
import org.norrenex.muu.tubetter.model.TubetterServiceConnection;
import org.norrenex.muu.tubetter.service.TubetterJobService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
/**
 * Base of the tests that need the stand-in server: one server for the test class, its data put
 * back before each test, and the steps the app takes to get there (adding accounts and triggers
 * through the service, running the update job as the system does).
 */
public abstract class ServerTest extends AppTest {
    /**
     * Milliseconds in a day, 86,400,000. Because it is a long, daysAgo * DAY is computed in long
     * arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Shared by every test in the class. Tests may edit the server's data, and resetServer
     * restores it before the next test.
     */
    protected static StandIn server;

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

    /**
     * For example, day(3) formats the moment 259,200,000 ms ago as yyyy-MM-dd in the default time
     * zone.
     */
    protected static String day(int daysAgo) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - daysAgo * DAY));
    }

    protected static JsonObject video(JsonObject data, String id) {
        // Searches only the first Google user's channels. An unknown id throws an AssertionError
        // naming it, so a mistyped id fails the test.
        for (JsonElement channel : data.getAsJsonObject("google").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("channels")) {
            for (JsonElement video : channel.getAsJsonObject().getAsJsonArray("videos")) {
                if (video.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return video.getAsJsonObject();
                }
            }
        }
        throw new AssertionError(id);
    }

    protected static AccountModel accounts() {
        return (AccountModel) ModelLocator.getInstance().getModel("ACCOUNT_MODEL");
    }

    /** Adds an account through the service, as the sign-in screens do. */
    protected static AccountInfo addAccount(AccountInfo info) throws Exception {
        TubetterServiceConnection connection = accounts().bindService();
        waitFor(() -> true);
        accounts().addAccount(connection, info);
        // Waits only until some account of this type exists, and then returns the first one. The
        // result is the new account only if none of that type was there before.
        waitFor(() -> !accounts().getAccounts(info.getType()).isEmpty());
        accounts().unbindService(connection);
        return accounts().getAccounts(info.getType()).get(0);
    }

    /** Deletes an account through the service, as the account screen does. */
    protected static void deleteAccount(AccountInfo account) throws Exception {
        TubetterServiceConnection connection = accounts().bindService();
        waitFor(() -> true);
        accounts().deleteAccount(connection, account);
        // Done once the model no longer finds the account's row id.
        waitFor(() -> accounts().getAccount(account.getRowId()) == null);
        accounts().unbindService(connection);
    }

    protected static AccountInfo addYouTube() throws Exception {
        // Registers the Google account with the shadow AccountManager so the app can find it on
        // the device.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("alice@example.com", "com.google"));
        AccountInfo info = new AccountInfo(AccountType.YOUTUBE, "alice@example.com", "gms.alice@example.com", null);
        info.setExtraData(new JSONObject().put(ExtraData.AUTH_YT_ANALITICS, true));
        return addAccount(info);
    }

    /** A Twitter account whose access token the server has issued to user 1001. */
    protected static AccountInfo addTwitter() throws Exception {
        // Records an issued access token keyed "1001-test" with secret "test-secret" for user
        // 1001, creating the twitterAccess map if it is absent. The account added below uses that
        // same token and secret.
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
    protected static void runJob() throws Exception {
        // Sets the stored last update time to 0 before every run, so each run starts from the same
        // value whatever earlier runs left.
        TubetterSQLiteOpenHelper.getInstance().setLastUpdateTime(0);
        TubetterJobService job = Robolectric.buildService(TubetterJobService.class).create().get();
        // The job gets null parameters. Completion is detected through the shadow's finished flag.
        job.onStartJob(null);
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    /**
     * Returns null when the account has no stored video with that id.
     */
    protected static VideoInfo storedVideo(AccountInfo account, String id) {
        for (VideoInfo video : TubetterSQLiteOpenHelper.getInstance().findVideoByAccount(account)) {
            if (video.getId().equals(id)) {
                return video;
            }
        }
        return null;
    }

    protected static TriggerInfo addTrigger(Condition condition, long step, AccountInfo youtube, VideoInfo video, AccountInfo... destinations) throws Exception {
        TriggerInfo trigger = new TriggerInfo();
        // The given step is set as the trigger's specified number on a new TriggerInfo.
        trigger.setSpecifiedNumber(step);
        return addTrigger(condition, trigger, youtube, video, destinations);
    }

    /** Adds a trigger through the service, as the trigger screen does. */
    protected static TriggerInfo addTrigger(Condition condition, TriggerInfo trigger, AccountInfo youtube, VideoInfo video, AccountInfo... destinations) throws Exception {
        trigger.setCondition(condition);
        TargetContent content = new TargetContent();
        content.setAccount(youtube);
        // One target content holds the single video, keyed by its row id and mapped to its title.
        content.getTarget().put(video.getRowId(), video.getTitle());
        trigger.getContentList().add(content);
        for (AccountInfo account : destinations) {
            PostDestination destination = new PostDestination();
            destination.setAccount(account);
            // Each destination gets the condition's default post message from ConditionMap.
            destination.setPostMessage(RuntimeEnvironment.getApplication().getString(ConditionMap.CONDITION_POST_MESSAGE.get(condition.getValue())));
            trigger.getDestinationList().add(destination);
        }
        TriggerModel triggers = (TriggerModel) ModelLocator.getInstance().getModel("TRIGGER_MODEL");
        int before = triggers.getTriggers().size();
        TubetterServiceConnection connection = triggers.bindService();
        waitFor(() -> true);
        triggers.addTrigger(connection, trigger);
        // Done once the model holds more triggers than before. The last one is returned, so the
        // new trigger must be appended at the end.
        waitFor(() -> triggers.getTriggers().size() > before);
        triggers.unbindService(connection);
        return triggers.getTriggers().get(triggers.getTriggers().size() - 1);
    }

    protected static JsonArray statuses() throws Exception {
        // Statuses of the server's first Twitter user, that is, what the app has posted.
        return server.read().getAsJsonObject("twitter").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("statuses");
    }

    protected static List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence big = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            // Takes the big text when present, otherwise the plain text. String.valueOf turns a
            // missing text into "null".
            texts.add(String.valueOf(big != null ? big : notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }
}
