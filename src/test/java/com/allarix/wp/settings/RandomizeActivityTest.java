/*
 * Tests the randomizer screen: its check list of what a randomize may change, the camera button
 * that hides that list, the texture and theme pickers, the switch-interval dialog, and the
 * randomize button, whose work runs on a separate thread. List choices are kept once the screen
 * pauses, so choose opens a screen, sets its checks and pauses it before a later screen
 * randomizes. clickAndWait joins the threads a click starts and then drains the main looper, so
 * what a randomize writes to the preferences can be asserted straight after.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.allarix.wp.gl.Sharam;
import com.allarix.wp.lib.gl.IParams;
import com.allarix.wp.lib.gl.IRandomizeActivity;
import com.allarix.wp.lib.gl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The randomizer screen as the manifest starts it; the rules a randomize rests on: IRandomizeActivityTest. */
@RunWith(RobolectricTestRunner.class)
public class RandomizeActivityTest {

	/**
	 * The list rows in on-screen order, so an entry's index here is its list position.
	 */
	static final String[] ROWS = {"Themes", "Don't change colors", "Textures", "Color 1", "Color 2", "Color 3",
			"Color 4", "Color 5", "Color 6", "Color 7"};

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Returns the controller rather than the activity, so callers can pause or destroy the screen.
	 */
	public static ActivityController<RandomizeActivity> open() {
		return Robolectric.buildActivity(RandomizeActivity.class).setup();
	}

	/** Clicks v and waits, 20 s in all at most, for the unnamed threads (new Thread(...)) it started to end. */
	public static void clickAndWait(View v) throws InterruptedException {
		// The threads alive before the click, so only the ones the click started are waited on.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		v.performClick();
		// One deadline covers all threads; Math.max keeps each join at 1 ms or more, since join(0)
		// would wait forever once the deadline has passed.
		long end = System.currentTimeMillis() + 20000;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(Math.max(1, end - System.currentTimeMillis()));
				assertFalse("randomize ended", t.isAlive());
			}
		// Runs what the finished threads posted to the main thread, such as toasts, before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** Checks exactly the given rows of the list, then leaves the screen, which saves them. */
	public static void choose(String... rows) {
		ActivityController<RandomizeActivity> c = open();
		ListView list = c.get().getListView();
		// Clicks only rows whose checked state differs from the wanted one, so every row not named
		// ends unchecked: choose("Textures") unchecks Themes and Colors 1 to 3 from the defaults.
		for (int i = 0; i < ROWS.length; i++)
			if (list.isItemChecked(i) != Arrays.asList(rows).contains(ROWS[i]))
				list.performItemClick(null, i, i);
		// Pausing is enough to keep the checks; the activity is not destroyed.
		c.pause();
	}

	private String color(int n) {
		return prefs.getString("SHARED_PREFS_COLOR_" + n, null);
	}

	@Test
	public void proxyOpensTheListOfWhatToRandomizeWhichKeepsItsChoices() {
		Activity proxy = Robolectric.buildActivity(RandomizeProxy.class).setup().get();
		Intent next = shadowOf(proxy).getNextStartedActivity();
		// The proxy starts the randomizer and finishes itself.
		assertTrue(proxy.isFinishing());
		ActivityController<RandomizeActivity> c = Robolectric.buildActivity(RandomizeActivity.class, next).setup();
		ListView list = c.get().getListView();
		assertEquals(ROWS.length, list.getCount());
		for (int i = 0; i < ROWS.length; i++) {
			assertEquals(ROWS[i], list.getItemAtPosition(i).toString());
			// Default checks: every row before index 6 except "Don't change colors", that is
			// Themes, Textures and Colors 1 to 3.
			assertEquals(ROWS[i], i != 1 && i < 6, list.isItemChecked(i));
		}
		// the camera button hides and shows the list
		View panel = c.get().findViewById(R.id.random_check_list);
		c.get().findViewById(R.id.alpha_camera_button).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		c.get().findViewById(R.id.alpha_camera_button).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());

		// Unchecks Color 1 and checks Color 4; these and the double-tap box must survive the
		// screen's destruction.
		list.performItemClick(null, 3, 3);
		list.performItemClick(null, 6, 6);
		CheckBox tap = c.get().findViewById(R.id.random_double_tap_cb);
		assertFalse(tap.isChecked());
		tap.performClick();
		c.pause().stop().destroy();
		// Once the screen is gone, IRandomizeActivity reports the double-tap choice.
		assertTrue(IRandomizeActivity.getDoubleTapRandomize(app));

