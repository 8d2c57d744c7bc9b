/*
 * Plain data holder for one item of a custom content account. accountId links it to its account,
 * and the string id identifies it within that account. Each setter stores its argument without
 * checks. updateTime defaults to the moment the object is built, so a new instance carries the
 * current time until setUpdateTime replaces it.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

/**
 * A content of a custom content provider account, stored in custom_content.
 */
public class CustomContent extends Entity implements Serializable
{
	private static final long serialVersionUID = 509107609977652190L;

	private long accountId;
	private String id;
	private String title;
	private String description;
	private String thumbnailUrl;
	private String url;
	/**
	 * Numeric value of the item; valueDisplay holds a separate text form, and the setters do not
	 * keep the two in step.
	 */
	private long value;
	private String displayExtra;
	private String macroExtra;
	private String valueDisplay;
	/**
	 * Milliseconds since the epoch, taken from System.currentTimeMillis at construction.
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

	public String getUrl()
	{
		return url;
	}

	public void setUrl( String url )
	{
		this.url = url;
	}

	public long getValue()
	{
		return value;
	}

	public void setValue( long value )
	{
		this.value = value;
	}

	public String getDisplayExtra()
	{
		return displayExtra;
	}

	public void setDisplayExtra( String displayExtra )
	{
		this.displayExtra = displayExtra;
	}

	public String getMacroExtra()
	{
		return macroExtra;
	}

	public void setMacroExtra( String macroExtra )
	{
		this.macroExtra = macroExtra;
	}

	public String getValueDisplay()
	{
		return valueDisplay;
	}

	public void setValueDisplay( String valueDisplay )
	{
		this.valueDisplay = valueDisplay;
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
