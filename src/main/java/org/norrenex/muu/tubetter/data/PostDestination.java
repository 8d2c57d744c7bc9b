/*
 * Account and message pair whose default constructor fills both with non-null values.
 */
package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

// アカウントとメッセージをセットにしたもの
public class PostDestination implements Serializable
{
	private static final long serialVersionUID = 4194698264078885185L;

	private AccountInfo account;
	private String postMessage;

	/**
	 * Starts with a NONE-type "Unknown" account and an empty message, so both getters return
	 * non-null until a setter passes null.
	 */
	public PostDestination()
	{
		account = new AccountInfo();
		postMessage = "";
	}

	public AccountInfo getAccount()
	{
		return account;
	}

	public void setAccount( AccountInfo account )
	{
		this.account = account;
	}

	public String getPostMessage()
	{
		return postMessage;
	}

	public void setPostMessage( String postMessage )
	{
		this.postMessage = postMessage;
	}
}
