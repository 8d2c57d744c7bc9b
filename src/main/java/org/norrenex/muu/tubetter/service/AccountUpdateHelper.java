/*
 * Refreshes the stored data of one linked account by pulling it from the account's remote service
 * and writing it through TubetterSQLiteOpenHelper. update dispatches on the account type. The
 * YouTube path fetches the channel list, then for each channel its uploaded video ids, optional
 * analytics reports and each video, inserting or updating rows and deleting stored rows the
 * service no longer lists. The custom-content path does the same for one profile and its content
 * items, and the Twitter path refreshes only the profile. Network calls are retried with a fixed
 * pause up to a retry limit, and a run that gives up mostly records an UpdateHistory row and
 * returns false. Each database write runs in its own short transaction, so work done before a
 * failure stays committed.
 */
package org.norrenex.muu.tubetter.service;

import android.content.Context;

import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.TubetterLogicalException;
import org.norrenex.muu.tubetter.constants.ExtraData;
import org.norrenex.muu.tubetter.constants.MiscConstants;
import org.norrenex.muu.tubetter.constants.ThumbnailPath;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.CustomContent;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.data.UpdateHistory;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.norrenex.muu.tubetter.util.DownloadUtil;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.apiwrapper.ApiFactory;
import org.norrenex.muu.tubetter.util.apiwrapper.CustomContentProviderApi;
import org.norrenex.muu.tubetter.util.apiwrapper.TwitterApi;
import org.norrenex.muu.tubetter.util.apiwrapper.YouTubeApi;
import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * Keeps no fields; all state passes through the helper, context and account arguments of its
 * static methods.
 */
public class AccountUpdateHelper {
    /**
     * Returns true when the per-type routine finished, and false when it gave up or the type has
     * no branch here. Exceptions from the routines, including the auth errors the YouTube path
     * rethrows, reach the caller.
     */
    public static boolean update(TubetterSQLiteOpenHelper helper, Context context, AccountInfo account)
            throws Exception {
        switch (account.getType()) {
            case YOUTUBE:
                return updateYouTube(helper, context, account);
            case TWITTER:
                return updateTwitter(helper, context, account);
            case FACEBOOK:
                return updateFacebook(helper, context, account);
            case CUSTOM_CONTENT:
                return updateCustomContent(helper, context, account);
        }

        // Reached for any account type the switch does not list.
        return false;
    }

