/*
 * Refreshes app data when the service broadcasts its end action. It logs the receipt, then reloads
 * the content, account, trigger and log models held by ModelLocator.
 */
package org.norrenex.muu.tubetter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.LogModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TriggerModel;

public class ServiceUpdateReceiver extends BroadcastReceiver
{
	public static final String ACTION_SERVICE_END = "org.norrenex.tubetter.intent.action.service.end";

	@Override public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Intents with any other action pass through without effect.
		if (action.equals(ServiceUpdateReceiver.ACTION_SERVICE_END)) {
			Logger.put("onReceive");
			
			ContentModel	contentModel = ModelLocator.getInstance().getModel(Model.CONTENT);
			AccountModel	accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);
			TriggerModel	triggerModel = ModelLocator.getInstance().getModel(Model.TRIGGER);
			LogModel		logModel	 = ModelLocator.getInstance().getModel(Model.LOG);

			// Models reload in the order content, account, trigger, log, and each is fetched from
			// the shared ModelLocator instance.
			contentModel.reload();
			accountModel.reload();
			triggerModel.reload();
			logModel.reload();
		}
	}
}
