/*
 * Wraps the YouTube Data and YouTube Analytics client libraries for one account and converts their
 * responses into the app's ChannelInfo and VideoInfo objects. setAccount stores the account with
 * its saved token, refresh token and expiry, then builds the clients. Most fetch methods first
 * rebuild the Data client if it is missing, then attach the cached token to each request.
 * setAccessTokenToAccount copies that token state back onto an account. getToken dereferences the
 * account, so setAccount must run before it.
 */
package org.norrenex.muu.tubetter.util.apiwrapper;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtubeAnalytics.v2.YouTubeAnalytics;
import com.google.api.services.youtubeAnalytics.v2.model.QueryResponse;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.TubetterLogicalException;
import org.norrenex.muu.tubetter.constants.ExtraData;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;
import org.norrenex.muu.tubetter.util.Logger;
import org.json.JSONObject;

public class YouTubeLibraryApi implements YouTubeApi {
	private Context context;
	private YouTube youTube;
	private YouTubeAnalytics youTubeAnalytics;
	/**
	 * Access token passed through setOauthToken on every Data API request; it is set from the
	 * account, from getToken or from setAccessToken.
	 */
	private String token;
	/**
	 * Expiry read from the account's extra data; here it is only stored and written back, never
	 * checked.
	 */
	private long expires;
	/**
	 * Stays null until setAccount; createYouTube reads it to choose between an anonymous client
	 * and a credentialed one.
	 */
	private AccountInfo account;

	/**
	 * Leaves the account and both clients null, so the first fetch calls doOAuth2 and gets a
	 * client with no credential.
	 */
	public YouTubeLibraryApi (Context context) {
		this.context = context;
	}

	/**
	 * Builds the clients at once, because setAccount calls createYouTube.
	 */
	public YouTubeLibraryApi (Context context, AccountInfo account) {
		this (context);
		this.setAccount (account);
	}

	@Override
	public void setAccount (AccountInfo account) {
		this.account = account;
		// Runs after this.account is assigned, because createYouTube decides from that field
		// whether to attach a credential.
		this.createYouTube ();

		this.token = account.getToken ();
		this.refreshToken = account.getTokenSecret ();
		// If the expiry key is absent or unreadable, expires is 0, not the previous account's.
		try {
			this.expires = account.getExtraData ().getLong (ExtraData.TOKEN_EXPIRES);
		} catch (Exception e) {
			this.expires = 0;
		}
	}


