/*
 * Turns a broadcast whose action equals the package name plus ".NOTIFICATION" (compared
 * case-insensitively) into a status-bar notification, and can also play a sound. The intent extras
 * give the notification id, the message text, the app name and an optional asset sound path. The
 * app name is used both as the title and to build the class name of the activity opened on tap.
 * Missing message or app name, or no notification manager, logs an error and posts nothing.
 */
package com.zenvira.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

public class NotificationReceiver extends BroadcastReceiver {
	public static final String TAG = "NotificationReceiver";
	
	public NotificationReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		if(action != null && action.equalsIgnoreCase(context.getPackageName() + ".NOTIFICATION")) {
			Log.d(TAG, "Received intent for NOTIFICATION");
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager == null) {
				Log.e(TAG, "Failed to find notification manager");
				return;
			}
			
			// A missing id defaults to 1, and 0 is also mapped to 1, so a broadcast without an id
			// replaces any earlier notification that has id 1.
			int notificationID = intent.getIntExtra("notificationID", 1);
			if(notificationID == 0)
				notificationID = 1;
			
			String message = intent.getStringExtra("message");
			String sound = intent.getStringExtra("sound");
			String appName = intent.getStringExtra("appName");
			
			// Both the message and the app name are required; the sound is optional.
			if(message == null) {
				Log.e(TAG, "Failed to find message for notification");
				return;
			}
			
			if(appName == null) {
				Log.e(TAG, "Failed to find app name for notification");
				return;
			}
			
		    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		    builder.setContentTitle(appName);
		    builder.setContentText(message);
		    // The notification is removed when tapped.
		    builder.setAutoCancel(true);
		    
		    Resources res = context.getResources();
		    String packageName = context.getPackageName();
		    		    
		    // Looks up a drawable named "icon" by name; when it is absent the platform's default app
		    // icon is set, since a notification needs a small icon.
		    int smallIcon = res.getIdentifier("icon", "drawable", packageName);
		    if(smallIcon == 0)
		    	smallIcon = android.R.drawable.sym_def_app_icon;
		    builder.setSmallIcon(smallIcon);
		    
			Intent clickIntent = new Intent();
			// For package "com.x.game" and appName "Main", the target activity is
			// "com.x.game.Main".
			clickIntent.setClassName(context.getPackageName(), context.getPackageName() + "." + appName);
		    // NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP and
		    // CLEAR_TOP bring an existing instance to the front instead of stacking a new one.
		    clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each
		    // notification and refreshes its intent.
		    PendingIntent pending = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        
		    builder.setContentIntent(pending);

		    Notification notification = builder.build();
		    // Posting with an id already shown replaces that notification.
		    notificationManager.notify(notificationID, notification);
		    
	        if(sound != null && sound.length() > 0) {
	        	AssetFileDescriptor afd = null;
	        	MediaPlayer mp = null;
	        	try {
	        		// The sound extra is a path inside the app's assets, played with a new
	        		// MediaPlayer.
	        		afd = context.getAssets().openFd(sound);
	        		mp = new MediaPlayer();
	        		mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	        		mp.setLooping(false);
	        		mp.prepare();
	        		
	        		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// automatically release the mediaplayer after playback
							mp.release();
						}
					});
	        		
	        		mp.start();
	        		// The descriptor is closed after start(); on any failure the player is
	        		// released and the descriptor closed, with close errors ignored.
	        		afd.close();
	        	} catch (Exception e) {
	    			Log.e(TAG, "Failed to play notification sound: " + e.getMessage());
	    			if(mp != null)
	    				mp.release();
	    			try { if(afd != null) afd.close(); } catch (IOException ignored) {}
	    		}
	        }
		}
	}
}
