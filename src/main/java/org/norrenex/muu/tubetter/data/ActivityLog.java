/*
 * Base for log entries with a type and a creation time. Each subclass turns its own fields to and
 * from one string through getData and setData.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

import org.norrenex.muu.tubetter.constants.ActivityType;

public abstract class ActivityLog extends Entity implements Serializable
{
	private static final long serialVersionUID = 9158229001378569403L;
	/**
	 * Separates the key=value pairs in the getData string, as TriggerHistory uses it.
	 */
	public static final String DATA_SEPARATOR = "&";

	private ActivityType type;
	/**
	 * Defaults to the time of construction in milliseconds, and can be overwritten through
	 * setCreateTime.
	 */
	private long createTime = System.currentTimeMillis();

	public ActivityType getType()
	{
		return type;
	}

	public void setType( ActivityType type )
	{
		this.type = type;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime( long createTime )
	{
		this.createTime = createTime;
	}

	public abstract String getData();

	public abstract void setData( String data );
}
