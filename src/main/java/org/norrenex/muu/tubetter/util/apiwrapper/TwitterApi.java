/*
 * Wraps twitter4j for the app's OAuth sign-in, profile lookup and status posting. The no-arg
 * constructor sets the app's consumer key, and the account constructor or setAccount then attaches
 * a stored access token. For a new sign-in, requestTokenByBrawser stores a request token and opens
 * the authorization page. When the callback URI comes back, getAccessToken on the same instance
 * exchanges the verifier for an access token. setAccessTokenToAccount then copies that token into
 * an account.
 */
package org.norrenex.muu.tubetter.util.apiwrapper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.MiscConstants;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.db.SecretMaster;
import org.norrenex.muu.tubetter.util.Logger;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter用APIラッパー
 */
public class TwitterApi implements PostApi, WebOAuthApi {

	/**コールバックURI*/
	public static final String CALLBACK_URI = "org.norrenex.muu.tubetter://twittercallback";

	/**ベリファイクエリ*/
	private static final String VERIFIER = "oauth_verifier";
	
	/**TwitterApi*/
	private Twitter twitter;
	
	/**アクセストークン*/
	private AccessToken token;
	
	/**リクエストトークン*/
	private RequestToken requestToken;
	
	/**アカウント情報*/
	private AccountInfo account;
	
	/**
	 * コンストラクタ
	 */
	public TwitterApi() {
		// Each instance builds its own Twitter client, so tokens set on one instance do not affect
		// another.
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(SecretMaster.TWITTER_API_KEY, SecretMaster.TWITTER_API_SECRET);
	}
	
	/**
	 * コンストラクタ<br>
	 * 認証情報つき
	 * @param accountInfo
	 */
	public TwitterApi(AccountInfo accountInfo) {
		this();
		token = new AccessToken(accountInfo.getToken(), accountInfo.getTokenSecret());
		twitter.setOAuthAccessToken(token);
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#setAccount(org.norrenex.muu.tubetter.data.AccountInfo)
	 */
	@Override
	public void setAccount(AccountInfo account) {
		this.account = account;
		token = new AccessToken(account.getToken(), account.getTokenSecret());
		twitter.setOAuthAccessToken(token);
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.WebOAuthApi#requestTokenByBrawser(android.app.Activity)
	 */
	@Override
	public void requestTokenByBrawser(final Activity activity) throws Exception {
		// Fetching the request token is a network call, which Android does not allow on the main
		// thread, so it runs on a new thread. The method returns before requestToken is set, and
		// errors are only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URI);
					String url = requestToken.getAuthenticationURL();
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
				} catch (Exception e) {
					Logger.put(e);
				}
			}
		}).start();
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.WebOAuthApi#getAccessToken(android.net.Uri)
	 */
	@Override
	public void getAccessToken(Uri uri) throws Exception {
		// The call returns silently, leaving token unchanged, if this instance has no request
		// token, if the URI is foreign, or if there is no verifier.
		if (requestToken == null) return;
		if (uri == null || !uri.toString().startsWith(CALLBACK_URI)) return;
		String oauthVerifier = uri.getQueryParameter(VERIFIER);
		if (oauthVerifier == null || oauthVerifier.length() == 0) return;
		try {
			// The exchange needs both the stored request token and the verifier; the new token
			// replaces the client's credentials at once.
			token = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
			twitter.setOAuthAccessToken(token);
		} catch (TwitterException e) {
			Logger.put(e);
			throw e;
		}
		
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.WebOAuthApi#getProfile()
	 */
	@Override
	public ProfileInfo getProfile() throws Exception {
		ProfileInfo info = new ProfileInfo();
		try {
			// verifyCredentials is a network call that uses the current access token; failures are
			// logged and rethrown.
			User user = twitter.verifyCredentials();
			info.setId(String.valueOf(user.getId()));
			info.setName(user.getName());
			info.setScreenName(user.getScreenName());
			info.setLocation(user.getLocation());
			info.setDescription(user.getDescription());
			info.setProfileImageURL(user.getProfileImageURL());
			info.setUrl(user.getURL());
			info.setFollowersCount(user.getFollowersCount());
			info.setFriendsCount(user.getFriendsCount());
			info.setStatusesCount(user.getStatusesCount());
			return info;
		} catch (TwitterException e) {
			Logger.put(e);
			throw e;
		}
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#setAccessTokenToAccount(org.norrenex.muu.tubetter.data.AccountInfo)
	 */
	@Override
	public void setAccessTokenToAccount(AccountInfo account) {
		// token must already be set by the account constructor, setAccount or a completed
		// getAccessToken; otherwise this throws NullPointerException.
		account.setToken(token.getToken());
		account.setTokenSecret(token.getTokenSecret());
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#getAccountName()
	 */
	@Override
	public String getAccountName() throws Exception {
		// Each call fetches the full profile over the network just to read the screen name.
		return getProfile().getScreenName();
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.PostApi#post(org.norrenex.muu.tubetter.util.apiwrapper.PostApi.PostObject)
	 */
	@Override
	public String post(PostObject post) throws Exception {
		if (post == null || "".equals(post.msg)) return "";
		
		int maxLength = AccountTypeMap.MAX_MESSAGE_MAP.get(AccountType.TWITTER);
		// The limit switches to the Japanese constant when the device language is Japanese, Korean
		// or Chinese. getLanguage returns codes such as "ja", which match
		// Locale.JAPANESE.toString().
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		if (lang.equals(Locale.JAPANESE.toString()) || lang.equals(Locale.KOREAN.toString()) || lang.equals(Locale.CHINESE.toString())) {
			maxLength = MiscConstants.TWITTER_MESSAGE_MAX_JP;
		}
		String msg = post.msg + post.footer;
		// Trimming cuts only msg, so the footer is kept. With a limit of 140, a 150-character msg
		// and a 20-character footer, msg is cut to 120 characters and the total is 140.
		if (msg.length() > maxLength) {
			msg = post.msg.substring(0, maxLength - post.footer.length()) + post.footer;
		}
		// The returned text is exactly what was sent, after any trimming.
		twitter.updateStatus(msg);
		return msg;
	}
}
