/*
 * Downloads an ad list as JSON with an HTTP GET, saves the reload interval and display rate from
 * its config block into SharedPreferences, and turns each entry of the ads array into an
 * AdcAdData. Entries are filtered in order: repeats of ids already returned, a cap on accepted
 * entries, a delivery check, installed state, and package targeting. The accepted-entry count and
 * the list of returned ids carry over between parse calls on the same instance. The three counters
 * read by the getters describe the most recent call.
 */
package net.talterel.sdk.xml;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.EnumSet;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.banner.AdcBanner.BannerType;
import net.talterel.sdk.conversion.AdcConversionController;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcAdData.AdcInterstitialState;
import net.talterel.sdk.exception.AdcXMLRequestErrorExcepsion;
import net.talterel.sdk.exception.AdcXMLRequestTimeoutExcepsion;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.http.AdcHttpGet;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance should be reused across loads, because duplicate filtering and the load cap both
 * depend on state kept from earlier parse calls.
 */
final class AdcJSONRequest implements AdcConstants {
	private static final String TAG		= "tag";
	private static final String CONFIG	= "config";
	private static final String BASE_URL = "base_url";
	private static final String APP_ID		= "app_id";
    private static final String MARKET_ID   = "store_app_id";
	private static final String ARTICLE_ID	= "article_id";
	private static final String AD_RELOAD	= "ad_reload";
	private static final String TITLE		= "title";
	private static final String DESCRIPTION	= "description";
	private static final String DETAIL		= "detail";
	private static final String TYPE		= "type";
	private static final String MARKET_DISPLAY= "display_url";
	private static final String IMAGE_ICON	= "image_icon_72";
	private static final String IMAGE_ICON_144 = "image_icon_144";
	private static final String CATEGORY	= "category";
	private static final String REWARD		= "reward";
	private static final String POINT		= "point";
	private static final String CV_CONDITION= "cv_condition";
	private static final String LINK_URL	= "link_url";
	private static final String IMP_URL = "beacon_url";	
	private static final String PRICE		= "price";
	private static final String OLD_PRICE	= "price_old";
	private static final String NO_SEND_CV	= "no_send_cv";
	private static final String CATEGORY_ID = "category_id";
	private static final String IMAGE_INTERSTITIAL_P = "image_interstitial_p";
	private static final String IMAGE_INTERSTITIAL_L = "image_interstitial_l";	
	private static final String ADS 		= "ads";
	private static final String RATE 		= "rate";
	private static final String APP_SEARCHER  = "app_searcher";
	private static final String STORE_APP_SEARCHER = "store_app_searcher";

	private static final String WALL		= "wall";
	private static final String WALL_URL    = "beacon_url";
	private static final String BANNER 		= "banner";	
	private static final String RECTANGLE 	= "rectangle";	
	
	/** アプリ一覧型（タイプ==3）のデータ	*/
	private static final String ASP_NAME 	= "asp_name";
	private static final String ASP_COUNT 	= "asp_count";

	/**
	 * Counts every entry of the current response that reaches the filtering stage, whether or not
	 * it is later dropped.
	 */
	private int xmlRecordCount = 0;	
	/**
	 * Counts accepted entries across calls. It only increments while it is below the app list
	 * count, so it stops at that cap.
	 */
	private int xmlLoadCount = 0;	
	/**
	 * Counts entries of the current call that are dropped only because the cap was already
	 * reached.
	 */
	private int xmlSkipCount = 0;
	
	
	private AdcController ctlr = null;
	
	// 既にLoad済みのレコードIDを保持
	private ArrayList<String> 	loadDataList = new ArrayList<String>();
	
	public AdcJSONRequest(AdcController ctlr) {
		this.ctlr = ctlr;
	}
	
