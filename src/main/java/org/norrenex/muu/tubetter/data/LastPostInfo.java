/*
 * Records the last post made for one trigger and content: the posted value, the resource value at
 * that moment and the update time. The trigger id, target type and content id link it back to what
 * was posted. All fields are plain values set through accessors, and none has a default beyond
 * zero or null.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

import org.norrenex.muu.tubetter.constants.TargetType;

public class LastPostInfo extends Entity implements Serializable
{
	private static final long serialVersionUID = 7310214528103814291L;

	// 投稿額
	private long postValue;
	// 投稿時の外部リソース値
	private long actualValue;
	// 更新日時
	private long updateTime;

	private long triggerId;
	private TargetType type;
	private long contentId;

	public long getTriggerId()
	{
		return triggerId;
	}

	public void setTriggerId( long triggerId )
	{
		this.triggerId = triggerId;
	}

	public TargetType getType()
	{
		return type;
	}

	public void setType( TargetType type )
	{
		this.type = type;
	}

	public long getContentId()
	{
		return contentId;
	}

	public void setContentId( long contentId )
	{
		this.contentId = contentId;
	}

	public long getActualValue()
	{
		return actualValue;
	}

	public void setActualValue( long actualValue )
	{
		this.actualValue = actualValue;
	}

	public long getPostValue()
	{
		return postValue;
	}

	public void setPostValue( long postValue )
	{
		this.postValue = postValue;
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
