/*
 * Client side of a Messenger link to TubetterService. bindService binds with auto-create, and
 * onServiceConnected wraps the returned binder in a Messenger. Each request method builds a
 * Message with a what code from TubetterService, adds an optional payload, and sets replyTo to the
 * reply Messenger so the service can answer the caller. Requests need a live connection, because
 * messenger stays null until onServiceConnected and is cleared again on disconnect. An optional
 * Runnable given to bindService fires once the link is ready.
 */
package org.norrenex.muu.tubetter.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.service.TubetterService;

public class TubetterServiceConnection implements ServiceConnection
{
	/**
	 * Null before the first onServiceConnected and after onServiceDisconnected. Every request
	 * method dereferences it, so a request made then throws a NullPointerException out of the
	 * method.
	 */
	private Messenger messenger;
	/**
	 * Receives the service's answers; it is attached as replyTo on every outgoing message.
	 */
	private Messenger replyMessenger;
	private Context context;
	/**
	 * Runs on each onServiceConnected while set. It is dropped on disconnect, so a later
	 * reconnection runs nothing unless bindService(Runnable) is called again.
	 */
	private Runnable callback;
	/** True from bindService until unbindService, connected or not. */
	private boolean bound;
	
	public TubetterServiceConnection(Context context, Messenger replyMessenger)
	{
		this.context = context;
		this.replyMessenger = replyMessenger;
	}

	public void bindService()
	{
		// Stores bindService's result, so a refused bind leaves bound false and unbindService then
		// skips the unbind call.
		bound = context.bindService(new Intent(context, TubetterService.class), this, Context.BIND_AUTO_CREATE);
	}
	
	public void bindService(Runnable callback)
	{
		// Stored before binding so it is already in place when onServiceConnected arrives.
		this.callback = callback;
		bound = context.bindService(new Intent(context, TubetterService.class), this, Context.BIND_AUTO_CREATE);
	}
	
	public void unbindService()
	{
		// Skips unbinding when no binding is held; a binding not yet connected, or whose
		// service died, is still released.
		if(bound)
			context.unbindService(this);
		bound = false;
	}
	
	/**
	 * Payloads travel as Serializable under the key ARGS_DATA, with the service's *_MSG what
	 * codes.
	 */
	public void addTrigger(TriggerInfo data) throws Exception
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(TubetterService.ARGS_DATA, data);
		Message msg = Message.obtain(null, TubetterService.ADD_TRIGGER_MSG);
		msg.setData(bundle);
		msg.replyTo = replyMessenger;
		messenger.send(msg);
	}
	
	public void updateTrigger(TriggerInfo data) throws Exception
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(TubetterService.ARGS_DATA, data);
		Message msg = Message.obtain(null, TubetterService.MOD_TRIGGER_MSG);
		msg.setData(bundle);
		msg.replyTo = replyMessenger;
		messenger.send(msg);
	}
	
	public void deleteTrigger(TriggerInfo data) throws Exception
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(TubetterService.ARGS_DATA, data);
		Message msg = Message.obtain(null, TubetterService.DEL_TRIGGER_MSG);
		msg.setData(bundle);
		msg.replyTo = replyMessenger;
		messenger.send(msg);
	}
	
	public void addAccount(AccountInfo data) throws Exception
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(TubetterService.ARGS_DATA, data);
		Message msg = Message.obtain(null, TubetterService.ADD_ACCOUNT_MSG);
		msg.setData(bundle);
		msg.replyTo = replyMessenger;
		messenger.send(msg);
	}
	
	public void updateAccount(AccountInfo data) throws Exception
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(TubetterService.ARGS_DATA, data);
		Message msg = Message.obtain(null, TubetterService.MOD_ACCOUNT_MSG);
		msg.setData(bundle);
		msg.replyTo = replyMessenger;
		messenger.send(msg);
	}
	
	public void deleteAccount(AccountInfo data) throws Exception
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable(TubetterService.ARGS_DATA, data);
		Message msg = Message.obtain(null, TubetterService.DEL_ACCOUNT_MSG);
		msg.setData(bundle);
		msg.replyTo = replyMessenger;
		messenger.send(msg);
	}
	
	/**
	 * The reload requests carry no payload, only the RLD_*_MSG what code and replyTo.
	 */
	public void reloadAccount() throws Exception
	{
		Message msg = Message.obtain(null, TubetterService.RLD_ACCOUNT_MSG);
		msg.replyTo = replyMessenger;
		messenger.send(msg);
	}
	
	public void reloadContent() throws Exception
	{
		Message msg = Message.obtain(null, TubetterService.RLD_CONTENT_MSG);
		msg.replyTo = replyMessenger;
		messenger.send(msg);
	}
	
	public void reloadLog() throws Exception
	{
		Message msg = Message.obtain(null, TubetterService.RLD_LOG_MSG);
		msg.replyTo = replyMessenger;
		messenger.send(msg);		
	}
	
	public void reloadTrigger() throws Exception
	{
		Message msg = Message.obtain(null, TubetterService.RLD_TRIGGER_MSG);
		msg.replyTo = replyMessenger;
		messenger.send(msg);			
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// Wrapping the binder gives the Messenger that every request method sends through.
		messenger = new Messenger(service);
		if(callback != null)
			callback.run();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Clearing it makes later requests fail until the system reconnects the binding and
		// onServiceConnected runs again.
		messenger = null;
		if(callback != null)
			callback = null;
	}
}
