package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

/**
 * The single row of app_info: when the last update run finished.
 */
public class AppInfo extends Entity implements Serializable
{
	private static final long serialVersionUID = 969618193275566679L;

	private long updateTime;

	public long getUpdateTime()
	{
		return updateTime;
	}

	public void setUpdateTime( long updateTime )
	{
		this.updateTime = updateTime;
	}
}
