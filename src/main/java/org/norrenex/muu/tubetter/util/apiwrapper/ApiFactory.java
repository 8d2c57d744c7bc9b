/*
 * Maps an account's type to the wrapper that talks to that service, and narrows the result to the
 * posting interface when a caller needs to post. For YouTube accounts, the stored auth type picks
 * between the web-code wrapper and the library wrapper.
 */
package org.norrenex.muu.tubetter.util.apiwrapper;

import android.content.Context;

import org.norrenex.muu.tubetter.constants.AccountAuthType;
import org.norrenex.muu.tubetter.constants.ExtraData;
import org.norrenex.muu.tubetter.data.AccountInfo;

/**
 * 各種APIのファクトリークラス
 */
public class ApiFactory {
	
	/**
	 * APIのインスタンスを返します
	 * @param context
	 * @param accountInfo
	 * @return API
	 */
	public static Api createApi(Context context, AccountInfo accountInfo) {
		switch (accountInfo.getType()) {
		case YOUTUBE: {
			// Any exception while reading the auth type, such as a missing key, leaves web false,
			// so the library wrapper is the default.
			boolean web = false;
			try {
				web = accountInfo.getExtraData().getString(ExtraData.AUTH_TYPE).equals(AccountAuthType.WEB_CODE.getValue());
			} catch (Exception ignore) {}
			
			if (web) return new YouTubeWebApi(context, accountInfo);
			return new YouTubeLibraryApi(context, accountInfo);
		}
		case TWITTER: return new TwitterApi(accountInfo);
		case FACEBOOK: return new FacebookApi(accountInfo);
		case CUSTOM_CONTENT: return new CustomContentProviderApi(accountInfo);
		case NOTIFICATION: return new NotificationApi(context);
		}
		// Account types without a case give null.
		return null;
	}
	
	/**
	 * PostAPIのインスタンスを返します
	 * @param context
	 * @param accountInfo
	 * @return Post API
	 */
	public static PostApi createPostApi(Context context, AccountInfo accountInfo) {
		Api api = createApi(context, accountInfo);
		// A null result and wrappers that cannot post both fail this test, so callers get null.
		if (api instanceof PostApi) {
			return (PostApi) api;
		}
		return null;
	}
}
