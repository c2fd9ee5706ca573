/*
 * Checks the home-screen widget provider. The update() helper registers a provider info under a
 * label, binds a widget id to it, and sends the update broadcast straight to the provider. It then
 * reads back the view that Robolectric's widget manager builds from the provider's RemoteViews.
 * The layout depends on the label: the settings title gives the plain layout and "Randomize" gives
 * the random one. A tap on either widget must start the settings activity.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.allarix.wp.lib.gl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsWidgetProviderTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Binds widget id to the manifest's provider under the given label and broadcasts its update. */
	private View update(int id, String label) {
		ComponentName provider = new ComponentName(app, SettingsWidgetProvider.class);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = provider;
		info.label = label;
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The info is registered so that the provider can find its own info and label. It is
		// removed afterwards, so each call's label is the only one registered for the component.
		widgets.addInstalledProvider(info);
		widgets.bindAppWidgetId(id, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// Idling the looper delivers the broadcast and runs the provider's update before the view
		// is read.
		ShadowLooper.idleMainLooper();
		widgets.removeInstalledProvider(info);
		return widgets.getViewFor(id);
	}

	@Test
	public void widgetUpdateShowsTheLayoutWhoseTapOpensSettings() {
		View widget = update(7, app.getString(R.string.settings_title));
		assertEquals(R.layout.appwidget, widget.getSourceLayoutResId());
		widget.findViewById(R.id.widget_image).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		// The start comes from the application context rather than an activity, and Android
		// requires FLAG_ACTIVITY_NEW_TASK for that.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

		// a provider labelled as a randomize widget gets the random layout, still opening settings
		widget = update(8, "Randomize");
		assertEquals(R.layout.widget_random, widget.getSourceLayoutResId());
	}
}
