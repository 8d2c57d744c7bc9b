/*
 * Plain data holder for one YouTube channel of an account: its identity, descriptive texts, the id
 * of its upload playlist and lifetime counts, plus an update time set at construction. Every
 * setter stores its value unchecked, and nothing here loads or saves the object.
 */
package org.norrenex.muu.tubetter.data.youtube;

import java.io.Serializable;
import org.norrenex.muu.tubetter.data.Entity;

/**
 * A YouTube channel of an account, stored in youtube_channel. isLinked comes from the API
 * and is not stored.
 */
public class ChannelInfo extends Entity implements Serializable
{
	private static final long serialVersionUID = 263146501678263127L;

	private long accountId;
	private String id;
	private String title;
	private String description;
	private String thumbnailUrl;
	/**
	 * Id of the playlist that holds the channel's uploads; null until set.
	 */
	private String uploadPlaylistId;
	/**
	 * The counts default to 0, so an unset count reads the same as a real zero.
	 */
	private long viewCount;
	private long subscriberCount;
	private long videoCount;
	private long updateTime = System.currentTimeMillis();
	/**
	 * Defaults to false, so a newly built channel reads as not linked until setIsLinked is called.
	 */
	private boolean isLinked;

	public long getAccountId()
	{
		return accountId;
	}

	public void setAccountId( long accountId )
	{
		this.accountId = accountId;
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

	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}

	public void setThumbnailUrl( String thumbnailUrl )
	{
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getUploadPlaylistId()
	{
		return uploadPlaylistId;
	}

	public void setUploadPlaylistId( String uploadPlaylistId )
	{
		this.uploadPlaylistId = uploadPlaylistId;
	}

	public long getViewCount()
	{
		return viewCount;
	}

	public void setViewCount( long viewCount )
	{
		this.viewCount = viewCount;
	}

	public long getSubscriberCount()
	{
		return subscriberCount;
	}

	public void setSubscriberCount( long subscriberCount )
	{
		this.subscriberCount = subscriberCount;
	}

	public long getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount( long videoCount )
	{
		this.videoCount = videoCount;
	}

	public long getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime( long updateTime )
	{
		this.updateTime = updateTime;
	}

	public boolean isLinked()
	{
		return isLinked;
	}

	public void setIsLinked( boolean isLinked )
	{
		this.isLinked = isLinked;
	}
}
