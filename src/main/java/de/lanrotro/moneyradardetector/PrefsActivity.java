/*
 * Shows the app's settings screen, with its preferences inflated from the "preferences" resource
 * when the activity is created.
 */
package de.lanrotro.moneyradardetector;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class PrefsActivity extends PreferenceActivity {

	private static final String APP_TAG = "de.lanrotro.moneyradar";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(APP_TAG, "PrefsActivity");

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.preferences);
	}

}
