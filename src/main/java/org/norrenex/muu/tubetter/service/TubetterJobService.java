/*
 * Runs the app's background work through Android's JobScheduler. Each run refreshes every account,
 * checks count-based triggers against the new numbers, posts messages for triggers that fire at a
 * time of day, then schedules itself again and trims old log rows. schedule registers one
 * persisted job that runs once after a minimum delay. onStartJob runs execTask, checkSchedule,
 * scheduleNextTime and sweepLog in that order on a worker thread and then calls jobFinished.
 * scheduleCheckTime is written at the start of a run and read by checkSchedule and postSchedule;
 * nextWakeupTime is written by scheduleNextTime and read by the final notification.
 */
package org.norrenex.muu.tubetter.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.MiscConstants;
import org.norrenex.muu.tubetter.constants.PostMessageVariable;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ActivityLog;
import org.norrenex.muu.tubetter.data.LastPostInfo;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.PostHistory;
import org.norrenex.muu.tubetter.data.SystemLog;
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerHistory;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.data.UpdateHistory;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.db.TubetterSQLiteOpenHelper;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.NetworkUtil;
import org.norrenex.muu.tubetter.util.NotificationUtil;
import org.norrenex.muu.tubetter.util.ServiceUpdateReceiver;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;
import org.norrenex.muu.tubetter.util.apiwrapper.ApiFactory;
import org.norrenex.muu.tubetter.util.apiwrapper.PostApi;

public class TubetterJobService extends JobService {

	/**
	 * The one job id used by both schedule and cancelJobs, so scheduling again replaces the
	 * pending job rather than adding a second one.
	 */
	private static final int JOB_ID = 1;

	/**
	 * Kept so the worker thread can hand the same parameters back to jobFinished.
	 */
	private JobParameters params = null;
	/**
	 * Wall-clock milliseconds taken once per run; checkSchedule and postSchedule measure schedules
	 * against this value rather than the time at which they happen to execute.
	 */
	private long scheduleCheckTime;

	/**
	 * Absolute millisecond time of the next run; if scheduleNextTime did not reach its assignment,
	 * the notification shows the earlier value or 0.
	 */
	private long nextWakeupTime;

	public TubetterJobService() {
		super();
	}

