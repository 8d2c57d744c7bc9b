/*
 * Fixed lookup tables keyed by AccountType give a display name, registration activity class, icon
 * resource, maximum post length and category. Each is filled by double-brace initialization. get
 * returns null for any type a table lacks, and coverage differs: only ICON_MAP and CATEGORY_MAP
 * list NONE.
 */
package org.norrenex.muu.tubetter.constants;

import java.util.HashMap;

import org.norrenex.muu.tubetter.ChoiceAuthTypeActivity;
import org.norrenex.muu.tubetter.CustomContentProviderAuthActivity;
import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.WebAuthActivity;

public class AccountTypeMap
{
	public static final HashMap<AccountType,String> DISPLAY_MAP
		= ( new HashMap<AccountType,String>()
			{{
				put( AccountType.YOUTUBE, "YouTube" );
				put( AccountType.TWITTER, "Twitter" );
				put( AccountType.FACEBOOK, "Facebook"  );
				put( AccountType.CUSTOM_CONTENT, "Custom" );
			}});

	/**
	 * YOUTUBE goes through ChoiceAuthTypeActivity, while TWITTER and FACEBOOK share
	 * WebAuthActivity.
	 */
	public static final HashMap<AccountType,Class<?>> REGIST_CLASS_MAP
		= ( new HashMap<AccountType,Class<?>>()
			{{
				put( AccountType.YOUTUBE, ChoiceAuthTypeActivity.class );
				put( AccountType.TWITTER, WebAuthActivity.class );
				put( AccountType.FACEBOOK, WebAuthActivity.class );
				put( AccountType.CUSTOM_CONTENT, CustomContentProviderAuthActivity.class );
			}});

	public static final HashMap<AccountType,Integer> ICON_MAP
		= ( new HashMap<AccountType,Integer>()
			{{
				put( AccountType.NONE,      R.drawable.unknown );
				put( AccountType.YOUTUBE,   R.drawable.youtube_social );
				put( AccountType.TWITTER,   R.drawable.twitter_social );
				put( AccountType.FACEBOOK,  R.drawable.facebook_social );
				put( AccountType.CUSTOM_CONTENT, R.drawable.unknown );
				put( AccountType.NOTIFICATION, R.drawable.tubetter_notification_notice_k );
			}});

	/** 各アカウント毎の投稿文の最大文字数 */
	public static final HashMap<AccountType,Integer> MAX_MESSAGE_MAP
			= ( new HashMap<AccountType,Integer>()
			{{
				// Only three types have a limit, so get for YOUTUBE or CUSTOM_CONTENT returns
				// null, and unboxing that to int throws.
				put( AccountType.NOTIFICATION,	  80 );
				// Twitter takes the 280 limit from MiscConstants, not TWITTER_MESSAGE_MAX_JP
				// (140).
				put( AccountType.TWITTER,	  MiscConstants.TWITTER_MESSAGE_MAX );
				put( AccountType.FACEBOOK, 	2940 );
			}});

	/**
	 * AccountInfo.getCategory reads this table. TWITTER, FACEBOOK and NOTIFICATION count as POST,
	 * and YOUTUBE and CUSTOM_CONTENT count as CONTENT. No type maps to BOTH.
	 */
	public static final HashMap<AccountType, AccountCategory> CATEGORY_MAP = ( new HashMap<AccountType, AccountCategory>()
	{{
		put( AccountType.NONE,   AccountCategory.NONE );
		put( AccountType.YOUTUBE,   AccountCategory.CONTENT );
		put( AccountType.TWITTER,  AccountCategory.POST );
		put( AccountType.FACEBOOK, AccountCategory.POST );
		put( AccountType.CUSTOM_CONTENT, AccountCategory.CONTENT );
		put( AccountType.NOTIFICATION, AccountCategory.POST );

	}});
}