    private static boolean updateYouTube(TubetterSQLiteOpenHelper helper, Context context, AccountInfo account)
            throws Exception {
        // The factory builds the API object from the account, and the cast assumes it yields a
        // YouTubeApi for a YOUTUBE account.
        YouTubeApi api = (YouTubeApi) ApiFactory.createApi(context, account);

        // Without an API object nothing is written, not even a history row.
        if (api == null) {
            return false;
        }

        try {
            int retries = 0;

            List<ChannelInfo> channels = new ArrayList<ChannelInfo>();

            boolean isChannelsRequestSucceed = false;

            // Retry loop for the channel list. A timeout pauses and tries again, and a timeout
            // that pushes the count past UPDATE_TIMEOUT_RETRY_COUNT ends the run. With only
            // timeouts, the call is made at most limit + 1 times. Exceptions other than the two
            // caught here leave the loop at once.
            while (true) {
                if (isChannelsRequestSucceed) {
                    break;
                } else {
                    try {
                        channels = api.getChannels();
                        isChannelsRequestSucceed = true;
                    } catch (SocketTimeoutException e) {
                        retries++;

                        // Past the limit, a history row records the failure in its own transaction
                        // before false is returned; the pause applies only while attempts remain.
                        if (retries > MiscConstants.UPDATE_TIMEOUT_RETRY_COUNT) {
                            UpdateHistory historyData = new UpdateHistory();
                            historyData.setAccountId(account.getRowId());
                            historyData.setMessage(context.getString(R.string.failed_to_get_channel_info));

                            try {
                                helper.beginTransaction();
                                helper.insert(historyData);
                                helper.setTransactionSuccessful();
                            } finally {
                                helper.endTransaction();
                            }

                            return false;
                        } else {
                            try {
                                // An interrupt during the pause is swallowed, and the loop simply
                                // tries again.
                                Thread.sleep(MiscConstants.UPDATE_TIMEOUT_INTERVAL);
                            } catch (Exception ex) {
                            }
                        }
                    } catch (TubetterLogicalException ex) {
                        // Timeouts and logical errors share one counter. A logical error retries
                        // with no pause, after first saving the account row, so whatever the
                        // account object holds after the failed call is persisted. Past the limit
                        // the exception is rethrown to the caller rather than recorded in history.
                        retries++;

                        try {
                            helper.beginTransaction();
                            helper.update(account);
                            helper.setTransactionSuccessful();
                        } finally {
                            helper.endTransaction();
                        }

                        if (retries > MiscConstants.UPDATE_TIMEOUT_RETRY_COUNT) {
                            throw ex;
                        }
                    }
                }
            }

            // Totals across all channels for the final history message; failedVideos counts only
            // videos whose timeouts ran past the limit.
            int failedVideos = 0;
            int updatedVideos = 0;
            int insertedVideos = 0;
            int deletedVideos = 0;
            // Once due for one channel, analytics stay due for the account's later channels,
            // though the first one stamped today's date.
            boolean isGetAnalitics = false;

            for (ChannelInfo channel : channels) {
                // The lookup uses both the account row id and the remote channel id, so the same
                // remote channel under another account is a separate row.
                ChannelInfo registeredChannel = helper.findChannelByChannelId(account.getRowId(),
                        channel.getId());

                boolean isNew = true;

                // A new channel takes this account's row id; an existing one takes the stored row
                // id and account id, so the update targets that same row.
                if (registeredChannel == null) {
                    isNew = true;
                    channel.setAccountId(account.getRowId());
                } else {
                    isNew = false;

                    channel.setRowId(registeredChannel.getRowId());
                    channel.setAccountId(registeredChannel.getAccountId());
                }

                // A null or empty URL leaves the field as the service returned it. Otherwise the
                // image is saved under the app's files directory in a per-channel path, with the
                // channel id as the name argument, and downloadFile's return value replaces the
                // URL in the record that gets stored.
                if (channel.getThumbnailUrl() != null && !"".equals(channel.getThumbnailUrl())) {
                    channel.setThumbnailUrl(DownloadUtil.downloadFile(
                            ThumbnailPath.CombinePath(
                                    context.getFilesDir().getAbsolutePath(),
                                    ThumbnailPath.YOUTUBE,
                                    channel.getId(),
                                    ThumbnailPath.YOUTUBE_CHANNEL),
                            channel.getId(),
                            new URL(channel.getThumbnailUrl())));
                }

                // The channel row is committed before its videos are fetched, so it stays stored
                // even if the video id fetch later ends the run.
                try {
                    helper.beginTransaction();
                    if (isNew) {
                        helper.insert(channel);
                    } else {
                        helper.update(channel);
                    }
                    helper.setTransactionSuccessful();
                } finally {
                    helper.endTransaction();
                }

                List<String> videoIds = new ArrayList<String>();

                JSONObject extraData = account.getExtraData();

                // Analytics become due only when the extra data holds the analytics flag as true
                // and the stored analytics date is missing or differs from today.
                if (extraData.has(ExtraData.AUTH_YT_ANALITICS)
                        && extraData.getBoolean(ExtraData.AUTH_YT_ANALITICS)) {
                    if (!extraData.has(ExtraData.UPDATE_YOUTUBE_ANALITICS_DATE)) {
                        isGetAnalitics = true;
                    } else {
                        int date = extraData.getInt(ExtraData.UPDATE_YOUTUBE_ANALITICS_DATE);

                        Calendar c = Calendar.getInstance();
                        // Today as one integer, year*10000 + month*100 + day. Calendar months
                        // start at 0, hence the + 1, so day 5 of the first month gives a number
                        // ending in 0105.
                        int dt = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 +
                                c.get(Calendar.DAY_OF_MONTH);

                        if (date != dt) {
                            isGetAnalitics = true;
                        }
                    }
                }

                // Declared inside the channel loop, so one channel's reports never fill another
                // channel's videos.
                HashMap<String, Object[]> viewsDay = null;
                HashMap<String, Object[]> viewsWeek = null;
                HashMap<String, Object[]> viewsMonth = null;

                boolean isFetched = false;
                int fetchedRetries = 0;

                // Same retry rules as the channel loop with its own counter. A timeout past the
                // limit returns false, even though earlier channels and their videos are already
                // committed.
                while (!isFetched) {
                    try {
                        videoIds = api.getUploadedVideoIds(channel);

                        if (isGetAnalitics) {
                            // Fetch analytics data

                            Calendar start = Calendar.getInstance();
                            // One-day window: start and end are both the day three days before
                            // today.
                            start.add(Calendar.DAY_OF_MONTH, -3);

                            viewsDay = api.getTopTenViewedVideoReport(
                                    channel.getId(), start.getTime(), start.getTime());

                            // The week window runs from eight days back through yesterday, eight
                            // days inclusive. The month window below runs from 31 days back
                            // through yesterday, 31 days inclusive.
                            Calendar end = Calendar.getInstance();
                            end.add(Calendar.DAY_OF_MONTH, -1);
                            start = Calendar.getInstance();
                            start.add(Calendar.DAY_OF_MONTH, -8);
                            viewsWeek = api.getTopTenViewedVideoReport(
                                    channel.getId(), start.getTime(), end.getTime());

                            start = Calendar.getInstance();
                            start.add(Calendar.DAY_OF_MONTH, -31);
                            viewsMonth = api.getTopTenViewedVideoReport(
                                    channel.getId(), start.getTime(), end.getTime());

                            // The date is stamped and saved only after all three reports return,
                            // so a timeout in any of them leaves analytics due for the retry and
                            // for later runs.
                            extraData = account.getExtraData();
                            Calendar c = Calendar.getInstance();
                            int dt = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 +
                                    c.get(Calendar.DAY_OF_MONTH);
                            extraData.put(ExtraData.UPDATE_YOUTUBE_ANALITICS_DATE, dt);

                            account.setExtraData(extraData);

                            try {
                                helper.beginTransaction();
                                helper.update(account);
                                helper.setTransactionSuccessful();
                            } finally {
                                helper.endTransaction();
                            }
                        }

                        isFetched = true;
                    } catch (SocketTimeoutException e) {
                        fetchedRetries++;

                        if (fetchedRetries > MiscConstants.UPDATE_TIMEOUT_RETRY_COUNT) {
                            try {
                                helper.beginTransaction();
                                UpdateHistory historyData = new UpdateHistory();
                                historyData.setAccountId(account.getRowId());
                                historyData.setMessage(context.getString(R.string.failed_to_get_video_id));
                                helper.insert(historyData);
                                helper.setTransactionSuccessful();
                            } finally {
                                helper.endTransaction();
                            }

                            return false;
                        } else {
                            try {
                                Thread.sleep(MiscConstants.UPDATE_TIMEOUT_INTERVAL);
                            } catch (Exception ex) {
                            }
                        }
                    } catch (TubetterLogicalException ex) {
                        fetchedRetries++;

                        try {
                            helper.beginTransaction();
                            helper.update(account);
                            helper.setTransactionSuccessful();
                        } finally {
                            helper.endTransaction();
                        }

                        if (fetchedRetries > MiscConstants.UPDATE_TIMEOUT_RETRY_COUNT) {
                            throw ex;
                        }
                    }
                }

                // Each video gets a fresh counter. A timeout past the limit counts the video as
                // failed and moves on instead of ending the run, while a logical error past the
                // limit still aborts the whole update.
                for (String vId : videoIds) {
                    VideoInfo video = null;

                    isFetched = false;
                    fetchedRetries = 0;

                    while (!isFetched) {
                        try {
                            video = api.getUploadedVideos(vId);
                            if (video == null) {
                                // Skipped by the null check after this loop.
                                break;
                            }

                            // Report maps are keyed by video id, and the view count is read from
                            // index 0 of the value. A video absent from a report gets -1. A null
                            // map, as when analytics were not fetched, leaves the count as
                            // getUploadedVideos set it.
                            if (viewsDay != null) {
                                if (viewsDay.containsKey(video.getId())) {
                                    video.setDayViewCount(
                                            (Long) viewsDay.get(video.getId())[0]);
                                } else {
                                    video.setDayViewCount(-1L);
                                }
                            }

                            if (viewsWeek != null) {
                                if (viewsWeek.containsKey(video.getId())) {
                                    video.setWeekViewCount(
                                            (Long) viewsWeek.get(video.getId())[0]);
                                } else {
                                    video.setWeekViewCount(-1L);
                                }
                            }

                            if (viewsMonth != null) {
                                if (viewsMonth.containsKey(video.getId())) {
                                    video.setMonthViewCount(
                                            (Long) viewsMonth.get(video.getId())[0]);
                                } else {
                                    video.setMonthViewCount(-1L);
                                }
                            }

                            isFetched = true;
                        } catch (SocketTimeoutException e) {
                            fetchedRetries++;

                            if (fetchedRetries > MiscConstants.UPDATE_TIMEOUT_RETRY_COUNT) {
                                failedVideos++;
                                break;
                            }

                            try {
                                Thread.sleep(MiscConstants.UPDATE_TIMEOUT_INTERVAL);
                            } catch (Exception ex) {
                            }
                        } catch (TubetterLogicalException ex) {
                            fetchedRetries++;

                            try {
                                helper.beginTransaction();
                                helper.update(account);
                                helper.setTransactionSuccessful();
                            } finally {
                                helper.endTransaction();
                            }

                            if (fetchedRetries > MiscConstants.UPDATE_TIMEOUT_RETRY_COUNT) {
                                throw ex;
                            }
                        }
                    }

                    // Reached when getUploadedVideos returned null or when the video's timeouts
                    // ran past the limit.
                    if (video == null) {
                        continue;
                    }

                    VideoInfo registeredVideo = helper.findVideoByVideoId(account.getRowId(), video.getId());

                    // isNew is reused from the channel step and set again for each video.
                    isNew = true;

                    if (registeredVideo == null) {
                        isNew = true;
                        video.setAccountId(account.getRowId());
                    } else {
                        isNew = false;

                        video.setRowId(registeredVideo.getRowId());
                        video.setAccountId(registeredVideo.getAccountId());

                        // Without fresh analytics, the stored view counts and revenue figures are
                        // carried over, so the update keeps them. When analytics were fetched, the
                        // revenue fields are stored as the fetched video holds them.
                        if (!isGetAnalitics) {
                            video.setDayViewCount(registeredVideo.getDayViewCount());
                            video.setDayEstimateRevenue(registeredVideo.getDayEstimateRevenue());
                            video.setDayGrossRevenue(registeredVideo.getDayGrossRevenue());

                            video.setWeekViewCount(registeredVideo.getWeekViewCount());
                            video.setWeekEstimateRevenue(registeredVideo.getWeekEstimateRevenue());
                            video.setWeekGrossRevenue(registeredVideo.getWeekGrossRevenue());

                            video.setMonthViewCount(registeredVideo.getMonthViewCount());
                            video.setMonthEstimateRevenue(registeredVideo.getMonthEstimateRevenue());
                            video.setMonthGrossRevenue(registeredVideo.getMonthGrossRevenue());
                        }
                    }

                    // Video thumbnails go under the owning channel's directory in the video
                    // subfolder, with the video id as the name argument.
                    if (video.getThumbnailUrl() != null && !"".equals(video.getThumbnailUrl())) {
                        video.setThumbnailUrl(DownloadUtil.downloadFile(
                                ThumbnailPath.CombinePath(
                                        context.getFilesDir().getAbsolutePath(),
                                        ThumbnailPath.YOUTUBE,
                                        channel.getId(),
                                        ThumbnailPath.YOUTUBE_VIDEO),
                                video.getId(),
                                new URL(video.getThumbnailUrl())));
                    }

                    // Each video is committed on its own, so a later exception leaves earlier
                    // videos stored.
                    try {
                        helper.beginTransaction();
                        if (isNew) {
                            helper.insert(video);
                            insertedVideos++;
                        } else {
                            helper.update(video);
                            updatedVideos++;
                        }
                        helper.setTransactionSuccessful();
                    } finally {
                        helper.endTransaction();
                    }
                }

                // The stored id list is read after all of this channel's videos are written, and
                // the deletions then share one transaction per channel.
                List<String> registeredVideoIds = helper.listVideoIdsByAccountId(account.getRowId());
                try {
                    helper.beginTransaction();
                    for (String id : registeredVideoIds) {
                        // Deletion compares against the fetched id list, not against the videos
                        // that actually loaded, so a video whose fetch timed out keeps its stored
                        // row. The stored list covers the whole account, so only this channel's
                        // stored videos are compared with this channel's list.
                        VideoInfo stored = helper.findVideoByVideoId(account.getRowId(), id);
                        if (!videoIds.contains(id) && channel.getId().equals(stored.getChannelId())) {
                            helper.delete(stored);
                            deletedVideos++;
                        }
                    }
                    helper.setTransactionSuccessful();
                } finally {
                    helper.endTransaction();
                }
            }

            // Stale channel cleanup. Stored YouTube channels of other accounts are skipped, and
            // this account's channels whose id is missing from the fetched list are deleted. An
            // empty fetched list therefore deletes every stored channel of the account.
            List<ChannelInfo> registeredChannels = helper.listYouTubeChannel();

            try {
                helper.beginTransaction();
                for (ChannelInfo ch : registeredChannels) {
                    if (ch.getAccountId() != account.getRowId()) {
                        continue;
                    }

                    boolean isDeleting = true;

                    for (ChannelInfo c : channels) {
                        if (ch.getId().equals(c.getId())) {
                            isDeleting = false;
                            break;
                        }
                    }

                    if (isDeleting) {
                        helper.delete(ch);
                    }
                }
                helper.setTransactionSuccessful();
            } finally {
                helper.endTransaction();
            }

            // The format string receives updated, failed, inserted and deleted counts in that
            // argument order.
            UpdateHistory historyData = new UpdateHistory();
            historyData.setAccountId(account.getRowId());
            historyData.setMessage(context.getString(R.string.content_update_success, updatedVideos,
                    failedVideos, insertedVideos, deletedVideos));

            try {
                helper.beginTransaction();
                helper.insert(historyData);
                helper.setTransactionSuccessful();
            } finally {
                helper.endTransaction();
            }

            return true;
        } catch (UserRecoverableAuthException e) {
            Logger.put(e);
            throw e;
        } catch (UserRecoverableAuthIOException e) {
            Logger.put(e);
            throw e;
        }
    }

