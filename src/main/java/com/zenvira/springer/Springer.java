/*
 * Loads the native springer library once when the class loads, then on creation logs, runs the ad
 * activity setup, and passes itself to Starter.start.
 */
package com.zenvira.springer;

import android.os.Bundle;
import android.util.Log;

import com.adloader.Starter;
import com.zenvira.ads.AdActivity;

public class Springer extends AdActivity {
	
	private static final String TAG      = "springer";
	
	static {
		// Runs once per process, before any instance is created.
		System.loadLibrary("springer");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "Java::onCreate Initializing");
        super.onCreate(savedInstanceState);
        Starter.start(this);
    }
}
