/*
 * Account kinds with fixed int values, from NONE at 0 to NOTIFICATION at 5.
 */
package org.norrenex.muu.tubetter.constants;

public enum AccountType
{
	NONE( 0 ),
	YOUTUBE( 1 ),
	TWITTER( 2 ),
	FACEBOOK( 3 ),
	CUSTOM_CONTENT( 4 ),
	NOTIFICATION( 5 );

	private final int value;

	private AccountType( int value )
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

}
