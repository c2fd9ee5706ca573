package host;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allarix.wp.gl.Shape;
import com.allarix.wp.gl.Sharam;
import com.allarix.wp.lib.gl.R;
import com.allarix.wp.settings.RandomizeActivity;
import com.allarix.wp.shader.SpriteBatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Host glue, not a test: Robolectric stands in for the device. It boots the application from the
 * manifest and starts the component named by -Dlaunch=CLASS the way Android would. An activity's
 * title and visible texts are printed and its window is saved as target/launch-NAME.png.
 * -Ddata=URI gives the activity's intent that data; -Dclick=ID,ID... then clicks those views (ids of
 * com.allarix.wp.lib.gl.R) one after the other, each once it is enabled (60 s at most), showing the
 * window after each once the unnamed threads the click started have ended (30 s at most), with
 * the default preferences it changed. Activities started are printed. For an AppWidgetProvider it
 * binds widget 1, broadcasts APPWIDGET_UPDATE for it and prints the widget's layout, texts and what
 * a tap on R.id.widget_image starts.
 * A wallpaper service is bound and its engine driven as the system does: surface created and sized,
 * visible, frames, an offset change, a tap and a double tap; what its scene built is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		String name = System.getProperty("launch", "");
		System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
		if (name.isEmpty())
			return;
		Class<?> cls = Class.forName(name);
		if (Activity.class.isAssignableFrom(cls)) {
			Intent intent = new Intent();
			if (System.getProperty("data") != null)
				intent.setData(Uri.parse(System.getProperty("data")));
			Activity activity = startActivity(cls.asSubclass(Activity.class), intent);
			printStarted(activity);
			for (String id : System.getProperty("click", "").split(",")) {
				if (id.isEmpty())
					continue;
				System.out.println("Click: " + id);
				View view = activity.findViewById(R.id.class.getField(id).getInt(null));
				// work on a background thread may enable the view later: wait for it, 60 s at most
				for (long end = System.currentTimeMillis() + 60000; !view.isEnabled()
						&& System.currentTimeMillis() < end; Thread.sleep(20))
					ShadowLooper.idleMainLooper();
				Set<Thread> before = Thread.getAllStackTraces().keySet();
				Map<String, ?> prefs = new HashMap<>(PreferenceManager.getDefaultSharedPreferences(activity).getAll());
				view.performClick();
				awaitThreads(before);
				ShadowLooper.idleMainLooper();
				printChanged(prefs, PreferenceManager.getDefaultSharedPreferences(activity).getAll());
				printStarted(activity);
				show(activity);
			}
		} else if (AppWidgetProvider.class.isAssignableFrom(cls)) {
			Context app = RuntimeEnvironment.getApplication();
			ComponentName provider = new ComponentName(app, cls);
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = provider;
			info.label = app.getPackageManager().getReceiverInfo(provider, 0).loadLabel(app.getPackageManager()).toString();
			ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
			widgets.addInstalledProvider(info);
			widgets.bindAppWidgetId(1, provider);
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
			ShadowLooper.idleMainLooper();
			View view = widgets.getViewFor(1);
			System.out.println("Widget 1 (" + info.label + "): layout "
					+ app.getResources().getResourceEntryName(view.getSourceLayoutResId()));
			printTexts(view, "  ");
			System.out.println("Tap widget_image");
			view.findViewById(R.id.widget_image).performClick();
			ShadowLooper.idleMainLooper();
			for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				System.out.println("Started: " + next);
		} else if (WallpaperService.class.isAssignableFrom(cls)) {
			runWallpaper(Robolectric.buildService(cls.asSubclass(WallpaperService.class)).create().get());
		}
	}

	static void runWallpaper(WallpaperService service) throws Exception {
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		Object scene = field(field(engine, "mRenderer"), "scene");
		System.out.println("Engine: " + engine.getClass().getName() + ", surface 1080x1920, visible, "
				+ frames(scene, 30) + " frames drawn");
		printScene(scene, true);
		engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, -810, 0);
		frames(scene, 60);
		System.out.println("Offset change to 0.75 (step 0.25): scene offset " + field(scene, "mCurXOffset"));
		Shape shape = ((List<Shape>) field(scene, "mShapes")).get(0);
		float width = shape.sx;
		long t = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 960, 0));
		frames(scene, 15);
		System.out.println("Touch held: shape 1 width " + width + " -> " + shape.sx);
		engine.onTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 540, 960, 0));
		engine.onCommand(WallpaperManager.COMMAND_TAP, 540, 960, 0, null, false);
		frames(scene, 60);
		System.out.println("Tap released: shape 1 width " + shape.sx);
		// a double tap randomizes once the Randomize screen's box allows it
		ActivityController<RandomizeActivity> randomize = Robolectric.buildActivity(RandomizeActivity.class).setup();
		((CheckBox) randomize.get().findViewById(R.id.random_double_tap_cb)).setChecked(true);
		randomize.pause().stop().destroy();
		tap(engine, 540, 960);
		tap(engine, 540, 960);
		ShadowLooper.idleMainLooper();
		System.out.println("Double tap (randomize on double tap checked): " + frames(scene, 60) + " frames drawn");
		printScene(scene, false);
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		service.onDestroy();
	}

	/** A touch down and up, then the home screen's tap command, at (x, y). */
	static void tap(WallpaperService.Engine engine, int x, int y) {
		long t = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		engine.onCommand(WallpaperManager.COMMAND_TAP, x, y, 0, null, false);
	}

	/** Lets n frames of 16 ms pass; a frame is seen drawn once the scene's physics took the new time. */
	static int frames(Object scene, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			for (long end = System.nanoTime() + 5_000_000_000L; (long) field(scene, "lastTime") != SystemClock.uptimeMillis(); Thread.sleep(1))
				if (System.nanoTime() > end)
					return i;
		}
		return n;
	}

	static void printScene(Object scene, boolean batches) throws Exception {
		System.out.println("  clear colour: " + hex((float[]) field(field(scene, "mParamsObj"), "mClearColor")));
		List<Shape> shapes = (List<Shape>) field(scene, "mShapes");
		System.out.println("  shapes: " + shapes.size());
		for (Shape shape : shapes)
			System.out.println("    " + (((Sharam) field(shape, "mSharam")).isCircle() ? "circle" : "square") + " colour "
					+ hex(shape.getFullModelColorData()) + ", texture " + shape.getSprite()
					+ (((List<?>) field(scene, "mOverlay")).contains(shape) ? " (fade-in overlay)" : ""));
		if (!batches)
			return;
		List<SpriteBatch> list = (List<SpriteBatch>) field(scene, "mBatchList");
		System.out.println("  batches: " + list.size());
		for (SpriteBatch batch : list)
			System.out.println("    pass " + batch.getBatchId().pass + " " + batch.getBatchId().shaderId.shaderDefs + ", "
					+ batch.modelList.size() + " triangles");
	}

	static String hex(float[] c) {
		return String.format("#%02x%02x%02x alpha %.2f", Math.round(c[0] * 255), Math.round(c[1] * 255),
				Math.round(c[2] * 255), c[3]);
	}

	public static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/** Waits, 30 s in all at most, for the unnamed threads (new Thread(...)) started since before to end. */
	static void awaitThreads(Set<Thread> before) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				t.join(Math.max(1, end - System.currentTimeMillis()));
	}

	static void printChanged(Map<String, ?> old, Map<String, ?> now) {
		for (String key : new TreeSet<>(now.keySet()))
			if (!now.get(key).equals(old.get(key)))
				System.out.println("Changed: " + key + " = " + now.get(key));
		for (String key : old.keySet())
			if (!now.containsKey(key))
				System.out.println("Removed: " + key);
	}

	static void printStarted(Activity activity) {
		for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; )
			System.out.println("Started: " + next + (activity.isFinishing() ? " (" + activity.getClass().getSimpleName() + " finished)" : ""));
	}

	static Activity startActivity(Class<? extends Activity> cls, Intent intent) throws Exception {
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		ShadowLooper.idleMainLooper();
		show(activity);
		return activity;
	}

	static void show(Activity activity) throws Exception {
		System.out.println("Title: " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printTexts(root, "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView(), "    ");
		}
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", "launch-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window saved: " + png);
	}

	static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i), indent);
	}
}
