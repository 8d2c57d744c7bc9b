package org.norrenex.muu.tubetter.util.apiwrapper;

/**
 * WebのCode方式で認証するAPIのインターフェイス
 */
public interface WebCodeAuthApi extends Api {
	
	/**
	 * リクエストURLを取得します
	 * @return リクエストURL
	 * @throws Exception
	 */
	public String getRequestUrl() throws Exception;
	
	/**
	 * アクセストークンを取得します
	 * @param code
	 * @return アクセストークン
	 * @throws Exception
	 */
	public String getAccessToken(String code) throws Exception;
}
