/*
 * Activity log entry of type TRIGGER for one trigger evaluation. It records the trigger, target
 * type, content, the actual and specified values, and whether it executed. getData and setData
 * round-trip these six fields through one string of key=value pairs joined by DATA_SEPARATOR.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

import org.norrenex.muu.tubetter.constants.ActivityType;
import org.norrenex.muu.tubetter.constants.TargetType;

public class TriggerHistory
extends ActivityLog
implements Serializable
{
	private static final long serialVersionUID = -7589418957930571916L;

	private long triggerId;
	private TargetType targetType;
	private long contentId;
	private long actualValue;
	private long specifiedValue;
	private boolean execute = false;

	/**
	 * Fixes the activity type at construction, while createTime comes from ActivityLog.
	 */
	public TriggerHistory()
	{
		setType( ActivityType.TRIGGER );
	}

	public long getTriggerId()
	{
		return triggerId;
	}

	public void setTriggerId( long triggerId )
	{
		this.triggerId = triggerId;
	}

	public TargetType getTargetType()
	{
		return targetType;
	}

	public void setTargetType( TargetType targetType )
	{
		this.targetType = targetType;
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

	public long getSpecifiedValue()
	{
		return specifiedValue;
	}

	public void setSpecifiedValue( long specifiedValue )
	{
		this.specifiedValue = specifiedValue;
	}

	public boolean isExecute()
	{
		return execute;
	}

	public void setExecute( boolean execute )
	{
		this.execute = execute;
	}

	/**
	 * For triggerId 5, contentId 9, actual 120, specified 100 and executed, this gives
	 * "TRIGGERID=5&TARGETTYPE=<n>&CONTENTID=9&ACTUALVALUE=120&SPECIFIEDVALUE=100&EXECUTE=true".
	 * Here <n> is the number from targetType.getValue(), which setData reads back with
	 * Integer.parseInt.
	 */
	@Override
	public String getData()
	{
		return
			"TRIGGERID" + "=" + String.valueOf(triggerId) + DATA_SEPARATOR +
			"TARGETTYPE" + "=" + String.valueOf(targetType.getValue()) + DATA_SEPARATOR +
			"CONTENTID" + "=" + String.valueOf(contentId) + DATA_SEPARATOR +
			"ACTUALVALUE" + "=" + String.valueOf(actualValue) + DATA_SEPARATOR +
			"SPECIFIEDVALUE" + "=" + String.valueOf(specifiedValue) + DATA_SEPARATOR +
			"EXECUTE" + "=" + String.valueOf(execute);
	}

	/**
	 * Splits on "&", then on "=". An unknown key is ignored, and a key that is absent leaves its
	 * field unchanged. A non-numeric number value throws NumberFormatException. EXECUTE is true
	 * only for "true" in any letter case.
	 */
	@Override
	public void setData( String data )
	{
		String[] datas = data.split( DATA_SEPARATOR );
		for (String s : datas)
		{
			String[] val = s.split("=");
			// Skips a pair without exactly one "="; an empty value such as "EXECUTE=" also lands
			// here, because split drops the trailing empty string.
			if(val.length != 2){ continue; }

			switch(val[0])
			{
				case "TRIGGERID":
					this.triggerId = Long.valueOf(val[1]);
					break;
				case "TARGETTYPE":
					this.targetType = TargetType.getTargetType(Integer.parseInt(val[1]));
					break;
				case "CONTENTID":
					this.contentId = Long.valueOf(val[1]);
					break;
				case "ACTUALVALUE":
					this.actualValue = Long.valueOf(val[1]);
					break;
				case "SPECIFIEDVALUE":
					this.specifiedValue = Long.valueOf(val[1]);
					break;
				case "EXECUTE":
					this.execute = Boolean.parseBoolean(val[1]);
					break;
			}
		}
	}
}
