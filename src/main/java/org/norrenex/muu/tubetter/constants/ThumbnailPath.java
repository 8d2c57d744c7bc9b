/*
 * Path segments for thumbnails by service and kind, plus CombinePath to join them with "/".
 */
package org.norrenex.muu.tubetter.constants;

public class ThumbnailPath
{
	public static final String PATH_SEPARATER = "/";

	public static final String YOUTUBE = "youtube";
	public static final String TWITTER = "twitter";
	public static final String FACEBOOK = "facebook";
	public static final String CUSTOM_CONTENT = "custom";

	public static final String YOUTUBE_CHANNEL = "channel";
	/**
	 * Three profile constants share the value "profile", so only the service segment before them
	 * keeps the paths apart.
	 */
	public static final String TWITTER_PROFILE = "profile";
	public static final String FACEBOOK_PROFILE = "profile";

	public static final String YOUTUBE_VIDEO = "video";

	public static final String CUSTOM_CONTENT_CONTENT = "content";
	public static final String CUSTOM_CONTENT_PROFILE = "profile";

	/**
	 * Appends each segment and a separator, then drops the last character. For example,
	 * ("youtube", "channel") gives "youtube/channel/", which becomes "youtube/channel". It needs
	 * at least one segment, since an empty builder makes substring(0, -1) throw.
	 */
	public static String CombinePath( String ... path )
	{
		StringBuilder builder = new StringBuilder();
		for( String p : path )
		{
			builder.append( p )
				   .append( PATH_SEPARATER );
		}
		return builder.toString().substring( 0, builder.length()-1 );
	}
}
