/*
 * Runs an Android service that keeps linked accounts and their content in the local database,
 * answers client requests sent as Messenger messages, and posts to social accounts when triggers
 * fire. ServiceHandler reads each request's what code. Writes go to the *Async methods, whose
 * *Impl or add*Account helpers wrap database work in a transaction, and the reply goes back
 * through msg.replyTo with the matching _RESP code. Reload requests are answered straight from the
 * handler, with long lists split over several messages framed by SEQ_START, SEQ_CONTINUE and
 * SEQ_END. FORCE_UPDATE runs execTask, scheduleNextTime and sweepLog in that order on a new
 * thread: execTask refreshes accounts, posts for video triggers and stamps the last update time,
 * which scheduleNextTime then reads to set the alarm that restarts this service. The error field
 * is shared state: failing account operations write it and the reply callbacks read it.
 */
package org.norrenex.muu.tubetter.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.constants.MiscConstants;
import org.norrenex.muu.tubetter.constants.PostMessageVariable;
import org.norrenex.muu.tubetter.constants.TargetType;
import org.norrenex.muu.tubetter.constants.ThumbnailPath;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ActivityLog;
import org.norrenex.muu.tubetter.data.CustomContent;
import org.norrenex.muu.tubetter.data.LastPostInfo;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.PostHistory;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.data.SystemLog;
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerHistory;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.data.UpdateHistory;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.CallbackedAsyncTask;
import org.norrenex.muu.tubetter.util.CallbackedAsyncTask.Callback;
import org.norrenex.muu.tubetter.util.DownloadUtil;
import org.norrenex.muu.tubetter.util.ListUtil;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.NetworkUtil;
import org.norrenex.muu.tubetter.util.NotificationUtil;
import org.norrenex.muu.tubetter.util.ServiceProgressReceiver;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;
import org.norrenex.muu.tubetter.util.apiwrapper.ApiFactory;
import org.norrenex.muu.tubetter.util.apiwrapper.CustomContentProviderApi;
import org.norrenex.muu.tubetter.util.apiwrapper.FacebookApi;
import org.norrenex.muu.tubetter.util.apiwrapper.PostApi;
import org.norrenex.muu.tubetter.util.apiwrapper.TwitterApi;
import org.norrenex.muu.tubetter.util.apiwrapper.YouTubeApi;

