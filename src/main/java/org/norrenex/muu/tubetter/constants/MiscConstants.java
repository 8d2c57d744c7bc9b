/*
 * Shared numeric settings: a retry count and interval, the default update period, and two post
 * length limits.
 */
package org.norrenex.muu.tubetter.constants;

public class MiscConstants
{
	public static final int UPDATE_TIMEOUT_RETRY_COUNT = 3;
	public static final int UPDATE_TIMEOUT_INTERVAL = 1000;

	/**
	 * Computed in int arithmetic as 10,800,000 ms, which fits in an int before widening to long.
	 */
	public static final long DEFAULT_UPDATE_INTERVAL = 3 * 60 * 60 * 1000;	// 3時間

	public static final int TWITTER_MESSAGE_MAX = 280;
	public static final int TWITTER_MESSAGE_MAX_JP = 140;
}
