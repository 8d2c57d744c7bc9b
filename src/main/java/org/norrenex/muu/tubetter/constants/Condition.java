/*
 * Conditions with fixed int values; getCondition turns a stored int back into a constant by
 * scanning values(), so 2 gives YOUTUBE_BASIC_VIDEO_LIKECOUNT, while 7 or -1 gives NONE.
 */
package org.norrenex.muu.tubetter.constants;

public enum Condition
{
	NONE( 0 ),
	YOUTUBE_BASIC_VIDEO_VIEWCOUNT( 1 ),
	YOUTUBE_BASIC_VIDEO_LIKECOUNT( 2 ),
	SCHEDULE( 3 );

	private final int value;

	private Condition( int value )
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Unknown values yield NONE.
	 */
	public static Condition getCondition( int value )
	{
		for ( Condition type : values() )
		{
			if ( type.getValue() == value )
			{
				return type;
			}
		}

		return NONE;
	}

}