public class TubetterService extends Service {
	/**
	 * Built in onCreate with the no-looper Handler constructor, so it runs on the thread that
	 * created it, the service's main thread. The reload cases therefore query the database on that
	 * thread. The add, modify and delete cases hand their work to async tasks and reply later from
	 * the callback.
	 */
	static class ServiceHandler extends Handler {
		private TubetterService service;
		public ServiceHandler(TubetterService service) {
			this.service = service;
		}
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// May be null. Every reply path checks it, and add, modify and delete work still runs
			// when there is no one to answer.
			final Messenger reply = msg.replyTo;
			Message repMsg;
			switch(msg.what) {
			// ARGS_DATA holds the account on success or the service.error text on failure, so a
			// client must read ARGS_RESULT before deciding which type ARGS_DATA holds.
			case ADD_ACCOUNT_MSG:
				final AccountInfo accountInfo = (AccountInfo)bundle.getSerializable(ARGS_DATA);
				// The reply is built only when the task finishes. A cancelled task calls
				// onTaskCancelled, which sends nothing, so the client gets no answer in that case.
				service.addAccountAsync(accountInfo, new CallbackedAsyncTask.Callback() {
					@Override
					public void onTaskFinished(boolean success) {
						if (reply != null) {
							Bundle b = new Bundle();
							try {
								if (success)
									b.putSerializable(ARGS_DATA, accountInfo);
								else
									b.putString(ARGS_DATA, service.error);
								b.putBoolean(ARGS_RESULT, success);
								Message repMsg = Message.obtain(null, ADD_ACCOUNT_RESP);
								repMsg.setData(b);
								reply.send(repMsg);
							}
							catch (Exception ex) {
								Logger.put(ex);
								b.putString(ARGS_DATA, null);
							}
						}
					}
					@Override
					public void onTaskCancelled() {}
				});
				break;
			// Unlike the account cases, trigger replies always echo the trigger that was sent,
			// whether or not it succeeded, and carry no error text.
			case ADD_TRIGGER_MSG:
				final TriggerInfo triggerInfo = (TriggerInfo)bundle.getSerializable(ARGS_DATA);
				service.addTriggerAsync(triggerInfo, new CallbackedAsyncTask.Callback() {
					@Override
					public void onTaskFinished(boolean success) {
						if (reply != null) {
							try {
								Bundle b = new Bundle();
								b.putSerializable(ARGS_DATA, triggerInfo);
								b.putBoolean(ARGS_RESULT, success);
								Message repMsg = Message.obtain(null, ADD_TRIGGER_RESP);
								repMsg.setData(b);
								reply.send(repMsg);
							}
							catch (Exception ex) {
								Logger.put(ex);
							}
						}
					}
					@Override
					public void onTaskCancelled() {}
				});
				break;
			// Mirrors ADD_ACCOUNT_MSG: the deleted account on success, or the error string on
			// failure.
			case DEL_ACCOUNT_MSG:
				final AccountInfo delAccountInfo = (AccountInfo)bundle.getSerializable(ARGS_DATA);
				service.delAccountAsync(delAccountInfo, new CallbackedAsyncTask.Callback() {
					@Override
					public void onTaskFinished(boolean success) {
						if (reply != null) {
							try {
								Bundle b = new Bundle();
								if (success)
									b.putSerializable(ARGS_DATA, delAccountInfo);
								else
									b.putString(ARGS_DATA, service.error);
								b.putBoolean(ARGS_RESULT, success);
								Message repMsg = Message.obtain(null, DEL_ACCOUNT_RESP);
								repMsg.setData(b);
								reply.send(repMsg);
							}
							catch (Exception ex) {
								Logger.put(ex);
							}
						}
					}
					@Override
					public void onTaskCancelled() {}
				});
				break;
			// Echoes the trigger with ARGS_RESULT, as ADD_TRIGGER_MSG does.
			case DEL_TRIGGER_MSG:
				final TriggerInfo delTriggerInfo = (TriggerInfo)bundle.getSerializable(ARGS_DATA);
				service.delTriggerAsync(delTriggerInfo, new CallbackedAsyncTask.Callback() {
					@Override
					public void onTaskFinished(boolean success) {
						if (reply != null) {
							try {
								Bundle b = new Bundle();
								b.putSerializable(ARGS_DATA, delTriggerInfo);
								b.putBoolean(ARGS_RESULT, success);
								Message repMsg = Message.obtain(null, DEL_TRIGGER_RESP);
								repMsg.setData(b);
								reply.send(repMsg);
							}
							catch (Exception ex) {
								Logger.put(ex);
							}
						}
					}
					@Override
					public void onTaskCancelled() {}
				});
				break;
			// A modified trigger is answered in the same shape as an added one.
			case MOD_TRIGGER_MSG:
				final TriggerInfo modTriggerInfo = (TriggerInfo)bundle.getSerializable(ARGS_DATA);
				service.modTriggerAsync(modTriggerInfo, new CallbackedAsyncTask.Callback() {
					@Override
					public void onTaskFinished(boolean success) {
						if (reply != null) {
							try {
								Bundle b = new Bundle();
								b.putSerializable(ARGS_DATA, modTriggerInfo);
								b.putBoolean(ARGS_RESULT, success);
								Message repMsg = Message.obtain(null, MOD_TRIGGER_RESP);
								repMsg.setData(b);
								reply.send(repMsg);
							}
							catch (Exception ex) {
								Logger.put(ex);
							}
						}
					}
					@Override
					public void onTaskCancelled() {}
				});
				break;
			// Failure text comes from the error field that modAccountImpl sets in its catch block.
			case MOD_ACCOUNT_MSG:
				final AccountInfo modAccountInfo = (AccountInfo)bundle.getSerializable(ARGS_DATA);
				service.modAccountAsync(modAccountInfo, new CallbackedAsyncTask.Callback() {
					@Override
					public void onTaskFinished(boolean success) {
						if (reply != null) {
							try {
								Bundle b = new Bundle();
								if (success)
									b.putSerializable(ARGS_DATA, modAccountInfo);
								else  
									b.putString(ARGS_DATA, service.error);
								b.putBoolean(ARGS_RESULT, success);
								Message repMsg = Message.obtain(null, MOD_ACCOUNT_RESP);
								repMsg.setData(b);
								reply.send(repMsg);
							}
							catch (Exception ex) {
								Logger.put(ex);
							}
						}
					}
					@Override
					public void onTaskCancelled() {}
				});
				break;
			// The cast to ArrayList is needed because Bundle.putSerializable requires a
			// Serializable. If the cast or the send throws, the exception is only logged and the
			// client receives no RLD_ACCOUNT_RESP.
			case RLD_ACCOUNT_MSG:
				if (reply != null) {
					try {
						ArrayList<AccountInfo> accounts = (ArrayList<AccountInfo>)TubetterSQLiteOpenHelper.getInstance().listAccount();
						Bundle b = new Bundle();
						b.putSerializable(ARGS_DATA, accounts);
						repMsg = Message.obtain(null, RLD_ACCOUNT_RESP);
						repMsg.setData(b);
						reply.send(repMsg);
					}
					catch (Exception ex) {
						Logger.put(ex);
					}
				}
				break;
			// Replies in several messages: START carries the channels, CONTINUE carries the
			// profiles, then the video and custom content slices. Each map holds one key (CHANNEL,
			// PROFILE, VIDEO or CUSTOM_CONTENT) that tells the client what the message contains.
			case RLD_CONTENT_MSG:
				if (reply != null) {
					try {
						List<ChannelInfo> channels = TubetterSQLiteOpenHelper.getInstance().listYouTubeChannel();
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("CHANNEL", channels);
						bundle = new Bundle();
						bundle.putSerializable(ARGS_DATA, map);
						bundle.putString(ARGS_SEQ, SEQ_START);
						repMsg = Message.obtain(null, RLD_CONTENT_RESP);
						repMsg.setData(bundle);
						reply.send(repMsg);
						
						List<ProfileInfo> profiles = TubetterSQLiteOpenHelper.getInstance().listProfile();
						map = new HashMap<String, Object>();
						map.put("PROFILE", profiles);
						bundle = new Bundle();
						bundle.putSerializable(ARGS_DATA, map);
						bundle.putString(ARGS_SEQ, SEQ_CONTINUE);
						repMsg = Message.obtain(null, RLD_CONTENT_RESP);
						repMsg.setData(bundle);
						reply.send(repMsg);
						
						// Each sublist returned by ListUtil.devide with 100 goes out in its own
						// CONTINUE message under the key VIDEO, rather than sending the whole list
						// in one bundle.
						List<List<VideoInfo>> videos = ListUtil.devide(TubetterSQLiteOpenHelper.getInstance().listVideo(), 100);
						for (List<VideoInfo> videoList : videos) {
							map = new HashMap<String, Object>();
							map.put("VIDEO", videoList);
							bundle = new Bundle();
							bundle.putSerializable(ARGS_DATA, map);
							bundle.putString(ARGS_SEQ, SEQ_CONTINUE);
							repMsg = Message.obtain(null, RLD_CONTENT_RESP);
							repMsg.setData(bundle);
							reply.send(repMsg);
						}
						
						List<List<CustomContent>> contents = ListUtil.devide(TubetterSQLiteOpenHelper.getInstance().listCustomContent(), 100);
						for (List<CustomContent> contentList : contents) {
							map = new HashMap<String, Object>();
							map.put("CUSTOM_CONTENT", contentList);
							bundle = new Bundle();
							bundle.putSerializable(ARGS_DATA, map);
							bundle.putString(ARGS_SEQ, SEQ_CONTINUE);
							repMsg = Message.obtain(null, RLD_CONTENT_RESP);
							repMsg.setData(bundle);
							reply.send(repMsg);
						}							
					}
					catch (Exception ex) {
						Logger.put(ex);
					}
					finally {
						// END is sent from finally, so the client is told the sequence is over
						// even when a query or an earlier send failed. The END bundle carries no
						// ARGS_DATA, and a failure sending it is ignored.
						try {
							bundle = new Bundle();
							bundle.putString(ARGS_SEQ, SEQ_END);
							repMsg = Message.obtain(null, RLD_CONTENT_RESP);
							repMsg.setData(bundle);
							reply.send(repMsg);
						}
						catch (Exception ex) {}
					}
				}
				break;
			case RLD_TRIGGER_MSG:
				if (reply != null) {
					try {
						ArrayList<TriggerInfo> triggers = (ArrayList<TriggerInfo>)TubetterSQLiteOpenHelper.getInstance().listTrigger();
						Bundle b = new Bundle();
						b.putSerializable(ARGS_DATA, triggers);
						repMsg = Message.obtain(null, RLD_TRIGGER_RESP);
						repMsg.setData(b);
						reply.send(repMsg);
					}
					catch (Exception ex) {
						Logger.put(ex);
					}
				}
				break;
			// Unlike the content reload, START carries no data. Activity log slices follow, then
			// post history slices, each under its own map key.
			case RLD_LOG_MSG:
				if (reply != null) {
					try {
						bundle = new Bundle();
						bundle.putString(ARGS_SEQ, SEQ_START);
						repMsg = Message.obtain(null, RLD_LOG_RESP);
						repMsg.setData(bundle);
						reply.send(repMsg);
						
						List<List<ActivityLog>> activityLogs = ListUtil.devide(TubetterSQLiteOpenHelper.getInstance().listActivityLog(), 100);
						for (List<ActivityLog> activityLogList : activityLogs) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("ACTIVITY_LOG", activityLogList);
							bundle = new Bundle();
							bundle.putSerializable(ARGS_DATA, map);
							bundle.putString(ARGS_SEQ, SEQ_CONTINUE);
							repMsg = Message.obtain(null, RLD_LOG_RESP);
							repMsg.setData(bundle);
							reply.send(repMsg);
						}

						List<List<PostHistory>> postHistories = ListUtil.devide(TubetterSQLiteOpenHelper.getInstance().listPostHistory(), 100);
						for (List<PostHistory> postHistoryList : postHistories) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("POST_HISTORY", postHistoryList);
							bundle = new Bundle();
							bundle.putSerializable(ARGS_DATA, map);
							bundle.putString(ARGS_SEQ, SEQ_CONTINUE);
							repMsg = Message.obtain(null, RLD_LOG_RESP);
							repMsg.setData(bundle);
							reply.send(repMsg);
						}							
					}
					catch (Exception ex) {
						Logger.put(ex);
					}
					finally {
						try {
							bundle = new Bundle();
							bundle.putString(ARGS_SEQ, SEQ_END);
							repMsg = Message.obtain(null, RLD_LOG_RESP);
							repMsg.setData(bundle);
							reply.send(repMsg);
						}
						catch (Exception ex) {}
					}
				}
				break;
			// Cancels the wake-up alarm and stops the service. The other work is left alone.
			case SERVICE_STOP:
				service.stopResident();
				break;
			// Runs on a new thread because execTask does network and database work. The order
			// matters: execTask stamps the last update time that scheduleNextTime reads. An
			// exception anywhere in execTask skips both the rescheduling and the log sweep.
			case FORCE_UPDATE:
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							service.execTask(true);
							service.scheduleNextTime();
							service.sweepLog();
						}
						catch (Exception ex) {
							Logger.put(ex);
						}
					}
				}).start();
				break;
			}
		}
	}

	private static final Object lockObj = new Object();
	private WatchServiceConnection watchConnection;
	private Messenger messenger;
	/**
	 * Reference instant that checkSchedule compares each trigger's next schedule against;
	 * postSchedule also stores the schedule computed from it.
	 */
	private long scheduleCheckTime;
	/**
	 * Time of the last alarm set by scheduleNextTime, already rounded down to the minute.
	 */
	private long nextWakeupTime;
	/**
	 * Last failure message from an account operation. The handler callbacks read it after a task
	 * reports failure.
	 */
	private String error;
	
	/**
	 * Control codes kept apart from the request/response range. They get no reply.
	 */
	public static final int SERVICE_STOP = 1001;
	public static final int FORCE_UPDATE = 1002;
	
	/**
	 * Each request code is odd and its response is the next even number, for example RLD_LOG_MSG
	 * 17 is answered with RLD_LOG_RESP 18.
	 */
	public static final int ADD_ACCOUNT_MSG = 1;
	public static final int ADD_ACCOUNT_RESP = 2;
	public static final int ADD_TRIGGER_MSG = 3;
	public static final int ADD_TRIGGER_RESP = 4;
	public static final int DEL_ACCOUNT_MSG = 5;
	public static final int DEL_ACCOUNT_RESP = 6;
	public static final int DEL_TRIGGER_MSG = 7;
	public static final int DEL_TRIGGER_RESP = 8;
	public static final int MOD_TRIGGER_MSG = 9;
	public static final int MOD_TRIGGER_RESP = 10;
	public static final int MOD_ACCOUNT_MSG = 11;
	public static final int MOD_ACCOUNT_RESP = 12;
	public static final int RLD_ACCOUNT_MSG = 13;
	public static final int RLD_ACCOUNT_RESP = 14;
	public static final int RLD_CONTENT_MSG = 15;
	public static final int RLD_CONTENT_RESP = 16;
	public static final int RLD_LOG_MSG = 17;
	public static final int RLD_LOG_RESP = 18;
	public static final int RLD_TRIGGER_MSG = 19;
	public static final int RLD_TRIGGER_RESP = 20;

	// Argument keywords.
	public static final String ARGS_DATA = "DATA";
	public static final String ARGS_RESULT = "RESULT";
	public static final String ARGS_SEQ = "SEQ";
	// Sequencial response values.
	public static final String SEQ_START = "START";
	public static final String SEQ_CONTINUE = "CONTINUE";
	public static final String SEQ_END = "END";
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The messenger must exist before onBind hands out its binder. DownloadUtil is initialized
		// here and finished in onDestroy.
		messenger = new Messenger(new ServiceHandler(this));
		// Initialize downloader.
		DownloadUtil.initialize();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The alarm from scheduleNextTime targets this class, so each wake-up lands here. This
		// method only logs; no update runs from it.
		Logger.put("onStartCommand:" + startId + ":" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(System.currentTimeMillis()));
		// START_STICKY asks the system to recreate the service after it is killed for memory.
		return START_STICKY;
	}

	/**
	 * Check schedule.
	 * @return True if any schedule was posted.
	 */
	private boolean checkSchedule() {
		boolean sched = false;
		TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
		List<TriggerInfo> triggers = helper.listScheduleTrigger();
		// A trigger is due when its next schedule, computed from scheduleCheckTime, falls within
		// 59 seconds of that time. For example, a check at 09:00:00 and a schedule at 09:00:30
		// differ by 30000 ms, so the trigger posts.
		for (TriggerInfo t : triggers) {
			long sc = t.getNextSchedule(scheduleCheckTime);
			Logger.put("Schedule check:" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(sc));
			// Not due: the trigger is skipped unless its time has already passed today and a last
			// post record exists. In that case it falls through to the daily check below.
			if (Math.abs(sc - scheduleCheckTime) > 59000) {
				if (!t.timeIsOverToday(scheduleCheckTime)) {
					Logger.put("Time is not over.");
					continue;
				}
				else {
					Logger.put("Time is over.");
					// The content id is the first key of the first target's map. An empty content
					// list or map throws here.
					long id = (Long)t.getContentList().get(0).getTarget().keySet().toArray()[0];
					LastPostInfo lastPostInfo = helper.findLastPostInfo(t.getRowId(), t.getTargetType(), id);
					if (lastPostInfo == null)
						continue;
				}
			}
			long id = (Long)t.getContentList().get(0).getTarget().keySet().toArray()[0];
			LastPostInfo lastPostInfo = helper.findLastPostInfo(t.getRowId(), t.getTargetType(), id);
			// Limits posting to once a day. A last post whose DAY_OF_YEAR matches the current day
			// skips the trigger.
			if (lastPostInfo != null) {
				Calendar lastUpdate = new GregorianCalendar();
				lastUpdate.setTimeInMillis(lastPostInfo.getUpdateTime());
				Calendar curr = Calendar.getInstance();
				if (lastUpdate.get(Calendar.DAY_OF_YEAR) == curr.get(Calendar.DAY_OF_YEAR))
					continue;
			}
			Logger.put("Post schedule");
			postSchedule(t);
			sched = true;
		}
		return sched;
	}

	/**
	 * Post schedule.
	 * @param trigger Schedule information.
	 */
	private void postSchedule(TriggerInfo trigger) {
		TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
		Long id = (Long)trigger.getContentList().get(0).getTarget().keySet().toArray()[0];
		// With no matching video, nothing is recorded and nothing is posted.
		VideoInfo video = helper.findVideo(id);
		if (video == null)
			return;
		
		LastPostInfo lastPostInfo = helper.findLastPostInfo(trigger.getRowId(), trigger.getTargetType(), id);
		try {
			// The last post stamp, every post history and the trigger history share one
			// transaction. It is marked successful only if the loop and inserts finish without
			// throwing.
			helper.beginTransaction();
			
			// The first post for this trigger and video creates the record. Later posts only
			// refresh its update time, which checkSchedule and scheduleNextTime compare by day.
			if (lastPostInfo == null) {
				lastPostInfo = new LastPostInfo();
				lastPostInfo.setTriggerId(trigger.getRowId());
				lastPostInfo.setType(trigger.getTargetType());
				lastPostInfo.setContentId(video.getRowId());
				lastPostInfo.setUpdateTime(System.currentTimeMillis());
				helper.insert(lastPostInfo);
			}
			else {
				lastPostInfo.setUpdateTime(System.currentTimeMillis());
				helper.update(lastPostInfo);
			}
			
			TriggerHistory triggerHistory = new TriggerHistory();
			triggerHistory.setTriggerId(trigger.getRowId());
			triggerHistory.setTargetType(trigger.getTargetType());
			triggerHistory.setContentId(video.getRowId());
			// The actual value is the schedule time itself. The specified value is 0 here, while
			// checkVideoCondition stores the threshold it crossed.
			triggerHistory.setActualValue(trigger.getNextSchedule(scheduleCheckTime));
			triggerHistory.setSpecifiedValue(0);
			triggerHistory.setExecute(true);
			
			AdditionalFunctionChecker checker = new AdditionalFunctionChecker();
			for (PostDestination destination : trigger.getDestinationList()) {
				// Destinations without an account are skipped and leave no history.
				if (destination.getAccount() == null)
					continue;

				PostHistory postHistory = new PostHistory();
				postHistory.setTriggerId(trigger.getRowId());
				postHistory.setPostAccountId(destination.getAccount().getRowId());
				postHistory.setContentId(video.getRowId());
				postHistory.setCreateTime(System.currentTimeMillis());
				// An account that fails the checker gets a failed history with the no-option text
				// and no API call.
				if (!checker.isValidAccount(destination.getAccount())) {
					postHistory.setSuccess(false);
					postHistory.setMessage(getString(R.string.failed_due_to_no_option));
					helper.insert(postHistory);
					continue;
				}
				
				// A scheduled post passes 0, so #SPECIFIED_VALUE# is rendered as "  0", and the view
				// count as the current value.
				String msg = replaceVariable(destination.getPostMessage(), video, 0, video.getViewCount());
				String footer = getString(R.string.footer_msg, "3.0.0");
				if (AdditionalFunctionManager.getInstance().isAvailable("remove_footer"))
					footer = "";
				try {
					PostApi api = ApiFactory.createPostApi(getApplicationContext(), destination.getAccount());
					// With no API or an empty message, the history is still inserted below, but
					// without success or message set here.
					if (api != null && msg != null && !"".equals(msg)) {
						postHistory.setMessage(api.post(new PostApi.PostObject(msg, footer, trigger.getTargetType(), video)));
						postHistory.setSuccess(true);
					}
				}
				catch (Exception ex) {
					postHistory.setSuccess(false);
					postHistory.setMessage(ex.getMessage());
					Logger.put(ex);
				}
				helper.insert(postHistory);
			}
			helper.insert(triggerHistory);
			
			helper.setTransactionSuccessful();
		}
		finally {
			helper.endTransaction();
		}
	}

	/**
	 * Execute communication.
	 * @param forceExecute Execute communication forcely.
	 * @return True if the task was executed actually.
	 * @throws Exception
	 */
	private boolean execTask(boolean forceExecute) throws Exception {
		SharedPreferencesUtil pref = SharedPreferencesUtil.getInstance();
		long now = System.currentTimeMillis();
		TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
		List<AccountInfo> accountList = helper.listAccount();
		// With no accounts it returns false before the interval check and leaves the last update
		// time unchanged.
		if (accountList.isEmpty())
			return false;

		boolean update = false;
		long updateInterval = pref.getLong(SharedPreferencesUtil.UPDATE_INTERVAL, MiscConstants.DEFAULT_UPDATE_INTERVAL);
		long curr = System.currentTimeMillis();
		long last = 0;
		try {
			last = helper.getLastUpdateTime();
			// Rounds down to the start of the minute. For example, 1,000,123,456 ms leaves
			// remainder 43,456 and becomes 1,000,080,000, so the interval counts from whole
			// minutes.
			last = last - (last % 60000);				
		}
		catch (Exception ex) {
			Logger.put(ex);
		}
		
		// A forced run skips only the interval wait. The network check still applies.
		if (curr - last < updateInterval) {
			if (!forceExecute)
				return false;
		}
		
		// With no network it returns without stamping the update time, so the next run is not
		// pushed back.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext()))
			return false;
		
		long start = System.currentTimeMillis();
		AdditionalFunctionChecker checker = new AdditionalFunctionChecker();
		for (AccountInfo accountInfo : accountList) {
			// Any single account that reports a change is enough to enable the trigger checks
			// below.
			if (checker.isValidAccount(accountInfo))
				update |= AccountUpdateHelper.update(helper, getApplicationContext(), accountInfo);
			else {
				// An account that fails the checker gets an UpdateHistory with the no-option text,
				// written in its own transaction.
				UpdateHistory updateHistory = new UpdateHistory();
				updateHistory.setAccountId(accountInfo.getRowId());
				updateHistory.setMessage(getString(R.string.failed_due_to_no_option));
				try {
					helper.beginTransaction();
					helper.insert(updateHistory);
					helper.setTransactionSuccessful();
				}
				finally {
					helper.endTransaction();
			}
			}
		}
		
		long end = System.currentTimeMillis();
		// Logs when this pass took longer than the update interval. Minutes come from integer
		// division, so 185000 ms is reported as 3.
		if (end - start > SharedPreferencesUtil.getInstance().getLong(SharedPreferencesUtil.UPDATE_INTERVAL, MiscConstants.DEFAULT_UPDATE_INTERVAL)) {
			SystemLog systemLog = new SystemLog();
			systemLog.setMessage(getString(R.string.update_time_over_interval, (end - start) / 60000));
			try {
				helper.beginTransaction();
				helper.insert(systemLog);
				helper.setTransactionSuccessful();
			}
			finally {
				helper.endTransaction();
			}
		}

		// Threshold triggers are checked only when some account changed, and only VIDEO targets
		// are handled.
		if (update) {
			List<TriggerInfo> triggerList = helper.listUnscheduleTrigger();
			for (TriggerInfo trigger : triggerList) {
				switch (trigger.getTargetType()) {
				case VIDEO:
					checkVideoCondition(helper, trigger);
					break;
				}
			}
		}
		
		try {
			helper.beginTransaction();
			// Stores now, taken at the start of the method, so the next interval counts from when
			// this pass began rather than when it ended.
			helper.setLastUpdateTime(now);
			helper.setTransactionSuccessful();
		}
		finally {
			helper.endTransaction();
		}

		return true;		
	}
	
	
	private void scheduleNextTime() {
		// Cancels the pending alarm first, using the same intent, so only one wake-up stays
		// pending.
		cancelAlarm();
		SharedPreferencesUtil pref = SharedPreferencesUtil.getInstance();
		long updateInterval = pref.getLong(SharedPreferencesUtil.UPDATE_INTERVAL, MiscConstants.DEFAULT_UPDATE_INTERVAL);
		TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
		long last = helper.getLastUpdateTime();
		long curr = System.currentTimeMillis();
		long offset = 0;
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		Logger.put("last update time:" + df.format(last));
		// Waits only for the rest of the interval. For example, with a 30-minute interval and the
		// last update 10 minutes ago, the next time is 20 minutes from now. When last is 0 or the
		// interval has fully passed, the full interval from now is used.
		if (last != 0) {
			offset = curr - last;
			if (offset < updateInterval)
				updateInterval = updateInterval - offset;
		}
		long nextTime = curr + updateInterval;
		
		long currentTime = System.currentTimeMillis();
		List<TriggerInfo> triggers = TubetterSQLiteOpenHelper.getInstance().listScheduleTrigger();
		for (TriggerInfo t : triggers) {
			long sc = t.getNextSchedule(currentTime);
			// A schedule less than a minute away or already past, whose trigger has a last post
			// record and whose schedule falls on today's day of year, does not set the wake-up to
			// its own time. The wake-up is capped at 5 minutes from now instead.
			if (sc - currentTime < 60000) {
				Long id = (Long)t.getContentList().get(0).getTarget().keySet().toArray()[0];
				LastPostInfo lastPostInfo = TubetterSQLiteOpenHelper.getInstance().findLastPostInfo(t.getRowId(), t.getTargetType(), id);
				if (lastPostInfo != null) {
					Calendar current = new GregorianCalendar();
					current.setTimeInMillis(currentTime);
					Calendar scheduled = new GregorianCalendar();
					scheduled.setTimeInMillis(sc);
					if (current.get(Calendar.DAY_OF_YEAR) == scheduled.get(Calendar.DAY_OF_YEAR)) {
						nextTime = Math.min(nextTime, curr + 5 * 60 * 1000);
						continue;
					}
				}
			}
			// Otherwise the earliest of the interval time and every schedule time wins.
			nextTime = Math.min(nextTime, sc);
		}
		// Rounded down to the minute, so a time of 10:07:42 fires at 10:07:00.
		nextTime = nextTime - (nextTime % 60000);
		
		Intent intent = new Intent(this, getClass());
		// The intent matches the one cancelAlarm and stopResident build, so their cancel calls
		// find this alarm.
		PendingIntent pending = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// Before KitKat set() delivers at the exact time. From KitKat on, set() may be batched, so
		// setExact is used to keep the time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pending);
		else
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime, pending);
		nextWakeupTime = nextTime;
		Logger.put("Scheduling next:" + df.format(nextTime));
	}

	private void cancelAlarm() {
		try {
			Intent intent = new Intent(this, getClass());
			PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pending);
		}
		catch (Exception ex) {
			Logger.put(ex);
		}
	}
	
	private void sweepLog() {
		SharedPreferencesUtil pref = SharedPreferencesUtil.getInstance();
		TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
		try {
			// Only the COUNT sweep type is handled. Any other value leaves post history untouched.
			String sweepType = pref.getString(SharedPreferencesUtil.POST_LOG_SWEEP_TYPE, "COUNT");
			if ("COUNT".equals(sweepType)) {
				int postLogSweepCount = pref.getInt(SharedPreferencesUtil.POST_LOG_SWEEP_COUNT, 500);
				List<PostHistory> histories = helper.listPostHistory();
				int historyCount = histories.size();
				try {
					helper.beginTransaction();
					// Keeps the first N entries in the order listPostHistory returns them and
					// deletes from the end. For example, 520 rows with a limit of 500 deletes
					// indices 519 down to 500, which is 20 rows.
					if (historyCount > postLogSweepCount) {
						for (int cnt = historyCount - 1; cnt >= postLogSweepCount; cnt--)
							helper.delete(histories.get(cnt));
					}
					helper.setTransactionSuccessful();
				}
				finally {
					helper.endTransaction();
				}
			}
			
			sweepType = pref.getString(SharedPreferencesUtil.TRIGGER_LOG_SWEEP_TYPE, "COUNT");
			if ("COUNT".equals(sweepType)) {
				// Same trimming for activity logs, with a default limit of 1000.
				int activityLogSweepCount = pref.getInt(SharedPreferencesUtil.TRIGGER_LOG_SWEEP_COUNT, 1000);
				List<ActivityLog> logs = helper.listActivityLog();
				int logCount = logs.size();
				try {
					helper.beginTransaction();
					if (logCount > activityLogSweepCount) {
						for (int cnt = logCount - 1; cnt >= activityLogSweepCount; cnt--)
							helper.delete(logs.get(cnt));
					}
					helper.setTransactionSuccessful();
				}
				finally {
					helper.endTransaction();
				}
			}
		}
		catch (Exception ex) {
			Logger.put(ex);
		}
	}

	private void checkVideoCondition(TubetterSQLiteOpenHelper helper, TriggerInfo trigger) {
		List<TargetContent> tlist = trigger.getContentList();
		for (TargetContent target : tlist) {
			// Checks every content id of every target. Ids without a stored video are skipped.
			Iterator<Long> iter = target.getTarget().keySet().iterator();
			while (iter.hasNext()) {
				long contentId = iter.next();
				VideoInfo video = helper.findVideo(contentId);
				if (video == null)
					continue;
				
				long actual = 0;
				// Conditions other than view and like counts leave actual at 0.
				switch (trigger.getCondition()) {
				case YOUTUBE_BASIC_VIDEO_VIEWCOUNT:
					actual = video.getViewCount();
					break;
				case YOUTUBE_BASIC_VIDEO_LIKECOUNT:
					actual = video.getLikeCount();
					break;
				default:
					break;
				}
				
				LastPostInfo lastPostInfo = helper.findLastPostInfo(trigger.getRowId(), trigger.getTargetType(), contentId);
				try {
					helper.beginTransaction();
	
					long valueOfPost = 0;
					// On first sight the baseline is actual rounded down to a multiple of the
					// specified number, so values already reached don't post. For example, step
					// 1000 and actual 2350 give a baseline of 2000.
					if (lastPostInfo != null) {
						valueOfPost = lastPostInfo.getPostValue();
					}
					else {
						lastPostInfo = new LastPostInfo();
						// The specified number is used as a divisor here and below, so it must be
						// non-zero.
						valueOfPost = (actual / trigger.getSpecifiedNumber()) * trigger.getSpecifiedNumber();
						lastPostInfo.setTriggerId(trigger.getRowId());
						lastPostInfo.setType(trigger.getTargetType());
						lastPostInfo.setContentId(video.getRowId());
						lastPostInfo.setActualValue(actual);
						lastPostInfo.setPostValue(valueOfPost);
						lastPostInfo.setUpdateTime(System.currentTimeMillis());
						helper.insert(lastPostInfo);
					}
					
					// The next threshold is the baseline's multiple plus one step, for example
					// 2000 becomes 3000.
					long nextValueOfPost = ((valueOfPost / trigger.getSpecifiedNumber()) * trigger.getSpecifiedNumber()) + trigger.getSpecifiedNumber();
					TriggerHistory triggerHistory = new TriggerHistory();
					triggerHistory.setTriggerId(trigger.getRowId());
					triggerHistory.setTargetType(trigger.getTargetType());
					triggerHistory.setContentId(video.getRowId());
					triggerHistory.setActualValue(actual);
					triggerHistory.setSpecifiedValue(nextValueOfPost);
					// On crossing, the stored value jumps to actual rounded down, so skipping
					// several steps posts only once. For example, with a baseline of 2000 and
					// actual 5400, 5400 ≥ 3000 posts once, and the new value is 5000.
					if (actual >= nextValueOfPost) {
						triggerHistory.setExecute(true);
						lastPostInfo.setActualValue(actual);
						valueOfPost = (actual / trigger.getSpecifiedNumber()) * trigger.getSpecifiedNumber();
						lastPostInfo.setPostValue(valueOfPost);
						lastPostInfo.setUpdateTime(System.currentTimeMillis());
						helper.update(lastPostInfo);
						
						AdditionalFunctionChecker checker = new AdditionalFunctionChecker();
						for (PostDestination destination : trigger.getDestinationList()) {
							if (destination.getAccount() == null)
								continue;
	
							PostHistory postHistory = new PostHistory();
							postHistory.setTriggerId(trigger.getRowId());
							postHistory.setPostAccountId(destination.getAccount().getRowId());
							postHistory.setContentId(video.getRowId());
							postHistory.setSpecifiedValue(valueOfPost);
							postHistory.setCreateTime(System.currentTimeMillis());
							if (!checker.isValidAccount(destination.getAccount())) {
								postHistory.setSuccess(false);
								postHistory.setMessage(getString(R.string.failed_due_to_no_option));
								helper.insert(postHistory);
								continue;
							}

							// The message shows the rounded post value as the specified value and
							// actual as the current value.
							String msg = replaceVariable(destination.getPostMessage(), video, valueOfPost, actual);
							String footer = getString(R.string.footer_msg, "3.0.0");
							if (AdditionalFunctionManager.getInstance().isAvailable("remove_footer"))
								footer = "";
							try {
								PostApi api = ApiFactory.createPostApi(getApplicationContext(), destination.getAccount());
								if (api != null && msg != null && !"".equals(msg)) {
									postHistory.setMessage(api.post(new PostApi.PostObject(msg, footer, trigger.getTargetType(), video)));
									postHistory.setSuccess(true);
								}
							}
							catch (Exception ex) {
								postHistory.setSuccess(false);
								postHistory.setMessage(ex.getMessage());
								Logger.put(ex);
							}
							helper.insert(postHistory);
						}
					}
					// A trigger history row is written on every check, whether a post happened or
					// not.
					helper.insert(triggerHistory);
					
					helper.setTransactionSuccessful();
				}
				finally {
					helper.endTransaction();
				}
			}
		}
	}

	private String replaceVariable(String message, VideoInfo video, long specVal, long currentVal) {
		// Only the variables listed in PostMessageVariable.VARIABLES are replaced. The message
		// must not be null, since contains is called on it first.
		for (String variable : PostMessageVariable.VARIABLES) {
			if (!message.contains(variable))
				continue;
			switch (variable) {
			case "#SPECIFIED_VALUE#":
				// %1$,3d groups thousands with the default locale's separator and pads to at least
				// three characters, so 12345 becomes "12,345" and 0 becomes "  0".
				message = message.replace(variable, String.format("%1$,3d", specVal));
				break;
			case "#CURRENT_VALUE#":
				message = message.replace(variable, String.format("%1$,3d", currentVal));
				break;
			case "#VIDEO_TITLE#":
				message = message.replace(variable, video.getTitle());
				break;
			case "#VIDEO_URL#":
				message = message.replace(variable, video.getUrl());
				break;
			}
		}
		
		return message;
	}
	
	/**
	 * Add the trigger rule asynchronously.
	 * @param triggerInfo the target data.
	 * @param callback the call back method.
	 */
	private void addTriggerAsync(final TriggerInfo triggerInfo, Callback callback) {
		// Runs addTriggerImpl off the handler thread. Its boolean result reaches the callback's
		// onTaskFinished.
		new CallbackedAsyncTask(callback) {
			@Override
			protected Boolean doInBackground(Void... params) {
				return addTriggerImpl(triggerInfo);
			}
		}.execute();
	}

	/**
	 * Returns false on any exception. It does not set error, which is why trigger replies carry no
	 * text.
	 */
	private boolean addTriggerImpl(TriggerInfo triggerInfo) {
		TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
		try {
			helper.beginTransaction();
			helper.insert(triggerInfo);
			helper.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Logger.put(ex);
			return false;
		}
		finally {
			helper.endTransaction();
		}
		return true;
	}

	/**
	 * Modify the trigger rule.
	 * @param triggerInfo the target data.
	 * @param callback the call back method.
	 */
	private void modTriggerAsync(final TriggerInfo triggerInfo, Callback callback) {
		new CallbackedAsyncTask(callback) {
			@Override
			protected Boolean doInBackground(Void... params) {
				return modTriggerImpl(triggerInfo);
			}
		}.execute();
	}

	private boolean modTriggerImpl(TriggerInfo triggerInfo) {
		TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
		try {
			helper.beginTransaction();
			helper.update(triggerInfo);
			helper.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Logger.put(ex);
			return false;
		}
		finally {
			helper.endTransaction();
		}
		return true;
	}

	/**
	 * Delete the trigger rule asynchronously.
	 * @param triggerInfo the target data.
	 * @param callback the call back method.
	 */
	private void delTriggerAsync(final TriggerInfo triggerInfo, Callback callback) {
		new CallbackedAsyncTask(callback) {
			@Override
			protected Boolean doInBackground(Void... params) {
				return delTriggerImpl(triggerInfo);
			}
		}.execute();
	}

	/**
	 * The trigger row and its related rows are deleted in one transaction.
	 */
	private boolean delTriggerImpl(TriggerInfo triggerInfo) {
		TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
		try {
			helper.beginTransaction();
			helper.delete(triggerInfo);
			helper.deleteRelativeTrigger(triggerInfo);
			helper.setTransactionSuccessful();
		}
		catch (Exception ex) {
			Logger.put(ex);
			return false;
		}
		finally {
			helper.endTransaction();
		}
		return true;
	}

	/**
	 * Modify the account.
	 * @param accountInfo the target data.
	 * @param callback the call back method.
	 */
	private void modAccountAsync(final AccountInfo accountInfo, Callback callback) {
		new CallbackedAsyncTask(callback) {
			@Override
			protected Boolean doInBackground(Void... params) {
				return modAccountImpl(accountInfo);
			}
		}.execute();
	}

	private boolean modAccountImpl(AccountInfo accountInfo) {
		TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
		try {
			helper.beginTransaction();
			helper.update(accountInfo);
			helper.setTransactionSuccessful();
		}
		catch (Exception ex) {
			// The failure reply carries this text.
			error = ex.getMessage();
			Logger.put(ex);
			return false;
		}
		finally {
			helper.endTransaction();
		}
		return true;
	}

	/**
	 * Delete the account asynchronously.
	 * @param accountInfo the target data.
	 * @param callback the call back method.
	 */
	private void delAccountAsync(final AccountInfo accountInfo, Callback callback) {
		new CallbackedAsyncTask(callback) {
			@Override
			protected Boolean doInBackground(Void... params) {
				return delAccountImpl(accountInfo);
			}
		}.execute();
	}

	private boolean delAccountImpl(AccountInfo accountInfo) {
		TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
		try {
			helper.beginTransaction();
			helper.delete(accountInfo);
			// Dependent data is removed by account type: YouTube loses its channels, its videos
			// and each video's related content; Twitter and Facebook lose their profile. Other
			// types remove only the account row.
			switch (accountInfo.getType()) {
			case YOUTUBE:
				List<ChannelInfo> channelList = helper.findChannelByAccount(accountInfo);
				for (ChannelInfo channel : channelList)
					helper.delete(channel);
				List<VideoInfo> videoList = helper.findVideoByAccount(accountInfo);
				for (VideoInfo video : videoList) {
					helper.delete(video);
					helper.deleteRelativeContent(TargetType.VIDEO, video.getRowId());
				}
				break;
			case TWITTER:
			case FACEBOOK:
				ProfileInfo profile = helper.findProfileByAccountId(accountInfo.getRowId());
				if (profile != null)
					helper.delete(profile);
				break;
			default:break;
			}
			helper.setTransactionSuccessful();
		}
		catch (Exception ex) {
			// The failure reply carries this text.
			error = ex.getMessage();
			Logger.put(ex);
			return false;
		}
		finally {
			helper.endTransaction();
		}
		return true;
	}
	
	/**
	 * Add the account asynchronously.
	 * @param accountInfo the target data.
	 * @param callback the call back method.
	 */
	private void addAccountAsync(final AccountInfo accountInfo, Callback callback) {
		new CallbackedAsyncTask(callback) {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean success = false;
				// Cleared, so a failure that sets no text doesn't carry an earlier one.
				error = null;
				switch (accountInfo.getType()) {
				case YOUTUBE:
					success = addYouTubeAccount(accountInfo);
					break;
				case TWITTER:
					success = addTwitterAccount(accountInfo);
					break;
				case FACEBOOK:
					success = addFacebookAccount(accountInfo);
					break;
				case CUSTOM_CONTENT:
					success = addCustomContentAccount(accountInfo);
					Logger.put(String.valueOf(success));
					break;
				}
				TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
				// A system log entry is written for every add attempt. Failure text is appended
				// only when error is non-empty.
				String msg = success ? getString(R.string.add_account_success) : getString(R.string.add_account_failed);
				if (!success && error != null && !error.isEmpty())
					msg = msg + ":" + error;
				SystemLog systemLog = new SystemLog();
				systemLog.setMessage(msg);
				try {
					helper.beginTransaction();
					helper.insert(systemLog);
					helper.setTransactionSuccessful();
				}
				finally {
					helper.endTransaction();
				}
				return success;
			}
		}.execute();
	}

	private boolean addYouTubeAccount(AccountInfo accountInfo) {
		try {
			// A wrong API type makes this cast throw. The outer catch turns that into a false
			// result with error set.
			YouTubeApi api = (YouTubeApi) ApiFactory.createApi(getApplicationContext(), accountInfo);
			if (api == null)
				return false;

			accountInfo.setLastUpdate(System.currentTimeMillis());
			TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
			try {
				helper.beginTransaction();
				// The account is inserted before its children, because each child stores
				// accountInfo.getRowId().
				helper.insert(accountInfo);
				List<ChannelInfo> channels = api.getChannels();
				for (int i = 0; i < channels.size(); i++) {
					ChannelInfo channel = channels.get(i);
					// Channels that are not linked are neither stored nor scanned for videos.
					if (!channel.isLinked())
						continue;
					channel.setAccountId(accountInfo.getRowId());
					// The stored thumbnail URL is replaced by the result of downloadFile.
					if (channel.getThumbnailUrl() != null && !"".equals(channel.getThumbnailUrl()))
						channel.setThumbnailUrl(DownloadUtil.downloadFile(ThumbnailPath.CombinePath(getFilesDir().getAbsolutePath(), ThumbnailPath.YOUTUBE, channel.getId(), ThumbnailPath.YOUTUBE_CHANNEL), channel.getId(), new URL(channel.getThumbnailUrl())));
					helper.insert(channel);

					List<String> videoIds = api.getUploadedVideoIds(channel);
					// The first progress message carries the total and a count of 0.
					sendProgressBroadCast(accountInfo.getType(), accountInfo.getAccount(), videoIds.size(), 0, false);

					// Report windows: the day report covers the single date three days back. After
					// start moves back 5 more days to eight days back and end to yesterday, the
					// week report covers that range. After start moves back 23 more days, the
					// month report covers 31 days back to yesterday.
					Calendar start = Calendar.getInstance();
					start.add(Calendar.DAY_OF_MONTH, -3);
					Calendar end = Calendar.getInstance();
					HashMap<String, Object[]> dayReports = api.getTopTenViewedVideoReport(channel.getId(), start.getTime(), start.getTime());
					start.add(Calendar.DAY_OF_MONTH, -5);
					end.add(Calendar.DAY_OF_MONTH, -1);
					HashMap<String, Object[]> weekReports = api.getTopTenViewedVideoReport(channel.getId(), start.getTime(), end.getTime());
					start.add(Calendar.DAY_OF_MONTH, -23);
					HashMap<String, Object[]> monthReports = api.getTopTenViewedVideoReport(channel.getId(), start.getTime(), end.getTime());

					for (int cnt = 0; cnt < videoIds.size(); cnt++) {
						VideoInfo video = api.getUploadedVideos(videoIds.get(cnt));
						if (video != null) {
							if (dayReports.containsKey(video.getId()))
								video.setDayViewCount((Long)dayReports.get(video.getId())[0]);
							if (weekReports.containsKey(video.getId()))
								video.setWeekViewCount((Long)weekReports.get(video.getId())[0]);
							if (monthReports.containsKey(video.getId()))
								video.setMonthViewCount((Long)monthReports.get(video.getId())[0]);
							video.setAccountId(accountInfo.getRowId());
							if (video.getThumbnailUrl() != null && !"".equals(video.getThumbnailUrl()))
								video.setThumbnailUrl(DownloadUtil.downloadFile(ThumbnailPath.CombinePath(getFilesDir().getAbsolutePath(), ThumbnailPath.YOUTUBE, channel.getId(), ThumbnailPath.YOUTUBE_VIDEO), video.getId(), new URL(video.getThumbnailUrl())));
							helper.insert(video);
							// Progress is counted only for videos the API returned, so the count
							// can stop below the total.
							sendProgressBroadCast(accountInfo.getType(), accountInfo.getAccount(), videoIds.size(), cnt + 1, false);
						}
					}
				}
				helper.setTransactionSuccessful();
				// A total and count of -1 follow the commit. Every call in this file passes false
				// as finish.
				sendProgressBroadCast(accountInfo.getType(), accountInfo.getAccount(), -1, -1, false);
			}
			finally {
				// Any API, download or insert exception skips setTransactionSuccessful, so the
				// account row is not committed with partial content.
				helper.endTransaction();
			}
		}
		catch (Exception ex) {
			error = ex.getMessage();
			Logger.put(ex);
			return false;
		}
		
		return true;
	}
	
	private boolean addTwitterAccount(AccountInfo accountInfo) {
		try {
			TwitterApi api = (TwitterApi) ApiFactory.createApi(getApplicationContext(), accountInfo);
			if (api == null)
				return false;
			// The profile is fetched before any database work. A missing API or profile returns
			// false without setting error.
			ProfileInfo profile = api.getProfile();
			if (profile == null)
				return false;
			
			accountInfo.setLastUpdate(System.currentTimeMillis());
			TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
			try {
				helper.beginTransaction();
				helper.insert(accountInfo);
				
				profile.setAccountId(accountInfo.getRowId());
				if (profile.getProfileImageURL() != null && !"".equals(profile.getProfileImageURL())) {
					String path = ThumbnailPath.CombinePath(getFilesDir().getAbsolutePath(), ThumbnailPath.TWITTER, String.valueOf(profile.getId()), ThumbnailPath.TWITTER_PROFILE);
					// The image file is named by the screen name, in a folder built from the
					// profile id.
					profile.setProfileImageURL(DownloadUtil.downloadFile(path, profile.getScreenName(), new URL(profile.getProfileImageURL())));
				}
				helper.insert(profile);
				helper.setTransactionSuccessful();
			}
			finally {
				helper.endTransaction();
			}
		}
		catch (Exception ex) {
			error = ex.getMessage();
			Logger.put(ex);
			return false;
		}
		
		return true;
	}

	private boolean addFacebookAccount(AccountInfo accountInfo) {
		try {
			FacebookApi api = (FacebookApi) ApiFactory.createApi(getApplicationContext(), accountInfo);
			if (api == null)
				return false;
			// Follows the same steps as addTwitterAccount, with Facebook paths.
			ProfileInfo profile = api.getProfile();
			if (profile == null)
				return false;
			
			accountInfo.setLastUpdate(System.currentTimeMillis());
			TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
			try {
				helper.beginTransaction();
				helper.insert(accountInfo);
				
				profile.setAccountId(accountInfo.getRowId());
				if (profile.getProfileImageURL() != null && !"".equals(profile.getProfileImageURL())) {
					String path = ThumbnailPath.CombinePath(getFilesDir().getAbsolutePath(), ThumbnailPath.FACEBOOK, String.valueOf(profile.getId()), ThumbnailPath.FACEBOOK_PROFILE);
					profile.setProfileImageURL(DownloadUtil.downloadFile(path, profile.getScreenName(), new URL(profile.getProfileImageURL())));
				}
				helper.insert(profile);
				helper.setTransactionSuccessful();
			}
			finally {
				helper.endTransaction();
			}
		}
		catch (Exception ex) {
			error = ex.getMessage();
			Logger.put(ex);
			return false;
		}
		
		return true;
	}

	private boolean addCustomContentAccount(AccountInfo accountInfo) {
		try {
			CustomContentProviderApi api = (CustomContentProviderApi)ApiFactory.createApi(getApplicationContext(), accountInfo);
			if (api == null)
				return false;
			ProfileInfo profile = api.getProfile();
			if (profile == null)
				return false;
			
			accountInfo.setLastUpdate(System.currentTimeMillis());
			TubetterSQLiteOpenHelper helper = TubetterSQLiteOpenHelper.getInstance();
			try {
				helper.beginTransaction();
				
				helper.insert(accountInfo);
				profile.setAccountId(accountInfo.getRowId());
				if (profile.getProfileImageURL() != null && !"".equals(profile.getProfileImageURL())) {
					String path = ThumbnailPath.CombinePath(getFilesDir().getAbsolutePath(), ThumbnailPath.CUSTOM_CONTENT, String.valueOf(profile.getId()), ThumbnailPath.CUSTOM_CONTENT_PROFILE);
					profile.setProfileImageURL(DownloadUtil.downloadFile(path, profile.getScreenName(), new URL(profile.getProfileImageURL())));
				}
				helper.insert(profile);

				// Contents that come back null are skipped and do not advance the progress
				// broadcast.
				List<String> contentIds = api.getContentIds();
				sendProgressBroadCast(accountInfo.getType(), accountInfo.getAccount(), contentIds.size(), 0, false);
				for (int i = 0; i < contentIds.size(); i++) {
					CustomContent content = api.getContent(contentIds.get(i));
					if (content == null)
						continue;
					content.setAccountId(accountInfo.getRowId());
					// Every content thumbnail shares one directory and is named by the content id.
					String path = ThumbnailPath.CombinePath(getFilesDir().getAbsolutePath(), ThumbnailPath.CUSTOM_CONTENT, ThumbnailPath.CUSTOM_CONTENT_CONTENT);
					if (content.getThumbnailUrl() != null && !"".equals(content.getThumbnailUrl()))
						content.setThumbnailUrl(DownloadUtil.downloadFile(path, content.getId(), new URL(content.getThumbnailUrl())));
					helper.insert(content);
					sendProgressBroadCast(accountInfo.getType(), accountInfo.getAccount(), contentIds.size(), i + 1, false);
				}
				
				helper.setTransactionSuccessful();
				sendProgressBroadCast(accountInfo.getType(), accountInfo.getAccount(), -1, -1, false);
			}
			finally {
				helper.endTransaction();
			}
		}
		catch (Exception ex) {
			error = ex.getMessage();
			Logger.put(ex);
			return false;
		}
		
		return true;
	}
	/**
	 * Sends the progress extras to ServiceProgressReceiver.ACTION_ADD_ACCOUNT_PROGERSS as NAME,
	 * TOTAL, COUNT and FINISH.
	 */
	private void sendProgressBroadCast(AccountType accountType, String account, int total, int count, boolean finish) {
		Intent intent = new Intent(ServiceProgressReceiver.ACTION_ADD_ACCOUNT_PROGERSS);
		intent.putExtra(ArgumentKey.ACCOUNT_TYPE, accountType);
		intent.putExtra("NAME", account);
		intent.putExtra("TOTAL", total);
		intent.putExtra("COUNT", count);
		intent.putExtra("FINISH", finish);
		sendBroadcast(intent);
	}
	
	/**
	 * Cancels the alarm with the intent that scheduleNextTime uses, then stops the service. An
	 * explicitly stopped service is not restarted under START_STICKY.
	 */
	private void stopResident() {
		Intent intent = new Intent(this, getClass());
		PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pending);
		stopSelf();
	}
	
	/**
	 * A notification failure is logged and not thrown.
	 */
	private void postNotification(int count, String datetime) {
		try {
			NotificationUtil.postNotification(getApplicationContext(), count, datetime);
		}
		catch (Exception ex) {
			Logger.put(ex);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every client request enters through this binder and ServiceHandler.
		return messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		// Releases the database helper and the downloader, then cancels notification id 1.
		TubetterSQLiteOpenHelper.getInstance().finish();
		DownloadUtil.finish();
		NotificationUtil.cancel(getApplicationContext(), 1);
		super.onDestroy();
	}
}
