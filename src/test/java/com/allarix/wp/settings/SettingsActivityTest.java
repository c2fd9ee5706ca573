/*
 * Drives the settings activity through Robolectric as an explicit intent would start it, and
 * checks each item's type and stored default, the colour and slider dialogs, the items that start
 * other screens or show dialogs, the one-time dialogs and wallpaper banner, reset, and the
 * launcher icon switches. Most tests open the activity with open(), click an item by key, then
 * press a dialog button. Each of these steps idles the main looper, so work posted by a click has
 * run before anything is asserted. Values are read back from the default preferences and also
 * through a fresh MyParams, which shows whether the wallpaper's side sees a change.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allarix.wp.lib.gl.OpenActivity;
import com.allarix.wp.lib.gl.R;
import com.allarix.wp.lib.gl.SliderPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as the manifest starts it, and the rules its items rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same store that params() hands to MyParams, so a value written by the settings
	 * screen is the value the wallpaper parameters read.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private SettingsActivity open() {
		// setup() creates, starts, resumes and shows the activity, so its preference screen and
		// any dialog shown on first open exist before the test looks at them.
		return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
	}

	private static Preference click(SettingsActivity a, String key) {
		Preference p = a.findPreference(key);
		// The item is clicked inside its own screen, as a tap would be. The preference is returned
		// so that callers can cast it and reach its dialog.
		p.performClick(a.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
		return p;
	}

	private static AlertDialog latest() {
		// This is the most recent AlertDialog built in the process, whichever code showed it.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(DialogInterface d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		// Idling lets the button's handler and the dialog's dismiss run before the caller reads
		// the preferences.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search that returns the first view of the type. When text is given it must also
	 * match exactly, and the view is then cast to TextView, so type must be a TextView kind
	 * whenever text is non-null.
	 */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private MyParams params() {
		MyParams p = new MyParams();
		// A new object is built on each call, so it reflects what is stored at that moment rather
		// than an earlier read.
		p.update(app, prefs, null, true);
		return p;
	}

	@Test
	public void screenCarriesEveryPreferenceWithTheEnumsTypeAndDefault() {
		SettingsActivity a = open();
		for (MyPrefEnums.PrefEnum e : MyPrefEnums.PrefEnum.values()) {
			// Type 4 entries, the SHARED_PREFS_RANDOM_ keys and the textures key are left out, so
			// nothing here checks them against the screen.
			if (e.type == 4 || e.name().startsWith("SHARED_PREFS_RANDOM_") || e == MyPrefEnums.PrefEnum.SHARED_PREFS_TEXTURES)
				continue;
			String key = e.name();
			Preference p = a.findPreference(key);
			if (e.type == 3 || key.contains("SCROLLING")) {
				assertTrue(key, p instanceof CheckBoxPreference);
				// The fallback given to getBoolean is the opposite of the default. A key that was
				// never written therefore fails instead of passing by chance. The -99 and ""
				// fallbacks below do the same for ints and strings.
				assertEquals(key, e.defBool, prefs.getBoolean(key, !e.defBool));
			} else if (e.type == 0) {
				assertTrue(key, p instanceof SliderPreference);
				assertEquals(key, e.defInt, prefs.getInt(key, -99));
			} else {
				assertTrue(key, e.type == 2 ? p instanceof ColorPreference : p instanceof ListPreference);
				assertEquals(key, e.defString, prefs.getString(key, ""));
			}
		}
		// The list item's summary shows the entry for its stored default.
		assertEquals("High (with textures)", a.findPreference("SHARED_PREFS_DISPLAY_QUALITY").getSummary());

		// a change made here reaches the wallpaper's parameters
		assertTrue(params().getBoolean(MyPrefEnums.PrefEnum.SHARED_PREFS_TAP_FLATTENS));
		// Tap-to-flatten starts true, and one click on its checkbox writes false.
		click(a, "SHARED_PREFS_TAP_FLATTENS");
		assertFalse(params().getBoolean(MyPrefEnums.PrefEnum.SHARED_PREFS_TAP_FLATTENS));
		ListPreference interval = (ListPreference) a.findPreference("SHARED_PREFS_AUTO_SWITCH_INTERVAL");
		interval.setValue("3");
		// Interval value "3" must reach MyParams as 60000 ms.
		assertEquals(60000, params().mRefreshInterval);
	}

	@Test
	public void storedValueOfTheWrongTypeClosesTheScreen() {
		// A string is stored under a key the screen keeps as an int (the slider test reads it with
		// getInt).
		prefs.edit().putString("SHARED_PREFS_NUM_SIM_SCREENS", "3").commit();
		Activity a = open();
		assertTrue(a.isFinishing());
		assertEquals("Couldn't open settings!", ShadowToast.getTextOfLatestToast());
		// getBoolean with a fallback of true returns false, so the "ignore" key exists and holds
		// false after the failed open.
		assertFalse(prefs.getBoolean("ignore", true));
	}

	@Test
	public void colourDialogEditsTheColourTheWallpaperReads() {
		SettingsActivity a = open();
		DialogPreference color2 = (DialogPreference) click(a, "SHARED_PREFS_COLOR_2");
		View root = color2.getDialog().getWindow().getDecorView();
		// The first EditText in the dialog is the hex field. It takes the digits without a leading
		// '#'.
		find(root, EditText.class, null).setText("112233");
		press(color2.getDialog(), DialogInterface.BUTTON_POSITIVE);
		// the hex goes through the HSV bars, whose 0..255 steps may move a channel by one
		String stored = prefs.getString("SHARED_PREFS_COLOR_2", "");
		assertNear(0xff112233, stored);
		// MyParams parses the stored text to exactly the same int that Color.parseColor gives.
		assertEquals(Color.parseColor(stored), params().getColorScale(MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_2).intColor);

		// Standard Colors picks from the material palette
		click(a, "SHARED_PREFS_COLOR_3");
		root = ((DialogPreference) a.findPreference("SHARED_PREFS_COLOR_3")).getDialog().getWindow().getDecorView();
		// The dialog's "Standard Colors" button opens a list, and clickOnItem(0) takes its first
		// entry.
		find(root, Button.class, "Standard Colors").performClick();
		shadowOf(latest()).clickOnItem(0);
		press(((DialogPreference) a.findPreference("SHARED_PREFS_COLOR_3")).getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNear(0xffe51c23, prefs.getString("SHARED_PREFS_COLOR_3", ""));

		// Scene Colors lists the colours in use (1-3; 4-7 are off) and copies one
		DialogPreference color1 = (DialogPreference) click(a, "SHARED_PREFS_COLOR_1");
		find(color1.getDialog().getWindow().getDecorView(), Button.class, "Scene Colors").performClick();
		// Colours 1 to 3 are enabled by default, so the list has three rows. Row 1 is colour 2,
		// which holds 112233 from above, and picking it copies that value into colour 1.
		assertEquals(3, shadowOf(latest()).getAdapter().getCount());
		assertEquals("Color 2", shadowOf(latest()).getAdapter().getItem(1).toString());
		shadowOf(latest()).clickOnItem(1);
		press(color1.getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNear(0xff112233, prefs.getString("SHARED_PREFS_COLOR_1", ""));
	}

	@Test
	public void colourItemWithoutADefaultShowsTheStandardColour() {
		SettingsActivity a = open();
		// The attribute set carries only a key and no default value. The row's swatch must still
		// paint Color.CYAN.
		ColorPreference p = new ColorPreference(a,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "SHARED_PREFS_COLOR_9").build());
		a.getPreferenceScreen().addPreference(p);
		View row = p.getView(null, a.getListView());
		assertEquals(Color.CYAN, ((ColorDrawable) row.findViewById(R.id.color_preference_widget).getBackground()).getColor());
	}

	/**
	 * The stored text must be '#ff' and six lowercase hex digits, so the colour is opaque. Shifts
	 * 0, 8 and 16 compare blue, green and red, each within 2. For example, a red byte of 0x12
	 * against 0x11 passes, and 0x14 fails.
	 */
	private static void assertNear(int expected, String stored) {
		assertTrue(stored, stored.matches("#ff[0-9a-f]{6}"));
		int c = Color.parseColor(stored);
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(stored, (expected >> shift) & 0xff, (c >> shift) & 0xff, 2);
	}

	@Test
	public void useThisColourWritesTheMinusPrefix() {
		SettingsActivity a = open();
		// colour 4 starts off: the box is unchecked and the controls disabled
		DialogPreference color4 = (DialogPreference) click(a, "SHARED_PREFS_COLOR_4");
		View root = color4.getDialog().getWindow().getDecorView();
		CheckBox use = find(root, CheckBox.class, "Use This Color");
		assertFalse(use.isChecked());
		assertFalse(find(root, EditText.class, null).isEnabled());
		// Ticking the box and pressing OK stores colour 4's default value with no '-' in front,
		// and MyParams then reads it as enabled.
		use.performClick();
		press(color4.getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("#ff420f2a", prefs.getString("SHARED_PREFS_COLOR_4", ""));
		assertTrue(params().getColorScale(MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_4).enabled);

		DialogPreference color2 = (DialogPreference) click(a, "SHARED_PREFS_COLOR_2");
		// Unticking colour 2 keeps its value but puts a '-' in front. MyParams reads that prefix
		// as disabled.
		find(color2.getDialog().getWindow().getDecorView(), CheckBox.class, "Use This Color").performClick();
		press(color2.getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("-#ff5d9c8b", prefs.getString("SHARED_PREFS_COLOR_2", ""));
		assertFalse(params().getColorScale(MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_2).enabled);

		// colour 1 is always in use: its box is locked, and a stored "-" is dropped on OK
		prefs.edit().putString("SHARED_PREFS_COLOR_1", "-#ff000000").commit();
		DialogPreference color1 = (DialogPreference) click(a, "SHARED_PREFS_COLOR_1");
		use = find(color1.getDialog().getWindow().getDecorView(), CheckBox.class, "Use This Color");
		assertTrue(use.isChecked());
		assertFalse(use.isEnabled());
		press(color1.getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("#ff000000", prefs.getString("SHARED_PREFS_COLOR_1", ""));
	}

	@Test
	public void sliderDialogPersistsAnIntInItsRange() {
		SettingsActivity a = open();
		DialogPreference screens = (DialogPreference) click(a, "SHARED_PREFS_NUM_SIM_SCREENS");
		SeekBar bar = screens.getDialog().findViewById(R.id.slider_bar);
		// The bar runs from 0 to 8 while the labels read 1 and 9, so the stored value is the
		// progress plus 1. The default progress of 2 stands for 3, which matches the reset test,
		// and progress 8 is saved as 9.
		assertEquals(8, bar.getMax());
		assertEquals(2, bar.getProgress());
		assertEquals("1", ((TextView) screens.getDialog().findViewById(R.id.slider_min)).getText().toString());
		assertEquals("9", ((TextView) screens.getDialog().findViewById(R.id.slider_max)).getText().toString());
		bar.setProgress(8);
		press(screens.getDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(9, prefs.getInt("SHARED_PREFS_NUM_SIM_SCREENS", 0));
		assertEquals(9, params().mNumSimScreens);
	}

	@Test
	public void sliderRangesAndLabels() {
		SettingsActivity a = open();
		DialogPreference tilt = (DialogPreference) click(a, "SHARED_PREFS_TILT_EFFECT_AMOUNT");
		// The tilt slider shows its current value as a percentage.
		assertEquals("50%", ((TextView) tilt.getDialog().findViewById(R.id.slider_cur)).getText().toString());
		press(tilt.getDialog(), DialogInterface.BUTTON_NEGATIVE);

		// five labels share 0..100 in equal bands; the ends show the first and last label
		DialogPreference bright = (DialogPreference) click(a, "SHARED_PREFS_TWEAK_BRIGHTNESS");
		View d = bright.getDialog().getWindow().getDecorView();
		TextView cur = d.findViewById(R.id.slider_cur);
		assertEquals("Normal (50)", cur.getText().toString());
		assertEquals("Much darker", ((TextView) d.findViewById(R.id.slider_min)).getText().toString());
		assertEquals("Much brighter", ((TextView) d.findViewById(R.id.slider_max)).getText().toString());
		SeekBar bar = d.findViewById(R.id.slider_bar);
		// Five equal bands over 0..100 are 20 wide. Progress 59 lies in 40..59 and shows the third
		// label, "Normal". Progress 60 starts the fourth label, "Brighter". Progress 100 shows the
		// fifth label.
		bar.setProgress(59);
		assertEquals("Normal (59)", cur.getText().toString());
		bar.setProgress(60);
		assertEquals("Brighter (60)", cur.getText().toString());
		bar.setProgress(100);
		assertEquals("Much brighter (100)", cur.getText().toString());
		// Cancel keeps the stored value
		press(bright.getDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(50, prefs.getInt("SHARED_PREFS_TWEAK_BRIGHTNESS", 0));
	}

	@Test
	public void itemsOpenTheirScreensAndDialogs() {
		SettingsActivity a = open();
		ShadowActivity sa = shadowOf(a);
		// Randomize and the profile manager are started for a result with request code 101, while
		// the screenshot and editor screens get a plain start.
		click(a, "SHARED_PREFS_RANDOMIZE");
		ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult();
		assertEquals(RandomizeActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(101, r.requestCode);
		click(a, "SHARED_PREFS_MANAGE_PROFILES_2");
		r = sa.getNextStartedActivityForResult();
		assertEquals(ThemeManager.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(101, r.requestCode);
		click(a, "SHARED_PREFS_SCREEN_SHOT");
		assertEquals(ScreenShotActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		click(a, "SHARED_PREFS_EDITOR");
		assertEquals(EditActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

		// This item starts an activity whose data is a fixed store address for the developer page.
		click(a, "SHARED_MORE_JOKO");
		assertEquals("https://play.google.com/store/apps/developer?id=Northwind+Labs", sa.getNextStartedActivity().getDataString());

		// this build is the pro package, so the Buy item is gone from "More"
		assertNull(a.findPreference("SHARED_PREFS_BUY"));

		click(a, "SHARED_PREFS_ABOUT");
		AlertDialog about = latest();
		assertEquals("About Minima", shadowOf(about).getTitle().toString());
		assertTrue(((TextView) about.findViewById(R.id.about_message)).getText().toString().startsWith("Minima is a live wallpaper"));
		// The About dialog's negative button opens a second dialog titled "Licenses" that reuses
		// the about_message view.
		press(about, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Licenses", shadowOf(latest()).getTitle().toString());
		assertEquals(a.getString(R.string.Licenses), ((TextView) latest().findViewById(R.id.about_message)).getText().toString());

		click(a, "SHARED_PREFS_TROUBLE");
		assertEquals("Troubleshooting", shadowOf(latest()).getTitle().toString());
		assertEquals(a.getString(R.string.TroubleshootingMessage),
				((TextView) latest().findViewById(R.id.about_message)).getText().toString());

		// a theme applied in the theme manager closes the settings
		sa.receiveResult(r.intent, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void bannerAndOneTimeDialogs() {
		SettingsActivity a = open();
		// On the first open the "How To Begin" dialog shows, and the banner shows because this
		// wallpaper is not the current one.
		assertEquals("How To Begin", shadowOf(latest()).getTitle().toString());
		TextView banner = a.findViewById(R.id.pref_panel);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Minima is not your current wallpaper. Tap here to set it.", banner.getText().toString());
		banner.performClick();
		assertEquals(OpenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A tap on the banner starts OpenActivity and closes the settings screen.
		assertTrue(a.isFinishing());

		// The second open shows "What's New?" instead, so the two one-time dialogs come on
		// successive opens.
		open();
		AlertDialog whatsNew = latest();
		assertEquals("What's New?", shadowOf(whatsNew).getTitle().toString());
		assertEquals(a.getString(R.string.WhatsNew), shadowOf(whatsNew).getMessage().toString());
		// later opens show neither; with this wallpaper set the banner hides
		shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
		WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, a.getString(R.string.ServiceName)));
		a = open();
		// The newest dialog is still the What's New one, so the third open showed no dialog.
		assertSame(whatsNew, latest());
		assertEquals(View.GONE, a.findViewById(R.id.pref_panel).getVisibility());
	}

	@Test
	public void resetRestoresDefaultsKeepingLockdownAndThemes() {
		SettingsActivity a = open();
		prefs.edit().putString("SHARED_PREFS_COLOR_2", "#ff000000").putInt("SHARED_PREFS_NUM_SIM_SCREENS", 7)
				.putString("CPX1234", "my theme").putString("TICKLE", "x").commit();
		click(a, "SHARED_PREFS_RESET_DEFAULTS");
		assertEquals("Reset to Defaults", shadowOf(latest()).getTitle().toString());
		// The negative button leaves the stored values alone and keeps the screen open.
		press(latest(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(7, prefs.getInt("SHARED_PREFS_NUM_SIM_SCREENS", 0));
		assertFalse(a.isFinishing());

		// every change the wallpaper sees during the reset happens under lockdown
		final StringBuilder seen = new StringBuilder();
		prefs.registerOnSharedPreferenceChangeListener((p, key) -> {
			// A key is recorded only when it changes while lockdown is unset or false, and the
			// lockdown key itself is skipped. An empty record therefore means lockdown was set
			// before the first reset write and cleared only after the last one.
			if (!"lockdown".equals(key) && !p.getBoolean("lockdown", false))
				seen.append(key).append(' ');
		});
		click(a, "SHARED_PREFS_RESET_DEFAULTS");
		press(latest(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("", seen.toString());
		assertEquals("#ff5d9c8b", prefs.getString("SHARED_PREFS_COLOR_2", ""));
		assertEquals(3, prefs.getInt("SHARED_PREFS_NUM_SIM_SCREENS", 0));
		// Theme entries under CPX keys survive the reset, while an unknown key such as TICKLE is
		// removed.
		assertEquals("my theme", prefs.getString("CPX1234", null));
		assertFalse(prefs.contains("TICKLE"));
		assertFalse(prefs.getBoolean("lockdown", true));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void iconCheckboxesToggleTheLauncherComponents() {
		PackageManager pm = app.getPackageManager();
		ComponentName settings = new ComponentName(app, SettingsProxy.class);
		ComponentName edit = new ComponentName(app, EditProxy.class);
		SettingsActivity a = open();
		// the first open hides the editor and randomize icons, once
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(edit));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getComponentEnabledSetting(new ComponentName(app, RandomizeProxy.class)));
		assertFalse(((CheckBoxPreference) a.findPreference("ICON_PROXY_EDITOR")).isChecked());

		click(a, "ICON_PROXY_EDITOR");
		// Showing an icon gives no toast. Hiding the settings icon gives one, because the launcher
		// may take time to drop it.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(edit));
		assertNull(ShadowToast.getTextOfLatestToast());
		click(a, "ICON_PROXY_SETTINGS");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(settings));
		assertEquals("Shortcut hidden, may take a few moments to disappear", ShadowToast.getTextOfLatestToast());
		open();
		// A later open does not disable the editor again, so the hiding on first open happens only
		// once.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(edit));

		// each proxy starts its screen; the editor's stays open under it
		assertProxyStarts(SettingsProxy.class, SettingsActivity.class, true);
		assertProxyStarts(RandomizeProxy.class, RandomizeActivity.class, true);
		assertProxyStarts(EditProxy.class, EditActivity.class, false);
	}

	private void assertProxyStarts(Class<? extends Activity> proxy, Class<?> screen, boolean finishes) {
		// The proxy is started with ACTION_MAIN, as a launcher icon would start it. The test
		// checks which screen it opens and whether it closes itself.
		Activity p = Robolectric.buildActivity(proxy, new Intent(Intent.ACTION_MAIN).setClass(app, proxy)).setup().get();
		assertEquals(screen.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertEquals(finishes, p.isFinishing());
	}
}
