/*
 * Plain data holder for one account's profile. accountId ties it to the account, and the other
 * fields hold the profile's own string id and display fields. Every setter stores its value
 * unchecked. The three counts are ints, so they hold values up to 2,147,483,647.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

/**
 * The profile of a posting or custom content account, stored in profile.
 */
public class ProfileInfo extends Entity implements Serializable
{
	private static final long serialVersionUID = 568283525238262930L;

	/**
	 * Numeric row id of the owning account, unlike id below, which is the profile's own string id.
	 */
	private long accountId;
	private String id;
	private String name;
	private String screenName;
	private String location;
	private String description;
	private String profileImageURL;
	private String url;
	private int followersCount;
	private int friendsCount;
	private int statusesCount;
	/**
	 * Free-form text; no structure is enforced here.
	 */
	private String extraData;
	/**
	 * Set to the construction time in milliseconds; setUpdateTime overrides it.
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

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getScreenName()
	{
		return screenName;
	}

	public void setScreenName( String screenName )
	{
		this.screenName = screenName;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation( String location )
	{
		this.location = location;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public String getProfileImageURL()
	{
		return profileImageURL;
	}

	public void setProfileImageURL( String profileImageURL )
	{
		this.profileImageURL = profileImageURL;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl( String url )
	{
		this.url = url;
	}

	public int getFollowersCount()
	{
		return followersCount;
	}

	public void setFollowersCount( int followersCount )
	{
		this.followersCount = followersCount;
	}

	public int getFriendsCount()
	{
		return friendsCount;
	}

	public void setFriendsCount( int friendsCount )
	{
		this.friendsCount = friendsCount;
	}

	public int getStatusesCount()
	{
		return statusesCount;
	}

	public void setStatusesCount( int statusesCount )
	{
		this.statusesCount = statusesCount;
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
