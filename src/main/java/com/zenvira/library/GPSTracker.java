package com.zenvira.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

/**
 * Sums the distance between successive location fixes from the GPS and network providers.
 * Fixes arrive on the main looper; getDistance and reset may be called from any thread.
 */
public class GPSTracker {
	public static final String TAG = "GPSTracker";
	private static final long MIN_TIME = 1000;		// ms between updates
	private static final float MIN_DISTANCE = 5;	// metres between updates

	private final Context mContext;
	private final LocationManager mLocationManager;
	private float mDistance = 0;
	private Location mLastLocation = null;

	private final LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Same lock as getDistance, reset and stop: fixes arrive on the main looper while
			// those may run on any other thread.
			synchronized(GPSTracker.this) {
				// The first fix after construction, stop or reset only sets the start point and
				// adds nothing.
				if(mLastLocation != null)
					mDistance += mLastLocation.distanceTo(location);
				mLastLocation = location;
			}
		}

		// Without a default body below API 30: a provider turned on or off must not end the app.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** Only looks up the location service, so it needs no Looper on the calling thread. */
	public GPSTracker(Context context) {
		mContext = context;
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks for updates from each enabled provider, delivered on the main looper. Asking again
	 * only renews the request. A missing location permission is logged, not thrown.
	 */
	public void start() {
		// Both providers feed one listener and one last fix, so the hops between a GPS fix and a
		// network fix are summed as well.
		for(String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				// A provider turned on later is not picked up, since onProviderEnabled is empty:
				// start must be called again.
				if(mLocationManager.isProviderEnabled(provider)) {
					mLocationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, mListener, Looper.getMainLooper());
					Log.d(TAG, "Updates requested from " + provider);
				}
			}
			catch(Exception e) {
				Log.e(TAG, "Cannot request updates from " + provider + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Removes the updates. The distance is kept; the last fix is forgotten, so the way travelled
	 * while stopped is not counted.
	 */
	public void stop() {
		// Removing the updates before forgetting the fix means no fix delivered in between
		// survives as the start point of the next run.
		mLocationManager.removeUpdates(mListener);
		synchronized(this) {
			mLastLocation = null;
		}
	}

	/** Metres travelled since the tracker was made or last reset. */
	public synchronized float getDistance() {
		return mDistance;
	}

	/**
	 * The last fix is dropped as well, or the hop from it to the next fix would be counted in the
	 * new sum.
	 */
	public synchronized void reset() {
		mDistance = 0;
		mLastLocation = null;
	}

	/**
	 * True when either provider is on; this says nothing about the location permission.
	 */
	public boolean canGetLocation() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
			|| mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/** Offers to open the location settings; needs an Activity context and the UI thread. */
	public void showSettingsAlert() {
		new AlertDialog.Builder(mContext)
			.setTitle("GPS settings")
			.setMessage("Location is not enabled. Do you want to open the settings?")
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.show();
	}
}
