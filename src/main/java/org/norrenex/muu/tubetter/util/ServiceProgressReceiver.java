/*
 * Broadcast receiver that hands each received intent to a listener supplied at construction. It
 * does no action check of its own, so which intents arrive depends on how it is registered; with a
 * null listener, receipts do nothing.
 */
package org.norrenex.muu.tubetter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceProgressReceiver extends BroadcastReceiver
{
	public static final String ACTION_ADD_ACCOUNT_PROGERSS	  = "org.norrenex.tubetter.intent.action.service.addaccount.progress";

	private Listener listener;

	public interface Listener {
		public void onProgressReceive(Intent intent);
	}

	public ServiceProgressReceiver(Listener listener)
	{
		this.listener = listener;
	}

	@Override 
	public void onReceive(Context context, Intent intent)
	{
		if (listener != null) {
			listener.onProgressReceive(intent);
		}
	}
}