    private static boolean updateTwitter(TubetterSQLiteOpenHelper helper, Context context, AccountInfo account)
            throws Exception {
        // Only the stored profile is refreshed; no content rows are touched and no success history
        // row is written.
        TwitterApi api = (TwitterApi) ApiFactory.createApi(context, account);

        if (api == null) {
            return false;
        }

        boolean isSuccess = false;
        int retries = 0;

        ProfileInfo profile = null;

        // Only TwitterException is retried; any other exception from getProfile propagates to the
        // caller.
        while (!isSuccess) {
            try {
                profile = api.getProfile();
                isSuccess = true;
            } catch (TwitterException ex) {
                String msg = ex.getMessage();
                // Failures whose message contains "Read error" count toward the limit and pause;
                // any other (a revoked token's 401, say) fails the account at once.
                retries = msg.contains("Read error") ? retries + 1 : 4;

                // Past the limit, a history row is written and false returned; otherwise the loop
                // pauses and tries again.
                if (retries > MiscConstants.UPDATE_TIMEOUT_RETRY_COUNT) {
                    UpdateHistory historyData = new UpdateHistory();
                    historyData.setAccountId(account.getRowId());
                    historyData.setMessage(context.getString(R.string.failed_to_update_twitter));

                    try {
                        helper.beginTransaction();
                        helper.insert(historyData);
                        helper.setTransactionSuccessful();
                    } finally {
                        helper.endTransaction();
                    }

                    return false;
                } else {
                    try {
                        Thread.sleep(MiscConstants.UPDATE_TIMEOUT_INTERVAL);
                    } catch (Exception ex2) {
                    }
                }
            }
        }

        // A null profile, or no stored profile for the account, returns false without writing a
        // history row.
        if (profile == null) {
            return false;
        }

        ProfileInfo registeredProfile = helper.findProfileByAccountId(account.getRowId());

        if (registeredProfile == null) {
            return false;
        }

        // The fetched profile takes the stored row and account ids so the update overwrites the
        // existing row. Profiles are only updated here, never inserted.
        profile.setRowId(registeredProfile.getRowId());
        profile.setAccountId(registeredProfile.getAccountId());

        // The image goes in a directory keyed by the numeric profile id, with the screen name as
        // the name argument.
        if (profile.getProfileImageURL() != null && !"".equals(profile.getProfileImageURL())) {
            profile.setProfileImageURL(DownloadUtil.downloadFile(
                    ThumbnailPath.CombinePath(
                            context.getFilesDir().getAbsolutePath(),
                            ThumbnailPath.TWITTER,
                            String.valueOf(profile.getId()),
                            ThumbnailPath.TWITTER_PROFILE),
                    profile.getScreenName(),
                    new URL(profile.getProfileImageURL())));
        }

        // The download runs before this write, so an exception thrown by it leaves the stored
        // profile unchanged.
        try {
            helper.beginTransaction();
            helper.update(profile);
            helper.setTransactionSuccessful();
        } finally {
            helper.endTransaction();
        }

        return true;
    }

