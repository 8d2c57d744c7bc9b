/*
 * Process-wide singleton that stores typed key-value settings through Tray's TrayAppPreferences,
 * and declares the key names as constants. initialize must supply a Context before any get or put,
 * because each call builds a fresh TrayAppPreferences from that stored context. The put methods
 * return this so writes can be chained, for example put(DEBUG_ENABLE, true).put(UPDATE_INTERVAL,
 * 30).
 */
package org.norrenex.muu.tubetter.util;

import android.content.Context;

import net.grandcentrix.tray.TrayAppPreferences;

public class SharedPreferencesUtil
{
	public static final String ADDITIONAL_PREFIX = "ADDITIONAL_";

	public static final String SERVICE_START_ON_BOOT = "SERVICE_START_ON_BOOT";

	public static final String NOTIFY_ERROR	   = "NOTIFY_ERROR";

	public static final String NOTIFY_SERVICE_RUNNING = "NOTIFY_SERVICE_RUNNING";

	/**
	 * Logger.initialize reads this key to turn on both file and logcat debug output, and a missing
	 * value means off.
	 */
	public static final String DEBUG_ENABLE = "DEBUG_ENABLE";

	public static final String DISPLAY_ESTIMATE_REVENUE = "DISPLAY_ESTIMATE_REVENUE";

	public static final String DISPLAY_VIEW_ANALYTICS = "DISPLAY_VIEW_ANALYTICS";
	
	public static final String CURRENT_SETED_INTERVAL = "CURRENT_SETED_INTERVAL";

	public static final String UPDATE_INTERVAL = "UPDATE_INTERVAL";
	
	public static final String FIRST_ON_VER20 = "FIRST_ON_VER20";

	public static final String TRIGGER_MODIFY_COUNT = "TRIGGER_MODIFY_COUNT";
	
	public static final String SEND_INTENT_ON_CONTENT_CLICK = "SEND_INTENT_ON_CONTENT_CLICK";

	public static final String VIDEO_SORT_COLUMN = "VIDEO_SORT_COLUMN";

	public static final String MAIN_ACTIVITY_VIEW_COUNT = "MAIN_ACTIVITY_VIEW_COUNT";
	
	public static final String MAIN_ACTIVITY_VIEW_COUNT_FOR_REVIEW = "MAIN_ACTIVITY_VIEW_COUNT_FOR_REVIEW";
	
	public static final String NEVER_SHOW_REVIEW_OFFER = "NEVER_SHOW_REVIEW_OFFER";

	public static final String POST_LOG_SWEEP_COUNT = "POST_LOG_SWEEP_COUNT";

	public static final String POST_LOG_SWEEP_TYPE = "POST_LOG_SWEEP_TYPE";

	public static final String POST_LOG_SWEEP_PRIOD = "POST_LOG_SWEEP_PRIOD";

	public static final String TRIGGER_LOG_SWEEP_COUNT = "TRIGGER_LOG_SWEEP_COUNT";

	public static final String TRIGGER_LOG_SWEEP_TYPE = "TRIGGER_LOG_SWEEP_TYPE";

	public static final String TRIGGER_LOG_SWEEP_PRIOD = "TRIGGER_LOG_SWEEP_PRIOD";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final SharedPreferencesUtil theInstance = new SharedPreferencesUtil();

	/**
	 * Held for the lifetime of the process, and a second initialize call replaces it.
	 */
	private Context context;

	public static SharedPreferencesUtil getInstance()
	{
		return theInstance;
	}

	private SharedPreferencesUtil()
	{
	}

	public void initialize(Context context)
	{
		this.context = context;
	}

	/**
	 * A new TrayAppPreferences is built on every call, so this class caches no preference object.
	 */
	public SharedPreferencesUtil put(String key, String value)
	{
		new TrayAppPreferences(this.context).put(key, value);
		return this;
	}

	/**
	 * defValue is passed straight to Tray as the fallback for a missing key.
	 */
	public String getString(String key, String defValue)
	{
		return new TrayAppPreferences(this.context).getString(key, defValue);
	}

	public SharedPreferencesUtil put(String key, int value)
	{
		new TrayAppPreferences(this.context).put(key, value);
		return this;
	}

	public int getInt(String key, int defValue)
	{
		return new TrayAppPreferences(this.context).getInt(key, defValue);
	}

	public SharedPreferencesUtil put(String key, long value)
	{
		new TrayAppPreferences(this.context).put(key, value);
		return this;
	}
	
	public long getLong(String key, long defValue)
	{
		return new TrayAppPreferences(this.context).getLong(key, defValue);
	}
	
	public SharedPreferencesUtil put(String key, boolean value)
	{
		new TrayAppPreferences(this.context).put(key, value);
		return this;
	}

	public boolean getBoolean(String key, boolean defValue)
	{
		return new TrayAppPreferences(this.context).getBoolean(key, defValue);
	}

	/**
	 * Each value type has its own put overload, so the argument's static type decides which Tray
	 * put runs; put(key, 1) stores an int, while put(key, 1L) stores a long.
	 */
	public SharedPreferencesUtil put(String key, float value)
	{
		new TrayAppPreferences(this.context).put(key, value);
		return this;
	}

	public float getFloat(String key, float defValue)
	{
		return new TrayAppPreferences(this.context).getFloat(key, defValue);
	}
}
