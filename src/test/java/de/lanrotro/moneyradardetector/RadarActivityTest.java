/*
 * Robolectric tests of the radar screen, run with native graphics so that drawn bitmaps can be
 * compared pixel by pixel. Each test keeps its activity controller in a field, and stopTimer uses
 * it to pause and stop the screen after the test. Helpers read the bitmap an ImageView shows,
 * compare the start button with one newly drawn by drawButton, and read or set private fields by
 * reflection. awaitPost and awaitTick wait until the point timer has posted its tick to the main
 * looper and then run it. The tests cover starting and stopping, how points age, move and drop
 * out, and the compass.
 */
package de.lanrotro.moneyradardetector;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarActivityTest {

	private ActivityController<RadarActivity> controller;

	@After
	public void stopTimer() {
		// Every test must assign controller, or this throws a NullPointerException after it.
		controller.pause().stop();
	}

	private RadarActivity open() {
		controller = Robolectric.buildActivity(RadarActivity.class).setup();
		return controller.get();
	}

	/** Waits for the point timer to post its tick to the UI thread. */
	static void awaitPost() throws InterruptedException {
		// Polls every 10 ms while the main looper has nothing queued and gives up silently after
		// 300 tries, about three seconds; a late tick then shows up only as a failed assert.
		for (int i = 0; i < 300 && shadowOf(getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
	}

	/** Waits for the point timer to post its tick to the UI thread, then runs it. */
	static void awaitTick() throws InterruptedException {
		awaitPost();
		// idle runs everything queued on the main looper, which includes the posted tick.
		shadowOf(getMainLooper()).idle();
	}

	private static Bitmap image(RadarActivity radar, int id) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) radar.findViewById(id)).getDrawable();
		// An ImageView with no drawable gives null, and the tests use this to see that the points
		// layer was cleared.
		return drawable == null ? null : drawable.getBitmap();
	}

	private static boolean shows(RadarActivity radar, int label, String color) {
		// sameAs compares size, config and every pixel, so only a button redrawn with the same
		// label and colours matches.
		return image(radar, R.id.ivButtonStartRadar).sameAs(radar.drawButton(radar.getString(label), color, "#000000"));
	}

	private static Object field(Object target, String name, Object value) throws Exception {
		Field field = RadarActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		// A null value only reads the field, so this helper cannot set a field to null.
		if (value != null)
			field.set(target, value);
		return field.get(target);
	}

	@Test
	public void tapStartsTicksAndStopsTheRadar() throws Exception {
		RadarActivity radar = open();
		int width = radar.getResources().getDisplayMetrics().widthPixels;
		// The radar is the width minus 142 units on a 1080-wide scale: 938 pixels on a 1080-pixel
		// screen, and (int)(720 - 94.67) = 625 on a 720-pixel screen.
		int radarSize = (int) (width - 142f * width / 1080f);
		assertNotNull(image(radar, R.id.ivTitle));
		assertEquals(radarSize, image(radar, R.id.ivRadarBackground).getWidth());
		assertEquals(radarSize, image(radar, R.id.ivRadarMiddlePoint).getWidth());
		// At rest the button shows the start label on #FFC108; pressing it turns it #FFEA01, and
		// releasing it starts the radar and shows the stop label.
		assertTrue(shows(radar, R.string.radarscreen_buttonStartRadar_title, "#FFC108"));

		ImageView button = radar.findViewById(R.id.ivButtonStartRadar);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(shows(radar, R.string.radarscreen_buttonStartRadar_title, "#FFEA01"));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// A touch-up performs its click through a post on the main looper, so that post is run
		// before the button is checked.
		shadowOf(getMainLooper()).idle();
		assertTrue(shows(radar, R.string.radarscreen_buttonStopRadar_title, "#FFC108"));
		assertNotNull(((ImageView) radar.findViewById(R.id.ivRadarScanner)).getAnimation());

		awaitTick();
		assertNotNull(image(radar, R.id.ivRadarPoints));
		// Beep defaults to on, so the first tick plays a tone.
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

		// A click on the radar background also stops the radar: the start label returns, the
		// scanner animation is removed and the points image is cleared.
		radar.findViewById(R.id.ivRadarBackground).performClick();
		assertTrue(shows(radar, R.string.radarscreen_buttonStartRadar_title, "#FFC108"));
		assertNull(((ImageView) radar.findViewById(R.id.ivRadarScanner)).getAnimation());
		assertNull(image(radar, R.id.ivRadarPoints));

		// a tick already queued when the radar stops, or when the screen stops, does nothing
		radar.findViewById(R.id.ivRadarBackground).performClick();
		awaitPost();
		radar.findViewById(R.id.ivRadarBackground).performClick();
		shadowOf(getMainLooper()).idle();
		// The radar is started again and its tick is left queued while the screen is paused and
		// stopped, so after resuming the button must show start.
		radar.findViewById(R.id.ivRadarBackground).performClick();
		awaitPost();
		controller.pause().stop();
		shadowOf(getMainLooper()).idle();
		controller.restart().start().resume();
		assertTrue(shows(radar, R.string.radarscreen_buttonStartRadar_title, "#FFC108"));
	}

	@Test
	public void tickAgesMovesAndDropsPointsAtTheCircle() throws Exception {
		RadarActivity radar = open();
		// Replacing random before the start fixes the tick's choices, so the three planted rows
		// are the only points.
		field(radar, "random", new Random() {
			@Override
			public int nextInt(int bound) {
				return bound - 1;  // no new point
			}
		});
		// mid is half of radarSize, which is read back by reflection.
		int mid = (Integer) field(radar, "radarSize", null) / 2;
		radar.findViewById(R.id.ivButtonStartRadar).performClick();
		field(radar, "radarPoints", new int[][] {
				{ 1000, mid, mid, 1, 1 },        // too old
				{ 5000, mid, 7, 0, -7 },         // moves onto the circle's edge
				{ 5000, mid, 5, 0, -6 } });      // moves off the radar
		// The last tick is dated 2000 ms back, so this tick ages every row by about that much. Row
		// one's 1000 runs out and is zeroed. Row two's 7 plus -7 gives 0, still on the edge, and
		// its 5000 falls to about 3000. Row three's 5 plus -6 gives -1, off the radar, so it is
		// zeroed too.
		field(radar, "radarTimerTick", System.currentTimeMillis() - 2000);
		awaitTick();

		int[][] points = (int[][]) field(radar, "radarPoints", null);
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0 }, points[0]);
		// The age is only bounded because the real time between setting the field and running the
		// tick comes on top of the 2000 ms.
		assertTrue(points[1][0] > 2500 && points[1][0] <= 3000);
		assertArrayEquals(new int[] { mid, 0, 0, -7 }, new int[] { points[1][1], points[1][2], points[1][3], points[1][4] });
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0 }, points[2]);
		// a point still on the radar: the short beep and the short buzz
		assertEquals(100, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());
		Vibrator vibrator = (Vibrator) radar.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(20, shadowOf(vibrator).getMilliseconds());
		radar.findViewById(R.id.ivButtonStartRadar).performClick();
	}

	private static boolean red(Bitmap bitmap, int x, int y) {
		// Only exact pure red counts, so the checks probe the dot's centre and not its blended
		// edge.
		return bitmap.getPixel(x, y) == Color.RED;
	}

	@Test
	public void compassTurnsPointsAndStillFollowsAfterRestart() throws Exception {
		// Compass and north dot are turned on before the activity exists, so it sees them from its
		// first start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("app_prefs_general_compass", true)
				.putBoolean("app_prefs_general_compassnorth", true).commit();
		// The controller is built without setup, so the fake sensors are in the sensor manager
		// before the activity's lifecycle runs.
		controller = Robolectric.buildActivity(RadarActivity.class);
		RadarActivity radar = controller.get();
		SensorManager sensors = (SensorManager) radar.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);

		controller.setup();
		int size = (Integer) field(radar, "radarSize", null);
		// At displayScale 2 this is 15 pixels in from the radar's edge.
		int edge = (int) (7.5f * (Float) field(radar, "displayScale", null));  // the north dot's centre
		ImageView button = radar.findViewById(R.id.ivButtonStartRadar);

		// lying flat, north to the right: the north dot turns from the top to the right
		for (int i = 0; i < 10; i++)  // the filtered gravity must leave free fall
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0, 0, 9.81f }).build());
		// One magnetic reading whose horizontal part lies along +x puts north at the device's
		// right side.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(magnetometer).setValues(new float[] { 30, 0, -30 }).build());
		button.performClick();
		awaitTick();
		Bitmap points = image(radar, R.id.ivRadarPoints);
		// The dot must sit at the right edge, halfway down, and no longer at the top centre.
		assertTrue(red(points, size - 1 - edge, size / 2));
		assertFalse(red(points, size / 2, edge));
		button.performClick();

		controller.pause().stop().restart().start().resume();
		Thread.sleep(150);  // past the compass's 100 ms pause
		// No accelerometer readings are sent after the restart, so the gravity from before it must
		// still be used; the field now lies along -x, which moves the dot to the left edge.
		for (int i = 0; i < 3; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(magnetometer).setValues(new float[] { -30, 0, -30 }).build());
		button.performClick();
		awaitTick();
		assertTrue(red(image(radar, R.id.ivRadarPoints), edge, size / 2));
		button.performClick();
	}
}
