/*
 * Plain stand-in for the app's ad manager: the ad service is not rebuilt and no ad SDK can be had
 * here. It shows no ads, opens no network and adds no views; it only logs what the activities ask
 * of it, so that they run as they would with ads.
 */
package de.lanrotro.moneyradardetector.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MyAdManager {
	private static final String TAG = "MyAdManager";

	/** Ad types 0, 1 and 2 that onCreate() prepares; flag them before calling it. */
	public boolean[] initAdTypes = new boolean[3];

	private final boolean[] prepared = new boolean[3];
	private final String owner;

	public MyAdManager(Activity activity) {
		owner = activity.getClass().getSimpleName();
	}

	public void onCreate() {
		for (int type = 0; type < initAdTypes.length; type++) {
			prepared[type] = initAdTypes[type];
			if (prepared[type])
				Log.i(TAG, owner + " prepares ad " + type);
		}
	}

	public void loadAd(int type) {
		if (prepared[type])
			Log.i(TAG, owner + " loads ad " + type);
		else
			Log.w(TAG, owner + " refuses ad " + type + ": not prepared");
	}

	public void loadAd(final int type, int delayMs) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				loadAd(type);
			}
		}, delayMs);
	}

	public void loadAd(int type, int delayMs, int variant) {
		Log.i(TAG, owner + " asks ad " + type + " (variant " + variant + ")");
		loadAd(type, delayMs);
	}

	public void onResume() { Log.i(TAG, owner + " onResume"); }

	public void onPause() { Log.i(TAG, owner + " onPause"); }

	public void onStop() { Log.i(TAG, owner + " onStop"); }

	public void onDestroy() { Log.i(TAG, owner + " onDestroy"); }

	public void onSaveInstanceState(Bundle outState) { Log.i(TAG, owner + " onSaveInstanceState"); }

	public void onRestoreInstanceState(Bundle savedInstanceState) { Log.i(TAG, owner + " onRestoreInstanceState"); }
}
