/*
 * Drives MyWallpaperService end to end under Robolectric. The service creates an engine, and the
 * test walks it through create, surface and visibility callbacks as the system would. It then
 * reads the renderer's scene by reflection to check shapes, colours, batches, offsets, touch,
 * tilt, double-tap and slideshow randomizing. Frames are drawn off the main thread, so frames
 * advances the looper in 16 ms steps and waits for the scene to catch up. Randomizing also runs on
 * its own thread, so those tests poll until colour 1 is set and lockdown is off before idling the
 * looper and reading the scene.
 */
package com.allarix.wp.service;

import static host.Launcher.field;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.CheckBox;

import com.allarix.wp.gl.Scene;
import com.allarix.wp.gl.Shape;
import com.allarix.wp.gl.SpriteSheet;
import com.allarix.wp.lib.gl.IRandomizeActivity;
import com.allarix.wp.lib.gl.OpenActivity;
import com.allarix.wp.lib.gl.R;
import com.allarix.wp.settings.RandomizeActivity;
import com.allarix.wp.shader.FractureShader;
import com.allarix.wp.shader.SpriteBatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The jobs of the live wallpaper, through the engine that the service creates. */
@RunWith(RobolectricTestRunner.class)
public class MyWallpaperServiceTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * service, engine and scene are set by start and read by stop and the tests, so stop does
	 * nothing in a test that never started the engine.
	 */
	private MyWallpaperService service;
	private WallpaperService.Engine engine;
	private Scene scene;

	/** Binds the service and shows its engine on a 1080x1920 surface, the way the system does. */
	private void start() throws Exception {
		// Building through Robolectric runs the service's onCreate before onCreateEngine is asked
		// for an engine.
		service = Robolectric.buildService(MyWallpaperService.class).create().get();
		engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		// The scene is reached through the engine's mRenderer field, and the two frames that
		// follow let the first preferences take effect before any test reads it.
		scene = (Scene) field(field(engine, "mRenderer"), "scene");
		frames(2);
	}

	@After
	public void stop() {
		if (engine != null) {
			engine.onVisibilityChanged(false);
			engine.onSurfaceDestroyed(engine.getSurfaceHolder());
			engine.onDestroy();
			service.onDestroy();
		}
	}

	/** Lets n frames of 16 ms pass; a frame is seen drawn once the scene's physics took the new time. */
	private void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			// Idling the main looper by 16 ms advances SystemClock.uptimeMillis; the inner loop
			// waits until the scene's lastTime equals that clock and fails after 10 s.
			ShadowLooper.idleMainLooper(16, MILLISECONDS);
			for (long end = System.nanoTime() + 10_000_000_000L; (long) field(scene, "lastTime") != SystemClock.uptimeMillis();
					Thread.sleep(1))
				assertTrue("no frame drawn", System.nanoTime() < end);
		}
	}

	private List<Shape> shapes() throws Exception {
		return (List<Shape>) field(scene, "mShapes");
	}

	private static int rgb(float[] c) {
		// Packs float channels back into 0xRRGGBB, e.g. .2, .4, .6 give 0x336699, so they compare
		// directly with parsed colour strings.
		return Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
	}

	@Test
	public void wallpaperDrawsTheShapesFromThePreferencesAndRebuildsOnAChange() throws Exception {
		// The first shape uses color=0 with tex=1 and the second color=1; as the assertions show,
		// index 0 reads colour 1 and index 1 reads colour 3, and tex=1 gives the fabric sprite.
		prefs.edit().putString("SHARED_PREFS_SHAPE_LIST", "version=2;type=0,color=0,tex=1,;type=1,color=1,;")
				.putString("SHARED_PREFS_COLOR_1", "#ff102030").putString("SHARED_PREFS_COLOR_3", "#ff405060").commit();
		start();

		assertEquals(2, shapes().size());
		Shape circle = shapes().get(0), square = shapes().get(1);
		assertEquals(0x102030, rgb(circle.getFullModelColorData()));
		assertEquals(0x405060, rgb(square.getFullModelColorData()));
		assertEquals(SpriteSheet.Sprite.fabric, circle.getSprite());
		assertEquals(0x102030, rgb((float[]) field(scene.mParams, "mClearColor")));
		// each shape draws in an opaque and a blended pass; only the fabric circle is textured
		List<SpriteBatch> batches = (List<SpriteBatch>) field(scene, "mBatchList");
		// Two shapes with two passes each give four batches; the two that use textures both belong
		// to the fabric circle and bind R.drawable.fabric.
		assertEquals(4, batches.size());
		int textured = 0;
		for (SpriteBatch b : batches)
			if (b.getBatchId().shaderId.shaderDefs.contains(FractureShader.ShaderDef.use_textures)) {
				assertEquals(R.drawable.fabric, b.getBatchId().textureResId);
				textured++;
			}
		assertEquals(2, textured);

		// These are two separate commits, a colour and then a three-shape list, and both must show
		// after two frames.
		prefs.edit().putString("SHARED_PREFS_COLOR_1", "#ff00ff00").commit();
		prefs.edit().putString("SHARED_PREFS_SHAPE_LIST", "version=2;type=0,color=0,;type=1,color=1,;type=1,;").commit();
		frames(2);
		assertEquals(3, shapes().size());
		assertEquals(0x00ff00, rgb(shapes().get(0).getFullModelColorData()));
		assertEquals(0x00ff00, rgb((float[]) field(scene.mParams, "mClearColor")));
	}

	@Test
	public void preferenceChangesStillApplyOnceTheWallpaperIsShownAgain() throws Exception {
		start();
		// hidden and shown again: the system lets the surface go and makes one of the same size
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		frames(2);

		// A list committed after the surface was recreated must still reach the scene within two
		// frames.
		prefs.edit().putString("SHARED_PREFS_SHAPE_LIST", "version=2;type=0,;type=1,;type=1,;").commit();
		frames(2);
		assertEquals(3, shapes().size());
	}

	@Test
	public void engineHandsOffsetsTouchesAndTiltToTheScene() throws Exception {
		// The accelerometer is added before start so the engine finds a sensor to register for.
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start();
		Shape shape = shapes().get(0);

		float x = shape.x;
		// Offset 1 with a step of .25; thirty frames let the scene ease to within .01 of it, and
		// the shape's x must move by more than .5.
		engine.onOffsetsChanged(1f, 0, 0.25f, 0, -1080, 0);
		frames(30);
		assertEquals(1f, scene.mCurXOffset, 0.01f);
		assertNotEquals(x, shape.x, 0.5f);

		float width = shape.sx;
		// Holding a touch for 15 frames narrows the shape's sx, and 40 frames after release it is
		// back within 1e-4.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 900, 0));
		frames(15);
		assertTrue(shape.sx < width);
		engine.onTouchEvent(MotionEvent.obtain(0, 250, MotionEvent.ACTION_UP, 500, 900, 0));
		frames(40);
		assertEquals(width, shape.sx, 1e-4f);

		// tilting right; the sensor is let go while the wallpaper is hidden
		x = shape.x;
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Fifty readings of (6, 0, 7) feed the tilt, and the shape's x must shift by more than .5
		// within two frames.
		for (int i = 0; i < 50; i++)
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] { 6, 0, 7 }).build());
		frames(2);
		assertNotEquals(x, shape.x, 0.5f);
		engine.onVisibilityChanged(false);
		// Hiding the wallpaper must leave no sensor listener registered.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void doubleTapRandomizesWhenTheRandomizeScreenAllowsIt() throws Exception {
		// Checking the double-tap box and taking the activity through pause, stop and destroy puts
		// the choice in place before the engine starts.
		ActivityController<RandomizeActivity> randomizer = Robolectric.buildActivity(RandomizeActivity.class).setup();
		((CheckBox) randomizer.get().findViewById(R.id.random_double_tap_cb)).setChecked(true);
		randomizer.pause().stop().destroy();
		start();

		// The first tap writes nothing; a second tap 10 px away on each axis counts as a double
		// tap and randomizes.
		engine.onCommand(WallpaperManager.COMMAND_TAP, 300, 400, 0, null, false);
		assertNull(prefs.getString("SHARED_PREFS_COLOR_1", null));
		engine.onCommand(WallpaperManager.COMMAND_TAP, 310, 410, 0, null, false);
		ShadowLooper.idleMainLooper();

		// colours 1 to 3 are randomized by default, written as #ffrrggbb
		String colour1 = prefs.getString("SHARED_PREFS_COLOR_1", null);
		assertTrue(colour1, colour1.matches("#ff[0-9a-f]{6}"));
		assertTrue(prefs.getString("SHARED_PREFS_COLOR_3", "").matches("#ff[0-9a-f]{6}"));
		frames(2);
		// Two frames later the clear colour matches the new colour 1, with alpha dropped by the
		// 0xffffff mask.
		assertEquals(Color.parseColor(colour1) & 0xffffff, rgb((float[]) field(scene.mParams, "mClearColor")));
		// the new scene starts under an overlay that fades out over about 50 frames
		assertEquals(1, ((List<?>) field(scene, "mOverlay")).size());
		assertTrue((Float) field(scene, "mFadeAmount") < 1f);
		// Sixty frames, past the roughly 50 of the fade, must bring mFadeAmount to exactly 1.
		frames(60);
		assertEquals(1f, (Float) field(scene, "mFadeAmount"), 0);
	}

	@Test
	public void slideshowRandomizesOnceTheIntervalHasPassed() throws Exception {
		// a 10 s slideshow whose next change was due a moment ago
		prefs.edit().putString("SHARED_PREFS_AUTO_SWITCH_INTERVAL", "1").commit();
		// A due time one millisecond in the past means the first frames already find the change
		// due.
		IRandomizeActivity.setNextRefreshTime(app, System.currentTimeMillis() - 1);
		start();

		// the randomizer runs on its own thread; lifting lockdown is its last step
		for (long end = System.nanoTime() + 10_000_000_000L; prefs.getString("SHARED_PREFS_COLOR_1", null) == null
				|| prefs.getBoolean("lockdown", true); Thread.sleep(5))
			assertTrue("no randomize", System.nanoTime() < end);
		// Idling the looper and drawing two frames lets the new colour 1 reach the clear colour.
		ShadowLooper.idleMainLooper();
		frames(2);
		int colour1 = Color.parseColor(prefs.getString("SHARED_PREFS_COLOR_1", null)) & 0xffffff;
		assertEquals(colour1, rgb((float[]) field(scene.mParams, "mClearColor")));
		// the next change is due within the interval
		long next = IRandomizeActivity.getNextRefreshTime(app);
		// Interval "1" is 10 s, so the new due time must fall after now and at most 10 s on.
		assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 10000);
	}

	@Test
	public void openActivityAsksTheSystemToSetThisWallpaper() throws Exception {
		// OpenActivity must start CHANGE_LIVE_WALLPAPER, naming this service as the live wallpaper
		// component.
		Activity open = Robolectric.buildActivity(OpenActivity.class).setup().get();
		Intent intent = shadowOf(open).getNextStartedActivity();
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", intent.getAction());
		ComponentName component = intent.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT");
		assertEquals(new ComponentName(app, MyWallpaperService.class), component);

		// the component is a wallpaper service whose info names the settings screen
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(component), PackageManager.GET_META_DATA);
		// The resolved service must require BIND_WALLPAPER, and its wallpaper metadata must name
		// SettingsActivity as the settings screen.
		assertEquals("android.permission.BIND_WALLPAPER", found.get(0).serviceInfo.permission);
		assertEquals("com.allarix.wp.settings.SettingsActivity", new WallpaperInfo(app, found.get(0)).getSettingsActivity());
	}
}
