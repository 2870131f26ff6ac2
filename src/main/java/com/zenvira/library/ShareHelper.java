/*
 * Lazily created singleton that starts a share (ACTION_SEND) intent in the first installed app
 * whose package name starts with one of a preferred list of prefixes. setActivity must be called
 * first, because both the package query and startActivity go through the stored context. Each
 * launch method returns false and logs when no listed app can handle the intent.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;

public class ShareHelper {
	public static final String TAG = "ShareHelper"; 
	private Context mContext;
	private static ShareHelper mSharedHelper = null;

	protected ShareHelper() {	
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized ShareHelper sharedHelper() {
		if(mSharedHelper == null)
			mSharedHelper = new ShareHelper();
		return mSharedHelper;
	}
	
	private Intent createIntent(final String[] applist, final String shareText, final String shareMedia) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        
        if(shareMedia != null && shareMedia.length() > 0) {
	        File media = new File(shareMedia);
	        Uri uri = Uri.fromFile(media);

	        shareIntent.setType("*/*");
	        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else {
        	 shareIntent.setType("text/plain");
        }
        
        if(shareText != null && shareText.length() > 0)
        	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

        // pick the first installed app, in the order of applist
        List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // The preference list is the outer loop, so list order wins over the order the package
        // manager returns; matching is by prefix, so a prefix also matches longer package names
        // that start with it.
        for(int app=0; app<applist.length; app++) {
        	for (ResolveInfo resolveInfo : resInfo) {
	            String packageName = resolveInfo.activityInfo.packageName;
	            if (packageName != null && packageName.startsWith(applist[app])) {
	                shareIntent.setPackage(packageName);
	                return shareIntent;
	            }
        	}
        }
        
        return null;
	}

	public boolean launchTwitter(final String shareText, final String shareMedia) {
        // Earlier entries are preferred; the first is the service's official app.
        String[] twitterApps = {
        		"com.twitter.android", 		// official
        	    "com.handmark.tweetcaster",	// Tweecaster
        	    "com.twidroid",				// twidroid
        	    "com.seesmic",				// Seesmic
        	    "com.levelup.touiteur",		// Touiteur
        	    "com.hootsuite.droid"		// hootsuite
        };
        
        Intent shareIntent = createIntent(twitterApps, shareText, shareMedia);
        if(shareIntent != null)
        	mContext.startActivity(shareIntent);
        else {
        	Log.d(TAG, "Twitter App not found.");
        	return false;
        }
        
        return true;
    }
	
	public boolean launchFacebook(final String shareText, final String shareMedia) {
        String[] facebookApps = {
        		"com.facebook.katana" 		// official
        };
        
        boolean isImage = shareMedia != null && shareMedia.length() > 0;
        Intent shareIntent = createIntent(facebookApps, (isImage ? null : shareText), shareMedia);
        if(shareIntent != null) {
        	if(isImage) 
        		shareIntent.setType("image/png");
        	mContext.startActivity(shareIntent);
        }
        else {
        	Log.d(TAG, "Facebook App not found.");
        	return false;
        }
        
        return true;
    }

	public void setActivity(Activity ctx) {
		mContext = ctx;
	}
}
