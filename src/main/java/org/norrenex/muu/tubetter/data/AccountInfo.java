/*
 * Holds one linked account: its type, name, token pair, image path, last update time, and a
 * free-form JSON object kept as a string. The category is looked up from
 * AccountTypeMap.CATEGORY_MAP rather than stored, so it follows whatever type is currently set.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

import org.norrenex.muu.tubetter.constants.AccountCategory;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.json.JSONObject;

public class AccountInfo extends Entity implements Serializable
{
	private static final long serialVersionUID = 2584377669214398908L;

	private AccountType type;
	private String account;
	private String token;
	private String tokenSecret;
	private String imagePath;
	private String extraData;
	private long lastUpdate;

	/**
	 * The default account is type NONE named "Unknown"; tokens, image path and extra data stay
	 * null.
	 */
	public AccountInfo()
	{
		this.type = AccountType.NONE;
		this.account = "Unknown";
	}

	public AccountInfo( AccountType type, String account )
	{
		this.type = type;
		this.account = account;
	}

	public AccountInfo( AccountType type,
						String account,
						String token,
						String tokenSecret )
	{
		this.type = type;
		this.account = account;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/**
	 * Returns null for a type with no entry in CATEGORY_MAP.
	 */
	public AccountCategory getCategory()
	{
		return AccountTypeMap.CATEGORY_MAP.get( type );
	}

	public AccountType getType()
	{
		return type;
	}

	public void setType( AccountType type )
	{
		this.type = type;
	}

	public String getAccount()
	{
		return account;
	}

	public void setAccount( String account )
	{
		this.account = account;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken( String token )
	{
		this.token = token;
	}

	public String getTokenSecret()
	{
		return tokenSecret;
	}

	public void setTokenSecret( String tokenSecret )
	{
		this.tokenSecret = tokenSecret;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath( String imagePath )
	{
		this.imagePath = imagePath;
	}

	/**
	 * Parses the stored string on every call, so each result is a fresh object. Edits to it are
	 * kept only by passing it back to setExtraData. A null, empty or malformed string yields an
	 * empty JSONObject.
	 */
	public JSONObject getExtraData()
	{
		try
		{
			return new JSONObject( extraData );
		}
		catch ( Exception e )
		{
			return new JSONObject();
		}
	}

	/**
	 * Null is stored as "", which getExtraData then turns into an empty object.
	 */
	public void setExtraData( JSONObject extraData )
	{
		if ( extraData == null )
		{
			this.extraData = "";
		}
		else
		{
			this.extraData = extraData.toString();
		}
	}

	public long getLastUpdate() { return this.lastUpdate; }
	public void setLastUpdate( long lastUpdate ) { this.lastUpdate = lastUpdate; }
}
