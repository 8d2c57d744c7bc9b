/*
 * Maps each authentication type to a short stored string and back, falling back to NONE for any
 * string with no match.
 */
package org.norrenex.muu.tubetter.constants;

public enum AccountAuthType
{
	NONE("NONE"),
	WEB_CODE("WEB"),
	GOOGLE("GOOGLE");

	private final String value;

	private AccountAuthType(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Scans values() in order, so "WEB" returns WEB_CODE, while null or the enum name "WEB_CODE"
	 * matches nothing and returns NONE.
	 */
	public static AccountAuthType getAccountAuthType( String value )
	{
		for ( AccountAuthType type : values() )
		{
			if ( type.getValue().equals( value ) )
			{
				return type;
			}
		}

		return NONE;
	}

}