    private static boolean updateCustomContent(TubetterSQLiteOpenHelper helper, Context context, AccountInfo account)
            throws Exception {
        // Updates the profile first, then syncs the content list the way the YouTube path syncs
        // videos, with no channel level and no analytics.
        CustomContentProviderApi api = (CustomContentProviderApi) ApiFactory.createApi(context, account);

        if (api == null) {
            return false;
        }

        boolean isSuccess = false;
        int retries = 0;

        ProfileInfo profile = null;

        // Any IOException, timeouts included, counts toward the limit, with a pause between
        // attempts.
        while (!isSuccess) {
            try {
                profile = api.getProfile();
                isSuccess = true;
            } catch (IOException ex) {
                retries++;

                if (retries > MiscConstants.UPDATE_TIMEOUT_RETRY_COUNT) {
                    UpdateHistory historyData = new UpdateHistory();
                    historyData.setAccountId(account.getRowId());
                    historyData.setMessage(context.getString(R.string.failed_to_get_content_id));

                    try {
                        helper.beginTransaction();
                        helper.insert(historyData);
                        helper.setTransactionSuccessful();
                    } finally {
                        helper.endTransaction();
                    }

                    return false;
                } else {
                    try {
                        Thread.sleep(MiscConstants.UPDATE_TIMEOUT_INTERVAL);
                    } catch (Exception ex2) {
                    }
                }
            }
        }

        // Same early exits as the Twitter path, also without a history row.
        if (profile == null) {
            return false;
        }

        ProfileInfo registeredProfile = helper.findProfileByAccountId(account.getRowId());

        if (registeredProfile == null) {
            return false;
        }

        profile.setRowId(registeredProfile.getRowId());
        profile.setAccountId(registeredProfile.getAccountId());

        if (profile.getProfileImageURL() != null && !"".equals(profile.getProfileImageURL())) {
            profile.setProfileImageURL(DownloadUtil.downloadFile(
                    ThumbnailPath.CombinePath(
                            context.getFilesDir().getAbsolutePath(),
                            ThumbnailPath.CUSTOM_CONTENT,
                            String.valueOf(profile.getId()),
                            ThumbnailPath.CUSTOM_CONTENT_PROFILE),
                    profile.getScreenName(),
                    new URL(profile.getProfileImageURL())));
        }

        // The profile is committed before content ids are fetched, so it survives a later failure
        // in this method.
        try {
            helper.beginTransaction();
            helper.update(profile);
            helper.setTransactionSuccessful();
        } finally {
            helper.endTransaction();
        }

        List<String> contentIds = new ArrayList<String>();

        // Both are reset so the content id fetch gets its own full set of attempts.
        retries = 0;
        isSuccess = false;

        while (!isSuccess) {
            try {
                contentIds = api.getContentIds();
                isSuccess = true;
            } catch (IOException ex) {
                retries++;

                if (retries > MiscConstants.UPDATE_TIMEOUT_RETRY_COUNT) {
                    try {
                        helper.beginTransaction();
                        UpdateHistory historyData = new UpdateHistory();
                        historyData.setAccountId(account.getRowId());
                        historyData.setMessage(context.getString(R.string.failed_to_get_content_id));
                        helper.insert(historyData);
                        helper.setTransactionSuccessful();
                    } finally {
                        helper.endTransaction();
                    }

                    return false;
                } else {
                    try {
                        Thread.sleep(MiscConstants.UPDATE_TIMEOUT_INTERVAL);
                    } catch (Exception ex2) {
                    }
                }
            }
        }

        int failedContents = 0;
        int updatedContents = 0;
        int insertedContents = 0;
        int deletedContents = 0;

        for (String cId : contentIds) {
            boolean isContent = false;
            int fetchedRetries = 0;

            CustomContent content = null;

            // Only SocketTimeoutException is retried per item. Any other exception from
            // getContent, including other IOExceptions, leaves the method at once, after earlier
            // items were committed.
            while (!isContent) {
                try {
                    content = api.getContent(cId);
                    isContent = true;
                } catch (SocketTimeoutException e) {
                    fetchedRetries++;

                    if (fetchedRetries > MiscConstants.UPDATE_TIMEOUT_RETRY_COUNT) {
                        failedContents++;
                        break;
                    }

                    try {
                        Thread.sleep(MiscConstants.UPDATE_TIMEOUT_INTERVAL);
                    } catch (Exception ex) {
                    }
                }
            }

            // Skips items that timed out past the limit or that the API returned as null.
            if (content == null) {
                continue;
            }

            // Match by account and content id, with the same insert-or-update rules as channels
            // and videos.
            CustomContent registeredContent = helper.findContentByContentId(account.getRowId(), content.getId());

            boolean isNew = true;

            if (registeredContent == null) {
                isNew = true;
                content.setAccountId(account.getRowId());
            } else {
                isNew = false;

                content.setRowId(registeredContent.getRowId());
                content.setAccountId(registeredContent.getAccountId());
            }

            // Content thumbnails share one directory with no per-profile level, with the content
            // id as the name argument.
            if (content.getThumbnailUrl() != null && !"".equals(content.getThumbnailUrl())) {
                content.setThumbnailUrl(DownloadUtil.downloadFile(
                        ThumbnailPath.CombinePath(
                                context.getFilesDir().getAbsolutePath(),
                                ThumbnailPath.CUSTOM_CONTENT,
                                ThumbnailPath.CUSTOM_CONTENT_CONTENT),
                        content.getId(),
                        new URL(content.getThumbnailUrl())));
            }

            try {
                helper.beginTransaction();
                if (isNew) {
                    helper.insert(content);
                    insertedContents++;
                } else {
                    helper.update(content);
                    updatedContents++;
                }
                helper.setTransactionSuccessful();
            } finally {
                helper.endTransaction();
            }
        }

        // Stored items whose id is not in the fetched list are deleted. Because the comparison
        // uses the id list, items that failed to load keep their rows. There is no channel filter
        // here, so all of the account's stored content is compared with the one list.
        List<String> registeredContentIds = helper.listContentIdsByAccountId(account.getRowId());
        try {
            helper.beginTransaction();
            for (String id : registeredContentIds) {
                if (!contentIds.contains(id)) {
                    helper.delete(helper.findContentByContentId(account.getRowId(), id));
                    deletedContents++;
                }
            }
            helper.setTransactionSuccessful();
        } finally {
            helper.endTransaction();
        }

        // Reuses the YouTube success format string with the counts in the same order.
        UpdateHistory historyData = new UpdateHistory();
        historyData.setAccountId(account.getRowId());
        historyData.setMessage(context.getString(R.string.content_update_success, updatedContents,
                failedContents, insertedContents, deletedContents));

        try {
            helper.beginTransaction();
            helper.insert(historyData);
            helper.setTransactionSuccessful();
        } finally {
            helper.endTransaction();
        }

        return true;
    }

    /**
     * Returns true without contacting any service or touching the database.
     */
    private static boolean updateFacebook(TubetterSQLiteOpenHelper helper, Context context, AccountInfo account)
            throws Exception {
        return true;
    }
}
