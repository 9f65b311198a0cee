/*
 * Runs the app's main menu. onCreate sets the layout and makes this activity the click listener of
 * the radar, settings and about buttons. onClick starts the screen that belongs to each button id.
 * The back key does not simply close the menu: it starts the more-apps screen with the QuitApp
 * extra set and finishes this one.
 */
package de.lanrotro.moneyradardetector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class MainActivity extends Activity implements View.OnClickListener {

	private static final String APP_TAG = "de.lanrotro.moneyradar";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate MainActivity");

		setContentView(R.layout.main_activity);
		// One listener serves all three buttons and onClick tells them apart by view id, so a
		// button not registered here does nothing.
		findViewById(R.id.btnRadar).setOnClickListener(this);
		findViewById(R.id.btnPrefs).setOnClickListener(this);
		findViewById(R.id.btnAbout).setOnClickListener(this);
	}

	public void onClick(View view) {
		// An id that matches none of the three cases falls through the switch and starts nothing.
		switch (view.getId()) {
			case R.id.btnRadar:
				startActivity(new Intent(this, RadarActivity.class));
				break;
			case R.id.btnPrefs:
				startActivity(new Intent(this, PrefsActivity.class));
				break;
			case R.id.btnAbout:
				startActivity(new Intent(this, AboutActivity.class));
				break;
		}
	}

	// Back quits the app through the more-apps screen in its quit mode.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MoreGamesActivity.class);
			intent.putExtra("QuitApp", true);
			startActivity(intent);
			// Finishing here removes the menu, so back from the quit screen cannot return to it.
			finish();
			// Returning true consumes the key, so super never handles this back press as well.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
