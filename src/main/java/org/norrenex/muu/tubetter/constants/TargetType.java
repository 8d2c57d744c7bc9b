/*
 * Target kinds with fixed int values; getTargetType scans values() for a match, so 1 gives VIDEO
 * and an unmatched int such as 2 gives NONE.
 */
package org.norrenex.muu.tubetter.constants;

public enum TargetType
{
	NONE( 0 ),
	VIDEO( 1 );

	private final int value;

	private TargetType( int value )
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
	public static TargetType getTargetType( int value )
	{
		for ( TargetType type : values() )
		{
			if ( type.getValue() == value )
			{
				return type;
			}
		}

		return NONE;
	}

}
