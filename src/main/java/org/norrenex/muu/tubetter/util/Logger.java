/*
 * Sends debug messages to logcat and appends them to a text file under the app's external files
 * directory. initialize reads the DEBUG_ENABLE preference once and sets both outputs from it, so
 * nothing is logged until it has run. Every put overload ends in a synchronized putImpl. putImpl
 * tags the entry with the caller's method, file, line and process id, then opens the file, appends
 * to it and closes it.
 */
package org.norrenex.muu.tubetter.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

public class Logger
{
	public static final String ACTIVITY_FILENAME = "activity.txt";

	public static final String SERVICE_FILENAME  = "service.txt";

	/**
	 * Set from DEBUG_ENABLE, then cleared again by initialize if the log directory cannot be
	 * created or exists but is not a directory.
	 */
	private static boolean sdLog = false;

	/**
	 * Copied from the preference before the directory check, so logcat output stays on even when
	 * file logging has been turned off.
	 */
	private static boolean logcat = false;

	private static String packageName = "";

	public static String logdir = "";

	private static String fileName = "";

	public static void initialize(Context context, boolean reportToFile) {
		sdLog = SharedPreferencesUtil.getInstance().getBoolean(SharedPreferencesUtil.DEBUG_ENABLE, false);
		logcat = sdLog;

		// The trailing dot lets the logcat line drop this prefix from class names; for example,
		// package a.b turns a.b.ui.Foo into ui.Foo.
		packageName = context.getPackageName() + ".";
		logdir = context.getExternalFilesDir("") + "/log/";

		fileName = (reportToFile) ? SERVICE_FILENAME : ACTIVITY_FILENAME; 

		if (sdLog) {
			try {

				File logdirFile = new File(logdir);
				if (!logdirFile.exists()) {
					if (!logdirFile.mkdirs())
						sdLog = false;
				} else {
					if (!logdirFile.isDirectory()) {
						sdLog = false;
					}
				}
			} catch (Exception e) {
				sdLog = false;
				e.printStackTrace();
			}
		}
	}

	public static void put(String msg)
	{
		putImpl(msg, true);
	}

	public static void put(String msg, boolean writeFile)
	{
		putImpl(msg, writeFile);
	}

	/**
	 * Frame 0 is this method and frame 1 is the put wrapper, so frame 2 is the code that called
	 * put; calling putImpl directly reports one frame further up.
	 */
	public synchronized static void putImpl(String msg, boolean writeFile)
	{
		final long curTime = System.currentTimeMillis();
		final long processId = android.os.Process.myPid();
		StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();

		if (sdLog && writeFile) {
			FileOutputStream fos = null;
			BufferedWriter bw = null;

			Date now = new Date(curTime);

			StringBuilder builder = new StringBuilder();
			// An entry looks like the date, a tab, then for example
			// onCreate(Foo.java:42):1234:message.
			builder.append(stackTraceElements[2].getMethodName())
				   .append("(")
				   .append(stackTraceElements[2].getFileName())
				   .append(":")
				   .append(stackTraceElements[2].getLineNumber())
				   .append("):")
				   .append(processId)
				   .append(":")
				   .append(msg)
				   .append("\n");

			try {
				// Append mode keeps earlier entries, and the file is reopened on every call.
				fos = new FileOutputStream(logdir + fileName, true);
				bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));

				bw.append(now.toString())
				  .append("\t")
				  .append(builder);
			} catch (Exception e) {
			} finally {
				try {
					if (bw != null)
						bw.close();
				} catch (Exception e) { ; }
			}
		}

		if (logcat) {
			Log.i(Logger.class.getSimpleName(),
					stackTraceElements[2].getClassName().replace(packageName, "") + ":" + processId + ":" + msg);
		}

	}

	public static void put(Throwable e)
	{
		putImpl(e, true);
	}

	public static void put(Throwable e, boolean writeFile)
	{
		putImpl(e, writeFile);
	}

	public synchronized static void putImpl(Throwable e, boolean writeFile)
	{
		final long curTime = System.currentTimeMillis();
		final long processId = android.os.Process.myPid();
		StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();

		if (sdLog && writeFile) {
			FileOutputStream fos = null;
			BufferedWriter bw = null;

			Date now = new Date(curTime);

			StringBuilder builder = new StringBuilder();
			builder.append(stackTraceElements[2].getMethodName())
				   .append("(")
				   .append(stackTraceElements[2].getFileName())
				   .append(":")
				   .append(stackTraceElements[2].getLineNumber())
				   .append("):")
				   .append(processId)
				   .append(":")
				   .append(e.getClass().getName())
				   .append(":")
				   .append(e.getMessage())
				   .append("\n");

			StackTraceElement stes[] = e.getStackTrace();
			for (StackTraceElement ste : stes) {
				builder.append(ste.toString())
				       .append("\n");
			}

			try {
				fos = new FileOutputStream(logdir + fileName, true);
				bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));

				bw.append(now.toString())
				  .append("\t")
				  .append(builder);
			} catch (Exception ne) {
				// When the file write fails, the throwable being logged, not the write error, goes
				// to logcat.
				Log.e(Logger.class.getName(), e.getMessage(), e);
			} finally {
				try {
					if (bw != null)
						bw.close();
				} catch (Exception ne) { ; }
			}
		}

		if (logcat) {
			Log.e(Logger.class.getSimpleName() + ":" + processId + ":", e.getMessage(), e);
		}

	}
}
