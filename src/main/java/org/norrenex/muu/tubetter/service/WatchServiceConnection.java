/*
 * Binds to the given service class as soon as it is constructed and runs the supplied callback
 * whenever that service disconnects. The connected event is ignored; the owner rebinds with bind()
 * and releases with unbind().
 */
package org.norrenex.muu.tubetter.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class WatchServiceConnection implements ServiceConnection
{
	private Context context;
	private Class<?> serviceClass;
	private Runnable callback;

	public WatchServiceConnection(Context context, Class<?> serviceClass, Runnable callback)
	{
		this.context = context;
		this.serviceClass = serviceClass;
		this.callback = callback;
		bind();
	}
	
	public void bind()
	{
		context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
	}
	
	public void unbind()
	{
		context.unbindService(this);
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// There is no null check here, so the callback passed to the constructor must be non-null.
		callback.run();
	}

}
