/*
 * Plain data holder for one video of an account: identity (accountId, channelId, id), descriptive
 * fields, lifetime counts, views and revenue per day, week and month, and an update time. Nothing
 * here computes or checks values; each setter stores its argument as given. The period view counts
 * start at -1 and the revenue fields start at 0, so an unset view count can be told apart from a
 * real zero, but an unset revenue cannot.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;
import com.google.api.client.util.DateTime;

/**
 * A YouTube video of an account, stored in video. The day, week and month view counts are -1
 * (no data) until analytics are fetched.
 */
public class VideoInfo extends Entity implements Serializable
{
	private static final long serialVersionUID = 572829281935951209L;

	private long accountId;
	private String channelId;
	private String id;
	private String title;
	private String description;
	/**
	 * Google API client DateTime, which holds milliseconds plus a time zone shift; null until set.
	 */
	private DateTime publishedAt;
	private String thumbnailUrl;
	/**
	 * The thumbnail size is kept as long, like the counts, and is 0 until set.
	 */
	private long thumbnailWidth;
	private long thumbnailHeight;
	private String privacyStatus;
	/**
	 * Lifetime counters are 0 until set; they are long, so counts beyond the int range still fit.
	 */
	private long viewCount;
	private long likeCount;
	private long commentCount;
	private long dislikeCount;
	private long favoriteCount;
	/**
	 * -1 marks a period with no fetched data, separate from a real count of 0; code that reads
	 * these must test for -1 before summing or showing them.
	 */
	private long dayViewCount = -1;
	private long weekViewCount = -1;
	private long monthViewCount = -1;
	/**
	 * Revenues are float, with about seven significant digits, so large amounts lose their
	 * smallest units; for example, 123456.78 is stored as 123456.78125.
	 */
	private float dayEstimateRevenue;
	private float weekEstimateRevenue;
	private float monthEstimateRevenue;
	/**
	 * Gross revenue is kept alongside estimated revenue for each period, and each is set on its
	 * own.
	 */
	private float dayGrossRevenue;
	private float weekGrossRevenue;
	private float monthGrossRevenue;
	private String url;
	/**
	 * Free-form text; no format is checked here.
	 */
	private String extraData;
	/**
	 * Milliseconds since the epoch, taken at construction; setUpdateTime replaces it.
	 */
	private long updateTime = System.currentTimeMillis();

	public long getAccountId()
	{
		return accountId;
	}

	public void setAccountId( long accountId )
	{
		this.accountId = accountId;
	}

	public String getChannelId()
	{
		return channelId;
	}

	public void setChannelId( String channelId )
	{
		this.channelId = channelId;
	}

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public DateTime getPublishedAt()
	{
		return publishedAt;
	}

	public void setPublishedAt( DateTime publishedAt )
	{
		this.publishedAt = publishedAt;
	}

	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}

	public void setThumbnailUrl( String thumbnailUrl )
	{
		this.thumbnailUrl = thumbnailUrl;
	}

	public long getThumbnailWidth()
	{
		return thumbnailWidth;
	}

	public void setThumbnailWidth( long thumbnailWidth )
	{
		this.thumbnailWidth = thumbnailWidth;
	}

	public long getThumbnailHeight()
	{
		return thumbnailHeight;
	}

	public void setThumbnailHeight( long thumbnailHeight )
	{
		this.thumbnailHeight = thumbnailHeight;
	}

	public String getPrivacyStatus()
	{
		return privacyStatus;
	}

	public void setPrivacyStatus( String privacyStatus )
	{
		this.privacyStatus = privacyStatus;
	}

	public long getViewCount()
	{
		return viewCount;
	}

	public void setViewCount( long viewCount )
	{
		this.viewCount = viewCount;
	}

	public long getLikeCount()
	{
		return likeCount;
	}

	public void setLikeCount( long likeCount )
	{
		this.likeCount = likeCount;
	}

	public long getCommentCount()
	{
		return commentCount;
	}

	public void setCommentCount( long commentCount )
	{
		this.commentCount = commentCount;
	}

	public long getDislikeCount()
	{
		return dislikeCount;
	}

	public void setDislikeCount( long dislikeCount )
	{
		this.dislikeCount = dislikeCount;
	}

	public long getFavoriteCount()
	{
		return favoriteCount;
	}

	public void setFavoriteCount( long favoriteCount )
	{
		this.favoriteCount = favoriteCount;
	}

	public long getDayViewCount()
	{
		return dayViewCount;
	}

	public void setDayViewCount( long dayViewCount )
	{
		this.dayViewCount = dayViewCount;
	}

	public long getWeekViewCount()
	{
		return weekViewCount;
	}

	public void setWeekViewCount( long weekViewCount )
	{
		this.weekViewCount = weekViewCount;
	}

	public long getMonthViewCount()
	{
		return monthViewCount;
	}

	public void setMonthViewCount( long monthViewCount )
	{
		this.monthViewCount = monthViewCount;
	}

	public float getDayEstimateRevenue()
	{
		return dayEstimateRevenue;
	}

	public void setDayEstimateRevenue( float dayEstimateRevenue )
	{
		this.dayEstimateRevenue = dayEstimateRevenue;
	}

	public float getWeekEstimateRevenue()
	{
		return weekEstimateRevenue;
	}

	public void setWeekEstimateRevenue( float weekEstimateRevenue )
	{
		this.weekEstimateRevenue = weekEstimateRevenue;
	}

	public float getMonthEstimateRevenue()
	{
		return monthEstimateRevenue;
	}

	public void setMonthEstimateRevenue( float monthEstimateRevenue )
	{
		this.monthEstimateRevenue = monthEstimateRevenue;
	}

	public float getDayGrossRevenue()
	{
		return dayGrossRevenue;
	}

	public void setDayGrossRevenue( float dayGrossRevenue )
	{
		this.dayGrossRevenue = dayGrossRevenue;
	}

	public float getWeekGrossRevenue()
	{
		return weekGrossRevenue;
	}

	public void setWeekGrossRevenue( float weekGrossRevenue )
	{
		this.weekGrossRevenue = weekGrossRevenue;
	}

	public float getMonthGrossRevenue()
	{
		return monthGrossRevenue;
	}

	public void setMonthGrossRevenue( float monthGrossRevenue )
	{
		this.monthGrossRevenue = monthGrossRevenue;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl( String url )
	{
		this.url = url;
	}

	public String getExtraData()
	{
		return extraData;
	}

	public void setExtraData( String extraData )
	{
		this.extraData = extraData;
	}

	public long getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime( long updateTime )
	{
		this.updateTime = updateTime;
	}
}
