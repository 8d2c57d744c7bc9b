/*
 * Reads each app table through the app's content provider and turns every cursor row into a data
 * object, one static method per table, with no state beyond the fixed provider URIs. Each getter
 * queries its URI, builds entities with the matching DAO's getEntity, takes column 0 as the row
 * id, and closes the cursor in a finally block; a null cursor yields an empty list. getTriggers
 * builds on the others: it loads triggers, then accounts, then runs the two private per-trigger
 * queries and attaches grouped contents and destinations to each trigger.
 */
package org.norrenex.muu.tubetter.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ActivityLog;
import org.norrenex.muu.tubetter.data.CustomContent;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.PostHistory;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;

public class ContentResolverHelper {
	/**
	 * All ten URIs share one authority and differ only in the last path segment, which selects the
	 * table.
	 */
	static final Uri activityLogUri = Uri.parse("content://org.norrenex.muu.tubetter.provider/activity_log");
	static final Uri postHistoryUri = Uri.parse("content://org.norrenex.muu.tubetter.provider/post_history");
	static final Uri accountUri = Uri.parse("content://org.norrenex.muu.tubetter.provider/account");
	static final Uri triggerUri = Uri.parse("content://org.norrenex.muu.tubetter.provider/trigger");
	static final Uri triggerContentUri = Uri.parse("content://org.norrenex.muu.tubetter.provider/trigger_content");
	static final Uri triggerDestinationUri = Uri.parse("content://org.norrenex.muu.tubetter.provider/trigger_destination");
	static final Uri channelUri = Uri.parse("content://org.norrenex.muu.tubetter.provider/youtube_channel");
	static final Uri videoUri = Uri.parse("content://org.norrenex.muu.tubetter.provider/video");
	static final Uri profileUri = Uri.parse("content://org.norrenex.muu.tubetter.provider/profile");
	static final Uri customContentUri = Uri.parse("content://org.norrenex.muu.tubetter.provider/custom_content");

	public static List<ActivityLog> getActivityLogs(Context context) {
		List<ActivityLog> list = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// A null projection asks the provider for its default columns, so column 0 must be the
			// row id for the setRowId call below to hold; newest entries come first.
			cursor = resolver.query(activityLogUri, null, null, null, "create_time DESC");

			// Dataのセット
			if (cursor == null) {
				// query may return null; the caller then gets an empty list, and this method never
				// returns null.
				return list;
			}

			while (cursor.moveToNext()) {
				// A fresh DAO per row supplies only getEntity's column mapping; the row id is set
				// separately from column 0.
				ActivityLog info = new ActivityLogDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				list.add(info);
			}
		} finally {
			if (cursor != null) {
				// Closing in finally releases the cursor even if getEntity throws, as well as on
				// normal exit.
				cursor.close();
			}
		}