		list = open().get().getListView();
		assertFalse(list.isItemChecked(3));
		assertTrue(list.isItemChecked(6));
		assertTrue(((CheckBox) list.getRootView().findViewById(R.id.random_double_tap_cb)).isChecked());
	}

	@Test
	public void randomizeAppliesAThemeAndRandomizesTheCheckedColours() throws Exception {
		RandomizeActivity a = open().get();
		// With the default checks a randomize applies a theme and new colors, and the screen stays
		// open.
		clickAndWait(a.findViewById(R.id.alpha_random_button));
		assertEquals("Randomizing...", ShadowToast.getTextOfLatestToast());
		// A randomize records an edit time and writes a version 2 shape list.
		assertTrue(prefs.getLong(ThemeManagerBase.PREF_LAST_EDIT_TIME, 0) > 0);
		assertTrue(prefs.getString("SHARED_PREFS_SHAPE_LIST", "").startsWith("version=2;"));
		for (int n = 1; n <= 3; n++)
			assertTrue(color(n), color(n).matches("#ff[0-9a-f]{6}"));
		assertTrue(prefs.contains("SHARED_PREFS_TEXTURES"));
		assertFalse(prefs.getBoolean("lockdown", true));
		// The randomize leaves a reset flag in the "rand_flag" file and sets the next refresh time
		// to 0.
		assertTrue(app.getSharedPreferences("rand_flag", 0).getBoolean("NEED_PREF_RESET_AFTER_RAND", false));
		assertEquals(0, IRandomizeActivity.getNextRefreshTime(app));
		// the wallpaper's next scene fades in, once
		assertTrue(IRandomizeActivity.shouldFadeIn(app));
		assertFalse(IRandomizeActivity.shouldFadeIn(app));
		assertFalse(a.isFinishing());
	}

	@Test
	public void chooseTexturesPicksTheTexturesARandomizeUses() throws Exception {
		RandomizeActivity a = open().get();
		a.findViewById(R.id.choose_textures_button).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose Textures", shadowOf(d).getTitle());
		ListView items = d.getListView();
		// on a screen tall enough for every row (rows show their check once drawn)
		items.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		items.layout(0, 0, 480, 20000);
		// Every row is now a child view, so the checks read below come from drawn rows.
		assertEquals(items.getCount(), items.getChildCount());
		// The seven textures checked by default.
		Set<String> checked = new HashSet<>();
		for (int i = 0; i < items.getCount(); i++)
			if (items.isItemChecked(i))
				checked.add(items.getItemAtPosition(i).toString());
		// 1;3;15;19;21;24;28
		assertEquals(new HashSet<>(Arrays.asList("Fabric", "Tweed", "Paper", "Sand", "Paper 2", "Scales", "Bump")), checked);
		// leave Sand alone
		for (int i = 0; i < items.getCount(); i++)
			if (items.isItemChecked(i) != items.getItemAtPosition(i).equals("Sand"))
				items.performItemClick(null, i, i);
		// Each click is stored at once: with only Sand left checked the list reads "19;".
		assertEquals("19;", RandomizeActivity.getLocalPrefs(app).getString("TEXTURE_LIST2", null));

		// Only the Textures row is checked for the randomize below.
		choose("Textures");
		// Three shapes, all on texture 5, which is no longer checked.
		String before = "type=0.0,x=0.5,y=0.5,tex=5.0,;type=1.0,x=0.3,y=0.3,tex=5.0,;type=1.0,x=0.7,y=0.7,tex=5.0,;";
		prefs.edit().putString("SHARED_PREFS_SHAPE_LIST", before).commit();
		clickAndWait(open().get().findViewById(R.id.alpha_random_button));
		ArrayList<Sharam> shapes = Sharam.getList(prefs.getString("SHARED_PREFS_SHAPE_LIST", ""));
		assertEquals(3, shapes.size());
		for (Sharam s : shapes) {
			float tex = s.getFloat(Sharam.Field.tex);
			// Every shape ends on the one chosen texture, 19, or on 0.
			assertTrue("tex " + tex, tex == 19 || tex == 0);
		}
	}

	@Test
	public void chooseThemesOpensTheThemeManagerInChooseMode() throws Exception {
		RandomizeActivity a = open().get();
		a.findViewById(R.id.choose_themes_button).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ThemeManager.class.getName(), next.getComponent().getClassName());
		// The extra opens the theme manager in choose mode, which titles itself "Randomizer
		// Themes".
		assertTrue(next.getBooleanExtra(ThemeManagerBase.EXTRA_CHOOSE_THEMES, false));

		// there, Select None blacklists every theme: a randomize then applies none; Select All undoes it
		choose("Themes");
		for (String select : new String[] {"Select None", "Select All"}) {
			// A fresh manager for each pass, built from the same choose-mode intent.
			ActivityController<ThemeManager> manager = Robolectric.buildActivity(ThemeManager.class, next).setup();
			assertEquals("Randomizer Themes", manager.get().getActionBar().getTitle());
			// The options menu is built into a RoboMenu and the item with the wanted title is
			// selected directly.
			Menu menu = new RoboMenu(manager.get());
			manager.get().onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).getTitle().equals(select))
					manager.get().onOptionsItemSelected(menu.getItem(i));
			// Destroying the manager keeps its selection for the randomize that follows.
			manager.pause().stop().destroy();
			clickAndWait(open().get().findViewById(R.id.alpha_random_button));
			// Preferences start empty in each test, so the edit time is absent after Select None
			// and present only once Select All lets a theme be applied.
			assertEquals(select, select.equals("Select All"), prefs.contains(ThemeManagerBase.PREF_LAST_EDIT_TIME));
		}
	}

	@Test
	public void switchIntervalDialogSetsTheSlideshowInterval() {
		RandomizeActivity a = open().get();
		Button timing = a.findViewById(R.id.random_switch_interval_button);
		assertEquals("Auto\nSwitch\nOff", timing.getText().toString());
		timing.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Switch Interval", shadowOf(d).getTitle());
		// The dialog offers 15 choices; item 5 stores "5", shown as every 5 minutes.
		assertEquals(15, d.getListView().getCount());
		shadowOf(d).clickOnItem(5);
		assertEquals("5", prefs.getString(IRandomizeActivity.SHARED_PREFS_AUTO_SWITCH_INTERVAL, null));
		assertEquals("Auto\nSwitch\nEvery 5 minutes", timing.getText().toString());
		// IParams turns the stored minutes into milliseconds: 5 × 60000 = 300000.
		assertEquals(5 * 60000, IParams.getSlideShowRefreshMs(prefs));
		// A new screen reads the stored value back into its label.
		Button again = open().get().findViewById(R.id.random_switch_interval_button);
		assertEquals("Auto\nSwitch\nEvery 5 minutes", again.getText().toString());
	}
}
