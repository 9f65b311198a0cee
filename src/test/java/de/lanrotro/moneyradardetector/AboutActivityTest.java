/*
 * Robolectric tests of the about screen. The first test checks that the title image and the about
 * text are shown and that the text size follows the screen width. It then checks that back logs
 * exactly one load of ad 2 and finishes the screen. The second test clicks the three menu items
 * and inspects the intent each one starts.
 */
package de.lanrotro.moneyradardetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutShowsItsTextAndBackLoadsAdTwo() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertNotNull(((ImageView) about.findViewById(R.id.ivTitle)).getDrawable());
		TextView text = about.findViewById(R.id.tvAbout);
		assertEquals(about.getString(R.string.about_text), text.getText().toString());
		int width = about.getResources().getDisplayMetrics().widthPixels;
		// The expected size scales 48 on a 1080-pixel-wide screen to the real width, truncates
		// that to int, then multiplies by scaledDensity, as for a size given in sp and read back
		// in pixels; a 720-pixel screen gives (int)(48*720/1080) = 32.
		assertEquals((int) (48f * width / 1080f) * about.getResources().getDisplayMetrics().scaledDensity, text.getTextSize(), 0.01f);

		about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// adLoads counts exact log lines from the ad stub, so a second load or a differently
		// worded line fails this.
		assertEquals(1, MainActivityTest.adLoads("AboutActivity loads ad 2"));
		assertTrue(about.isFinishing());
	}

	@Test
	public void menuSharesRatesAndOpensMoreApps() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		shadowOf(about).clickMenuItem(R.id.menu_sharefriends);
		// getNextStartedActivity takes one recorded intent off the shadow, so each menu click is
		// read right after it to keep the three intents apart.
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(about.getString(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// The share intent travels inside the chooser as its EXTRA_INTENT, so subject and text are
		// checked on that inner intent.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(about.getString(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(about.getString(R.string.app_sharelink), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(about).clickMenuItem(R.id.menu_rateapp);
		Intent rate = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(about.getString(R.string.app_marketlink), rate.getDataString());

		shadowOf(about).clickMenuItem(R.id.menu_moreapps);
		assertEquals(MoreGamesActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}
}
