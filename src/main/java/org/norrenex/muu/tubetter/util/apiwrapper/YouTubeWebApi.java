/*
 * Wraps the Google OAuth2 authorization-code flow and the YouTube Data and Analytics REST
 * endpoints for one account. The fields token, refreshToken and expires hold the credential state.
 * setAccount loads that state from an AccountInfo, and getAccessToken or refreshAccessToken
 * replace it and write it back through setAccessTokenToAccount. Each data method puts the access
 * token into a query URL, fetches it through getJSONFromServer and maps the JSON into ChannelInfo,
 * VideoInfo or a map. On a 401, getJSONFromServer refreshes the token and throws
 * TubetterLogicalException so the caller can run the request again. Tokens must therefore be
 * present, from setAccount or getAccessToken, before any data call.
 */
package org.norrenex.muu.tubetter.util.apiwrapper;

import android.content.Context;

import com.google.api.client.util.DateTime;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.norrenex.muu.tubetter.TubetterLogicalException;
import org.norrenex.muu.tubetter.constants.AccountAuthType;
import org.norrenex.muu.tubetter.constants.ExtraData;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;
import org.norrenex.muu.tubetter.db.SecretMaster;
import org.norrenex.muu.tubetter.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class YouTubeWebApi implements WebCodeAuthApi, YouTubeApi {

    /**
     * Absolute expiry time of the access token in epoch milliseconds, computed as now + expires_in
     * * 1000; for example, expires_in 3600 gives now + 3,600,000. It stays 0 until it is set.
     */
    private long expires;
	private String token;
	/**
	 * Refresh token; it is stored in the account's token-secret slot.
	 */
	private String refreshToken;
	private AccountInfo account;
	private Context context;
	/**
	 * Space-separated scope list, sent as the scope parameter of the authorization URL.
	 */
	private static String SCOPE_STRING = "https://www.googleapis.com/auth/youtube "	//READ WRITE
			+ "https://www.googleapis.com/auth/youtube.readonly "	
			+ "https://www.googleapis.com/auth/youtubepartner-channel-audit "		//Linked Channel
			+ "https://www.googleapis.com/auth/userinfo.profile "
			+ "https://www.googleapis.com/auth/yt-analytics.readonly "				//Read analytics data
			+ "https://www.googleapis.com/auth/yt-analytics-monetary.readonly";
			
	/**
	 * Leaves account and tokens unset; getAccessToken still works but then only fills the fields
	 * and persists nothing.
	 */
	public YouTubeWebApi(Context context){
		this.context = context;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param account
	 */
	public YouTubeWebApi(Context context, AccountInfo account) {
		// Reuses the single-argument constructor, then loads the token state from the account.
		this(context);
		setAccount(account);
	}
	
	/**
	 * Set account date to the member.
	 * 
	 * @param account 
	 */
	@Override
	public void setAccount(AccountInfo account){
		this.account = account;
		// account must be non-null, since its getters are called directly.
		token = account.getToken();
		refreshToken = account.getTokenSecret();
		// If the extra data or its expiry key is missing, the exception is swallowed and expires
		// keeps its previous value.
		try{
			expires = account.getExtraData().getLong(ExtraData.TOKEN_EXPIRES);
		}catch(Exception e){}
	}
	
	
	@Override
	public String getAccountName() {

		// With no stored account name, a live channel lookup is made and the first channel id is
		// used. An empty list or any failure yields "Unknown".
		if (account == null || "".equals(account.getAccount())) {
			try {
				List<ChannelInfo> channelInfoList = getChannels();

				if (!channelInfoList.isEmpty()) {
					return channelInfoList.get(0).getId();
				}
			} catch (Exception e) {
				Logger.put(e);
			}
			return "Unknown";
		} else {
			return account.getAccount();
		}
	}
	
	
	/* (non-Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.WebCodeAuthApi#getRequestUrl()
	 */
	@Override
	public String getRequestUrl() throws Exception {
		// The out-of-band redirect makes Google show the code to the user, who passes it to
		// getAccessToken. access_type=offline asks Google to also issue a refresh token.
		return "https://accounts.google.com/o/oauth2/auth?"
				+ "client_id=" + SecretMaster.YOUTUBE_CLIENT_ID
				+ "&redirect_uri=urn:ietf:wg:oauth:2.0:oob"
				+ "&scope=" + SCOPE_STRING
				+ "&response_type=code" 
				+ "&access_type=offline";
	}

	
	/* (non-Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.WebCodeAuthApi#getAccessToken(java.lang.String)
	 */
	@Override
	public String getAccessToken(String tokenKey) throws Exception {
		// Form body that exchanges the authorization code for tokens at the token endpoint.
		String param = "code=" + tokenKey
				+ "&client_id=" + SecretMaster.YOUTUBE_CLIENT_ID
				+ "&client_secret=" + SecretMaster.YOUTUBE_CLIENT_SECRET
				+ "&grant_type=authorization_code"
				+ "&redirect_uri=urn:ietf:wg:oauth:2.0:oob";
		
		HttpURLConnection con = null;
		BufferedReader reader = null;
		DataOutputStream wr = null;

		try {
			URL url = new URL("https://accounts.google.com/o/oauth2/token");

			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			// Fixed-length streaming requires exactly this many bytes to be written to the body.
			con.setFixedLengthStreamingMode(param.getBytes().length);
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			con.connect();

			// Send post request
			wr = new DataOutputStream(con.getOutputStream());
			wr.write(param.getBytes("UTF-8"));
			wr.flush();
			wr.close();

			// An error status surfaces here as FileNotFoundException, and the response body is
			// then only on the error stream, which is logged line by line before the exchange
			// fails.
			try {
				reader = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
			} catch (FileNotFoundException e) {
				reader = new BufferedReader(new InputStreamReader(
						con.getErrorStream()));
				String tmp;
				while ((tmp = reader.readLine()) != null) {
					Logger.put(tmp);
				}
				throw e;
			}

			String line = "";
			String tmp;
			while ((tmp = reader.readLine()) != null) {
				line += tmp;
			}

			JSONObject json = new JSONObject(line);
			// The response must contain refresh_token; if it is absent, getString throws and the
			// fields keep their remaining values.
			token = json.getString("access_token");
			refreshToken = json.getString("refresh_token");
			long expiresIn = json.getLong("expires_in");
			
			expires = System.currentTimeMillis() + (expiresIn * 1000);
			
			// The new tokens are persisted only when an account is attached; otherwise they live
			// only in the fields.
			if(account != null){
				setAccessTokenToAccount(account);
			}
			
			return token;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
	
	public void refreshAccessToken() throws Exception{
		// The refresh token is read from the attached account, not from the refreshToken field, so
		// an account must be set and must hold a non-empty token secret.
		if(account.getTokenSecret() == null || "".equals(account.getTokenSecret())){
			throw new Exception("Can not refresh access token.");
		}
		
		String param = "client_id=" + SecretMaster.YOUTUBE_CLIENT_ID
				+ "&client_secret=" + SecretMaster.YOUTUBE_CLIENT_SECRET
				+ "&grant_type=refresh_token"
				+ "&refresh_token=" + account.getTokenSecret();
		
		HttpURLConnection con = null;
		BufferedReader reader = null;
		DataOutputStream wr = null;

		try {
			URL url = new URL("https://accounts.google.com/o/oauth2/token");

			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setFixedLengthStreamingMode(param.getBytes().length);
			con.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			con.connect();

			// Send post request
			wr = new DataOutputStream(con.getOutputStream());
			wr.write(param.getBytes("UTF-8"));
			wr.flush();
			wr.close();

			try {
				reader = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
			} catch (FileNotFoundException e) {
				String tmp;
				reader = new BufferedReader(new InputStreamReader(
						con.getErrorStream()));
				while ((tmp = reader.readLine()) != null) {
					Logger.put(tmp);
				}
				// The error body is logged, and a generic exception is thrown in place of the
				// FileNotFoundException.
				throw new Exception("Can not refresh access token.");
			}

			String line = "";
			String tmp;
			while ((tmp = reader.readLine()) != null) {
				line += tmp;
			}

			JSONObject json = new JSONObject(line);
			// Only the access token and its lifetime are read here. refreshToken keeps its current
			// value and is written back unchanged by setAccessTokenToAccount.
			token = json.getString("access_token");
			long expiresIn = json.getLong("expires_in");
			
			expires = System.currentTimeMillis() + (expiresIn * 1000);
			
			if(account != null){
				setAccessTokenToAccount(account);
				// Stamps the account as updated at the time of the refresh.
				account.setLastUpdate(System.currentTimeMillis());
			}
			
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.WebCodeAuthApi#setAccessTokenToAccount(org.norrenex.muu.tubetter.data.AccountInfo)
	 */
	@Override
	public void setAccessTokenToAccount(AccountInfo account){
		// Copies the in-memory token state to the account. It also marks the auth type as web-code
		// and flags analytics access in the extra data. Any JSON error there is swallowed, leaving
		// the extra data partly updated.
		account.setToken(token);
		account.setTokenSecret(refreshToken);
		
		try{
			JSONObject extraData = account.getExtraData();
			extraData.put(ExtraData.TOKEN_EXPIRES, expires);
			extraData.put(ExtraData.AUTH_TYPE, AccountAuthType.WEB_CODE.getValue());
			extraData.put(ExtraData.AUTH_YT_ANALITICS, true);
			account.setExtraData(extraData);
		}catch(Exception e){}
	}
	
	
	/**
	 * Check whether any linked channel exists.
	 * 
	 * @return result
	 * @throws Exception 
	 */
	public boolean hasChannels() throws Exception{
		// Returns true as soon as any channel reports status.isLinked; it returns false for an
		// empty or null list.
		List<ChannelInfo> list = getChannels();
		if(list == null) return false;
		
		for(int i = 0; i < list.size(); i++){
			ChannelInfo channel = list.get(i);
			if(channel.isLinked()){
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * Get JSONObject from server
	 * 
	 * @param url
	 * @return json
	 * @throws Exception
	 */
	private JSONObject getJSONFromServer(String url) throws TubetterLogicalException, Exception{
		HttpURLConnection con = null;
		BufferedReader reader = null;
		
		try {
		    // Only GET is used. The access token travels inside the URL, so callers embed it when
		    // they build the URL.
		    con = (HttpURLConnection) (new URL(url)).openConnection();
			con.setRequestMethod("GET");
		    con.setDoInput(true);
		    con.connect();
		    
		    try{
		    	reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
		    }catch(FileNotFoundException e){
		    	// The status code is logged before deciding whether to refresh.
		    	Logger.put(String.valueOf(con.getResponseCode()));
		    	if(con.getResponseCode() == 401){
		    		//refresh token
		    		refreshAccessToken();
		    		throw new TubetterLogicalException("Access token expire is over. But success to refresh access token ");
		    	}
		    	throw e;
		    }
		    
		    // Only 200 is read as success; any other status that reaches here, such as 204,
		    // becomes a generic "Http error".
		    if(con.getResponseCode() == 200){
		    	StringBuilder builder = new StringBuilder();
		    	String tmp;
		    	
		    	while((tmp = reader.readLine()) != null){
		    		builder.append(tmp);
		    	}
		    	
		    	return new JSONObject(builder.toString());
		    }else{
		    	throw new Exception("Http error.");
		    }

		   	
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {}
			}
		}
		
		
	}
	
	
	/**
	 * Implementation of getChannels(....);
	 * 
	 * @return List<ChannelInfo>
	 * @throws org.norrenex.muu.tubetter.TubetterLogicalException
	 * @throws Exception
	 */
	@Override
	public List<ChannelInfo> getChannels() throws TubetterLogicalException, Exception{
		// mine=true limits the result to channels of the authorized user.
		String part = "id,contentDetails,snippet,statistics,status";
		
		String url = "https://www.googleapis.com/youtube/v3/channels"
				+ "?part=" + part
				+ "&access_token=" + token
				+ "&mine=true";
		
		try{
			JSONObject json = getJSONFromServer(url);
			List<ChannelInfo> list = new ArrayList<ChannelInfo>();
			
			// Each field is read with a strict getter. One missing field in any item aborts the
			// whole list with a JSONException, which is logged and rethrown.
			JSONArray items = json.getJSONArray("items");
			for(int i = 0; i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				ChannelInfo info = new ChannelInfo();
				
				info.setId(item.getString("id"));
				
				JSONObject snippet = item.getJSONObject("snippet");
				info.setTitle(snippet.getString("title"));
				info.setDescription(snippet.getString("description"));
				
				String thumbnailUrl = snippet.getJSONObject("thumbnails")
						.getJSONObject("default").getString("url");
				info.setThumbnailUrl(thumbnailUrl);
				
				String uploadPlaylistId = item.getJSONObject("contentDetails")
						.getJSONObject("relatedPlaylists").getString("uploads");
				info.setUploadPlaylistId(uploadPlaylistId);
				
				JSONObject statistics = item.getJSONObject("statistics");
				info.setViewCount(statistics.getLong("viewCount"));
				info.setSubscriberCount(statistics.getLong("subscriberCount"));
				info.setVideoCount(statistics.getLong("videoCount"));
				
				info.setIsLinked(item.getJSONObject("status").getBoolean("isLinked"));
				
				list.add(info);
			}
			
			return list;
		}catch(TubetterLogicalException e){
			throw e;
		}catch(Exception e){
			Logger.put(e);
			throw e;
		}
		
	}

	

	@Override
	public List<String> getUploadedVideoIds(ChannelInfo channelInfo)
			throws TubetterLogicalException, Exception {
		
		List<String> videoIds = new ArrayList<String>();
		String part = "contentDetails";
		
		// The uploads playlist id comes from a ChannelInfo filled by getChannels.
		String urlBase = "https://www.googleapis.com/youtube/v3/playlistItems"
				+ "?part=" + part
				+ "&playlistId=" + channelInfo.getUploadPlaylistId()
				+ "&access_token=" + token;
		
		String urlString;
		String nextPageToken = null;
		
		try{
			// Pagination: the first request has no pageToken. Each response's nextPageToken is
			// appended to urlBase for the next request until a response has none, and video ids
			// accumulate in the order the pages arrive.
			do{
				JSONObject json;
				if(nextPageToken == null || "".equals(nextPageToken)){
					urlString = urlBase;
				}else{
					urlString = urlBase + "&pageToken=" + nextPageToken;
				}
				
				json = getJSONFromServer(urlString);
				
				JSONArray items = json.getJSONArray("items");
				
				for(int i = 0; i < items.length(); i++){
					JSONObject item = items.getJSONObject(i);
					
					String videoId = item.getJSONObject("contentDetails")
							.getString("videoId");
					
					videoIds.add(videoId);
				}
				
				if(json.has("nextPageToken")){
					nextPageToken = json.getString("nextPageToken");
				}else{
					nextPageToken = null;
				}
				
			}while(nextPageToken != null);
			
			return videoIds;
		}catch(TubetterLogicalException e){
			// A TubetterLogicalException during any page discards the pages already collected, so
			// the caller restarts from the first page.
			throw e;
		}catch(Exception e){
			Logger.put(e);
			throw e;
		}
		
	}
	
	
	/**
	 * Implementation of getUploedVideos(.....);
	 * 
	 * @param videoId
	 * @return List<VideoInfo>
	 * @throws org.norrenex.muu.tubetter.TubetterLogicalException
	 * @throws Exception
	 */
	private List<VideoInfo> getUploadedVideosImpl(String videoId) throws TubetterLogicalException, Exception{
		// Fetches full details for the given id. It follows nextPageToken the same way as the
		// playlist loop and returns one VideoInfo per returned item.
		String part = "id,snippet,statistics,status";
		
		List<VideoInfo> list = new ArrayList<VideoInfo>();
		
		String urlBase = "https://www.googleapis.com/youtube/v3/videos"
				+ "?part=" + part
				+ "&id=" + videoId
				+ "&access_token=" + token;
		
		String urlString;
		String nextPageToken = null;
		
		try{
			do{
				JSONObject json;
				if(nextPageToken == null || "".equals(nextPageToken)){
					urlString = urlBase;
				}else{
					urlString = urlBase + "&pageToken=" + nextPageToken;
				}
				json = getJSONFromServer(urlString);
				
				JSONArray items = json.getJSONArray("items");
				
				for(int i = 0; i < items.length(); i++){
					JSONObject item = items.getJSONObject(i);
					VideoInfo info = new VideoInfo();
					
					info.setId(item.getString("id"));
					
					JSONObject snippet = item.getJSONObject("snippet");
					info.setChannelId(snippet.getString("channelId"));
					// publishedAt is an RFC 3339 timestamp, parsed with the Google client DateTime
					// parser.
					info.setPublishedAt(DateTime.parseRfc3339(snippet.getString("publishedAt")));
					info.setTitle(snippet.getString("title"));
					info.setDescription(snippet.getString("description"));
					
					// Only the default-size thumbnail is kept, with its width and height.
					JSONObject thumbnail = snippet.getJSONObject("thumbnails").getJSONObject("default");
					info.setThumbnailUrl(thumbnail.getString("url"));
					info.setThumbnailWidth(thumbnail.getInt("width"));
					info.setThumbnailHeight(thumbnail.getInt("height"));
					
					// Every statistics counter is read with getLong, so an item missing any
					// counter fails the whole call.
					JSONObject statistics = item.getJSONObject("statistics");
					info.setViewCount(statistics.getLong("viewCount"));
					info.setLikeCount(statistics.getLong("likeCount"));
					info.setCommentCount(statistics.getLong("commentCount"));
					info.setDislikeCount(statistics.getLong("dislikeCount"));
					info.setFavoriteCount(statistics.getLong("favoriteCount"));
					
					// Builds the short share link from the video id.
					info.setUrl("https://youtu.be/" + item.getString("id"));
					
					info.setPrivacyStatus(item.getJSONObject("status").getString("privacyStatus"));
					
					list.add(info);
				}
				
				if(json.has("nextPageToken")){
					nextPageToken = json.getString("nextPageToken");
				}else{
					nextPageToken = null;
				}
				
				
			}while(nextPageToken != null);
			
			return list;
		} catch(TubetterLogicalException e){
			throw e;
		} catch(Exception e){
			Logger.put(e);
			throw e;
		}
		
	}
	
	
	@Override
	public VideoInfo getUploadedVideos(String videoId)
			throws TubetterLogicalException, Exception {
		// Returns the first matched video, or null when the id matched nothing.
		List<VideoInfo> videoInfoList = getUploadedVideosImpl(videoId);
		
		if(videoInfoList != null && !videoInfoList.isEmpty()){
			return videoInfoList.get(0);
		}
		
		return null;
	}


	/**
	 * get view count in case of period.
	 */
	@Override
	public HashMap<String, Object[]> getTopTenViewedVideoReport(String channelId, Date since, Date until) throws TubetterLogicalException, Exception{
		HashMap<String, Object[]>  result = new HashMap<String, Object[]>();
		
		// Dates are formatted date-only in the default time zone, as the Analytics startDate and
		// endDate parameters expect.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String urlBase = "https://youtubeanalytics.googleapis.com/v2/reports"
				+ "?metrics=views"
				+ "&ids=channel==" + channelId
				+ "&startDate=" + sdf.format(since)
				+ "&endDate=" + sdf.format(until)
				+ "&dimensions=video"
				+ "&maxResults=10"
				+ "&sort=-views"
				+ "&";
		
		// currency=JPY is added only when the device language is Japanese. The trailing "&" on
		// urlBase lets access_token follow in either case.
		if(Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage())){
			urlBase += "currency=JPY&";
		}
		
		urlBase += "access_token=" + token;
		
		try{
			JSONObject json = getJSONFromServer(urlBase);
			// A response without rows means no data for the period, and an empty map is returned.
			if(json.has("rows")){
				JSONArray rows = json.getJSONArray("rows");
				
				for(int i = 0; i < rows.length(); i++){
					JSONArray row = rows.getJSONArray(i);
					
					// Each row lists the dimension and then the metric, so column 0 is the video
					// id and column 1 is the view count. The HashMap does not keep the -views sort
					// order of the rows.
					String videoId = row.getString(0);
					long viewCount = row.getLong(1);
					// The count is wrapped in a one-element array, giving, for example, "abc"
					// mapped to [1523].
					result.put(videoId, new Object[]{viewCount});
				}
			}
			return result;
		}catch(TubetterLogicalException e){
			// The refresh signal is rethrown unlogged, so the caller can rebuild the URL with the
			// new token and retry.
			throw e;
		}catch(Exception e){
			Logger.put(e);
			throw e;
		}
	}



}
