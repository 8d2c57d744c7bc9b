/*
 * Caches the channels, videos, profiles and custom contents read from the content resolver,
 * indexed by account row ID so screens can fetch what belongs to one account. reload rebuilds
 * every cache and then notifies CONTENT_RLD. setVideoSortColumn rebuilds only the video caches and
 * sends the same event. The chosen video sort column is kept in shared preferences and read back
 * in initialize, which also supplies the context reload reads with. Lookups for an unknown account
 * return an empty list or null.
 */
package org.norrenex.muu.tubetter.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.CustomContent;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;
import org.norrenex.muu.tubetter.db.ContentResolverHelper;
import org.norrenex.muu.tubetter.db.VideoDao;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;

public class ContentModel extends Observable implements Model {
    public static final int CONTENT_RLD = 4;

    /**
     * Maps an account row ID to that account's channels, in the order the resolver returned them.
     */
    private HashMap<Long, List<ChannelInfo>> channelMap = new HashMap<>();

    private HashMap<Long, List<VideoInfo>> videoMap = new HashMap<>();
    /**
     * Maps a video row ID to its video for getVideo; filled together with videoMap.
     */
    private HashMap<Long, VideoInfo> videos = new HashMap<>();

    /**
     * Holds one profile per account. If the resolver returns two for the same account, the later
     * one wins.
     */
    private HashMap<Long, ProfileInfo> profileMap = new HashMap<>();

    private HashMap<Long, List<CustomContent>> customContentMap = new HashMap<>();
    private HashMap<Long, CustomContent> customContents = new HashMap<>();

    private Context context;
    private boolean initialized = false;

    private String videoSortColumn = null;

    @Override
    public void initialize(Context context) {
        this.context = context;

        videoSortColumn = SharedPreferencesUtil.getInstance()
                .getString(SharedPreferencesUtil.VIDEO_SORT_COLUMN, VideoDao.COLUMN_PUBLISHEDAT);

        reload();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void reload() {
        // The maps are cleared and refilled with new lists, so lists handed out before a reload
        // keep their old contents.
        channelMap.clear();
        List<ChannelInfo> channelInfos = ContentResolverHelper.getChannels(context);
        for (ChannelInfo channelInfo : channelInfos) {
            // Groups by account ID. For example, channels with account IDs 1, 2, 1 give key 1 two
            // entries and key 2 one.
            if (! channelMap.containsKey(channelInfo.getAccountId())) {
                channelMap.put(channelInfo.getAccountId(), new ArrayList<ChannelInfo>());
            }
            channelMap.get(channelInfo.getAccountId()).add(channelInfo);
        }

        reloadVideos();

        profileMap.clear();
        List<ProfileInfo> profileInfos = ContentResolverHelper.getProfiles(context);
        if (profileInfos != null) {
            for (ProfileInfo profileInfo : profileInfos) {
                profileMap.put(profileInfo.getAccountId(), profileInfo);
            }
        }

        customContentMap.clear();
        customContents.clear();
        List<CustomContent> customContentList = ContentResolverHelper.getCustomContents(context);
        if (customContentList != null) {
            for (CustomContent customContent : customContentList) {
                if (! customContentMap.containsKey(customContent.getAccountId())) {
                    customContentMap.put(customContent.getAccountId(), new ArrayList<CustomContent>());
                }
                customContentMap.get(customContent.getAccountId()).add(customContent);
                customContents.put(customContent.getRowId(), customContent);
            }
        }

        initialized = true;
        setChanged();
        notifyObservers(new ModelEvent(CONTENT_RLD, true));
    }

    private void reloadVideos() {
        videoMap.clear();
        videos.clear();
        // The resolver orders videos by videoSortColumn, and each account's list keeps that order.
        List<VideoInfo> videoInfos = ContentResolverHelper.getVideos(context, videoSortColumn);
        if (videoInfos != null) {
            for (VideoInfo videoInfo : videoInfos) {
                if (!videoMap.containsKey(videoInfo.getAccountId())) {
                    videoMap.put(videoInfo.getAccountId(), new ArrayList<VideoInfo>());
                }
                videoMap.get(videoInfo.getAccountId()).add(videoInfo);
                videos.put(videoInfo.getRowId(), videoInfo);
            }
        }
    }

    public void setVideoSortColumn(String sortColumn) {
        // Null falls back to the published-at column. An unchanged column returns early, with no
        // reload and no notification.
        if (sortColumn == null) { sortColumn = VideoDao.COLUMN_PUBLISHEDAT; }
        if (sortColumn.equals(videoSortColumn)) { return; }

        videoSortColumn = sortColumn;
        // Saved before reloading, so initialize reads the choice back on the next start.
        SharedPreferencesUtil.getInstance().put(SharedPreferencesUtil.VIDEO_SORT_COLUMN, videoSortColumn);

        // Only the video caches are rebuilt; channels, profiles and custom contents are left as
        // they are.
        reloadVideos();

        setChanged();
        notifyObservers(new ModelEvent(CONTENT_RLD, true));
    }

    public List<ChannelInfo> getChannels(AccountInfo accountInfo) {
        if (! channelMap.containsKey(accountInfo.getRowId())) { return new ArrayList<>(); }

        // Returns the model's own list, not a copy. An account with no channels gets a new empty
        // list.
        return channelMap.get(accountInfo.getRowId());
    }

    public List<VideoInfo> getVideos(AccountInfo accountInfo) {
        if (! videoMap.containsKey(accountInfo.getRowId())) { return new ArrayList<>(); }
        return videoMap.get(accountInfo.getRowId());
    }

    public List<CustomContent> getCustomContents(AccountInfo accountInfo) {
        if (! customContentMap.containsKey(accountInfo.getRowId())) { return new ArrayList<>(); }

        return customContentMap.get(accountInfo.getRowId());
    }

    public VideoInfo getVideo(long rowId) {
        if (! videos.containsKey(rowId)) { return null; }

        return videos.get(rowId);
    }

    public ProfileInfo getProfile(AccountInfo accountInfo) {
        if (! profileMap.containsKey(accountInfo.getRowId())) { return null; }

        return profileMap.get(accountInfo.getRowId());
    }

    static class ReplyHandler extends Handler {
        private Context context;
        private ContentModel model;

        public ReplyHandler(Context context, ContentModel model) {
            this.context = context;
            this.model = model;
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
