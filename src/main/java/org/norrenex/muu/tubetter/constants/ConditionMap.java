/*
 * Five tables keyed by the int value of a Condition: a selection label, a display label, the
 * account types the condition applies to, its target type, and a post message resource. All five
 * list the same three conditions, so a new condition needs an entry in every table. A
 * SparseIntArray returns 0 for a missing key, and a SparseArray returns null.
 */
package org.norrenex.muu.tubetter.constants;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;

import org.norrenex.muu.tubetter.R;

public class ConditionMap
{
	/**
	 * Label shown when choosing a condition, while CONDITION_DISPLAY_MAP holds the text for
	 * showing one already chosen.
	 */
	public static final SparseIntArray BASIC_CONDITION_SELECT_MAP
		= new SparseIntArray()
			{{
				put( Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT.getValue(), R.string.youtube_video_viewcount_condition );
				put( Condition.YOUTUBE_BASIC_VIDEO_LIKECOUNT.getValue(), R.string.youtube_video_likecount_condition );
				put( Condition.SCHEDULE.getValue(), R.string.schedule_condition );
			}};

	public static final SparseIntArray CONDITION_DISPLAY_MAP
		= new SparseIntArray()
			{{
				put( Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT.getValue(), R.string.youtube_video_viewcount_condition_disp );
				put( Condition.YOUTUBE_BASIC_VIDEO_LIKECOUNT.getValue(), R.string.youtube_video_likecount_condition_disp );
				put( Condition.SCHEDULE.getValue(), R.string.schedule_condition_disp );
			}};

	/**
	 * SCHEDULE is the only condition open to CUSTOM_CONTENT accounts as well as YOUTUBE; the other
	 * two are YOUTUBE only.
	 */
	public static final SparseArray<ArrayList<AccountType>> CONDITION_ACCOUNT_TYPE_MAP
		= new SparseArray<ArrayList<AccountType>>()
			{{
				put( Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT.getValue(),
						new ArrayList<AccountType>() {{ add( AccountType.YOUTUBE ); }} );
				put( Condition.YOUTUBE_BASIC_VIDEO_LIKECOUNT.getValue(),
						new ArrayList<AccountType>() {{ add( AccountType.YOUTUBE ); }} );
				put( Condition.SCHEDULE.getValue(),
						new ArrayList<AccountType>() {{ add( AccountType.YOUTUBE );
														add( AccountType.CUSTOM_CONTENT ); }} );
			}};

	/**
	 * Every current condition targets VIDEO.
	 */
	public static final SparseArray<TargetType> CONDITION_TARGET_TYPE
			= new SparseArray<TargetType>()
			{{
				put( Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT.getValue(), TargetType.VIDEO );
				put( Condition.YOUTUBE_BASIC_VIDEO_LIKECOUNT.getValue(), TargetType.VIDEO );
				put( Condition.SCHEDULE.getValue(), TargetType.VIDEO );
			}};

	public static final SparseIntArray CONDITION_POST_MESSAGE
			= new SparseIntArray()
			{{
				put( Condition.YOUTUBE_BASIC_VIDEO_VIEWCOUNT.getValue(), R.string.youtube_video_viewcount_condition_msg );
				put( Condition.YOUTUBE_BASIC_VIDEO_LIKECOUNT.getValue(), R.string.youtube_video_likecount_condition_msg );
				put( Condition.SCHEDULE.getValue(), R.string.schedule_condition_msg );
			}};
}
