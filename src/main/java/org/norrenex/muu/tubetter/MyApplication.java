/*
 * Sets up the singletons every process needs, then branches on whether the current process is the
 * app's main one. The service process only prepares the database helper. The main process builds
 * the four models, registers them in ModelLocator, listens for service-end broadcasts, and
 * schedules the job service once the last update is older than the configured interval. MultiDex
 * is installed in attachBaseContext, which runs before onCreate.
 */
package org.norrenex.muu.tubetter;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.norrenex.muu.tubetter.constants.MiscConstants;
import org.norrenex.muu.tubetter.db.SecretMaster;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.LogModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TriggerModel;
import org.norrenex.muu.tubetter.service.TubetterJobService;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.NotificationUtil;
import org.norrenex.muu.tubetter.util.ServiceUpdateReceiver;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;

public class MyApplication extends MultiDexApplication {
    /**
     * Registered only in the main process, both in onCreate and again in the check in onTerminate.
     */
    private ServiceUpdateReceiver receiver = new ServiceUpdateReceiver();

    @Override
    public void onCreate() {
        super.onCreate();

        // Worked out first because Logger.initialize and the main-process branch both depend on
        // it.
        boolean isService = isService();

        SharedPreferencesUtil.getInstance().initialize(getApplicationContext());
        Logger.initialize(getApplicationContext(), isService);

        Logger.put("Application start:" + (isService ? "Service" : "Activity"));

        // Initialize the SQLCipher libs
        SQLiteDatabase.loadLibs(getApplicationContext());

        // Initialized after the SQLCipher native libraries are loaded.
        SecretMaster.initialize(getApplicationContext());

        AdditionalFunctionManager.getInstance().initialize(getApplicationContext());

        // Create notification channel
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Runs on every start; registering a channel ID that already exists with the same values
        // changes nothing.
        NotificationChannel channel = new NotificationChannel(NotificationUtil.CHANNEL_ID, "Tubetter", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        if (isService) {
            TubetterSQLiteOpenHelper.initialize(getApplicationContext());
        } else {

            // Each model is initialized before it is registered, so anything that fetches it from
            // ModelLocator gets a ready instance.
            AccountModel accountModel = new AccountModel();
            accountModel.initialize(getApplicationContext());

            ContentModel contentModel = new ContentModel();
            contentModel.initialize(getApplicationContext());

            TriggerModel triggerModel = new TriggerModel();
            triggerModel.initialize(getApplicationContext());

            LogModel logModel = new LogModel();
            logModel.initialize(getApplicationContext());

            ModelLocator.getInstance().setModel(Model.ACCOUNT, accountModel);
            ModelLocator.getInstance().setModel(Model.CONTENT, contentModel);
            ModelLocator.getInstance().setModel(Model.TRIGGER, triggerModel);
            ModelLocator.getInstance().setModel(Model.LOG, logModel);

            IntentFilter filter = new IntentFilter(ServiceUpdateReceiver.ACTION_SERVICE_END);
            this.registerReceiver(receiver, filter);

            // The job is scheduled once the last update time plus the interval lies in the past.
            // For example, with an interval of 3600000 ms and a last update two hours ago, the sum
            // falls an hour before now, so scheduling happens.
            long updateInterval = SharedPreferencesUtil.getInstance().getLong(SharedPreferencesUtil.UPDATE_INTERVAL, MiscConstants.DEFAULT_UPDATE_INTERVAL);
            if ((TubetterSQLiteOpenHelper.getInstance().getLastUpdateTime() + updateInterval) < System.currentTimeMillis()) {
                Logger.put("Start service");

                TubetterJobService.schedule(getApplicationContext());
            }
        }
    }

    @Override
    public void onTerminate() {
        // Mirrors onCreate: only the main process registered the receiver.
        if (!isService()) {
            unregisterReceiver(receiver);
        }

        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        MultiDex.install(this);
    }

    /**
     * Finds the process entry named after the package, which is the main process, and returns true
     * when its pid differs from this one. If no entry matches, it also returns true, so the
     * current process is treated as a service process.
     */
    private boolean isService() {
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(getPackageName())) {
                return (process.pid != android.os.Process.myPid());
            }
        }
        return true;
    }
}
