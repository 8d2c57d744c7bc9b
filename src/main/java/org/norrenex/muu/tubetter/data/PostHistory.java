/*
 * Records one post attempt: whether it succeeded, when, from which account id, for which trigger
 * and content, the specified value and the message text. Unlike ActivityLog, createTime is not
 * filled in automatically and stays 0 until set.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

public class PostHistory extends  Entity implements Serializable
{
	private static final long serialVersionUID = -6337481734235660123L;

	/**
	 * Starts false, so an entry reads as failed until setSuccess(true) is called.
	 */
	private boolean isSuccess = false;
	private long createTime;
	private long postAccountId;
	private long triggerId;
	private long specifiedValue;
	private long contentId;
	private String message;

	public long getTriggerId()
	{
		return triggerId;
	}

	public void setTriggerId( long triggerId )
	{
		this.triggerId = triggerId;
	}

	public long getPostAccountId()
	{
		return postAccountId;
	}

	public void setPostAccountId( long postAccountId )
	{
		this.postAccountId = postAccountId;
	}

	public long getContentId()
	{
		return contentId;
	}

	public void setContentId( long contentId )
	{
		this.contentId = contentId;
	}

	public long getSpecifiedValue()
	{
		return specifiedValue;
	}

	public void setSpecifiedValue( long specifiedValue )
	{
		this.specifiedValue = specifiedValue;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime( long createTime )
	{
		this.createTime = createTime;
	}

	public boolean isSuccess()
	{
		return isSuccess;
	}


	public void setSuccess( boolean success )
	{
		isSuccess = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage( String message )
	{
		this.message = message;
	}
}
