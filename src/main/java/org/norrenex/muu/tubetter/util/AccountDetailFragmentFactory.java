/*
 * Chooses the detail fragment for an account by its type: YOUTUBE, TWITTER and FACEBOOK each get
 * their own fragment built from the AccountInfo. Any other type yields null, which callers must
 * handle.
 */
package org.norrenex.muu.tubetter.util;

import android.support.v4.app.Fragment;

import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.fragment.FacebookAccountDetailFragment;
import org.norrenex.muu.tubetter.fragment.TwitterAccountDetailFragment;
import org.norrenex.muu.tubetter.fragment.YouTubeAccountDetailFragment;

public class AccountDetailFragmentFactory
{

	public static Fragment createFragment(AccountInfo info)
	{
		switch(info.getType())
		{
		case YOUTUBE:
			return YouTubeAccountDetailFragment.newInstance(info);
		case TWITTER:
			return TwitterAccountDetailFragment.newInstance(info);
		case FACEBOOK:
			return FacebookAccountDetailFragment.newInstance(info);
		default:
			return null;
		}
	}
}
