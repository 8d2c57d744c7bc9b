/*
 * Builds and posts the app's notifications through NotificationManagerCompat, and the notification
 * id chooses the kind: 1 is an ongoing service notice, 2 is an error and any other id is a plain
 * notice. Tapping any of them opens MainActivity. When an image file decodes, it becomes the large
 * icon; otherwise the launcher icon is used. The icon getters pick different drawables below
 * Lollipop.
 */
package org.norrenex.muu.tubetter.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.io.FileInputStream;

import org.norrenex.muu.tubetter.MainActivity;
import org.norrenex.muu.tubetter.R;

public class NotificationUtil
{
	public static String CHANNEL_ID = "Tubetter";

	public static void postNotification(Context context, int id, String text) throws Exception
	{
		postNotification(context, id, text, null);
	}

	public static void postNotification(Context context, int id, String text, String imagePath) throws Exception
	{
		Intent mainIntent = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_CANCEL_CURRENT means every post replaces the single shared
		// PendingIntent to MainActivity.
		PendingIntent pendingIntent =
				PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, CHANNEL_ID)
						.setContentTitle(context.getString(R.string.app_name))
						.setContentIntent(pendingIntent);

		// 1: service running, 2: failure
		switch (id) {
			case 1:
				builder.setSmallIcon(getNotificationSmallIconId());
				// Id 1 is made ongoing and, further down, is neither auto-cancelled nor expanded,
				// so it stays until cancel(context, 1) is called.
				builder.setOngoing(true);
				break;
			case 2:
				builder.setSmallIcon(getNotificationErrorSmallIconId());
				break;
			default:
				builder.setSmallIcon(getNotificationNoticeSmallIconId());
				break;
		}

		{
			Bitmap icon = null;

			if (imagePath != null && !"".equals(imagePath)) {
				icon = getContentImage(imagePath);
			}

			// A null or empty path, or a file that fails to open or decode, leaves icon null and
			// selects the launcher bitmap.
			icon = (icon != null) ? icon : getNotificationLargeIcon(context);
			builder.setLargeIcon(icon);
		}

		if (id != 1)
			builder.setAutoCancel(true);

		Notification notification = null;
		// The expanded big-text style needs Jelly Bean; older systems and id 1 get the text as
		// ordinary content text instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && id != 1) {
			// expand notification with style
			
			int summaryId = (id == 2) ? R.string.error : R.string.post_message;
			// The summary uses the error string for id 2 and the post message string for every
			// other expandable id.
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);

			notification =
					bigTextStyle.setBigContentTitle(context.getString(R.string.app_name))
							.bigText(text)
							.setSummaryText(context.getString(summaryId))
							.build();
		} else {
			builder.setContentText(text);
			notification = builder.build();
		}
		
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		// Posting again with the same id replaces the notification already shown.
		manager.notify(id, notification);
	}
	
	public static void cancel(Context context, int id)
	{
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		manager.cancel(id);
	}

	public static int getNotificationSmallIconId()
	{
		int iconId;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			iconId = R.drawable.tubetter_notification;
		} else {
			iconId = R.drawable.ic_launcher;
		}

		return iconId;
	}

	public static int getNotificationErrorSmallIconId()
	{
		int iconId;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			iconId = R.drawable.tubetter_notification_err;
		} else {
			iconId = R.drawable.tubetter_notification_err_k;
		}

		return iconId;
	}

	public static int getNotificationNoticeSmallIconId()
	{
		int iconId;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			iconId = R.drawable.tubetter_notification_notice;
		} else {
			iconId = R.drawable.tubetter_notification_notice_k;
		}

		return iconId;
	}

	public static Bitmap getNotificationLargeIcon(Context context)
	{
		Resources res = context.getResources();
		return BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
	}

	/**
	 * Returns null rather than throwing on any open or decode failure, and the stream is closed
	 * afterwards if it was opened.
	 */
	private static Bitmap getContentImage(String filePath)
	{
		Bitmap bitmap = null;
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(filePath);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (Exception e) {
			bitmap = null;
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (Exception e) { ; }
		}

		return bitmap;
	}
}
