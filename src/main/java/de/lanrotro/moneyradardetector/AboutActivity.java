/*
 * Shows an about screen with a title image and an about text, both sized against a 1080-pixel-wide
 * reference, while each overridden lifecycle callback is also passed on to MyAdManager. The title
 * bitmap is decoded and scaled in onResume and recycled in onStop, so each visible period builds
 * and frees its own copy. The options menu starts a share chooser, a store link or
 * MoreGamesActivity, and Back loads one more ad before finishing.
 */
package de.lanrotro.moneyradardetector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lanrotro.moneyradardetector.helper.MyAdManager;

public class AboutActivity extends Activity {
	private final static String APP_TAG = "de.lanrotro.moneyradar";

	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private int displayWidth;
	private int displayHeight;
	private float displayScale;
	
	private MyAdManager myAdManager;
	private ImageView ivTitle = null;

	public AboutActivity() {
		super();
		// Built in the constructor, so it already exists when every later lifecycle method
		// forwards to it without a null check.
		myAdManager = new MyAdManager(this);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate AboutActivity");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.about_activity);

		// All three flags are set before myAdManager.onCreate() is called, and the loadAd calls
		// come only after it.
		myAdManager.initAdTypes[0]=true;
		myAdManager.initAdTypes[1]=true;
		myAdManager.initAdTypes[2]=true;
		myAdManager.onCreate();
		myAdManager.loadAd(0);
		myAdManager.loadAd(1, 1250, 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume AboutActivity");

		// Metrics are read again on every resume, so the scale follows the window width at that
		// moment.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		displayWidth = displayMetrics.widthPixels;
		displayHeight = displayMetrics.heightPixels;
		// For example, at a width of 720 the scale is about 0.667, which gives margins of 66 and
		// 73, a 653 by 76 title bitmap and a text size of 32.
		displayScale = displayWidth / 1080f;
		
		// LOGO
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
		LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpTitle.setMargins(0, (int)(100f*displayScale), 0, (int)(110f*displayScale));
		lpTitle.gravity = Gravity.CENTER_HORIZONTAL;

		Bitmap bitmap = Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(), R.drawable.title),
				(int)(980f*displayScale), (int)(114f*displayScale), true);
		ivTitle.setImageBitmap(bitmap);
		ivTitle.setLayoutParams(lpTitle);

		// ABOUT
		TextView tvAbout = (TextView)findViewById(R.id.tvAbout);
		// The size is truncated to an int, and TextView.setTextSize(float) reads it as sp.
		tvAbout.setTextSize((int)(48f*displayScale));
		
		myAdManager.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause AboutActivity");
	    myAdManager.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(APP_TAG, "onStop AboutActivity");
		myAdManager.onStop();

		// ivTitle is set to null below, so a second onStop with no onResume in between skips this
		// block.
		if (ivTitle!=null) {
			// The cast relies on setImageBitmap having wrapped the bitmap in a BitmapDrawable.
			BitmapDrawable tmpBitmapDrawable = ((BitmapDrawable)ivTitle.getDrawable());
			// The image is detached from the view before the bitmap is recycled, so the view no
			// longer refers to a freed bitmap.
			ivTitle.setImageBitmap(null);
			ivTitle.setImageDrawable(null);
			ivTitle = null;
			if (tmpBitmapDrawable != null) {
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null && !tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy AboutActivity");
		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.i(APP_TAG, "onSaveInstanceState AboutActivity");
		myAdManager.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The ad manager restores its state before super does, which is the reverse of the order
		// used when saving.
		Log.i(APP_TAG, "onRestoreInstanceState AboutActivity");
		myAdManager.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
  
	
	/**
	 * Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.defaultmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch(item.getItemId()) {
			case R.id.menu_sharefriends:
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject));
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink));
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via)));
				break;
			case R.id.menu_rateapp:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink)));
				startActivity(intent);
				break;
			case R.id.menu_moreapps:
				intent = new Intent(this, MoreGamesActivity.class);
				startActivity(intent);
				break;
		}
		// true is returned for every item, including ids that match no case.
		return true;
	}

	  // Listens for the back-button
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event){
	    if(keyCode == KeyEvent.KEYCODE_BACK){	
	    	// Back-Button
	    	myAdManager.loadAd(2);
	    	finish();
			// The activity is finished here, and the key is not passed to super.
			return false;
	    }
	    // Keys other than Back get the default handling.
	    return super.onKeyDown(keyCode, event);
	  }
}
