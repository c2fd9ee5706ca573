package host;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allarix.wp.lib.gl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Host glue, not a test: Robolectric stands in for the device. It boots the application from the
 * manifest and starts the component named by -Dlaunch=CLASS the way Android would. An activity's
 * title and visible texts are printed and its window is saved as target/launch-NAME.png.
 * -Ddata=URI gives the activity's intent that data; -Dclick=ID,ID... then clicks those views (ids of
 * com.allarix.wp.lib.gl.R) one after the other, each once it is enabled (60 s at most), showing the
 * window after each. Activities started are printed. For an AppWidgetProvider it binds widget 1,
 * broadcasts APPWIDGET_UPDATE for it and prints the widget's layout, texts and what a tap on
 * R.id.widget_image starts.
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
				view.performClick();
				ShadowLooper.idleMainLooper();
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
		}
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
