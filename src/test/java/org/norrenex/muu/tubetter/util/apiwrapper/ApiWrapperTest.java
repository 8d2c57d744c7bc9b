/*
 * Three tests sign in through the app's YouTube and Twitter API wrappers and then check what the
 * wrappers return against the server data held in `server`. The sign-ins differ: a Google web flow
 * whose code is copied from the approval page, a Google account added to the device's
 * AccountManager, and a Twitter flow started from an activity and followed by intercepting the
 * browser intent. Between calls, tests change the server data with server.edit to set up a case,
 * such as a new view count, expired access tokens or recent daily views. The next wrapper call
 * must then reflect that change.
 */
package org.norrenex.muu.tubetter.util.apiwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.norrenex.muu.tubetter.ServerTest;
import org.norrenex.muu.tubetter.StandIn;
import org.norrenex.muu.tubetter.TubetterLogicalException;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.ExtraData;
import org.norrenex.muu.tubetter.constants.TargetType;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's own API wrappers against the stand-in server. */
public class ApiWrapperTest extends ServerTest {
    @Test
    public void webCodeSignInListsChannelsPagesVideosAndRefreshesAnExpiredToken() throws Exception {
        YouTubeWebApi api = new YouTubeWebApi(RuntimeEnvironment.getApplication());
        String approve = StandIn.followLink(api.getRequestUrl(), "alice@example.com");
        // The approval page shows the authorization code inside a code element with id "code", and
        // group 1 of this pattern captures it for the exchange below.
        Matcher code = Pattern.compile("<code id=\"code\">([^<]+)</code>").matcher(StandIn.get(approve));
        assertTrue(code.find());
        AccountInfo account = new AccountInfo(AccountType.YOUTUBE, "brand account 1");
        api.setAccount(account);
        api.getAccessToken(code.group(1));

        List<ChannelInfo> channels = api.getChannels();
        assertEquals(2, channels.size());
        assertEquals("Alice's Kitchen", channels.get(0).getTitle());
        // Seven ids are more than the five that GoogleService puts on one playlistItems page, so
        // the next count only comes out right if every page is read.
        assertEquals(7, channels.get(0).getVideoCount());
        List<String> ids = api.getUploadedVideoIds(channels.get(0));
        assertEquals(7, ids.size());

        // The view count is edited before the fetch, so the asserted 98765 can only come from a
        // fresh request.
        server.edit(data -> video(data, "vidA01").addProperty("viewCount", 98765));
        VideoInfo video = api.getUploadedVideos("vidA01");
        assertEquals(98765, video.getViewCount());
        assertEquals("https://youtu.be/vidA01", video.getUrl());

        // Setting every issued access token's expiry to 0 ms makes GoogleService.user treat each
        // one as expired, because it compares expires against the current time.
        server.edit(data -> {
            for (String token : data.getAsJsonObject("issued").getAsJsonObject("googleAccess").keySet()) {
                data.getAsJsonObject("issued").getAsJsonObject("googleAccess").getAsJsonObject(token).addProperty("expires", 0);
            }
        });
        try {
            api.getChannels();
            fail("an expired token is refused");
        } catch (TubetterLogicalException refreshed) {
            // The wrapper refreshed the token; the next call goes through.
        }
        // The same two channels prove that the new token still maps to the same user.
        assertEquals(2, api.getChannels().size());
    }

    @Test
    public void deviceAccountReadsChannelsAndAnalytics() throws Exception {
        AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        // The shadow AccountManager gets a "com.google" account with the same name as the
        // AccountInfo, so the library wrapper can find it on the device.
        shadowOf(manager).addAccount(new Account("alice@example.com", "com.google"));
        AccountInfo account = new AccountInfo(AccountType.YOUTUBE, "alice@example.com");
        account.setExtraData(new org.json.JSONObject().put(ExtraData.AUTH_YT_ANALITICS, true));
        YouTubeLibraryApi api = new YouTubeLibraryApi(RuntimeEnvironment.getApplication(), account);
        // GoogleService accepts a token made of "gms." and an email with no issued record, so no
        // consent page is needed here.
        api.getToken();

        List<ChannelInfo> channels = api.getChannels();
        assertEquals("UCalice-kitchen", channels.get(0).getId());
        assertEquals(7, api.getUploadedVideoIds(channels.get(0)).size());
        assertEquals(40, api.getUploadedVideos("vidA01").getLikeCount());

        // A day is 24 × 3600 × 1000 = 86,400,000 ms; the L suffix keeps the products below in long
        // arithmetic.
        long day = 24L * 3600 * 1000;
        server.edit(data -> {
            JsonObject views = new JsonObject();
            // Views are keyed by yyyy-MM-dd date: 12 views two days ago fall inside the 7-day
            // window asked for below, and 500 views forty days ago fall outside it, so only 12 is
            // summed.
            views.addProperty(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 2 * day)), 12);
            views.addProperty(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 40 * day)), 500);
            video(data, "vidA02").add("dailyViews", views);
        });
        HashMap<String, Object[]> report = api.getTopTenViewedVideoReport("UCalice-kitchen",
                new Date(System.currentTimeMillis() - 7 * day), new Date());
        // The first array element is the view total. Comparing it with 12L requires a Long, since
        // a boxed Integer 12 would not equal it.
        assertEquals(12L, report.get("vidA02")[0]);
    }

    @Test
    public void twitterSignsInAndPostsWithTheFooter() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TwitterApi api = new TwitterApi();
        api.requestTokenByBrawser(activity);
        Intent browser = null;
        // Runs queued main-looper work every 50 ms for up to 10 seconds, until the wrapper has
        // started the browser intent.
        for (long end = System.currentTimeMillis() + 10000; browser == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            browser = shadowOf(activity).getNextStartedActivity();
        }
        // Approves the link in the intent as the test's Twitter user and fetches the page that
        // link leads to, whose body is the callback URI for getAccessToken.
        String callback = StandIn.get(StandIn.followLink(browser.getDataString(), "@alice_cooks"));
        api.getAccessToken(Uri.parse(callback));

        ProfileInfo profile = api.getProfile();
        assertEquals("alice_cooks", profile.getScreenName());
        assertEquals(310, profile.getFollowersCount());

        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            longText.append('x');
        }
        // The text is 300 characters and the footer " #Tubetter 3.0.0" is 16, so fitting 280 with
        // the footer kept leaves 264 characters of text.
        String posted = api.post(new PostApi.PostObject(longText.toString(), " #Tubetter 3.0.0", TargetType.VIDEO, null));
        assertEquals(280, posted.length());
        assertTrue(posted.endsWith(" #Tubetter 3.0.0"));
        // Reads the server data back to check that the last status of the first Twitter user is
        // exactly the posted text.
        JsonObject alice = server.read().getAsJsonObject("twitter").getAsJsonArray("users").get(0).getAsJsonObject();
        JsonArray statuses = alice.getAsJsonArray("statuses");
        assertEquals(posted, statuses.get(statuses.size() - 1).getAsJsonObject().get("text").getAsString());
        assertEquals(1205, api.getProfile().getStatusesCount());
    }
}