	public ArrayList<AdcAdData> parse(String url) throws AdcXMLRequestErrorExcepsion, AdcXMLRequestTimeoutExcepsion {
		
		// Once earlier calls have filled the cap, the count starts again. With a cap of 10, ten
		// accepted entries make the next call reset it to 0; six accepted entries carry over,
		// leaving room for four more.
		if(xmlLoadCount==AdcUtils.getAppListCount(ctlr.getConfig())) {
			xmlLoadCount = 0;
		}
		xmlRecordCount = 0;
		xmlSkipCount = 0;
		
		final ArrayList<AdcAdData> ret = new ArrayList<AdcAdData>();
		
		HttpClient httpClient = new AdcHttpClient();
		InputStream iStream = null;
		ByteArrayOutputStream outs = null;
		byte[] data;
		// The whole body is buffered in memory before parsing, 1024 bytes per read.
		try {
			
			HttpGet request = new AdcHttpGet(url,ctlr.getConfig());
			HttpResponse responce = httpClient.execute(request);
			
			// HTTP Status Code
			int httpStatus = responce.getStatusLine().getStatusCode();
			AdcLog.verbose("HTTP Status code:" + httpStatus);
			if (httpStatus != HttpURLConnection.HTTP_OK) {
				AdcLog.error("HTTP Status code:" + httpStatus);
				throw new AdcXMLRequestErrorExcepsion("Http Status Error:" + httpStatus);
			}
			HttpEntity entity = responce.getEntity();
			iStream = entity.getContent();
			
			outs = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];
			int readSize;
			while((readSize = iStream.read(temp)) != -1){
				outs.write(temp, 0, readSize);
			}
			data = outs.toByteArray();

			// An empty body returns an empty list. Config and the wall URL are not touched, and
			// the record and skip counters stay at 0.
			if (data.length == 0) {
				return ret;
			}
			
		}catch (SocketTimeoutException e){
			AdcLog.error("SocketTimeoutException", e);
			throw new AdcXMLRequestTimeoutExcepsion(e);
		}catch (Exception e) {
			AdcLog.error("xmk request error:" + e);
			throw new AdcXMLRequestErrorExcepsion(e);
		} finally {
			try {
				if (iStream != null) iStream.close();
				if (outs != null)    outs.close();
			} catch (Exception e) {
				AdcLog.error(e.getMessage());
			}
			// A new client is built on each call, so its connection manager is shut down every
			// time, including on failure.
			httpClient.getConnectionManager().shutdown();
		}
		
