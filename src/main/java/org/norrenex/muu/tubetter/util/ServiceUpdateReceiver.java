package org.norrenex.muu.tubetter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.LogModel;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TriggerModel;

/**
 * When the service signals its end, all four models reload so in-process data reflects what the
 * service stored. Other actions are ignored.
 */
public class ServiceUpdateReceiver extends BroadcastReceiver
{
	public static final String ACTION_SERVICE_END = "org.norrenex.tubetter.intent.action.service.end";

	@Override public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (action.equals(ServiceUpdateReceiver.ACTION_SERVICE_END)) {
			Logger.put("onReceive");
			
			// Each key must be registered in ModelLocator with the matching model type, or the
			// cast fails.
			ContentModel	contentModel = (ContentModel)ModelLocator.getInstance().getModel("CONTENT_MODEL");
			AccountModel	accountModel = (AccountModel)ModelLocator.getInstance().getModel("ACCOUNT_MODEL");
			TriggerModel	triggerModel = (TriggerModel)ModelLocator.getInstance().getModel("TRIGGER_MODEL");
			LogModel		logModel	 = (LogModel)ModelLocator.getInstance().getModel("LOG_MODEL");

			contentModel.reload();
			accountModel.reload();
			triggerModel.reload();
			logModel.reload();
		}
	}
}
