/*
 * Display text per target type; only VIDEO has an entry, and the field is not final.
 */
package org.norrenex.muu.tubetter.constants;

import java.util.HashMap;

public class TargetTypeMap
{
	public static HashMap<TargetType,String> DISPLAY_NAME
		= ( new HashMap<TargetType,String>()
			{{
				put( TargetType.VIDEO, "VIDEO" );
			}});
}
