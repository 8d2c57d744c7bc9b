package org.norrenex.muu.tubetter.util.apiwrapper;

import android.app.Activity;
import android.net.Uri;

import org.norrenex.muu.tubetter.data.ProfileInfo;

/**
 * WebのOAuth認証用APIのインターフェイス
 */
public interface WebOAuthApi extends Api {
	
	/**
	 * ブラウザを起動して認可のための情報を設定します。
	 */
	public void requestTokenByBrawser(Activity activity) throws Exception;
	
	/**
	 * アクセストークンを取得します
	 * @param uri
	 * @throws Exception
	 */
	public void getAccessToken(Uri uri) throws Exception;
	
	/**
	 * プロフィールを取得します
	 * @return プロフィール
	 * @throws Exception
	 */
	public ProfileInfo getProfile() throws Exception;
}
