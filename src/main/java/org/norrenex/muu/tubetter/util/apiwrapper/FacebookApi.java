/*
 * Holds Facebook OAuth state loaded from an account: a token, a second value kept in the
 * token-secret slot, and an expiry. setAccessTokenToAccount writes this state back. The
 * constructor and setAccount load the same three fields, so an instance reflects whichever account
 * it was given last. getAccessToken checks the callback URI and pulls the code out of its query
 * before calling the Graph token endpoint. post trims a message to the Facebook length limit.
 */
package org.norrenex.muu.tubetter.util.apiwrapper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.ExtraData;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.db.SecretMaster;
import org.norrenex.muu.tubetter.util.Logger;
import org.json.JSONObject;

/**
 * Facebook用APIラッパー
 */
public class FacebookApi implements PostApi, WebOAuthApi {
	
	/**アプリに設定する権限*/
	private static String PERMISSIONS = "public_profile,email,user_friends";
	
	/**token*/
	private String token;
	
	/**machineId*/
	private String machineId;
	
	/**token有効時間*/
	private long expires;
	
	/**アカウント情報*/
	private AccountInfo account;
	
	/**
	 * コンストラクタ
	 */
	public FacebookApi() {
	}
	
	/**
	 * コンストラクタ<br>
	 * 認証情報つき
	 * @param account
	 */
	public FacebookApi(AccountInfo account) {
		this();
		this.account = account;
		token = account.getToken();
		machineId = account.getTokenSecret();
		try {
			// A missing or non-numeric expiry leaves expires at its previous value, which is 0 for
			// a new instance.
			expires = account.getExtraData().getLong(ExtraData.TOKEN_EXPIRES);
		} catch (Exception ignore) {}
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#setAccount(org.norrenex.muu.tubetter.data.AccountInfo)
	 */
	@Override
	public void setAccount(AccountInfo account) {
		this.account = account;
		// account must be non-null; otherwise getToken throws NullPointerException.
		token = account.getToken();
		machineId = account.getTokenSecret();
		try {
			expires = account.getExtraData().getLong(ExtraData.TOKEN_EXPIRES);
		} catch (Exception ignore) {}
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.WebOAuthApi#requestTokenByBrawser(android.app.Activity)
	 */
	@Override
	public void requestTokenByBrawser(Activity activity) throws Exception {
		try {
			// 認証用URLが未設定のため、例外はログに出力される
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(null)));
		} catch (Exception e) {
			Logger.put(e);
		}
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.WebOAuthApi#getAccessToken(android.net.Uri)
	 */
	@Override
	public void getAccessToken(Uri uri) throws Exception {
		// URIs that are null or not for the Facebook callback are ignored without error.
		if (uri == null || !uri.toString().startsWith(SecretMaster.FACEBOOK_CALLBACK_URL)) return;
		BufferedReader reader = null;
		try {
			String query = uri.getQuery();
			// The query must begin with the literal {"code":" (9 characters). For a query of
			// {"code":"abc"}, the two substring calls leave abc.
			if (!query.startsWith("{\"code\":\"")) throw new Exception("Login Failed");
			query = query.substring(9);
			if (query.endsWith("\"}")) query = query.substring(0, query.length() - 2);
			String clientId = SecretMaster.FACEBOOK_API_KEY;
			// Only the redirect URI is URL-encoded; the code is inserted exactly as extracted.
			String callbackUrl = URLEncoder.encode(SecretMaster.FACEBOOK_CALLBACK_URL, "UTF-8");
			URL url = new URL("https://graph.facebook.com/oauth/access_token"
					+ "?code=" + query
					+ "&client_id=" + clientId
					+ "&redirect_uri=" + callbackUrl);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String json = "";
			String tmp;
			while ((tmp = reader.readLine()) != null) {
				json += tmp;
			}
		} catch (Exception e) {
			// Errors are logged and then rethrown, so callers still see the failure.
			Logger.put(e);
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.WebOAuthApi#getProfile()
	 */
	@Override
	public ProfileInfo getProfile() throws Exception {
		ProfileInfo info = new ProfileInfo();
		return info;
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#setAccessTokenToAccount(org.norrenex.muu.tubetter.data.AccountInfo)
	 */
	@Override
	public void setAccessTokenToAccount(AccountInfo account) {
		// These writes mirror the constructor's reads, so the token, the token-secret value and
		// the expiry round-trip through the account.
		account.setToken(token);
		account.setTokenSecret(machineId);
		// If reading or updating extra data throws, the token fields are still set but the expiry
		// is not stored.
		try {
			JSONObject extraData = account.getExtraData();
			// expires holds the absolute time read from the account.
			extraData.put(ExtraData.TOKEN_EXPIRES, expires);
			account.setExtraData(extraData);
		} catch (Exception ignore) {}
	}
	
	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.PostApi#post(org.norrenex.muu.tubetter.util.apiwrapper.PostApi.PostObject)
	 */
	@Override
	public String post(PostObject post) throws Exception {
		// A null post or an empty msg returns "" at once.
		if (post == null || "".equals(post.msg)) return "";
		
		// The limit comes from the shared per-type map; unboxing throws NullPointerException if
		// the map has no Facebook entry.
		int maxLength = AccountTypeMap.MAX_MESSAGE_MAP.get(AccountType.FACEBOOK);
		
		String msg = post.msg + post.footer;
		// Only msg is cut, so the footer is kept. With a limit of 100, a 90-character msg and a
		// 20-character footer, the first 80 msg characters plus the footer make exactly 100. A
		// footer longer than the limit makes the end index negative, and substring throws.
		if (msg.length() > maxLength) {
			msg = post.msg.substring(0, maxLength - post.footer.length()) + post.footer;
		}
		
		return msg;
	}

	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#getAccountName()
	 */
	@Override
	public String getAccountName() throws Exception {
		return null;
	}
}
