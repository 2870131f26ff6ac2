/*
 * Static logger that sends each message to the platform log and, when enabled in init, also
 * appends a timestamped line to log.txt in the app's internal files directory. Before appending, a
 * file larger than about one mebibyte is renamed to log2.txt, replacing any earlier copy, so at
 * most two files are kept. init must run before toast, which posts through the stored activity;
 * until init enables file output, messages go only to the platform log.
 */
package com.zenvira.library;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Locale;

public class Log {
	public static final String TAG = "Log";

	private static boolean mWriteFile;
	private static Activity mContext;
	private static String mAppDataPath;
	private static String mAppPackageName;
	
	//---------------------------------------------
	
	public static void init(Activity ctx, final boolean useLogFile) {
		// Saves the activity for toast() and the package name for each file line.
		mContext = ctx;
		mAppPackageName = mContext.getPackageName();
		mWriteFile = useLogFile;
		if(mWriteFile) {
			try {
				mAppDataPath = ctx.getFilesDir().getAbsolutePath();
				// File output stays on only when the files directory path was found.
				mWriteFile = mAppDataPath != null;
			}
			catch(Exception e) {
				android.util.Log.e(TAG, "Error setting up log directory " + mAppDataPath + " Error: " + e.getMessage());
				mWriteFile = false;
			}
		}
	}
	
	//---------------------------------------------
	
	public static void v(final String tag, final String log) {
		android.util.Log.v(tag, log);
		if(mWriteFile)
			appendLog(buildLogMessage("V", tag, log));
	}
	
	public static void d(final String tag, final String log) {
		android.util.Log.d(tag, log);
		if(mWriteFile)
			appendLog(buildLogMessage("D", tag, log));
	}
	
	public static void i(final String tag, final String log) {
		android.util.Log.i(tag, log);
		if(mWriteFile)
			appendLog(buildLogMessage("I", tag, log));
	}
	
	public static void w(final String tag, final String log) {
		android.util.Log.w(tag, log);
		if(mWriteFile)
			appendLog(buildLogMessage("W", tag, log));
	}
	
	public static void e(final String tag, final String log) {
		android.util.Log.e(tag, log);
		if(mWriteFile)
			appendLog(buildLogMessage("E", tag, log));
	}
	
	public static void toast(final String message) {
		// Posts to the UI thread, since a toast must be shown from there; any exception while
		// showing it is swallowed.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				} catch(Exception e) { }
			}
		});
	}
	
	//---------------------------------------------
	
	public static void logException(final String tag, final String message, final Exception e)
	{
		boolean noCause = false;
		String errorMessage = e.getMessage();
		// Empty or missing exception messages get a placeholder, and the stack trace is printed to
		// standard error instead.
		if(errorMessage == null || errorMessage.length() == 0)
		{
			noCause = true;
			errorMessage = "Unknown cause, printing stack trace.";
		}

		e( tag, message + ": " + errorMessage );

		if( noCause )
			e.printStackTrace();
	}

	//---------------------------------------------	
	
	private static void appendLog(final String logData) {
		// Returns early if file logging is off or no directory is known, so calls made before init
		// do nothing here.
		if(!mWriteFile || mAppDataPath == null || mAppDataPath.length() <= 0)
			return;
		
		try {
			File logFile = new File(mAppDataPath + File.separatorChar + "log.txt");
			File back1 = new File(mAppDataPath + File.separatorChar + "log2.txt");
			
			if(logFile.exists()) {
				long fileSize = logFile.length();
				fileSize /= 1024L;
				// Size is compared in whole KiB after integer division, so rotation starts at
				// 1,049,600 bytes (1025 KiB), not at exactly 1,048,576.
				if(fileSize > 1024L) {
					android.util.Log.d(TAG, "Rotating logs");
					// The old backup is deleted first so the rename can take its name; FileWriter
					// then creates a fresh log.txt.
					back1.delete();
					logFile.renameTo(back1);
				}
			}

			// Opened in append mode; the finally block closes the writer even when write or flush
			// throws.
			FileWriter file = new FileWriter(logFile, true);
			try {
				file.write(logData);
				file.flush();
			} finally {
				file.close();
			}
		} catch (Exception e) {
			// Reports through the platform log directly, so a failing write does not call
			// appendLog again.
			android.util.Log.d(TAG, "Error appending log message: " + e.getMessage());
		}
	}
	
	/**
	 * Produces e.g. "D  03-07 14:05:09.042  1234  1240  pkg  Tag\tmessage\n"; the month gets +1
	 * because Calendar.MONTH counts from zero.
	 */
	private static String buildLogMessage(final String level, final String tag, final String logData) {
		Calendar cal = Calendar.getInstance();
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int millis = cal.get(Calendar.MILLISECOND);
		
		String smonth = String.format(Locale.US, "%02d", month);
		String sday = String.format(Locale.US, "%02d", day);
		
		String shour = String.format(Locale.US, "%02d", hour);
		String sminute = String.format(Locale.US, "%02d", minute);
		String ssecond = String.format(Locale.US, "%02d", second);
		String smilli = String.format(Locale.US, "%03d", millis);
		
	    String buf = "";
	    buf += level + "  ";
	    buf += smonth + "-" + sday + " ";
	    buf += shour + ":" + sminute + ":" + ssecond + "." + smilli + "  ";
	    
	    int pid = android.os.Process.myPid();
	    int tid = android.os.Process.myTid();
	    
	    buf += "" + pid + "  ";
	    buf += "" + tid + "  ";
	    buf += "" + mAppPackageName + "  ";
	    
	    buf += "" + tag + "\t";
	    buf += "" + logData + "\n";
	    
	    return buf;
	}	    
}
