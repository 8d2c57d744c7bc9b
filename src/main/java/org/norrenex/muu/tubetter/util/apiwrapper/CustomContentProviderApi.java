/*
 * Reads a profile, a list of content ids and single content items as JSON over HTTP GET from a
 * base URL stored as the account name. Each public read builds a relative path and passes it to
 * getResponceJson, which fetches it through createConnection; the text is then parsed with
 * org.json into the app's data objects. The account field is the only shared state: it supplies
 * the base URL, the row id stamped on each result, and the SSL option in its extra data.
 */
package org.norrenex.muu.tubetter.util.apiwrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.norrenex.muu.tubetter.constants.ExtraData;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.CustomContent;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.util.DownloadUtil;
import org.norrenex.muu.tubetter.util.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * カスタムコンテンツ用APIラッパー
 */
public class CustomContentProviderApi implements Api {
	
	/**
	 * アカウント情報
	 */
	private AccountInfo account;
	
	/**
	 * コンストラクター
	 */
	public CustomContentProviderApi(AccountInfo account) {
		this.account = account;
	}

	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#setAccount(org.norrenex.muu.tubetter.data.AccountInfo)
	 */
	@Override
	public void setAccount(AccountInfo account) {
		this.account = account;
	}

	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#getAccountName()
	 */
	@Override
	public String getAccountName() throws Exception {
		// An absent or empty account name counts as no account, so this gives null.
		if (account == null) return null;
		if (account.getAccount() == null || "".equals(account.getAccount())) return null;
		return account.getAccount();
	}

	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#setAccessTokenToAccount(org.norrenex.muu.tubetter.data.AccountInfo)
	 */
	@Override
	public void setAccessTokenToAccount(AccountInfo account) {
	}
	
	/**
	 * コネクションのクリエイト
	 * @param path
	 * @return コネクション
	 * @throws Exception
	 */
	private URLConnection createConnection(String path) throws Exception {
		if (account == null) return null;
		if (account.getAccount() == null || "".equals(account.getAccount())) return null;
		// The path is joined to the base with a slash, so a base "<base>" and path "profile.json"
		// request "<base>/profile.json". The cast below needs an http or https base; any other
		// scheme fails there with ClassCastException.
		URL url = new URL(account.getAccount() + "/" + path);
		URLConnection connection = url.openConnection();
		((HttpURLConnection)connection).setRequestMethod("GET");
		JSONObject json = account.getExtraData();
		boolean ignoreSSLError = false;
		// Checking has first makes a missing key mean false instead of throwing.
		if (json.has(ExtraData.IGNORE_SSL_WARNING)) {
			ignoreSSLError = json.getBoolean(ExtraData.IGNORE_SSL_WARNING);
		}
		if (ignoreSSLError && connection instanceof HttpsURLConnection) {
			HttpsURLConnection sslCon = (HttpsURLConnection)connection;
			// Only HTTPS connections get the replacement socket factory, and it has to be set
			// before connect below to take effect.
			sslCon.setSSLSocketFactory(DownloadUtil.getNullSSLContext().getSocketFactory());
		}
		connection.connect();
		return connection;
	}
	
	/**
	 * レスポンスジェイソンの取得
	 * @param path
	 * @return レスポンスジェイソン
	 * @throws Exception
	 */
	private String getResponceJson(String path) throws Exception {
		URLConnection connection = null;
		BufferedReader reader = null;
		try {
			connection = createConnection(path);
			// A null connection means there is no usable account. In that case "" is returned, and
			// the JSON parsers in the public methods reject it with an exception.
			if (connection != null) {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String json = "";
				String tmp;
				// Lines are joined without separators, which keeps JSON parseable because
				// whitespace between its tokens is not significant.
				while ((tmp = reader.readLine()) != null) {
					json += tmp;
				}
				return json;
			}
			return "";
		} finally {
			// The reader is closed before the connection is disconnected. Failures in either step
			// are dropped so they cannot replace the result or an earlier exception.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {}
			}
			if (connection != null) {
				try {
					((HttpURLConnection)connection).disconnect();
				} catch (Exception ignore) {}
			}
		}
	}
	
	/**
	 * プロフィールの取得
	 * @return プロフィール
	 * @throws Exception
	 */
	public ProfileInfo getProfile() throws Exception {
		ProfileInfo profile = new ProfileInfo();
		
		String json = getResponceJson("profile.json");
		// getString throws if a key is missing, so the profile JSON must contain id, title,
		// description and thumbnail.
		JSONObject response = new JSONObject(json);
		profile.setAccountId(account.getRowId());
		profile.setId(response.getString("id"));
		profile.setName(response.getString("title"));
		profile.setDescription(response.getString("description"));
		profile.setProfileImageURL(response.getString("thumbnail"));
		profile.setUrl(account.getAccount());
		
		return profile;
	}
	
	/**
	 * コンテンツIDセットの取得
	 * @return コンテンツIDセット
	 * @throws Exception
	 */
	public List<String> getContentIds() throws Exception {
		List<String> ids = new ArrayList<String>();
		
		// The response must be a JSON array of strings; a non-string element fails the cast with
		// ClassCastException.
		String json = getResponceJson("contents.json?field=id");
		JSONArray response = new JSONArray(json);
		for (int i = 0; i < response.length(); i++) {
			ids.add((String)response.get(i));
		}
		
		return ids;
	}
	
	/**
	 * コンテンツの取得
	 * @return コンテンツ
	 * @throws Exception
	 */
	public CustomContent getContent(String id) throws Exception {
		CustomContent content = new CustomContent();
		
		// The id goes into the path unencoded; for example, id "42" requests "contents/42.json".
		String json = getResponceJson("contents/" + id + ".json");
		JSONObject response = new JSONObject(json);
		content.setAccountId(account.getRowId());
		content.setId(response.getString("id"));
		content.setTitle(response.getString("title"));
		content.setDescription(response.getString("description"));
		content.setThumbnailUrl(response.getString("thumbnail"));
		content.setUrl(response.getString("content_url"));
		// value must be numeric for getLong, and every key read in this method is required.
		content.setValue(response.getLong("value"));
		content.setDisplayExtra(response.getString("disp_extra"));
		content.setMacroExtra(response.getString("macro_extra"));
		content.setValueDisplay(response.getString("value_cname"));
		
		Logger.put(id);
		
		return content;
		
	}
}