		return list;
	}

	public static List<PostHistory> getPostHistories(Context context) {
		List<PostHistory> list = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(postHistoryUri, null, null, null, "create_time DESC");

			// Dataのセット
			if (cursor == null) {
				return list;
			}

			while (cursor.moveToNext()) {
				PostHistory info = new PostHistoryDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				list.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	public static List<AccountInfo> getAccounts(Context context) {
		List<AccountInfo> list = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// No sort order is given, so accounts come back in whatever order the provider
			// returns.
			cursor = resolver.query(accountUri, null, null, null, null);

			// Dataのセット
			if (cursor == null) {
				return list;
			}

			while (cursor.moveToNext()) {
				AccountInfo info = new AccountDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				list.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Returns every trigger with its target contents and post destinations filled in; this costs
	 * one trigger query, one account query, and two more queries per trigger.
	 */
	public static List<TriggerInfo> getTriggers(Context context) {
		List<TriggerInfo> list = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(triggerUri, null, null, null, null);

			// Dataのセット
			if (cursor == null) {
				return list;
			}

			while (cursor.moveToNext()) {
				TriggerInfo info = new TriggerDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				list.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Accounts are loaded after the trigger cursor is closed and indexed by row id, so each
		// content and destination row finds its account by map lookup instead of another query.
		List<AccountInfo> accounts = getAccounts(context);
		HashMap<Long, AccountInfo> accountHash = new HashMap<>();
		for (AccountInfo account : accounts) {
			accountHash.put(account.getRowId(), account);
		}

		// TriggerContent/Destinationの追加
		for (TriggerInfo trigger : list) {
			// Groups this trigger's content rows by account id so each account yields one
			// TargetContent; for example, rows (account 1, A), (account 1, B), (account 2, C)
			// produce two TargetContent objects, the first holding A and B.
			HashMap<Long, TargetContent> targetContentMap = new HashMap<>();
			List<TriggerContentDao.TriggerContentInfo> target = getTriggerContents(context, trigger.getRowId());
			for (TriggerContentDao.TriggerContentInfo content : target) {
				if (!targetContentMap.containsKey(content.getAccountId())) {
					TargetContent tc = new TargetContent();
					// An account id with no matching account row still gets a TargetContent, just
					// with no account set on it.
					if (accountHash.containsKey(content.getAccountId())) {
						tc.setAccount(accountHash.get(content.getAccountId()));
					}
					targetContentMap.put(content.getAccountId(), tc);
				}
				// Adds the content id with its display name to that account's target map.
				targetContentMap.get(content.getAccountId()).getTarget().put(content.getContentId(), content.getContentName());
			}
			// HashMap values come out in hash order, so the account_id sort from the query does
			// not carry over into the content list.
			trigger.getContentList().addAll(targetContentMap.values());

			List<TriggerDestinationDao.PostDestinationInfo> destinationInfo = getTriggerDestinations(context, trigger.getRowId());
			// Destinations are not grouped: each row becomes its own PostDestination, in
			// account_id order, carrying its message and, when found, its account.
			for (TriggerDestinationDao.PostDestinationInfo di : destinationInfo) {
				PostDestination destination = new PostDestination();
				if (accountHash.containsKey(di.getAccountId())) {
					destination.setAccount(accountHash.get(di.getAccountId()));
				}
				destination.setPostMessage(di.getPostMessage());
				trigger.getDestinationList().add(destination);
			}
		}

		return list;
	}

	public static List<ChannelInfo> getChannels(Context context) {
		List<ChannelInfo> list = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(channelUri, null, null, null, null);

			// Dataのセット
			if (cursor == null) {
				return list;
			}

			while (cursor.moveToNext()) {
				ChannelInfo info = new YouTubeChannelDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				list.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	public static List<VideoInfo> getVideos(Context context) {
		List<VideoInfo> list = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			// The explicit projection puts ROWID first so getLong(0) is the row id, followed by
			// VideoDao.COLUMNS in their declared order for getEntity.
			List<String> columns = new ArrayList<>();
			columns.add("ROWID");
			columns.addAll(VideoDao.COLUMNS);
			// Newest published video first.
			cursor = resolver.query(videoUri, columns.toArray(new String[0]), null, null, VideoDao.COLUMN_PUBLISHEDAT + " DESC");

			// Dataのセット
			if (cursor == null) {
				return list;
			}

			while (cursor.moveToNext()) {
				VideoInfo info = new VideoDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				list.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	public static List<VideoInfo> getVideos(Context context, String sortColumn) {
		// Null, empty, or the published-at column itself falls back to the default query, whose
		// sort is already published-at descending.
		if (sortColumn == null || "".equals(sortColumn) || sortColumn.equals(VideoDao.COLUMN_PUBLISHEDAT)) {
			return getVideos(context);
		}

		List<VideoInfo> list = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			List<String> columns = new ArrayList<>();
			columns.add("ROWID");
			columns.addAll(VideoDao.COLUMNS);
			// The chosen column sorts first, descending, and published-at descending breaks ties;
			// for example, a sortColumn of x gives the order "x DESC, <published-at column> DESC".
			cursor = resolver.query(videoUri, columns.toArray(new String[0]), null, null, sortColumn + " DESC, " + VideoDao.COLUMN_PUBLISHEDAT + " DESC");

			// Dataのセット
			if (cursor == null) {
				return list;
			}

			while (cursor.moveToNext()) {
				VideoInfo info = new VideoDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				list.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	public static List<ProfileInfo> getProfiles(Context context) {
		List<ProfileInfo> list = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(profileUri, null, null, null, null);

			// Dataのセット
			if (cursor == null) {
				return list;
			}

			while (cursor.moveToNext()) {
				ProfileInfo info = new ProfileDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				list.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	public static List<CustomContent> getCustomContents(Context context) {
		List<CustomContent> data = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(customContentUri, null, null, null, null);

			// Dataのセット
			if (cursor == null) {
				return data;
			}

			while (cursor.moveToNext()) {
				CustomContent info = new CustomContentDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				data.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return data;
	}

	/**
	 * Reads the content rows of one trigger, selected through a bound trigger_id argument and
	 * ordered by account_id.
	 */
	private static List<TriggerContentDao.TriggerContentInfo> getTriggerContents(Context context, long triggerId) {
		List<TriggerContentDao.TriggerContentInfo> list = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(triggerContentUri, null, "trigger_id= ?", new String[]{String.valueOf(triggerId)}, "account_id");

			// Dataのセット
			if (cursor == null) {
				return list;
			}

			while (cursor.moveToNext()) {
				TriggerContentDao.TriggerContentInfo info = new TriggerContentDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				list.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Same as getTriggerContents, but reads the destination rows of one trigger.
	 */
	private static List<TriggerDestinationDao.PostDestinationInfo> getTriggerDestinations(Context context, long triggerId) {
		List<TriggerDestinationDao.PostDestinationInfo> list = new ArrayList<>();

		// ContentProviderからデータ取得
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			cursor = resolver.query(triggerDestinationUri, null, "trigger_id= ?", new String[]{String.valueOf(triggerId)}, "account_id");

			// Dataのセット
			if (cursor == null) {
				return list;
			}

			while (cursor.moveToNext()) {
				TriggerDestinationDao.PostDestinationInfo info = new TriggerDestinationDao().getEntity(cursor);
				info.setRowId(cursor.getLong(0));
				list.add(info);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Extracts the id from an item URI: a single path segment such as .../video gives 0, and
	 * .../video/42 gives 42 from the second segment; a non-numeric second segment throws
	 * NumberFormatException.
	 */
	private static long convertIdFromUri(Uri uri) {
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments.size() == 1) {
			return 0;
		}

		return Integer.parseInt(pathSegments.get(1));
	}

}
