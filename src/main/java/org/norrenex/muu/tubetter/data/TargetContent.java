/*
 * Ties an account to a map from long keys to strings, starting with a NONE-type account and an
 * empty map.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;
import java.util.HashMap;

public class TargetContent extends Entity implements Serializable
{
	private static final long serialVersionUID = -627289500321076007L;

	private AccountInfo account;
	private HashMap<Long,String> target;

	public TargetContent()
	{
		this.account = new AccountInfo();
		this.target = new HashMap<Long,String>();
	}

	public AccountInfo getAccount()
	{
		return account;
	}

	public void setAccount( AccountInfo account )
	{
		this.account = account;
	}

	/**
	 * Returns the held map itself, so changes made by a caller show up in this object. setTarget
	 * likewise keeps the passed reference.
	 */
	public	HashMap<Long,String> getTarget()
	{
		return this.target;
	}

	public void setTarget( HashMap<Long,String> target )
	{
		this.target = target;
	}
}
