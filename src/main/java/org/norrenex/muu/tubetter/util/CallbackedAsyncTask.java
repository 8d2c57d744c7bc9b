/*
 * AsyncTask that reports to a Callback on the UI thread. onPostExecute hands its Boolean result to
 * onTaskFinished, and onCancelled calls onTaskCancelled instead.
 */
package org.norrenex.muu.tubetter.util;

import android.os.AsyncTask;

public class CallbackedAsyncTask extends AsyncTask<Void, Void, Boolean>
{
	private Callback callback;
	
	public CallbackedAsyncTask(Callback callback)
	{
		this.callback = callback;
	}
	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onTaskFinished(success);
	}
	
	@Override
	protected void onCancelled()
	{
		callback.onTaskCancelled();
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		return null;
	}

	public interface Callback
	{
		public abstract void onTaskFinished(boolean success);
		public abstract void onTaskCancelled();
	}
}
