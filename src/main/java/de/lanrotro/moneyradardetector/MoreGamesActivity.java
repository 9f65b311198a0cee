/*
 * Shows a title-less screen with a "more apps" web page in a WebView, and forwards every lifecycle
 * callback to an ad manager. If the page fails to load, a bundled offline page and a long toast
 * replace it. The "QuitApp" intent extra decides when ad index 2 is loaded: right at creation when
 * it is true, otherwise when Back is pressed just before the activity finishes.
 */
package de.lanrotro.moneyradardetector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.lanrotro.moneyradardetector.helper.MyAdManager;

public class MoreGamesActivity extends Activity {

	/**
	 * Kept as a field because inside the anonymous WebViewClient below, "this" refers to the
	 * client rather than the activity, so the toast uses this reference instead.
	 */
	private Context context = this;

	private static final String APP_TAG = "de.lanrotro.moneyradar";

	/**
	 * Built at field initialisation with this activity, and driven by the lifecycle methods below,
	 * which call the method of the same name.
	 */
	private MyAdManager myAdManager = new MyAdManager(this);

	/**
	 * Stays false when the intent has no extras or no "QuitApp" key.
	 */
	private boolean isQuitApp = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate MoreGamesActivity");

		// Must come before setContentView, since Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_activity);

		// Index 2 is marked before myAdManager.onCreate() runs, and is the same index later passed
		// to loadAd.
		myAdManager.initAdTypes[2] = true;

		myAdManager.onCreate();

		final Intent presentingIntent = getIntent();
		final Bundle extras = presentingIntent.getExtras();

		if (extras != null)
			isQuitApp = extras.getBoolean("QuitApp", false);

		if (isQuitApp)
			myAdManager.loadAd(2);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume MoreGamesActivity");

		// The client, settings and URL are applied on every resume, so returning to the activity
		// reloads the page.
		final WebView wvBrowser = (WebView) findViewById(R.id.wvBrowser);
		wvBrowser.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.d(APP_TAG, "webview-error: " + errorCode);

				// Replaces the failing page with the offline page packaged in the app's assets.
				view.loadUrl("file:///android_asset/html/offline.html");

				Toast
						.makeText(context,
								getResources().getString(R.string.app_moreappsbydeveloper_offline),
								Toast.LENGTH_LONG)
						.show();
			}
		});
		wvBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wvBrowser.getSettings().setJavaScriptEnabled(true);
		wvBrowser.getSettings().setSupportMultipleWindows(false);
		wvBrowser.getSettings().setSupportZoom(false);
		wvBrowser.setScrollbarFadingEnabled(true);
		wvBrowser.setVerticalScrollBarEnabled(false);
		wvBrowser.getSettings().setUserAgentString(APP_TAG);
		wvBrowser.loadUrl(getResources().getString(R.string.app_moreappsbydeveloper));

		myAdManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause MoreGamesActivity");

		myAdManager.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop MoreGamesActivity");

		myAdManager.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy MoreGamesActivity");

		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState MoreGamesActivity");

		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState MoreGamesActivity");

		myAdManager.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Without QuitApp, Back loads ad 2 and closes the activity, returning false. With QuitApp,
		// the ad was already loaded in onCreate, so the default Back handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isQuitApp) {
			myAdManager.loadAd(2);
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

}
