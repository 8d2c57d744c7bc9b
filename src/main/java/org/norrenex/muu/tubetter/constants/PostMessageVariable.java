/*
 * Lists four #-delimited tokens in a fixed order and maps each to a string resource describing it.
 * The map is keyed by the same literals, so a new token must go into both. The list keeps an order
 * that the HashMap does not.
 */
package org.norrenex.muu.tubetter.constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.norrenex.muu.tubetter.R;

public class PostMessageVariable {
    public static final List<String> VARIABLES
        = (new ArrayList<String>() {{
            add("#SPECIFIED_VALUE#");
            add("#VIDEO_TITLE#");
            add("#VIDEO_URL#");
            add("#CURRENT_VALUE#");
    }});

    public static final HashMap<String, Integer> VARIABLES_DESCRIPTION_MAP
        = (new HashMap<String, Integer>() {{
            put("#SPECIFIED_VALUE#", R.string.variable_specified_value);
            put("#VIDEO_TITLE#", R.string.variable_video_title);
            put("#VIDEO_URL#", R.string.variable_video_url);
            put("#CURRENT_VALUE#", R.string.variable_current_value);

    }});
}
