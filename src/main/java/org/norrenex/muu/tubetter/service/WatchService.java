/*
 * Keeps TubetterService running. The first start command creates a WatchServiceConnection bound to
 * it, and when that binding reports a disconnect the callback restarts TubetterService and binds
 * again; onDestroy releases the binding.
 */
package org.norrenex.muu.tubetter.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.norrenex.muu.tubetter.util.Logger;

public class WatchService extends Service
{
	private WatchServiceConnection connection;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return new Binder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.put("onStartCommand:" + startId);
		// Later start commands reuse the existing connection, so only one watcher binding is made.
		if(connection == null)
		{
			connection = new WatchServiceConnection(getApplicationContext(), TubetterService.class, new Runnable()
				{
					@Override
					public void run()
					{
						// restart TubetterService
						startService(new Intent().setClass(getApplicationContext(), TubetterService.class));
						connection.bind();
					}					
				});
		}
		// START_STICKY asks the system to recreate this service after it is killed.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Releases the binding that onStartCommand made.
		if(connection != null)
			connection.unbind();
		super.onDestroy();
	}

}