		try {
			final JSONObject body = new JSONObject(new String(data,"UTF-8"));
			JSONObject wall = null;
			// The wall impression URL is set only from the first response that carries a wall
			// block. Later responses never overwrite it.
			if(ctlr.getWallImpUrl()==null && body.has(WALL)) {
				wall = body.getJSONObject(WALL);
				if (wall != null) {
					ctlr.setWallImpUrl(wall.getString(WALL_URL));
					AdcLog.verbose("Wall Imp URL:" + ctlr.getWallImpUrl());
				}
			}
			// config
			JSONObject config = body.getJSONObject(CONFIG);
			if (config != null) {
				// AD_RELOADの時間取得
				SharedPreferences pref =
					AdcUtils.getContext().getSharedPreferences("ADC_AD_RELOAD", Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				// The reload value is stored as an int under the media id key in the
				// "ADC_AD_RELOAD" preferences, replacing any earlier value.
				edit.putInt(AdcUtils.getAppMediaId(ctlr.getConfig()), config.getInt(AD_RELOAD));
				edit.commit();
				AdcLog.verbose("Config AD_RELOAD:[" + AdcUtils.getAppMediaId(ctlr.getConfig())+ "]" + config.getInt(AD_RELOAD));
				
				// 表示率の取得
				SharedPreferences ratePref =
						AdcUtils.getContext().getSharedPreferences("ADC_DISPLAY_RATE", Context.MODE_PRIVATE);
				Editor rateEdit = ratePref.edit();
				// The display rate is stored the same way, under the media id key in
				// "ADC_DISPLAY_RATE".
				rateEdit.putInt(AdcUtils.getAppMediaId(ctlr.getConfig()), config.getInt(RATE));
				rateEdit.commit();
				AdcLog.verbose("Config RATE:[" + AdcUtils.getAppMediaId(ctlr.getConfig()) + "]" + config.getInt(RATE));
			}
			
			final JSONArray items = body.getJSONArray(ADS);
			AdcLog.debug("ARRAY COUNT:" + items.length());
			
			// article_id, type, reward, category_id and beacon_url are read without a has check.
			// If any is missing, the exception aborts the whole parse and no list is returned.
			for(int i = 0 ;i < items.length(); i++){
				JSONObject item = items.getJSONObject(i);
				AdcAdData adData = new AdcAdData();
				adData.setArticleId(item.getString(ARTICLE_ID));
				if(item.has(APP_ID)) {
					adData.setAppId(item.getString(APP_ID));
				}
                if(item.has(MARKET_ID)) {
                    adData.setMarketId(item.getString(MARKET_ID));
                }				
				if(item.has(TITLE)) {
					adData.setTitle(item.getString(TITLE));
				}
				// For type "3" entries, asp_name replaces title, tag supplies the detail, base_url
				// supplies the link, and asp_count overrides both prices.
				if(item.getString(TYPE).equals("3")) {
					if(item.has(ASP_NAME)) {
						adData.setTitle(item.getString(ASP_NAME));
					}
				}				
				if(item.has(DESCRIPTION)) {
					adData.setDescription(item.getString(DESCRIPTION));
				}
				if(item.getString(TYPE).equals("3")) {
					adData.setDetail(item.getString(TAG));
				} else {
					adData.setDetail(item.getString(DETAIL));
				}
				if(item.has(CV_CONDITION)) {
					adData.setCvCondition(item.getString(CV_CONDITION));
				}
				if(item.getString(TYPE).equals("3")) {
					if(item.has(BASE_URL)) {
						adData.setLinkUrl(item.getString(BASE_URL));
					}
				} else {
					if(item.has(LINK_URL)) {
						// When a raw IDFA is available, it is appended as a query parameter
						// without doubling the separator. For example, "p?a=1&" becomes
						// "p?a=1&raw_idfa=V", and "p?a=1" becomes "p?a=1&raw_idfa=V".
						if(AdcUtils.getIDFARaw()!=null) {
							if(item.getString(LINK_URL).endsWith("&")) {
								adData.setLinkUrl(item.getString(LINK_URL) + "raw_idfa=" + AdcUtils.getIDFARaw());
							} else {
								adData.setLinkUrl(item.getString(LINK_URL) + "&raw_idfa=" + AdcUtils.getIDFARaw());
							}
						} else {
							adData.setLinkUrl(item.getString(LINK_URL));
						}						
					}
				}
				if(item.has(MARKET_DISPLAY)) {
					adData.setMarketName(item.getString(MARKET_DISPLAY));
				}
				adData.setType(item.getString(TYPE));
				if(item.has(IMAGE_ICON)) {
					adData.setImageIcon(item.getString(IMAGE_ICON));
				}
				if(item.has(IMAGE_ICON_144)) {
					adData.setImageIcon144(item.getString(IMAGE_ICON_144));
				}
				if(item.has(APP_SEARCHER)) {
					adData.setAppSearcher(item.getString(APP_SEARCHER));
				}
				adData.setReward(item.getInt(REWARD));
				if(item.has(POINT)) {
					adData.setPoint((float)item.getDouble(POINT));
				}
				if(item.has(CATEGORY)) {
					adData.setCategory(item.getString(CATEGORY));
				}
				adData.setCategoryId(item.getInt(CATEGORY_ID));
				adData.setImpUrl(item.getString(IMP_URL));
				
				if(item.has(PRICE)) {
					adData.setPrice(item.getInt(PRICE));
				}
				if(item.getString(TYPE).equals("3")) {
					if(item.has(ASP_COUNT)) {
						adData.setPrice(item.getInt(ASP_COUNT));
					}
				}
				if(item.has(OLD_PRICE)) {
					adData.setOldPrice(item.getInt(OLD_PRICE));
				}
				if(item.getString(TYPE).equals("3")) {
					if(item.has(ASP_COUNT)) {
						adData.setOldPrice(item.getInt(ASP_COUNT));
					}
				}
				// With no store_app_searcher value the entry counts as deliverable. The check
				// itself is applied further down, after the cap.
				boolean deliverd = true;
				if(item.has(STORE_APP_SEARCHER)) {
					deliverd = AdcUtils.canDeliveredAdData(item.getString(STORE_APP_SEARCHER));
				}
				
				if(item.has(NO_SEND_CV)) {
					adData.setConversionActionType(item.getString(NO_SEND_CV));
				}
				// ネイティブバナー
				if(item.has(IMAGE_INTERSTITIAL_L)) {
					adData.setNativeBannerUrl(item.getString(IMAGE_INTERSTITIAL_L));
					adData.setHasNativeBanner(true);
				} else {
					adData.setHasNativeBanner(false);
				}
				// インタースティシャル
				EnumSet<AdcInterstitialState> state = EnumSet.of(AdcInterstitialState.ADC_INTERSTITIAL_HAS_NONE);			
				if(item.has(IMAGE_INTERSTITIAL_P)) {
					adData.setInterstitialP(item.getString(IMAGE_INTERSTITIAL_P));
					state.remove(AdcInterstitialState.ADC_INTERSTITIAL_HAS_NONE);
					state.add(AdcInterstitialState.ADC_INTERSTITIAL_HAS_PORTRAIT);
				}
				if(item.has(IMAGE_INTERSTITIAL_L)) {
					adData.setInterstitialL(item.getString(IMAGE_INTERSTITIAL_L));
					state.remove(AdcInterstitialState.ADC_INTERSTITIAL_HAS_NONE);
					state.add(AdcInterstitialState.ADC_INTERSTITIAL_HAS_LANDSCAPE);
				}
				if(item.has(IMAGE_INTERSTITIAL_P) && item.has(IMAGE_INTERSTITIAL_L)) {
					state.add(AdcInterstitialState.ADC_INTERSTITIAL_HAS_BOTH);
				}
				adData.setInterstitialState(state);
				
				// Counted before any filter, so this can exceed the number of entries returned.
				xmlRecordCount++;
				
				// Type "3" entries skip the duplicate check. Other entries already returned by
				// this instance are dropped silently, without counting as skipped.
				if(item.getString(TYPE).equals("3")) {
					// SPIのときは常にOK.
				} else if(isLoadedAdData(adData.getArticleId())) {
					// ロード済みのレコードなら抜ける
					continue;
				}
				
				// Once the cap is reached, each remaining entry only adds to the skip count. With
				// a cap of 5 and a count of 5, three further new entries make xmlSkipCount 3.
				if(xmlLoadCount>=AdcUtils.getAppListCount(ctlr.getConfig())) {
					xmlSkipCount++;
					continue;
				}
				// Type "3" entries ignore the delivery result. Other undeliverable entries are
				// dropped without touching any counter.
				if(item.getString(TYPE).equals("3")) {
					// SPIのときはつねにOK.
				} else if(!deliverd) {
					AdcLog.verbose("deivered NG:" + adData.getTitle());
					continue;
				}
				
				// Installed state comes from the package named in app_searcher.
				boolean installed = AdcUtils.isPackageInstalled(adData.getAppSearcher());

				adData.setInstalled(installed);
				
				// コンバージョン済み
				if(AdcConversionController.isSendedConversionData(adData,ctlr.getConfig())) {
					adData.setInstalled(true);
				}
				
				
				// インストール済みリストは更新するが、インストールしているリストに追加しないように.
				if(!AdcConversionController.isSavedConversionData(adData,ctlr.getConfig())) {
					AdcConversionController.saveConversionData(adData,ctlr.getConfig());
				}
				// インストール済みの場合、インストール済み項目を使う設定のときだけ残す
				if(installed) {
					if(!AdcUtils.useInstalledListItem(ctlr.getConfig())) {
						continue;
					}
				}
				
				// Package targeting is the last gate. Only entries passing it count toward the
				// cap, get banners, and are returned.
				if(AdcUtils.checkPackageTargeting(item)) {			
					xmlLoadCount++;
					
					// Banner
					if(item.getString(TYPE).equals("3")) {
					} else {
						// The banner list is chosen by the controller's banner type. If the type
						// is neither of these, or the entry is type "3", no list is set. For a
						// chosen type the matching array is required.
						if(ctlr.getXmlController().getBannerType() == BannerType.BANNER) {
							adData.setBannerList(item.getJSONArray(BANNER));
						} else if (ctlr.getXmlController().getBannerType() == BannerType.RECTANGLE_BANNER) {
							adData.setBannerList(item.getJSONArray(RECTANGLE));	
						}
					}					
					ret.add(adData);
					// Load済みのレコードを追加
					loadDataList.add(adData.getArticleId());
				}
			}
		} catch (Exception e) {
			AdcLog.error("xml parse exception", e);
			throw new AdcXMLRequestErrorExcepsion(e);
		}
		return ret;
	}
	
	//　既にLoad済みのデータかチェック
	private boolean isLoadedAdData(String id) {
		return loadDataList.contains(id);
	}
	
	
	/**
	 * Each getter reflects the state left by the latest parse call.
	 */
	protected int getXmlRecordCount() {
		return xmlRecordCount;
	}

	protected int getXmlLoadCount() {
		return xmlLoadCount;
	}

	protected int getXmlSkipCount() {
		return xmlSkipCount;
	}

	
}
