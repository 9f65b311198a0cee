/*
 * Tests the plain more-apps screen, opened without the QuitApp extra. Its web view loads the
 * developer page with no ad loaded. A load error swaps in the bundled offline page and shows a
 * toast. Back then loads ad 2 once and finishes the screen.
 */
package de.lanrotro.moneyradardetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesActivityTest {

	@Test
	public void loadsTheDevelopersPageAndGoesOfflineOnError() {
		MoreGamesActivity more = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
		WebView browser = more.findViewById(R.id.wvBrowser);
		String page = more.getString(R.string.app_moreappsbydeveloper);
		assertEquals(page, shadowOf(browser).getLastLoadedUrl());
		assertEquals(0, MainActivityTest.adLoads("MoreGamesActivity loads ad 2"));

		// The activity's WebViewClient is called directly with -2,
		// WebViewClient.ERROR_HOST_LOOKUP, for the page itself, as a failed lookup would report
		// it.
		shadowOf(browser).getWebViewClient().onReceivedError(browser, -2, "no connection", page);
		assertEquals("file:///android_asset/html/offline.html", shadowOf(browser).getLastLoadedUrl());
		assertEquals(more.getString(R.string.app_moreappsbydeveloper_offline), ShadowToast.getTextOfLatestToast());

		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, MainActivityTest.adLoads("MoreGamesActivity loads ad 2"));
		assertTrue(more.isFinishing());
	}
}
