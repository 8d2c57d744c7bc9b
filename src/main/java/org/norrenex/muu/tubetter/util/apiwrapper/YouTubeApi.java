package org.norrenex.muu.tubetter.util.apiwrapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;

/**
 * YouTube用のAPIのインターフェイス
 */
public interface YouTubeApi extends Api {
	
	/**
	 * アップロードした動画IDセットを取得します
	 * @param channel チャンネル
	 * @return 動画IDセット
	 */
	public List<String> getUploadedVideoIds(ChannelInfo channel) throws Exception;
	/**
	 * アップロードした動画情報を取得します
	 * @param videoId 動画ID
	 * @return 動画情報
	 */
	public VideoInfo getUploadedVideos(String videoId) throws Exception;
	/**
	 * 自分の管理しているチャンネルの情報を取得します
	 * @return チャンネル情報
	 * @throws Exception
	 */
	public List<ChannelInfo> getChannels() throws Exception;
	/**
	 * TOP10レポートを取得します
	 * @param channelId
	 * @param startDate
	 * @param endDate
	 * @return TOP10レポート 0=ID, 1=Title, 2=Thumbnail
	 * @throws Exception
	 */
	public HashMap<String, Object[]> getTopTenViewedVideoReport(String channelId, Date startDate, Date endDate) throws Exception;
}