	public static void cancelJobs(Context ctx) {
		// Removes the pending job with JOB_ID; scheduleNextTime calls this just before registering
		// the next run.
		JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context
				.JOB_SCHEDULER_SERVICE);
		scheduler.cancel(JOB_ID);
	}

	public static void schedule(Context ctx) {
		// A delay of 0 lets the job start as soon as a network connection is available.
		TubetterJobService.schedule(ctx, 0);
	}

	public static void schedule(Context ctx, long interval) {
		// The interval is a one-time minimum delay in milliseconds, not a period, so each run must
		// register the next one; scheduleNextTime does this.
		JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context
				.JOB_SCHEDULER_SERVICE);
		JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
				new ComponentName(ctx, TubetterJobService.class));
		// Linear backoff starting at 10 000 ms; it applies only when the system is asked to retry,
		// which happens here only through onStopJob returning true.
		builder.setBackoffCriteria(10 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
		builder.setPersisted(true);
		builder.setMinimumLatency(interval);
		// The job does not start until some network connection exists.
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setRequiresCharging(false);
		scheduler.schedule(builder.build());
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		// Returning true below tells the system the work goes on in another thread; the job stays
		// active until jobFinished is called in the finally block.
		this.params = params;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Set whenever a run writes rows that listeners should reload; the end-of-run
				// broadcast is sent only when it is true.
				boolean queueFlush = false;

				SharedPreferencesUtil prefs = SharedPreferencesUtil
						.getInstance();
				try {
					// Progress notification of type 1, the same type the finally block uses for
					// the next-wakeup message. It is off unless enabled.
					if (prefs.getBoolean(SharedPreferencesUtil.NOTIFY_SERVICE_RUNNING, false)) {
						postNotification(1,
								getString(R.string.service_on_process));
					}

					// Inner try: a failure while updating or checking is recorded, but
					// rescheduling and log sweeping still run afterwards.
					try {
						TubetterJobService.this.scheduleCheckTime = System
								.currentTimeMillis();

						DateFormat dateFormat = DateFormat.getDateTimeInstance
								(DateFormat.SHORT, DateFormat.SHORT);

						Logger.put("Current time:" + dateFormat.format
								(TubetterJobService.this.scheduleCheckTime));

						queueFlush |= execTask(false);

						// Runs even when execTask returned false, so timed posts do not depend on
						// an account update having happened.
						queueFlush |= checkSchedule();

					} catch (Exception e) {
						Logger.put(e);

						String errMsg = getString(R.string.service_error);
						// Exceptions with a null message get the update_content text appended; the
						// outer handler appends nothing in that case.
						if (e.getMessage() != null) {
							errMsg = errMsg + ":" + e.getMessage();
						} else {
							errMsg = errMsg + ":" + getString(R.string
									.update_content);
						}

						TubetterSQLiteOpenHelper helper =
								TubetterSQLiteOpenHelper.getInstance();

						SystemLog log = new SystemLog();
						log.setMessage(errMsg);
						// The error is stored as a SystemLog in its own transaction; queueFlush is
						// set only if insert did not throw.
						try {
							helper.beginTransaction();
							helper.insert(log);
							helper.setTransactionSuccessful();
							queueFlush = true;
						} finally {
							helper.endTransaction();
						}

						// Error notifications are on by default, unlike the running notification.
						if (prefs.getBoolean(SharedPreferencesUtil.NOTIFY_ERROR, true)) {
							postNotification(2, errMsg);
						}
					}

					TubetterJobService.this.scheduleNextTime();
					TubetterJobService.this.sweepLog();
				} catch (Exception e) {
					Logger.put(e);

					String errMsg = getString(R.string.service_error);
					if (e.getMessage() != null) {
						errMsg = errMsg + ":" + e.getMessage();
					}

					TubetterSQLiteOpenHelper helper =
							TubetterSQLiteOpenHelper.getInstance();

					SystemLog log = new SystemLog();
					log.setMessage(errMsg);
					try {
						helper.beginTransaction();
						helper.insert(log);
						helper.setTransactionSuccessful();
						queueFlush = true;
					} finally {
						helper.endTransaction();
					}

					if (prefs.getBoolean(SharedPreferencesUtil.NOTIFY_ERROR, true)) {
						postNotification(2, errMsg);
					}
				} finally {
					// Runs on every path, so the job is always finished and listeners are told
					// about any stored change.
					if (prefs.getBoolean(SharedPreferencesUtil.NOTIFY_SERVICE_RUNNING, false)) {
						// Formats the wakeup time in the default time zone; only the minute is
						// zero-padded, so 9:05 shows as "9:05".
						Calendar c = new GregorianCalendar();
						c.setTimeInMillis(TubetterJobService.this
								.nextWakeupTime);
						postNotification(1, getString(R.string
								.service_running)
								+ getString(R.string.next_wakeup, c.get
								(Calendar.HOUR_OF_DAY)
								+ ":"
								+ String.format("%02d", c.get(Calendar.MINUTE))));
					}

					if (queueFlush) {
						Intent intent = new Intent(ServiceUpdateReceiver.ACTION_SERVICE_END);
						sendBroadcast(intent);
					}

					// false means the system does not retry this run; the next run exists only if
					// scheduleNextTime registered it.
					jobFinished(TubetterJobService.this.params, false);
				}
			}
		});

		thread.start();

		return true;
	}

	private void postNotification(int type, String msg) {
		// Notification failures are only logged, so they cannot abort a run or the finally block.
		try {
			NotificationUtil.postNotification(getApplicationContext(), type,
					msg);
		} catch (Exception e) {
			Logger.put(e);
		}
	}

	/**
	 * Computes the next wakeup as the earlier of the time left in the update interval and the
	 * nearest time-of-day trigger, then replaces the pending job.
	 */
	private void scheduleNextTime() {
		long updateInterval = SharedPreferencesUtil.getInstance().getLong
				(SharedPreferencesUtil.UPDATE_INTERVAL, MiscConstants.DEFAULT_UPDATE_INTERVAL);
		long lastUpdateTime = TubetterSQLiteOpenHelper.getInstance()
				.getLastUpdateTime();
		long currentTime = System.currentTimeMillis();

		DateFormat dateFormat = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT);

		Logger.put("last update time:" + dateFormat.format(lastUpdateTime));

		// With a 30-minute interval and the last update 10 minutes ago, the delay becomes 20
		// minutes. With no update yet (0), or if the interval has already passed, a full interval
		// from now is used.
		if (lastUpdateTime != 0) {
			long duration = currentTime - lastUpdateTime;
			if (duration < updateInterval) {
				updateInterval = updateInterval - duration;
			}
		}

		long nextTime = currentTime + updateInterval;
		List<TriggerInfo> list =
				TubetterSQLiteOpenHelper.getInstance().listScheduleTrigger();
		// The nearest schedule wins unless its special case below applies.
		for (TriggerInfo info : list) {
			long schedule = info.getNextSchedule(currentTime);

			// A schedule less than a minute away (or already past) whose trigger has posted
			// before, and which falls on today's day of year, caps the wakeup at 5 minutes from
			// now instead of using the schedule itself.
			if ((schedule - currentTime) < 60 * 1000) {
				// The trigger's content is the first key of the first target map; an empty content
				// list or map throws here.
				long contentId = (Long) info.getContentList().get(0)
						.getTarget().keySet().toArray()[0];
				LastPostInfo lastPostInfo = TubetterSQLiteOpenHelper
						.getInstance().findLastPostInfo(info.getRowId(), info
								.getTargetType(), contentId);
				if (lastPostInfo != null) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis(currentTime);
					Calendar scheduleCalendar = new GregorianCalendar();
					scheduleCalendar.setTimeInMillis(schedule);
					// Compares only DAY_OF_YEAR, not the year.
					if (calendar.get(Calendar.DAY_OF_YEAR) == scheduleCalendar.get
							(Calendar.DAY_OF_YEAR)) {
						nextTime = Math.min(nextTime, currentTime + 5 * 60 * 1000);
						continue;
					}
				}
			}

			nextTime = Math.min(nextTime, schedule);
		}

		TubetterJobService.cancelJobs(getApplicationContext());
		// The delay is the absolute next time minus now, in milliseconds.
		TubetterJobService.schedule(getApplicationContext(), nextTime - currentTime);
		this.nextWakeupTime = nextTime;

		Logger.put("Scheduling next:" + dateFormat.format(nextTime));
	}

	/**
	 * For each log kind whose sweep type is "COUNT" (the default), keeps the first maxCount rows
	 * in the order the helper lists them and deletes the rest. Other sweep types delete nothing
	 * here. Failures are only logged.
	 */
	private void sweepLog() {
		SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance();
		TubetterSQLiteOpenHelper helper =
				TubetterSQLiteOpenHelper.getInstance();

		int maxCount;
		try {
			if ("COUNT".equals(prefs.getString(SharedPreferencesUtil.POST_LOG_SWEEP_TYPE,
					"COUNT"))) {
				maxCount = prefs.getInt(SharedPreferencesUtil.POST_LOG_SWEEP_COUNT, 500);
				List<PostHistory> list = helper.listPostHistory();
				int count = list.size();
				try {
					helper.beginTransaction();
					if (count > maxCount) {
						// Deletes from the end backwards: with 520 rows and a limit of 500,
						// indices 519 down to 500 go, which is 20 rows.
						for (int i = count - 1; i >= maxCount; i--) {
							helper.delete(list.get(i));
						}
					}
					helper.setTransactionSuccessful();
				} finally {
					helper.endTransaction();
				}
			}

			if ("COUNT".equals(prefs.getString(SharedPreferencesUtil.TRIGGER_LOG_SWEEP_TYPE,
					"COUNT"))) {
				// Activity logs default to 1000 kept rows, post history to 500.
				maxCount = prefs.getInt(SharedPreferencesUtil.TRIGGER_LOG_SWEEP_COUNT, 1000);
				List<ActivityLog> list = helper.listActivityLog();
				int count = list.size();
				try {
					helper.beginTransaction();
					if (count > maxCount) {
						for (int i = count - 1; i >= maxCount; i--) {
							helper.delete(list.get(i));
						}
					}
					helper.setTransactionSuccessful();
				} finally {
					helper.endTransaction();
				}
			}

		} catch (Exception e) {
			Logger.put(e);
		}
	}

	/**
	 * For each time-of-day trigger, decides whether to post now and returns true if any post was
	 * made.
	 */
	private boolean checkSchedule() {
		boolean queueFlush = false;

		TubetterSQLiteOpenHelper helper =
				TubetterSQLiteOpenHelper.getInstance();

		List<TriggerInfo> scheduleTriggerList = helper.listScheduleTrigger();
		for (TriggerInfo trigger : scheduleTriggerList) {
			long schedule = trigger.getNextSchedule(scheduleCheckTime);

			DateFormat dateFormat = DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT);

			Logger.put("Schedule check:" + dateFormat.format(schedule));

			// Within 59 seconds of the schedule counts as on time; for example, a 12:00:00
			// schedule checked at 12:00:40 is 40 s off. Further off, a post happens only when
			// today's time has passed and the trigger has posted before, as a catch-up.
			if (Math.abs(schedule - scheduleCheckTime) > 59 * 1000) {
				boolean post = trigger.timeIsOverToday(scheduleCheckTime);

				if (!post) {
					Logger.put("Time is not over.");
					continue;
				} else {
					Logger.put("Time is over.");
					long contentId = (Long) trigger.getContentList().get(0)
							.getTarget().keySet().toArray()[0];
					LastPostInfo lastPostInfo = helper.findLastPostInfo
							(trigger.getRowId(), trigger.getTargetType(),
									contentId);
					// Triggers that never posted are not caught up after their time
					if (lastPostInfo == null) {
						continue;
					}
				}
			}

			boolean post = true;

			long contentId = (Long) trigger.getContentList().get(0).getTarget()
					.keySet().toArray()[0];
			LastPostInfo lastPostInfo = helper.findLastPostInfo(trigger
					.getRowId(), trigger.getTargetType(), contentId);
			// On either path, a trigger that already posted on today's day of year is skipped.
			// "Today" comes from the clock now, not from scheduleCheckTime.
			if (lastPostInfo != null) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(lastPostInfo.getUpdateTime());

				Calendar currentCal = Calendar.getInstance();

				if (calendar.get(Calendar.DAY_OF_YEAR) == currentCal.get
						(Calendar.DAY_OF_YEAR)) {
					post = false;
				}
			}

			if (post) {
				Logger.put("Post schedule");
				postSchedule(trigger);
				queueFlush = true;
			}
		}

		return queueFlush;
	}

	/**
	 * Posts one timed message for the trigger's first content. The LastPostInfo update, every
	 * destination's PostHistory and the TriggerHistory share one transaction, and the network
	 * posts run inside it.
	 */
	private void postSchedule(TriggerInfo trigger) {
		TubetterSQLiteOpenHelper helper =
				TubetterSQLiteOpenHelper.getInstance();

		Long contentId = (Long) trigger.getContentList().get(0).getTarget()
				.keySet().toArray()[0];
		VideoInfo videoInfo = helper.findVideo(contentId);

		// A missing video returns before any row is written.
		if (videoInfo == null) {
			return;
		}

		LastPostInfo lastPostInfo = helper.findLastPostInfo(trigger.getRowId(),
				trigger.getTargetType(), contentId);
		try {
			helper.beginTransaction();

			if (lastPostInfo == null) {
				lastPostInfo = new LastPostInfo();
				lastPostInfo.setTriggerId(trigger.getRowId());
				lastPostInfo.setType(trigger.getTargetType());
				lastPostInfo.setContentId(videoInfo.getRowId());
				lastPostInfo.setUpdateTime(System.currentTimeMillis());

				helper.insert(lastPostInfo);
			} else {
				lastPostInfo.setUpdateTime(System.currentTimeMillis());
				helper.update(lastPostInfo);
			}

			TriggerHistory history = new TriggerHistory();
			history.setTriggerId(trigger.getRowId());
			history.setTargetType(trigger.getTargetType());
			history.setContentId(videoInfo.getRowId());
			// For timed triggers the actual value holds the scheduled time in milliseconds and the
			// specified value is 0.
			history.setActualValue(trigger.getNextSchedule(scheduleCheckTime));
			history.setSpecifiedValue(0L);
			history.setExecute(true);


			AdditionalFunctionChecker checker = new
					AdditionalFunctionChecker();

			for (PostDestination target : trigger.getDestinationList()) {
				// Destinations without an account get no history row at all.
				if (target.getAccount() == null) {
					continue;
				}

				PostHistory postHistory = new PostHistory();
				postHistory.setTriggerId(trigger.getRowId());
				postHistory.setPostAccountId(target.getAccount().getRowId());
				postHistory.setContentId(videoInfo.getRowId());
				postHistory.setCreateTime(System.currentTimeMillis());

				if (!checker.isValidAccount(target.getAccount())) {
					postHistory.setSuccess(false);
					postHistory.setMessage(getString(R.string
							.failed_due_to_no_option));
					helper.insert(postHistory);
					continue;
				}

				// Timed posts report 0 as the specified value and the view count as the current
				// value.
				String postMessage = replaceVariable(
						target.getPostMessage(), videoInfo, 0L, videoInfo.getViewCount());
				String footer = getString(R.string.footer_msg,
						"3.0.0");

				AdditionalFunctionManager manager =
						AdditionalFunctionManager.getInstance();
				if (manager.isAvailable("remove_footer")) {
					footer = "";
				}

				try {
					PostApi api = ApiFactory.createPostApi(
							getApplicationContext(), target.getAccount());
					// When no API is returned or the message is null or empty, the history row is
					// still inserted without setSuccess or setMessage being called.
					if ((api != null) && (postMessage != null) && (!"".equals
							(postMessage))) {
						String result = api.post(new PostApi.PostObject
								(postMessage, footer, trigger.getTargetType
								(), videoInfo));
						postHistory.setMessage(result);
						postHistory.setSuccess(true);
					}
				} catch (Exception e) {
					postHistory.setSuccess(false);
					postHistory.setMessage(e.getMessage());
					Logger.put(e);
				}

				helper.insert(postHistory);
			}

			helper.insert(history);

			helper.setTransactionSuccessful();
		} finally {
			helper.endTransaction();
		}
	}

	/**
	 * Replaces each known placeholder present in text; text must not be null. Counts use "%1$,3d",
	 * so 1234567 becomes "1,234,567" and 5 becomes "  5". The current value is the count the
	 * trigger watches.
	 */
	private String replaceVariable(String text, VideoInfo
			videoInfo, long specifiedValue, long currentValue) {
		// Keys are replaced in VARIABLES order, so text inserted by an earlier key (such as a
		// title) is scanned again for later keys. Keys without a case here stay in the text.
		for (String key : PostMessageVariable.VARIABLES) {
			if (!text.contains(key)) {
				continue;
			}

			switch (key) {
				case "#SPECIFIED_VALUE#":
					text = text.replace(key,
							String.format("%1$,3d", specifiedValue));
					break;
				case "#CURRENT_VALUE#":
					text = text.replace(key,
							String.format("%1$,3d", currentValue));
					break;
				case "#VIDEO_TITLE#":
					text = text.replace(key, videoInfo.getTitle());
					break;
				case "#VIDEO_URL#":
					text = text.replace(key, videoInfo.getUrl());
					break;
			}
		}

		return text;
	}

	/**
	 * ダウンロードタスクを実行します.
	 */
	private boolean execTask(boolean startForce) throws Exception {
		// Returns false when there are no accounts, the interval has not passed, or no network is
		// available. Otherwise it updates every account and returns true, even if nothing changed.
		SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance();
		long currentTimeMillis = System.currentTimeMillis();
		TubetterSQLiteOpenHelper helper =
				TubetterSQLiteOpenHelper.getInstance();

		List<AccountInfo> list = helper.listAccount();
		if (list.isEmpty()) {
			return false;
		}

		long updateInterval = prefs.getLong(SharedPreferencesUtil.UPDATE_INTERVAL,
				MiscConstants.DEFAULT_UPDATE_INTERVAL);

		long currentTime = System.currentTimeMillis();
		long lastUpdate = 0;
		// If reading the last update time fails, lastUpdate stays 0 and the interval counts as
		// passed.
		try {
			lastUpdate = helper.getLastUpdateTime();
			// Truncate to the minute
			lastUpdate = lastUpdate - (lastUpdate % 60000);
		} catch (Exception e) {
			Logger.put(e);
		}

		// Because of the minute truncation, an update at 10:00:30 counts from 10:00:00; with a
		// 15-minute interval, a run at 10:15:10 is 15 min 10 s later and proceeds. startForce
		// skips this check.
		if (((currentTime - lastUpdate) < updateInterval)
				&& (!startForce)) {
			return false;
		}

		// Network availability is checked only after the interval test.
		if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
			return false;
		}

		long startTime = System.currentTimeMillis();
		boolean updateHappen = false;

		AdditionalFunctionChecker checker = new
				AdditionalFunctionChecker();

		for (AccountInfo account : list) {
			// Accounts that fail the checker get a failed UpdateHistory row and are not updated.
			if (!checker.isValidAccount(account)) {
				UpdateHistory result = new UpdateHistory();
				result.setAccountId(account.getRowId());
				result.setMessage(getString(R.string.failed_due_to_no_option));
				try {
					helper.beginTransaction();
					helper.insert(result);
					helper.setTransactionSuccessful();
				} finally {
					helper.endTransaction();
				}
				continue;
			}

			// The non-short-circuit |= still updates every account after one reports a change.
			updateHappen |= AccountUpdateHelper.update(helper,
					getApplicationContext(), account);
		}

		long execTime = System.currentTimeMillis() - startTime;

		// The overrun is reported in whole minutes by integer division, so 95 000 ms becomes 1.
		if (execTime > SharedPreferencesUtil.getInstance().getLong
				(SharedPreferencesUtil.UPDATE_INTERVAL, MiscConstants.DEFAULT_UPDATE_INTERVAL)) {
			SystemLog log = new SystemLog();
			String msg = getString(R.string.update_time_over_interval, execTime / 60 / 1000);
			log.setMessage(msg);
			try {
				helper.beginTransaction();
				helper.insert(log);
				helper.setTransactionSuccessful();
			} finally {
				helper.endTransaction();
			}
		}

		// Count triggers are checked only after at least one account reported a change, and only
		// the VIDEO target type is handled.
		if (updateHappen) {
			List<TriggerInfo> triggerList = helper.listUnscheduleTrigger();
			for (TriggerInfo trigger : triggerList) {
				switch (trigger.getTargetType()) {
					case VIDEO:
						checkVideoCondition(helper, trigger);
						break;
					default:
						break;
				}
			}
		}

		try {
			helper.beginTransaction();
			// Stores the time taken at method start, so the next interval is measured from the
			// start of this pass.
			helper.setLastUpdateTime(currentTimeMillis);

			helper.setTransactionSuccessful();
		} finally {
			helper.endTransaction();
		}

		return true;
	}

	/**
	 * Posts when a video's count crosses the next multiple of the trigger's step. With a step of
	 * 1000, a count of 2345 seen for the first time stores 2000 without posting, and the next
	 * threshold is 3000. A later count of 3100 posts and stores 3000; a jump to 5200 posts once
	 * and stores 5000. A step of 0 throws ArithmeticException.
	 */
	private void checkVideoCondition(TubetterSQLiteOpenHelper helper,
									 TriggerInfo trigger) {
		for (TargetContent content : trigger.getContentList()) {
			Set<Long> contentIdSet = content.getTarget().keySet();
			for (Long id : contentIdSet) {
				VideoInfo videoInfo = helper.findVideo(id);

				if (videoInfo == null) {
					continue;
				}

				long actualValue;

				// Conditions not listed give 0, which never reaches a positive threshold.
				switch(trigger.getCondition()) {
					case YOUTUBE_BASIC_VIDEO_VIEWCOUNT:
						actualValue = videoInfo.getViewCount();
						break;
					case YOUTUBE_BASIC_VIDEO_LIKECOUNT:
						actualValue = videoInfo.getLikeCount();
						break;
					default:
						actualValue = 0;
						break;
				}

				LastPostInfo lastPostInfo = helper.findLastPostInfo(trigger
						.getRowId(), trigger.getTargetType(), id);
				try {
					// Each content id gets its own transaction, so one failing video does not roll
					// back the others.
					helper.beginTransaction();
					long postValue;

					if (lastPostInfo != null) {
						postValue = lastPostInfo.getPostValue();
					} else {
						// Prevent from old changes to be notified
						lastPostInfo = new LastPostInfo();
						postValue = ((actualValue) / trigger
								.getSpecifiedNumber()) * trigger
								.getSpecifiedNumber();

						lastPostInfo.setTriggerId(trigger.getRowId());
						lastPostInfo.setType(trigger.getTargetType());
						lastPostInfo.setContentId(videoInfo.getRowId());
						lastPostInfo.setActualValue(actualValue);
						lastPostInfo.setPostValue(postValue);
						lastPostInfo.setUpdateTime(System.currentTimeMillis());

						helper.insert(lastPostInfo);
					}

					// Rounds postValue down to a multiple of the step and adds one step; for a
					// stored 2000 with a step of 1000 this gives 3000.
					long nextPostValue = (postValue / trigger
							.getSpecifiedNumber()) * trigger
							.getSpecifiedNumber() + trigger.getSpecifiedNumber();

					TriggerHistory history = new TriggerHistory();
					history.setTriggerId(trigger.getRowId());
					history.setTargetType(trigger.getTargetType());
					history.setContentId(videoInfo.getRowId());
					history.setActualValue(actualValue);
					history.setSpecifiedValue(nextPostValue);
					if (actualValue >= nextPostValue) {
						history.setExecute(true);
						// Stores the highest multiple reached, not the threshold just crossed, so
						// several skipped steps produce a single post.
						postValue = ((actualValue) / trigger
								.getSpecifiedNumber()) * trigger
								.getSpecifiedNumber();

						lastPostInfo.setActualValue(actualValue);
						lastPostInfo.setPostValue(postValue);
						lastPostInfo.setUpdateTime(System.currentTimeMillis());

						helper.update(lastPostInfo);

						AdditionalFunctionChecker checker = new
								AdditionalFunctionChecker();

						for (PostDestination target : trigger.getDestinationList()) {
							if (target.getAccount() == null) {
								continue;
							}
							PostHistory postHistory = new PostHistory();
							postHistory.setTriggerId(trigger.getRowId());
							postHistory.setPostAccountId(target.getAccount().getRowId());
							postHistory.setContentId(videoInfo.getRowId());
							// Records the multiple reached, such as 5000 for a count of 5200.
							postHistory.setSpecifiedValue(postValue);
							postHistory.setCreateTime(System.currentTimeMillis());

							if (!checker.isValidAccount(target.getAccount())) {
								postHistory.setSuccess(false);
								postHistory.setMessage(getString(R.string
										.failed_due_to_no_option));
								helper.insert(postHistory);
								continue;
							}

							String postMessage = replaceVariable(target.getPostMessage(), videoInfo, postValue, actualValue);
							String footer = getString(R.string.footer_msg, "3.0.0");

							AdditionalFunctionManager manager = AdditionalFunctionManager.getInstance();
							if (manager.isAvailable("remove_footer")) {
								footer = "";
							}

							try {
								PostApi api = ApiFactory.createPostApi(getApplicationContext(), target.getAccount());
								// As with timed posts, the row is inserted unchanged when no API
								// is returned or the message is empty.
								if ((api != null) && (postMessage != null) && (!"".equals(postMessage))) {
									String result = api.post(new PostApi.PostObject(postMessage, footer, trigger.getTargetType(), videoInfo));
									postHistory.setMessage(result);
									postHistory.setSuccess(true);
								}
							} catch (Exception e) {
								postHistory.setSuccess(false);
								postHistory.setMessage(e.getMessage());
								Logger.put(e);
							}
							helper.insert(postHistory);
						}
					}

					// A TriggerHistory row is written on every evaluation, with execute set only
					// when the threshold was reached.
					helper.insert(history);

					helper.setTransactionSuccessful();
				} finally {
					helper.endTransaction();
				}
			}
		}
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// true asks the system to run the job again using the backoff criteria; the worker thread
		// is not stopped here.
		return true;
	}
}
