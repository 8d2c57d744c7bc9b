package org.norrenex.muu.tubetter.util.apiwrapper;

import org.norrenex.muu.tubetter.data.AccountInfo;

/**
 * APIの共通インターフェイス
 */
public interface Api {
	
	/**
	 * アカウント情報のセット
	 * @param account
	 */
	public void setAccount(AccountInfo account);
	
	/**
	 * APIで使う認証情報をアカウント情報にセットします
	 */
	public void setAccessTokenToAccount(AccountInfo account);

	/**
	 * アカウント名を取得します
	 * @return　アカウント名
	 * @throws Exception
	 */
	public String getAccountName() throws Exception;
}
