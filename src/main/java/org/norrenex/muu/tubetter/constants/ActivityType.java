/*
 * Kinds of activity log entries with fixed int values; getActivityType maps a stored int back to a
 * constant by a linear search over values().
 */
package org.norrenex.muu.tubetter.constants;

public enum ActivityType
{
	UPDATE( 0 ),
	TRIGGER( 1 ),
	SYSTEM( 2 );

	private final int value;

	private ActivityType( int value )
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Unknown values yield UPDATE.
	 */
	public static ActivityType getActivityType( int value )
	{
		for ( ActivityType type : values() )
		{
			if ( type.getValue() == value )
			{
				return type;
			}
		}

		return UPDATE;
	}

}
