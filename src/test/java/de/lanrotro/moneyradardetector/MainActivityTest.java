/*
 * Robolectric tests that walk through the app as a user would. adLoads counts the ad stub's log
 * lines and is also used by the other test classes. startApp resolves the launcher intent from the
 * manifest, so the walk begins at whatever activity is declared there. follow clicks a button,
 * checks which activity the click started and builds that activity. The first test visits every
 * screen, turns beep off, checks that a radar tick then plays no tone and quits through the
 * more-apps screen; the second test checks the settings checkboxes and their defaults.
 */
package de.lanrotro.moneyradardetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static long adLoads(String line) {
		// Only messages under the ad stub's tag that equal the line exactly are counted; a message
		// with more text is missed.
		return ShadowLog.getLogsForTag("MyAdManager").stream().filter(log -> log.msg.equals(line)).count();
	}

	/** Starts the app as the launcher does; README's start command runs this. */
	static Activity startApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Class.forName throws if the launcher names a missing class, and asSubclass throws
		// ClassCastException if that class is no Activity.
		Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(start, launch).setup().get();
	}

	private static Activity follow(Activity from, int button, Class<? extends Activity> expected) {
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// Robolectric only records a started intent and creates nothing, so the target activity is
		// built here from the captured intent.
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	@Test
	public void startReachesEveryScreenAndQuitsThroughMoreApps() throws Exception {
		Activity main = startApp();
		// Each follow clicks on main again; starting another activity does not finish main, so its
		// buttons still respond.
		follow(main, R.id.btnAbout, AboutActivity.class);
		PrefsActivity prefs = (PrefsActivity) follow(main, R.id.btnPrefs, PrefsActivity.class);
		// List item 0 is the beep checkbox, which defaults to checked, so one click turns beep
		// off.
		ListView list = prefs.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);  // beep off
		Activity radar = follow(main, R.id.btnRadar, RadarActivity.class);
		radar.findViewById(R.id.ivButtonStartRadar).performClick();
		// awaitTick lets the radar timer post its first tick and runs it; with beep off, that tick
		// must play no tone.
		RadarActivityTest.awaitTick();
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		radar.findViewById(R.id.ivButtonStartRadar).performClick();  // stops the point timer

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		Intent quit = shadowOf(main).getNextStartedActivity();
		assertTrue(quit.getBooleanExtra("QuitApp", false));
		Activity more = Robolectric.buildActivity(MoreGamesActivity.class, quit).setup().get();
		// The quit screen loads ad 2 once when it is created, and back then finishes it without a
		// second load. MoreGamesActivityTest shows the plain screen, which loads ad 2 only on
		// back.
		assertEquals(1, adLoads("MoreGamesActivity loads ad 2"));
		// Back arrives as a down and up pair through dispatchKeyEvent, the same way a real key
		// press does.
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		more.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(more.isFinishing());
		assertEquals(1, adLoads("MoreGamesActivity loads ad 2"));
	}

	@Test
	public void settingsHoldFiveCheckBoxesWithTheRadarsDefaults() {
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		String[] keys = { "app_prefs_general_beep", "app_prefs_general_vibrate", "app_prefs_general_compass",
				"app_prefs_general_compassnorth", "app_prefs_general_morepoints" };
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], i < 2, ((CheckBoxPreference) prefs.findPreference(keys[i])).isChecked());
		ListView list = prefs.getListView();
		// Item 2 is the compass box, unchecked by default; clicking it must write true to the
		// default shared preferences.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("app_prefs_general_compass", false));
	}
}
