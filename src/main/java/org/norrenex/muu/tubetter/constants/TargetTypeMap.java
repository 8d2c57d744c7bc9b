package org.norrenex.muu.tubetter.constants;

import java.util.HashMap;

public class TargetTypeMap
{
	/**
	 * Raw HashMap, so get returns Object and callers must cast.
	 */
	public static HashMap DISPLAY_NAME
		= ( new HashMap()
			{{
				put( TargetType.VIDEO, "VIDEO" );
			}});
}
