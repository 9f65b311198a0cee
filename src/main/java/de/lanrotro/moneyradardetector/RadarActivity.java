/*
 * A full-screen radar display whose sweep and blips are drawn entirely in code. Tapping the radar
 * or the button flips isRadarRunning. Starting spins a sweep animation and schedules a Timer every
 * radarRoundTime ms; each tick is posted to the UI thread, where up to three points in radarPoints
 * are aged, moved, spawned and redrawn into a fresh bitmap, with tone and vibration feedback. When
 * the compass preference is on, filtered accelerometer and magnetometer readings give azimuthLast,
 * which rotates the points bitmap. onResume rebuilds every view bitmap, because onStop recycles
 * them, cancels the timer and animation and drops the views.
 */
package de.lanrotro.moneyradardetector;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.lanrotro.moneyradardetector.helper.MyAdManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RadarActivity extends Activity
        implements SensorEventListener {

    private static final String APP_TAG = "de.lanrotro.moneyradar";
	private Context context;
	private MyAdManager myAdManager;

    private final Integer timeNow = (int) (System.currentTimeMillis() / 1000L);
	/**
	 * Replaced in onResume; displayScale is displayWidth / 1080, and every pixel size below is a
	 * base size at 1080 px wide multiplied by it, e.g. 0.667 on a 720 px wide display.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private int displayWidth;
	private int displayHeight;
	private float displayScale;

	private Typeface layoutFontFace;
	/**
	 * Hex strings passed to Color.parseColor in drawButton; the Up pair is used at rest and the
	 * Down pair while the button is pressed.
	 */
	private String layoutButtonUpColor = "#FFC108";
	private String layoutButtonDownColor = "#FFEA01";
	private String layoutButtonUpBgcolor = "#000000";
	private String layoutButtonDownBgcolor = "#000000";

	private ImageView ivTitle;
	private ImageView ivRadarBackground;
	private ImageView ivRadarPoints;
	private ImageView ivRadarScanner;
	private ImageView ivRadarMiddlePoint;
	private ImageView ivButtonStartRadar;

	/**
	 * Toggled by both click listeners, read by the timer runnable and forced to false in onResume
	 * and onStop.
	 */
	private boolean isRadarRunning;
	private int radarCircleColor;
	private int radarPointColor;
	private int radarNorthColor;
	private RotateAnimation rotateAnimationRadar;
	private Timer radarPointTimer;
	/**
	 * Wall-clock ms of the last processed tick, or 0 while stopped; each tick ages points by the
	 * time elapsed since this value.
	 */
	private long radarTimerTick;
	private int radarSize;
    private final int radarRoundTime;
	/**
	 * Three point slots of five ints: [0] remaining lifetime in ms, [1] x and [2] y in
	 * radar-bitmap pixels, and [3] and [4] the x and y step added per tick. A slot whose first
	 * three values are zero is free.
	 */
	private int[][] radarPoints;
	private final Random random;

    private SensorManager sensorManager;
	private Sensor sensorAccelerometer;
	private  Sensor sensorMagnetometer;
	private boolean useCompass;
	private boolean showCompassNorth;
	/**
	 * Time in ms before which no new azimuth is computed; it only moves forward after an accepted
	 * change of at least one degree.
	 */
	private long nextSensorTick;
	/**
	 * Low-pass filtered sensor vectors; both start at zero and converge towards the real readings
	 * over many events.
	 */
	private float[] sensorValueGravity;
	private float[] sensorValueGeomagnetic;
	private float azimuth;
	/**
	 * Last accepted azimuth in degrees (0 to 360); bitmapRadarPoints rotates by its negative.
	 */
	private float azimuthLast;

	private Vibrator vibrator;
	private ToneGenerator toneGenerator;
	private boolean playBeep;
	private boolean doVibrate;
	private boolean showMorePoints;

	/**
	 * Fields get defaults before any lifecycle call; the Activity serves as its own context, and
	 * the ad manager is built with it before onCreate runs.
	 */
	public RadarActivity(){
		this.ivTitle = null;
		this.ivRadarBackground = null;
		this.ivRadarScanner = null;
		this.ivButtonStartRadar = null;
		this.ivRadarMiddlePoint = null;
		this.ivRadarPoints = null;

		this.isRadarRunning = false;
		this.rotateAnimationRadar = null;
		this.radarPointTimer = null;
		this.radarTimerTick = 0;
		// Used as scanner turn duration, as point timer period and as the unit of point lifetimes.
		// Changing it changes all three together.
		this.radarRoundTime = 2500; //ms
        this.radarCircleColor = Color.parseColor("#FFC108");
        this.radarPointColor = Color.parseColor("#FFEA01");
        this.radarNorthColor = Color.parseColor("#FF0000");
		// All three slots start free.
		this.radarPoints = new int[][] { {0,0,0,0,0}, {0,0,0,0,0}, {0,0,0,0,0} };
		this.random = new Random();

		this.sensorManager = null;
		this.nextSensorTick = 0;
		this.sensorValueGravity = new float[3];
		this.sensorValueGeomagnetic = new float[3];
		this.azimuth = 0;
		this.azimuthLast = 0;
		this.vibrator = null;
		this.toneGenerator = null;
		this.context = this;
		this.myAdManager = new MyAdManager(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate RadarActivity");

		// requestFeature must come before setContentView
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full screen and keep-screen-on apply for the whole life of this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.radar_activity);

        myAdManager.initAdTypes[0] = true;
		myAdManager.initAdTypes[1] = true;
		myAdManager.onCreate();

		// Beep and vibration default to on; compass, north marker and extra points default to off.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		this.playBeep = prefs.getBoolean("app_prefs_general_beep", true);
		this.doVibrate = prefs.getBoolean("app_prefs_general_vibrate", true);
		this.useCompass = prefs.getBoolean("app_prefs_general_compass", false);
		this.showCompassNorth = prefs.getBoolean("app_prefs_general_compassnorth", false);
		this.showMorePoints = prefs.getBoolean("app_prefs_general_morepoints", false);

		// Sensors are looked up only with the compass on; otherwise sensorManager stays null,
		// which is what onResume and onPause test before (un)registering.
		if(useCompass){
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorMagnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}

		myAdManager.loadAd(0);
		myAdManager.loadAd(1, 2500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(APP_TAG, "onResume RadarActivity");

		this.displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        this.displayWidth = this.displayMetrics.widthPixels;
        this.displayHeight = this.displayMetrics.heightPixels;
		// Example at 1440 px wide: scale 1.333, so radarSize = 1440 - 189.3, truncated to 1250; at
		// 1080 px it is 938.
		this.displayScale = this.displayWidth / 1080f;  //scale to base size @ 1080px width

        this.radarSize = (int)(this.displayWidth - 142f * this.displayScale);

        // Falls back to the default typeface if the font asset cannot be loaded.
        try{
            this.layoutFontFace = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Regular.ttf");
        }
        catch(Exception e){
            Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
            this.layoutFontFace = Typeface.DEFAULT;
        }

		// Every resume starts stopped, so the button label is built below as the start title.
		this.isRadarRunning = false;
		this.ivTitle = (ImageView)findViewById(R.id.ivTitle);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, (int)(88f * this.displayScale), 0, (int)(96f * this.displayScale));
		params.gravity = Gravity.CENTER_HORIZONTAL;

        Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.title);
        // Title is decoded and then rescaled to 980 x 126 base pixels.
        logoBitmap = Bitmap.createScaledBitmap(logoBitmap, (int)(980f * this.displayScale), (int)(126f * this.displayScale), true);
        this.ivTitle.setImageBitmap(logoBitmap);
		this.ivTitle.setLayoutParams(params);

		this.ivRadarBackground = (ImageView)findViewById(R.id.ivRadarBackground);
		this.ivRadarBackground.setImageBitmap(bitmapRadarBackground(radarSize));

		// Tapping the radar does the same as the button: toggle, stamp radarTimerTick, update
		// sweep and timer, redraw the label.
		this.ivRadarBackground.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0){
				isRadarRunning = !(isRadarRunning);
				radarTimerTick = (isRadarRunning ? System.currentTimeMillis() : 0);
				// setRadarRotation starts or stops the sweep; setRadarPointer creates the tick
				// timer on start or cancels it and clears the points image on stop.
				setRadarRotation();
				setRadarPointer();

				ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString((isRadarRunning ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title)), layoutButtonUpColor, layoutButtonUpBgcolor));
			}
		});

		this.ivRadarPoints = (ImageView)findViewById(R.id.ivRadarPoints);
		this.ivRadarScanner = (ImageView)findViewById(R.id.ivRadarScanner);
		// No sweep image until the radar is started.
		this.ivRadarScanner.setImageBitmap(null);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, (int)(85f * this.displayScale), 0, 0);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		this.ivButtonStartRadar = (ImageView)findViewById(R.id.ivButtonStartRadar);
		this.ivButtonStartRadar.setLayoutParams(params);
		this.ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString((isRadarRunning ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title)), layoutButtonUpColor, layoutButtonUpBgcolor));

		this.ivButtonStartRadar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0){
				isRadarRunning = !(isRadarRunning);
				radarTimerTick = (isRadarRunning ? System.currentTimeMillis() : 0);

				setRadarRotation();
				setRadarPointer();

				ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString((isRadarRunning ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title)), layoutButtonUpColor, layoutButtonUpBgcolor));
			}
		});

		// Returning false leaves the event unconsumed, so the click listener still fires after
		// ACTION_UP and redraws the label with the new state.
		this.ivButtonStartRadar.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString((isRadarRunning ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title)), layoutButtonDownColor, layoutButtonDownBgcolor));

				else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					ivButtonStartRadar.setImageBitmap(drawButton(getResources().getString((isRadarRunning ? R.string.radarscreen_buttonStopRadar_title : R.string.radarscreen_buttonStartRadar_title)), layoutButtonUpColor, layoutButtonUpBgcolor));

				return false;
			}
		});

		this.ivRadarMiddlePoint = (ImageView)findViewById(R.id.ivRadarMiddlePoint);
		// The middle dot uses the same radius as the radar points (midPoint / 25).
		this.ivRadarMiddlePoint.setImageBitmap(bitmapRadarMiddlePoint(this.radarSize));

		// register all sensors for onResume() (and unregister onPause())
		if(sensorManager != null){
			// Both sensors feed onSensorChanged at the game rate; they stay registered only
			// between onResume and onPause.
			sensorManager.registerListener(this, sensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, sensorMagnetometer, SensorManager.SENSOR_DELAY_GAME);
		}
		myAdManager.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(APP_TAG, "onPause RadarActivity");
		myAdManager.onPause();

		// unregister all sensors for onResume() (and unregister onPause())
		if(this.sensorManager != null)
			this.sensorManager.unregisterListener(this);
	}

	@Override
	public void onStop(){
		super.onStop();
		Log.i(APP_TAG, "onStop RadarActivity");
		myAdManager.onStop();

		if(this.radarPointTimer != null){
			this.radarPointTimer.cancel();
			this.radarPointTimer = null;
		}

		// A tick already queued on the UI thread then finds the radar off and leaves the views
		// below alone.
		this.isRadarRunning = false;

		if(this.vibrator != null){
			this.vibrator.cancel();
			this.vibrator = null;
		}

		if(this.toneGenerator != null){
			this.toneGenerator.release();
			this.toneGenerator = null;
		}

		if(this.rotateAnimationRadar != null){
			this.rotateAnimationRadar.cancel();
			this.rotateAnimationRadar = null;
		}

		// Each block takes the view's drawable, detaches it, drops the view field and only then
		// recycles its bitmap, so the view no longer holds a recycled bitmap. All six views were
		// given images through setImageBitmap, so their drawables are BitmapDrawables. Nulling the
		// fields makes onResume look the views up again.
		if(this.ivTitle != null){
			BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.ivTitle.getDrawable();

			this.ivTitle.setImageBitmap(null);
			this.ivTitle.setImageDrawable(null);
			this.ivTitle = null;

			if(tmpBitmapDrawable != null){
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();

				if(tmpBitmap != null && !tmpBitmap.isRecycled())
					tmpBitmap.recycle();
			}
		}

		if(this.ivRadarPoints != null){
			BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.ivRadarPoints.getDrawable();

			this.ivRadarPoints.setImageBitmap(null);
			this.ivRadarPoints.setImageDrawable(null);
			this.ivRadarPoints = null;

			if(tmpBitmapDrawable != null){
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();

				if(tmpBitmap != null && !tmpBitmap.isRecycled())
					tmpBitmap.recycle();
			}
		}

		if(this.ivRadarScanner != null){
			BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.ivRadarScanner.getDrawable();

			this.ivRadarScanner.setImageBitmap(null);
			this.ivRadarScanner.setImageDrawable(null);
			this.ivRadarScanner = null;

			if(tmpBitmapDrawable != null){
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();

				if(tmpBitmap != null && !tmpBitmap.isRecycled())
					tmpBitmap.recycle();
			}
		}

		if(this.ivRadarBackground != null){
			BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.ivRadarBackground.getDrawable();

			this.ivRadarBackground.setImageBitmap(null);
			this.ivRadarBackground.setImageDrawable(null);
			this.ivRadarBackground = null;

			if(tmpBitmapDrawable != null){
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();

				if(tmpBitmap != null && !tmpBitmap.isRecycled())
					tmpBitmap.recycle();
			}
		}

		if(this.ivButtonStartRadar != null){
			BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.ivButtonStartRadar.getDrawable();

			this.ivButtonStartRadar.setImageBitmap(null);
			this.ivButtonStartRadar.setImageDrawable(null);
			this.ivButtonStartRadar = null;

			if(tmpBitmapDrawable != null){
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();

				if(tmpBitmap != null && !tmpBitmap.isRecycled())
					tmpBitmap.recycle();
			}
		}

		if(this.ivRadarMiddlePoint != null){
			BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) this.ivRadarMiddlePoint.getDrawable();

			this.ivRadarMiddlePoint.setImageBitmap(null);
			this.ivRadarMiddlePoint.setImageDrawable(null);
			this.ivRadarMiddlePoint = null;

			if(tmpBitmapDrawable != null){
				Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();

				if(tmpBitmap != null && !tmpBitmap.isRecycled())
					tmpBitmap.recycle();
			}
		}
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.i(APP_TAG, "onDestroy RadarActivity");
		myAdManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(APP_TAG, "onSaveInstanceState RadarActivity");
		myAdManager.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(APP_TAG, "onRestoreInstanceState RadarActivity");
		// The ad manager restores its state before the superclass restores the views.
		myAdManager.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	//<editor-fold defaultstate="collapsed" desc="SensorEventListener">
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Locks on the activity while the filter and azimuth fields are updated.
		synchronized(this){
			// get values
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Exponential low-pass filter keeping 97% of the old value. Example: from 0 with a
				// reading of 9.81, one event gives 0.294; many steady events are needed to
				// approach 9.81.
				this.sensorValueGravity[0] = this.sensorValueGravity[0] * 0.97f + event.values[0] * (1f - 0.97f);
				this.sensorValueGravity[1] = this.sensorValueGravity[1] * 0.97f + event.values[1] * (1f - 0.97f);
				this.sensorValueGravity[2] = this.sensorValueGravity[2] * 0.97f + event.values[2] * (1f - 0.97f);
			}

			if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				this.sensorValueGeomagnetic[0] = this.sensorValueGeomagnetic[0] * 0.97f + event.values[0] * (1f - 0.97f);
				this.sensorValueGeomagnetic[1] = this.sensorValueGeomagnetic[1] * 0.97f + event.values[1] * (1f - 0.97f);
				this.sensorValueGeomagnetic[2] = this.sensorValueGeomagnetic[2] * 0.97f + event.values[2] * (1f - 0.97f);
			}

			// Rotation math runs on every event until an accepted change pushes nextSensorTick 100
			// ms ahead.
			if(System.currentTimeMillis() >= this.nextSensorTick){
				// get Rotation matrix
				float[] R = new float[9];
				float[] I = new float[9];
				// getRotationMatrix returns false when it cannot form a matrix, for example while
				// the filtered vectors are still near zero; the azimuth then stays unchanged.
				if(SensorManager.getRotationMatrix(R, I, this.sensorValueGravity, this.sensorValueGeomagnetic)) {
					// orientation contains: azimuth, pitch and roll
					float[] orientation = new float[3];
					SensorManager.getOrientation(R, orientation);
					// orientation[0] is in radians from -pi to pi; adding 360 degrees and taking
					// the remainder maps it to 0..360, e.g. -90 becomes 270.
					this.azimuth = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);

					// Changes under one degree are ignored to stop jitter; a jump across the wrap,
					// such as 359.5 to 0.2, also counts as a change.
					if(this.azimuth >= this.azimuthLast + 1 || this.azimuth <= this.azimuthLast - 1){
						this.azimuthLast = azimuth;
						this.nextSensorTick = System.currentTimeMillis() + 100; //next possible tick in 100ms
					}
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	//</editor-fold>

	/** create radar button image depending on button state on touch events
	 * @param string - the string shown on button
	 * @param bordercolor - border color (HEX with '#')
	 * @param backgroundcolor - backgroundcolor (HEX with '#')
	 * @return Bitmap image to set a ImageView */
	public Bitmap drawButton(String string, String bordercolor, String backgroundcolor){
    	Bitmap bitmap = Bitmap.createBitmap(this.displayWidth - (int)(110f * this.displayScale), (int)(120f * this.displayScale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTypeface(this.layoutFontFace);
        paint.setTextAlign(Align.CENTER);
        paint.setAntiAlias(true);

        //draw border
        paint.setColor(Color.parseColor(bordercolor));
        canvas.drawRoundRect(new RectF(0,0,bitmap.getWidth(),bitmap.getHeight()), 12, 12, paint);

        //draw background
        paint.setColor(Color.parseColor(backgroundcolor));
        canvas.drawRoundRect(new RectF(1,1,bitmap.getWidth()-1,bitmap.getHeight()-1), 12, 12, paint);

        //draw title
        paint.setColor(Color.parseColor(bordercolor));
        paint.setAlpha(200);
        paint.setTextSize(72f * this.displayScale);
        paint.setFakeBoldText(false);
        // Text is centred on x, with its baseline at 84 base pixels and drawn at alpha 200.
        canvas.drawText(string, bitmap.getWidth()/2, 84f * this.displayScale, paint);

        return bitmap;
    }

	/** draw the radar background depending on screen size and scale
	 * @param size - the radar size
	 * @return Bitmap image to set a ImageView */
	private Bitmap bitmapRadarBackground(int size){
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
		float midPoint = size / 2f;
		float circlesWidth = 3f * this.displayScale;
		// Six rings split the radius minus two stroke widths evenly. Example with size 938 and
		// scale 1: midPoint 469, width 3, gap 77.17, outermost ring at 463, so the stroke stays
		// inside the bitmap.
		float circlesGab = (midPoint - (2f * circlesWidth)) / 6f;

		paint.setColor(this.radarCircleColor);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(circlesWidth);

		// draw circles
		for(int r = 1; r <= 6; r++)
			canvas.drawCircle(midPoint, midPoint, (r * circlesGab), paint);

		return bitmap;
	}

	/** draw the middle point on radar depending on screen size and scale
	 * @param size - the radar size
	 * @return Bitmap image to set a ImageView */
	private Bitmap bitmapRadarMiddlePoint(int size){
		Log.d(APP_TAG, "setRadarMiddlePoint()");

		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float midPoint = size / 2f;

		paint.setColor(this.radarCircleColor);
		paint.setStyle(Style.FILL);
		// Dot radius is midPoint / 25, e.g. 18.76 px on a 938 px radar.
		canvas.drawCircle(midPoint, midPoint, (midPoint/25f), paint);

		return bitmap;
	}

	/** draw the radar scanner depending on screen size and scale
	 * @param size - the radar size
	 * @return Bitmap image to set a ImageView */
	private Bitmap bitmapRadarScanner(int size){
		Log.d(APP_TAG, "setRadarScanner()");

		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float midPoint = size / 2f;
        int color = this.radarCircleColor;

		paint.setAlpha(100); // set opacity
		paint.setStyle(Style.FILL);
		// Clockwise gradient from transparent to the circle colour; a full 360-degree wedge fills
		// the disc, and the paint alpha of 100 dims the whole gradient. The bright edge lies at
		// the 0-degree (right) position before rotation.
		paint.setShader(new SweepGradient(midPoint, midPoint, Color.TRANSPARENT, color));
		RectF rect = new RectF();
		rect.set(0.0f, 0.0f, size, size);
		canvas.drawArc(rect, 0, 360, true, paint);
		paint.setShader(null);
		paint.setAlpha(255);

		return bitmap;
	}

	/** draw the radar points depending on screen size and scale
	 * @param size - the radar size
	 * @return Bitmap image to set a ImageView */
	private Bitmap bitmapRadarPoints(int size){
		Log.d(APP_TAG, "bitmapRadarPoints()");

		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

		// Rotates around the centre against the heading, so points and the north marker turn
		// opposite to the device; restore at the end undoes this.
		if(this.useCompass){
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.rotate(-this.azimuthLast, size / 2, size / 2);
		}

        float midPoint = size / 2f;
		paint.setColor(this.radarPointColor);
		paint.setStyle(Style.FILL);
		paint.setAlpha(200); // set opacity

		//draw points
		for(int p = 0; p < this.radarPoints.length; p++){
			// Only slots with a positive lifetime and positive coordinates are drawn, and only if
			// they lie inside the circle.
			if(this.radarPoints[p][0] >= 1 && this.radarPoints[p][1] >= 1 && this.radarPoints[p][2] >= 1)
				if(this.isPointOnRadar(this.radarPoints[p][1], this.radarPoints[p][2], this.radarSize))
					canvas.drawCircle(this.radarPoints[p][1], this.radarPoints[p][2], (midPoint/25f), paint);
		}

		if(this.useCompass){
			if(this.showCompassNorth){
				paint.setStyle(Style.FILL);
				paint.setColor(this.radarNorthColor);
				paint.setAlpha(255);

                // North marker sits near the top edge of the unrotated canvas; the compass
                // rotation carries it towards north.
                canvas.drawCircle(midPoint, 7.5f * this.displayScale, 10f * this.displayScale, paint);
			}

			canvas.restore();
		}

		return bitmap;
	}

	/** set the radar rotation if clicked on start/stop radar button */
	private void setRadarRotation(){
		Log.d(APP_TAG, "startRadarRotation()");

		if(this.ivRadarScanner != null){
			if(this.isRadarRunning){
				this.ivRadarScanner.setImageBitmap(bitmapRadarScanner(this.radarSize));  //we need a new image because original will be recycled

				if(this.rotateAnimationRadar != null){
					this.rotateAnimationRadar.cancel();
					this.rotateAnimationRadar = null;
				}

				// One full turn from 270 to 630 degrees around the view centre, which starts the
				// gradient's bright edge at the top. The linear interpolator, infinite restart and
				// a duration of radarRoundTime make each turn match the tick period.
				this.rotateAnimationRadar = new RotateAnimation(270, 630, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				this.rotateAnimationRadar.setInterpolator(new LinearInterpolator());
				this.rotateAnimationRadar.setFillAfter(true);
				this.rotateAnimationRadar.setRepeatMode(Animation.RESTART);
				this.rotateAnimationRadar.setDuration(this.radarRoundTime);
				this.rotateAnimationRadar.setRepeatCount(Animation.INFINITE);
				this.rotateAnimationRadar.start();

				ivRadarScanner.startAnimation(this.rotateAnimationRadar);
			}
			else{
				// Stopping cancels and clears the animation and removes the sweep image; the
				// animation object is rebuilt on the next start.
				if(rotateAnimationRadar != null)
					this.rotateAnimationRadar.cancel();

				this.ivRadarScanner.clearAnimation();
				this.ivRadarScanner.setImageBitmap(null);
			}
		}
	}

	/** play the radar tone, releasing the tone generator of the previous one */
	private void playTone(int volume, int duration) {
		// Only one generator is kept; releasing the previous one also cuts off a tone still
		// playing.
		if(this.toneGenerator != null)
			this.toneGenerator.release();

		// Plays on the alarm stream; volume is on ToneGenerator's 0 to 100 scale.
		this.toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
		this.toneGenerator.startTone(93, duration);
	}

	/** set the radar-pointer if clicked on start/stop radar button */
	private void setRadarPointer() {
		Log.d(APP_TAG, "setRadarPointer()");

		// activate radar
		if(this.isRadarRunning){
			// The Handler binds to the calling thread, the UI thread here because only click
			// listeners call this method. The Timer thread only posts, so all point and view
			// changes happen on the UI thread.
			final Handler handler = new Handler();
			// An existing timer is kept, so repeated starts never schedule a second one.
			if(this.radarPointTimer == null){
				Log.d(APP_TAG, "setRadarPointer(TRUE)");

				TimerTask radarPointTimerTask = new TimerTask() {
					public void run() {
						handler.post(
							new Runnable() {
								public void run(){
									if(isRadarRunning){
										long currentTick = System.currentTimeMillis();
										boolean addedNewPoint = false;

										// Example: a point with 5000 ms left after a 2500 ms tick
										// keeps 2500 and moves one step. radarTimerTick is stamped
										// at start, so the first immediate tick subtracts almost
										// nothing. Free slots go negative here and are zeroed
										// again by the reset below.
										if(radarTimerTick >= 1){
											for(int p = 0; p < radarPoints.length; p++){
												radarPoints[p][0] = radarPoints[p][0] - (int)(currentTick - radarTimerTick);
												if(radarPoints[p][0] >= 1){
													radarPoints[p][1] = radarPoints[p][1] + radarPoints[p][3];
													radarPoints[p][2] = radarPoints[p][2] + radarPoints[p][4];
												}

												// A slot is freed when its lifetime is used up or
												// its step carries it outside the circle.
												if(radarPoints[p][0] <= 0 || !isPointOnRadar(radarPoints[p][1], radarPoints[p][2], radarSize)){
													radarPoints[p][0] = 0;
													radarPoints[p][1] = 0;
													radarPoints[p][2] = 0;
													radarPoints[p][3] = 0;
													radarPoints[p][4] = 0;
												}
											}
										}

										// nextInt(20) <= 2 spawns on 3 of 20 ticks (15%); with
										// more points nextInt(10) gives 3 of 10 (30%).
										if(random.nextInt((showMorePoints ? 10 : 20)) <= 2){
											Log.d(APP_TAG, "generate new RadarPoint");

											boolean addNewPoint = true;
											for(int p = 0; p < radarPoints.length; p++){
												// Free slots are filled in order. After each fill,
												// another point is added only if nextInt(10) > 7
												// (20%), or nextInt(15) > 7 (7 of 15) with more
												// points, so bursts of two or three are possible.
												if(addNewPoint && radarPoints[p][0] == 0 && radarPoints[p][1] == 0 && radarPoints[p][2] == 0){
													// Lifetime from radarRoundTime to 8 * radarRoundTime
													// - 1, i.e. 2500 to 19999 ms, about one to eight
													// sweeps.
													radarPoints[p][0] = radarRoundTime + random.nextInt(7*radarRoundTime);  //ms
													// Coordinates lie within a 25 base-pixel margin of
													// the bitmap edges; the loop below redraws them
													// until they fall inside the circle.
													radarPoints[p][1] = random.nextInt(radarSize - (int)(50 * displayScale)) + (int)(25 * displayScale);
													radarPoints[p][2] = random.nextInt(radarSize - (int)(50 * displayScale)) + (int)(25 * displayScale);

													while(!isPointOnRadar(radarPoints[p][1], radarPoints[p][2], radarSize)){
														radarPoints[p][1] = random.nextInt(radarSize - (int)(50 * displayScale)) + (int)(25 * displayScale);
														radarPoints[p][2] = random.nextInt(radarSize - (int)(50 * displayScale)) + (int)(25 * displayScale);
													}

													// Both steps are between 0 and 50 * scale - 1, so
													// points only drift right and down until they leave
													// the circle or expire.
													radarPoints[p][3] = random.nextInt((int)(50 * displayScale));
													radarPoints[p][4] = random.nextInt((int)(50 * displayScale));

													addNewPoint = random.nextInt((showMorePoints ? 15 : 10)) > 7;
													addedNewPoint = true;
												}
											}
										}

										// update radar view
										ivRadarPoints.setImageBitmap(bitmapRadarPoints(radarSize));  //we need a new image because original will be recycled

										// Feedback has three levels: a new point gives tone volume
										// 80 for 250 ms and a 40 ms vibration; surviving points
										// give 60 for 100 ms and 20 ms; an empty radar gives a
										// 40-volume, 50 ms beep only.
										if(addedNewPoint){
											// play sound and vibrate for a new point
											if(playBeep)
												playTone(80, 250);

											if(doVibrate){
												// The vibrator service is fetched once and kept;
												// later uses cancel the previous vibration first.
												if(vibrator == null)
													vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
												else
													vibrator.cancel();

												vibrator.vibrate(40);
											}
										}
										else{
											int c = 0;  //check for other points on radar?

											// After aging, every lifetime is 0 or positive, so the
											// sum is at least 1 exactly when some slot is still
											// alive.
											for(int p = 0; p < radarPoints.length; p++)
												c += radarPoints[p][0];

											if(c >= 1){
												// play sound and vibrate for existing points?
												if(playBeep)
													playTone(60, 100);

												if(doVibrate){
													if(vibrator == null)
														vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
													else
														vibrator.cancel();

													vibrator.vibrate(20);
												}
											}
											else{
												// play sound for active radar
												if(playBeep)
													playTone(40, 50);
											}
										}

										//it's the time now (current tick)
										radarTimerTick = currentTick;
									}
									else if(radarPointTimer != null){
										// Stopping can also happen here: a tick that finds the
										// radar off cancels and drops its timer, unless the stop
										// has already done so.
										radarPointTimer.cancel();
										radarPointTimer = null;
									}
								}
						});
					}
				};

				radarPointTimer = new Timer();
				// First tick runs at once, then every radarRoundTime ms measured from the end of
				// the previous run.
				radarPointTimer.schedule(radarPointTimerTask, 0, radarRoundTime);
			}
		}
		else if(radarPointTimer != null){
			radarPointTimer.cancel();
			radarPointTimer = null;
			ivRadarPoints.setImageBitmap(null);
		}
	}

	/** Check if a point with given x,y value is inside the radar circle
	 * @param x - x coordinate of point
	 * @param y - y coordinate of point
	 * @param radarSize - the radar size
	 * @return true if point is on radar, false if not */
	private boolean isPointOnRadar(int x, int y, int radarSize){
		//Circle formula: x^2 + y^2 = r^2

		final int midPoint = radarSize / 2;

		// Compares the squared distance from the centre with the squared radius, so points on the
		// edge count as inside. Example on a 938 px radar: midPoint 469, and (469, 0) gives 0 +
		// 219961 = 469 squared, which is inside.
		return (((midPoint - x) * (midPoint - x)) + ((midPoint - y) * (midPoint - y)) <= (midPoint * midPoint));
	}
}
