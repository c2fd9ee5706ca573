package com.allarix.wp.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.widget.SeekBar;

import com.allarix.wp.lib.gl.R;
import com.allarix.wp.service.MyWallpaperService;
import com.allarix.wp.settings.EditActivity;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.allarix.wp.settings.EditActivityTest.drag;
import static com.allarix.wp.settings.EditActivityTest.row;
import static host.Launcher.field;

/**
 * The editor's ACTION_EDIT commands, handed to the engine the wallpaper service creates as the
 * system would hand them (Robolectric only records them).
 */
@RunWith(RobolectricTestRunner.class)
public class EditPreviewTest {

	private WallpaperService.Engine engine;
	private Scene scene;
	/**
	 * Index of the next recorded command, so deliver() never hands one over twice.
	 */
	private int delivered;

	@SuppressWarnings("unchecked")
	private ArrayList<Shape> shapes() throws Exception {
		return (ArrayList<Shape>) field(scene, "mShapes");
	}

	/** Starts the engine on a sized surface and waits until its GL thread has built the scene. */
	private void startWallpaper(int shapeCount) throws Exception {
		// onCreateEngine starts the GL thread; the null holder reaches EGL, whose setup failure is
		// logged and ignored.
		engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
		engine.onSurfaceCreated(null);
		// The GL thread draws only with a positive size, so the scene is built only after this.
		engine.onSurfaceChanged(null, PixelFormat.RGBX_8888, 480, 800);
		// Private fields are read by name; renaming them in the scene or renderer breaks this
		// test.
		scene = (Scene) field(field(engine, "mRenderer"), "scene");
		long end = System.currentTimeMillis() + 20000;
		// The scene is built on the GL thread, so the test polls for up to 20 s; initialized alone
		// is not enough.
		while (!(Boolean) field(scene, "initialized") || shapes().size() != shapeCount) {
			assertTrue("scene built", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Hands the commands sent since the last call to the engine. */
	private void deliver() {
		ShadowWallpaperManager wm = shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()));
		List<ShadowWallpaperManager.WallpaperCommandRecord> sent = wm.getWallpaperCommandRecords();
		for (; delivered < sent.size(); delivered++) {
			ShadowWallpaperManager.WallpaperCommandRecord r = sent.get(delivered);
			// Any other action fails the test.
			assertEquals("com.allarix.flatlib.ACTION_EDIT", r.action);
			engine.onCommand(r.action, r.x, r.y, r.z, r.extras, false);
		}
	}

	private void assertSelected(int index) throws Exception {
		// -1 means edit mode is off and no shape is selected.
		assertEquals(index != -1, field(scene, "editMode"));
		for (Shape s : shapes()) {
			assertEquals(index != -1, field(s, "mEditMode"));
			assertEquals(s.getId() == index, field(s, "mSelected"));
		}
	}

	@After
	public void stopWallpaper() {
		// engine stays null if startWallpaper failed early; onDestroy ends the GL thread before
		// the next test.
		if (engine != null)
			engine.onDestroy();
	}

	@Test
	public void editorCommandsSelectAndChangeTheShapeInTheRunningScene() throws Exception {
		startWallpaper(10);
		ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class).setup();
		EditActivity a = controller.get();
		// Lets the editor send its first command, which selects the shape with id 9.
		ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
		deliver();
		assertSelected(9);

		drag((SeekBar) a.findViewById(R.id.seekbar0), 2, false);
		deliver();
		assertSelected(2);

		// while the Scale X slider is held, the scene previews it on the selected shape only
		float other = shapes().get(3).userScaleX;
		drag((SeekBar) row(a, Sharam.Field.sx).findViewById(R.id.seekbar), 80, true);
		deliver();
		Shape shape = shapes().get(2);
		// Slider position 80 stands for .8, as the saved value below confirms.
		assertEquals(shape.getScale(.8f), shape.userScaleX, 1e-5);
		// Delta 0: an untouched shape must keep its exact value.
		assertEquals(other, shapes().get(3).userScaleX, 0);

		// on release it is saved, and the scene rebuilt from the list keeps the selection
		shadowOf((SeekBar) row(a, Sharam.Field.sx).findViewById(R.id.seekbar)).getOnSeekBarChangeListener()
				.onStopTrackingTouch((SeekBar) row(a, Sharam.Field.sx).findViewById(R.id.seekbar));
		assertEquals(.8f, shapes().get(2).mSharam.getFloat(Sharam.Field.sx), 0);
		assertEquals(shapes().get(2).getScale(.8f), shapes().get(2).userScaleX, 1e-5);
		assertSelected(2);

		// Pausing the editor sends the command that ends edit mode.
		controller.pause();
		deliver();
		assertSelected(-1);
	}
}
