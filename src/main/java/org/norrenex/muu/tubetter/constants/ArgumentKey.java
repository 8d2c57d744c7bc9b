/*
 * Key names for passing account, trigger and mode arguments. Each constant's value equals its own
 * field name, so a key read back points straight to the field that wrote it.
 */
package org.norrenex.muu.tubetter.constants;

public class ArgumentKey
{
	public final static String ACCOUNT = "ACCOUNT";
	public final static String ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public final static String TRIGGER = "TRIGGER";
	public final static String TRIGGER_CONTENT = "TRIGGER_CONTENT";
	public final static String TRIGGER_TARGET_TYPE = "TRIGGER_TARGET_TYPE";
	public final static String TRIGGER_DESTINATION = "TRIGGER_DESTINATION";
	public final static String MODE_NEW = "MODE_NEW";
	public final static String REQUEST_URL = "REQUEST_URL";
	public final static String FORCE_START_SERVICE = "FORCE_START_SERVICE";
	public final static String MULTIPLE_SELECT = "MULTIPLE_SELECT";

	public final static String IS_NOTIFICATION_ACCOUNT = "IS_NOTIFICATION_ACCOUNT";

	public final static String ACCOUNT_CATEGORY = "ACCOUNT_CATEGORY";
}
