/*
 * Reacts to boot and package-replacement broadcasts by scheduling TubetterJobService, unless the
 * SERVICE_START_ON_BOOT preference is off. The preference defaults to true, so scheduling happens
 * when it was never set; other actions are only logged.
 */
package org.norrenex.muu.tubetter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;

public class ServiceStartReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.put("onReceive:" + intent.getAction());
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				|| Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
			startService(context);
		else if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()))
			startService(context);
	}

	protected void startService(Context context)
	{
		if(SharedPreferencesUtil.getInstance().getBoolean(SharedPreferencesUtil.SERVICE_START_ON_BOOT, true))
			TubetterJobService.schedule(context);
	}
}
