/*
 * Key names held in static fields that are not final, so any code can reassign them.
 */
package org.norrenex.muu.tubetter.constants;

public class ExtraData
{
	public static String IGNORE_SSL_WARNING = "ignoreSslWarning";
	public static String AUTH_YT_ANALITICS = "authYtAnalitics";
	public static String UPDATE_YOUTUBE_ANALITICS_DATE = "updateYoutubeAnaliticsDate";
	public static String AUTH_TYPE = "authType";

	public static String TOKEN_EXPIRES = "tokenExpires";
}
