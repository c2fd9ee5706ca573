package com.allarix.wp.lib.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.allarix.wp.gl.Shape;
import com.allarix.wp.service.MyRenderer;
import com.allarix.wp.settings.RandomizeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The rules the wallpaper's jobs rest on, on the renderer the engine drives, called here the way
 * its GL thread calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSceneRulesTest {

	private static final String EDIT = "com.allarix.flatlib.ACTION_EDIT";
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private JokoRenderer renderer;
	private SceneBase scene;

	private void show() {
		// Made the way the engine makes it, then driven by hand with null GL arguments in the
		// order the GL thread calls them.
		renderer = MyRenderer.generate(app, true, 16);
		scene = (SceneBase) renderer.scene;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		renderer.onDrawFrame(null);
	}

	@After
	public void release() {
		if (renderer != null)
			renderer.release();
	}

	private List<Shape> shapes() throws Exception {
		return (List<Shape>) get(scene, "mShapes");
	}

	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * The first x is the down event, the last is the up event, and those between are moves. Needs
	 * at least two xs.
	 */
	private void drag(float... xs) {
		renderer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xs[0], 900, 0));
		for (int i = 1; i < xs.length - 1; i++)
			renderer.onTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, xs[i], 900, 0));
		renderer.onTouchEvent(MotionEvent.obtain(0, xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], 900, 0));
	}

	/** A drag from x0 to x1 in n move events. */
	private void drag(float x0, float x1, int n) {
		float[] xs = new float[n + 2];
		for (int i = 0; i < xs.length; i++)
			xs[i] = x0 + (x1 - x0) * Math.min(i, n) / n;
		drag(xs);
	}

	@Test
	public void offsetStepsSetTheShiftAndTheSceneEasesTowardsTheOffset() {
		prefs.edit().putInt("SHARED_PREFS_CENTER_SCREEN", 1).commit();
		show();
		// 5 screens (step .25): no even shift, centre screen 1 adds one step
		renderer.onOffsetsChanged(.5f, 0, .25f, 0, 0, 0);
		assertEquals(.25f, scene.mTotalShift, 1e-6);
		// 4 screens (step 1/3): half a step back, plus the centre screen's step
		renderer.onOffsetsChanged(.5f, 0, 1 / 3f, 0, 0, 0);
		assertEquals(1 / 6f, scene.mTotalShift, 1e-6);
		// steps outside 0..1 are ignored
		renderer.onOffsetsChanged(.5f, 0, 1.5f, 0, 0, 0);
		renderer.onOffsetsChanged(.5f, 0, -.2f, 0, 0, 0);
		assertEquals(1 / 6f, scene.mTotalShift, 1e-6);

		// the scene pans half the way per frame, and lands once within .005
		renderer.onOffsetsChanged(1f, 0, 1 / 3f, 0, 0, 0);
		assertEquals(1f, scene.mTargetXOffset, 0);
		renderer.onDrawFrame(null);
		assertEquals(.75f, scene.mCurXOffset, 1e-6);
		for (int i = 0; i < 7; i++)
			renderer.onDrawFrame(null);
		assertEquals(1f, scene.mCurXOffset, .005f);
		// .997 is within .005 of the current offset, so it is taken at once.
		renderer.onOffsetsChanged(.997f, 0, 1 / 3f, 0, 0, 0);
		assertEquals(.997f, scene.mCurXOffset, 0);
	}

	@Test
	public void simulatedScrollingSnapsDragsToScreensAndIgnoresTheHomeScreen() {
		prefs.edit().putBoolean("SHARED_PREFS_SIMULATED_SCROLLING_2", true).commit();
		show();
		// With simulated scrolling the launcher's offset is ignored, so the target stays at .5.
		renderer.onOffsetsChanged(1f, 0, .25f, 0, 0, 0);
		assertEquals(.5f, scene.mTargetXOffset, 0);

		// a drag of few moves (a tap) never jumps screens, though it is followed
		drag(900, 576, 3);
		assertEquals(.5f, scene.mTargetXOffset, 0);
		// 3 screens: from .6667 a 30% drag right snaps down to screen 1 (1/3)
		drag(500, 824, 12);
		assertEquals(1 / 3f, scene.mTargetXOffset, 1e-6);
		// under 10% snaps back to the nearest screen
		drag(500, 460, 12);
		assertEquals(1 / 3f, scene.mTargetXOffset, 1e-6);
		// 30% left snaps up to the next screen; the ends are clamped
		drag(900, 576, 12);
		assertEquals(2 / 3f, scene.mTargetXOffset, 1e-6);
		// Two full-width drags: the second would pass the last screen, so it is clamped at 1.
		drag(1000, 0, 12);
		drag(1000, 0, 12);
		assertEquals(1f, scene.mTargetXOffset, 1e-6);
	}

	@Test
	public void lockdownAndIgnoreHoldPreferenceChangesBack() throws Exception {
		show();
		// The default shape list gives 10 shapes.
		assertEquals(10, shapes().size());

		prefs.edit().putBoolean("lockdown", true).commit();
		// Separate commits, so each change reaches the scene as its own notification.
		prefs.edit().putString("SHARED_PREFS_SHAPE_LIST", "version=2;type=1,;").commit();
		assertEquals(10, shapes().size());
		// lifting lockdown applies everything at once
		prefs.edit().putBoolean("lockdown", false).commit();
		assertEquals(1, shapes().size());

		prefs.edit().putBoolean("ignore", true).commit();
		prefs.edit().putString("SHARED_PREFS_SHAPE_LIST", "version=2;type=1,;type=0,;").commit();
		// clearing ignore is itself ignored; the next change applies
		prefs.edit().putBoolean("ignore", false).commit();
		assertEquals(1, shapes().size());
		// Any later change re-reads everything, including the two-shape list written while ignore
		// was on.
		prefs.edit().putString("SHARED_PREFS_COLOR_2", "#ff00ff00").commit();
		assertEquals(2, shapes().size());
	}

	@Test
	public void tapCommandsRandomizeOnADoubleTapOnlyWhenAllowedNearAndQuick() {
		show();
		// Double tap is off by default, so two taps write no colour.
		renderer.onCommand(WallpaperManager.COMMAND_TAP, 300, 400, 0);
		renderer.onCommand(WallpaperManager.COMMAND_TAP, 300, 400, 0);
		assertNull(prefs.getString("SHARED_PREFS_COLOR_1", null));

		// Enabled through the randomize screen's checkbox. The activity is then destroyed before
		// the taps.
		ActivityController<RandomizeActivity> randomizer = Robolectric.buildActivity(RandomizeActivity.class).setup();
		((CheckBox) randomizer.get().findViewById(R.id.random_double_tap_cb)).setChecked(true);
		randomizer.pause().stop().destroy();
		// frames 400 ms apart: each of these taps stands alone
		scene.mCurrentTime += 400;
		renderer.onCommand(WallpaperManager.COMMAND_TAP, 300, 400, 0);
		scene.mCurrentTime += 400;
		renderer.onCommand(WallpaperManager.COMMAND_TAP, 300, 400, 0);
		// at once but 30 px away is no double tap either
		renderer.onCommand(WallpaperManager.COMMAND_TAP, 330, 400, 0);
		assertNull(prefs.getString("SHARED_PREFS_COLOR_1", null));
		// This tap is about 14 px (10 and 10) from the previous one at the same time, so it
		// completes a double tap.
		renderer.onCommand(WallpaperManager.COMMAND_TAP, 340, 410, 0);
		assertTrue(prefs.getString("SHARED_PREFS_COLOR_1", "").startsWith("#"));
		// The randomizer lifts lockdown when it finishes.
		assertFalse(prefs.getBoolean("lockdown", true));
	}

	@Test
	public void editCommandsSelectAShapeAndPreviewItsFields() throws Exception {
		show();
		// no shape is selected: a field change goes nowhere
		float x = shapes().get(2).x;
		// -2 sets field 1 of the selected shape to 8000. With nothing selected it must change
		// nothing.
		renderer.onCommand(EDIT, -2, 1, 8000);
		assertEquals(x, shapes().get(2).x, 0);
		assertEquals(false, get(scene, "editMode"));

		// selecting rebuilds the shapes for edit mode, placed without parallax; x .8 is 18 units
		renderer.onCommand(EDIT, -1, 2, 0);
		assertEquals(true, get(scene, "editMode"));
		renderer.onCommand(EDIT, -2, 1, 8000);
		// 8000 lands at 18 and 2000 at -18, symmetric about the centre.
		assertEquals(18f, shapes().get(2).x, 1e-4);
		assertEquals(0f, shapes().get(0).x, 1e-4);
		// another selection keeps the shapes; changes go to the new one
		Shape third = shapes().get(2);
		renderer.onCommand(EDIT, -1, 0, 0);
		renderer.onCommand(EDIT, -2, 1, 2000);
		assertSame(third, shapes().get(2));
		assertEquals(18f, third.x, 1e-4);
		assertEquals(-18f, shapes().get(0).x, 1e-4);
	}

	@Test
	public void slideshowSchedulesFirstAndRandomizesWhenDue() throws Exception {
		prefs.edit().putString("SHARED_PREFS_AUTO_SWITCH_INTERVAL", "1").commit();
		long before = System.currentTimeMillis();
		show();
		// a stored time of 0 only schedules the first change, 10 s on
		long next = IRandomizeActivity.getNextRefreshTime(app);
		assertTrue(next >= before + 10000 && next <= System.currentTimeMillis() + 10000);
		renderer.onDrawFrame(null);
		assertEquals(next, scene.mNextRefreshTime);

		// with the slideshow off, a time that has passed changes nothing
		prefs.edit().putString("SHARED_PREFS_AUTO_SWITCH_INTERVAL", "0").commit();
		// Putting the due time in the past, with the slideshow off, must leave it there.
		scene.mNextRefreshTime = before;
		renderer.onDrawFrame(null);
		assertEquals(before, scene.mNextRefreshTime);
		assertNull(prefs.getString("SHARED_PREFS_COLOR_1", null));

		prefs.edit().putString("SHARED_PREFS_AUTO_SWITCH_INTERVAL", "2").commit();
		scene.mNextRefreshTime = before;
		renderer.onDrawFrame(null);
		// Interval "2" is 30 s, counted from now.
		assertTrue(scene.mNextRefreshTime >= before + 30000);
		// the randomizer runs on its own thread
		for (long end = System.nanoTime() + 10_000_000_000L; prefs.getString("SHARED_PREFS_COLOR_1", null) == null
				|| prefs.getBoolean("lockdown", true); Thread.sleep(5))
			assertTrue("no randomize", System.nanoTime() < end);
		// Runs whatever the randomizer posted to the main thread before teardown.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aLayerSizedForTheScrollCoversTheScreenAtEitherEnd() {
		// a landscape scene: 100 units wide, scrolled by a tenth of that either way
		for (Model.Layer layer : new Model.Layer[] { Model.Layer.Back, Model.Layer.Hills }) {
			// Each layer's width must cover the 100-unit screen at both scroll ends, offsets 0 and
			// 1.
			float width = Model.getMaxWidth(50, 100, layer, .1f);
			for (float offset : new float[] { 0f, 1f }) {
				float x = Model.getNewX(0, 100, layer, offset, .1f);
				assertTrue(layer + " at " + offset, x - width / 2 <= -50 && x + width / 2 >= 50);
			}
		}
	}
}