	private void createYouTube () {
		HttpTransport transport = new NetHttpTransport ();
		JsonFactory jsonFactory = new AndroidJsonFactory ();
		// Scopes for the credential; the analytics scopes are not in this list, though
		// SCOPE_STRING has them.
		List<String> scopes = Arrays.asList (
			"https://www.googleapis.com/auth/youtube",
			"https://www.googleapis.com/auth/youtube.readonly",
			"https://www.googleapis.com/auth/youtubepartner-channel-audit",
			"https://www.googleapis.com/auth/userinfo.profile"
		);

		// With no account the request initializer adds nothing, so requests go out without a
		// credential, and the method returns before youTubeAnalytics is touched.
		if (account == null) {
			youTube = new YouTube.Builder (
				transport, jsonFactory, new HttpRequestInitializer () {
					@Override
					public void initialize (HttpRequest request) throws IOException {

					}
				}
			)
				.setApplicationName (context.getResources ().getString (R.string.app_name))
				.build ();
			return;
		}
		// setup credential
		GoogleAccountCredential credential =
			GoogleAccountCredential.usingOAuth2 (context, scopes);
		// The credential gets tokens for the account whose name the AccountInfo stores.
		credential.setSelectedAccountName (account.getAccount ());

		youTube =
			new YouTube.Builder (transport, jsonFactory, credential)
				.setApplicationName (context.getResources ().getString (R.string.app_name))
				.build ();
		// The analytics client is built only when the flag exists and is true. Otherwise
		// youTubeAnalytics is null, and getTopTenViewedVideoReport returns null.
		youTubeAnalytics = null;
		// getBoolean throws a JSONException if the value cannot be read as a boolean; the catch
		// then leaves youTubeAnalytics null.
		try {
			if (account.getExtraData ().has (ExtraData.AUTH_YT_ANALITICS) &&
			account.getExtraData ().getBoolean (ExtraData.AUTH_YT_ANALITICS)) {
				youTubeAnalytics =
					new YouTubeAnalytics.Builder (transport, jsonFactory, credential)
						.setApplicationName (context.getResources ().getString (R.string.app_name))
						.build ();
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Asks GoogleAuthUtil for a token covering the full SCOPE_STRING, including analytics, and
	 * caches it in token so later requests use it. This is a blocking network call, and
	 * GoogleAuthUtil rejects calls made on the main thread.
	 */
	public String getToken() throws Exception {
		this.token = GoogleAuthUtil.getToken(context, new Account(this.account.getAccount(), "com.google"), SCOPE_STRING);
		return this.token;
	}

	/**
	 * Throws ClassCastException if the value is not a String.
	 */
	public void setAccessToken (Object token) {
		this.token = (String) token;
	}

	@Override
	public String getAccountName () {
		// With no account name it falls back to the id of the first channel returned; any failure
		// is logged and "Unknown" is returned.
		if (account == null ||
			"".equals (account.getAccount ())) {
			try {
				List<ChannelInfo> channels = getChannels ();
				if (!channels.isEmpty ()) {
					return channels.get (0)
									.getId ();
				}
			} catch (Exception e) {
				Logger.put (e);
			}
			return "Unknown";

		}
		return account.getAccount ();
	}

	@Override
	public void setAccessTokenToAccount (AccountInfo account) {
		// Copies token, refreshToken and expires onto the given account. It also sets the
		// analytics flag to true, so a later setAccount with this account builds the analytics
		// client. A JSON failure skips only the extra-data part; the token fields are already set.
		account.setToken (token);
		account.setTokenSecret (refreshToken);

		try {
			JSONObject jsonObject = account.getExtraData ();
			jsonObject.put (ExtraData.TOKEN_EXPIRES, expires);
			jsonObject.put (ExtraData.AUTH_YT_ANALITICS, true);
			account.setExtraData (jsonObject);
		} catch (Exception e) {
			// ignore
		}
	}

	public void doOAuth2 () {
		createYouTube ();
	}

	/**
	 * Returns true as soon as one of the user's own channels reports isLinked; returns false when
	 * the response has no items or no linked channel.
	 */
	public boolean hasChannels () throws Exception {
		if (youTube == null) {
			doOAuth2 ();
		}
		YouTube.Channels.List channelsListByUsernameRequest =
			youTube.channels ().list ("id, contentDetails, snippet, status");
		channelsListByUsernameRequest.setMine (true)
										.setFields ("items(id,contentDetails,snippet/title,status)")
										.setOauthToken (token);
		ChannelListResponse response =
			channelsListByUsernameRequest.execute ();

		List<Channel> channels = response.getItems ();
		if (channels == null) {
			return false;
		}
		for (int i = 0; i < channels.size (); i++) {
			Channel channel = channels.get (i);
			if (channel.getStatus ().getIsLinked ()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<ChannelInfo> getChannels () throws Exception {
		List<ChannelInfo> channelInfos = new ArrayList<> ();

		try {
			if (youTube == null) {
				doOAuth2 ();
			}
			YouTube.Channels.List channelsListByUsernameRequest =
				youTube.channels ().list ("id, snippet, contentDetails, statistics, status");
			channelsListByUsernameRequest.setMine (true)
											.setFields ("items(id,snippet,contentDetails,statistics,status)")
											.setOauthToken (token);
			ChannelListResponse channelResult =
				channelsListByUsernameRequest.execute ();

			List<Channel> channels = channelResult.getItems ();
			if (channels == null) {
				return channelInfos;
			}
			for (int i = 0; i < channels.size (); i++) {
				Channel channel = channels.get (i);
				ChannelInfo channelInfo = new ChannelInfo ();
				channelInfo.setId (channel.getId ());
				channelInfo.setTitle (channel.getSnippet ().getTitle ());
				channelInfo.setDescription (channel.getSnippet ().getDescription ());
				channelInfo.setThumbnailUrl (
					channel.getSnippet ().getThumbnails ().getDefault ().getUrl ());
				// The uploads playlist id stored here is what getUploadedVideoIds later reads.
				channelInfo.setUploadPlaylistId (
					channel.getContentDetails ().getRelatedPlaylists ().getUploads ());
				channelInfo.setViewCount (channel.getStatistics ().getViewCount ().longValue ());
				channelInfo.setSubscriberCount (
					channel.getStatistics ().getSubscriberCount ().longValue ());
				channelInfo.setVideoCount (channel.getStatistics ().getVideoCount ().longValue ());
				channelInfo.setIsLinked (channel.getStatus ().getIsLinked ());
				channelInfos.add (channelInfo);
			}
		} catch (Exception e) {
			Logger.put (e);
			throw e;
		}
		return channelInfos;
	}

	@Override
	public List<String> getUploadedVideoIds (ChannelInfo channelInfo) throws Exception {
		List<String> videoIds = new ArrayList<String> ();

		try {
			if (youTube == null) {
				doOAuth2 ();
			}

			String playlistId = channelInfo.getUploadPlaylistId ();
			// This code uses the playlist ID and the playlistItems.list method -- the API's method
			// for retrieving playlist items -- to get the set of videos uploaded to the authenticated
			// user's YouTube channel.
			// Retrieve the playlist of the channel's uploaded videos.
			YouTube.PlaylistItems.List playlistItemRequest =
				youTube.playlistItems ().list ("contentDetails");
			playlistItemRequest.setOauthToken (token);
			playlistItemRequest.setPlaylistId (playlistId);
			playlistItemRequest.setFields (
				"items(contentDetails/videoId),nextPageToken,pageInfo");
			String nextToken = "";

			// Call the API one or more times to retrieve all items in the list. As long as the API
			// response returns a nextPageToken, there are still more items to retrieve.
			do {
				// The same request object is reused, and only its page token changes between
				// calls.
				playlistItemRequest.setPageToken (nextToken);
				PlaylistItemListResponse playlistItemResult =
					playlistItemRequest.execute ();

				List<PlaylistItem> playlistItems = playlistItemResult.getItems ();
				for (int i = 0; i < playlistItems.size (); i++) {
					PlaylistItem item = playlistItems.get (i);
					videoIds.add (item.getContentDetails ().getVideoId ());
				}
				// The loop ends once a response has no nextPageToken, that is when it returns
				// null.
				nextToken = playlistItemResult.getNextPageToken ();
			} while (nextToken != null);
		} catch (Exception e) {
			Logger.put (e);
			throw e;
		}
		return videoIds;
	}

	/**
	 * Fetches the videos for ids, which are passed straight to setId, and maps each to a
	 * VideoInfo, following pages like getUploadedVideoIds does. It does not build youTube itself,
	 * so callers must ensure it exists first.
	 */
	private List<VideoInfo> getUploadedVideosImpl (String ids) throws Exception {
		List<VideoInfo> videos = new ArrayList<VideoInfo> ();

		try {
			YouTube.Videos.List videoRequest =
				youTube.videos ().list ("id, snippet, statistics, status");
			videoRequest.setOauthToken (token);
			videoRequest.setId (ids);
			videoRequest.setFields (
				"items(id,snippet,statistics,status),nextPageToken, pageInfo");
			String nextToken = "";
			do {
				videoRequest.setPageToken (nextToken);
				VideoListResponse videoResult =
					videoRequest.execute ();

				List<Video> retVideos = videoResult.getItems ();
				for (int i = 0; i < retVideos.size (); i++) {
					Video video = retVideos.get (i);
					VideoInfo videoInfo = new VideoInfo ();
					videoInfo.setId (video.getId ());
					videoInfo.setChannelId (video.getSnippet ().getChannelId ());
					videoInfo.setPublishedAt (video.getSnippet ().getPublishedAt ());
					videoInfo.setTitle (video.getSnippet ().getTitle ());
					videoInfo.setDescription (video.getSnippet ().getDescription ());
					videoInfo.setThumbnailUrl (
						video.getSnippet ().getThumbnails ().getDefault ().getUrl ());
					videoInfo.setThumbnailWidth (
						video.getSnippet ().getThumbnails ().getDefault ().getWidth ());
					videoInfo.setThumbnailHeight (
						video.getSnippet ().getThumbnails ().getDefault ().getHeight ());
					videoInfo.setViewCount (video.getStatistics ().getViewCount ().longValue ());
					videoInfo.setLikeCount (video.getStatistics ().getLikeCount ().longValue ());
					// A video with comments off has no comment count.
					videoInfo.setCommentCount (video.getStatistics ().getCommentCount () == null ? 0 :
						video.getStatistics ().getCommentCount ().longValue ());
					videoInfo.setDislikeCount (
						video.getStatistics ().getDislikeCount ().longValue ());
					videoInfo.setFavoriteCount (
						video.getStatistics ().getFavoriteCount ().longValue ());
					// The share URL is built from the video id alone.
					videoInfo.setUrl ("https://youtu.be/" + video.getId ());
					videoInfo.setPrivacyStatus (video.getStatus ().getPrivacyStatus ());
					videos.add (videoInfo);
				}
				nextToken = videoResult.getNextPageToken ();
			} while (nextToken != null);
		} catch (Exception e) {
			Logger.put (e);
			throw e;
		}
		return videos;
	}

	@Override
	public VideoInfo getUploadedVideos (String id) throws Exception {
		if (youTube == null) {
			doOAuth2 ();
		}
		List<VideoInfo> videos = getUploadedVideosImpl (id);
		if (videos == null || videos.isEmpty ()) {
			return null;
		}
		return videos.get (0);
	}

	/**
	 * Returns null when no analytics client was built. Otherwise it maps each video id to a
	 * one-element array that holds its view count as a Long.
	 */
	@Override public HashMap<String, Object[]> getTopTenViewedVideoReport (String channelId, Date startDate, Date endDate)
		throws TubetterLogicalException, Exception {
		if (youTubeAnalytics == null) {
			return null;
		}

		HashMap<String, Object[]> videoViewCounts = new HashMap<> ();

		try {
			// Dates are formatted in the default time zone, so the day sent depends on the device
			// setting.
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");

			YouTubeAnalytics.Reports.Query query
				= youTubeAnalytics.reports ()
					.query ()
					.setMetrics ("views");
			// The report is filtered to one channel with the "channel==" prefix.
			query.setIds ("channel==" + channelId);
			query.set ("startDate", sdf.format (startDate));
			query.set ("endDate", sdf.format (endDate));
			query.setDimensions ("video");
			// Together with sort "-views", this keeps the ten most-viewed videos, in descending
			// order.
			query.setMaxResults (10);
			query.setSort ("-views");
			// The currency is set only when the default locale's language is Japanese.
			if(Locale.getDefault().getLanguage().equals("ja")){
				query.setCurrency("JPY");
			}
			QueryResponse response = query.execute ();
			List<List<Object>> rows = response.getRows ();
			if (rows != null) {
				// Column 0 holds the video dimension and column 1 the views metric; the cast
				// expects the library to have parsed that number as a BigDecimal.
				for (List<Object> row : rows) {
					videoViewCounts.put (
						(String) row.get (0)
						, new Object[] {
							Long.valueOf (((BigDecimal)row.get (1)).longValue ())
						}
					);
				}
			}
		} catch (Exception e) {
			Logger.put (e);
			throw e;
		}
		return videoViewCounts;
	}
	/**
	 * Loaded from the account's token secret and written back by setAccessTokenToAccount; no
	 * request here uses it.
	 */
	private String refreshToken;

	/**
	 * GoogleAuthUtil takes "oauth2:" followed by space-separated scopes to request one token for
	 * all of them; this string adds the two analytics scopes to the ones createYouTube uses.
	 */
	private static String SCOPE_STRING =
		"oauth2:"
			+ "https://www.googleapis.com/auth/youtube "
			+ "https://www.googleapis.com/auth/youtube.readonly "
			+ "https://www.googleapis.com/auth/youtubepartner-channel-audit "
			+ "https://www.googleapis.com/auth/userinfo.profile "
			+ "https://www.googleapis.com/auth/yt-analytics.readonly "
			+ "https://www.googleapis.com/auth/yt-analytics-monetary.readonly"
		;
}
