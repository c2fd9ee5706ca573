/*
 * Checks the rules that IRandomizeActivity.doRandomize and the RandomizeActivity screen follow
 * when they rewrite the default shared preferences. Checked colours must come from the palette,
 * while unchecked or non-randomizable preferences stay put. A lone picture must be kept,
 * blacklisted themes skipped, and "Don't change colors" must shield every colour from the theme.
 * Each test sets values and checkbox choices through RandomizeActivityTest's choose, open and
 * clickAndWait helpers. It then randomizes either directly with a RandomThemer or by clicking the
 * random button, and reads the preferences back, using PREF_LAST_EDIT_TIME as the sign that a
 * theme was applied.
 */
package com.allarix.wp.lib.gl;

import static com.allarix.wp.settings.RandomizeActivityTest.choose;
import static com.allarix.wp.settings.RandomizeActivityTest.clickAndWait;
import static com.allarix.wp.settings.RandomizeActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.allarix.wp.settings.IDefaultTheme;
import com.allarix.wp.settings.JokoApplication;
import com.allarix.wp.settings.RandomThemer;
import com.allarix.wp.settings.RandomizeActivity;
import com.allarix.wp.settings.Theme;
import com.allarix.wp.settings.ThemeHelper;
import com.allarix.wp.settings.ThemeLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** The rules a randomize rests on: what each kind of preference may become, keep colours, the blacklist, intervals. */
@RunWith(RobolectricTestRunner.class)
public class IRandomizeActivityTest {

	/**
	 * Both fields point at the application's default shared preferences, the same store the
	 * randomizer writes and the assertions read, so a value seeded here is what a randomize sees.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Returns the stored text as is, or null when absent, so assertions can compare exact strings,
	 * leading minus included.
	 */
	private String color(int n) {
		return prefs.getString("SHARED_PREFS_COLOR_" + n, null);
	}

	@Test
	public void checkedColoursTakePaletteColoursAndBooleansBothValues() {
		// Only textures and colours 1 to 6 are checked, so everything seeded on the next line must
		// survive the runs untouched.
		choose("Textures", "Color 1", "Color 2", "Color 3", "Color 4", "Color 5", "Color 6");
		// Colour 7 is unchecked; tilt amount and display quality are not checked either, and their
		// values are read back at the end.
		prefs.edit().putString("SHARED_PREFS_COLOR_7", "-#ff000001").putInt("SHARED_PREFS_TILT_EFFECT_AMOUNT", 7)
				.putString("SHARED_PREFS_DISPLAY_QUALITY", "8").commit();
		Set<String> palette = new HashSet<>();
		// The palette is each entry's data printed as "#" plus six lowercase hex digits, e.g.
		// 0x336699 gives "#336699", which is the form a randomized colour must take.
		for (IColorPreference.MaterialColor c : IColorPreference.colorStrings3)
			palette.add(String.format("#%06x", c.data));
		Set<String> seen = new HashSet<>();
		Set<Boolean> textures = new HashSet<>();
		// Forty runs of six colours give 240 draws, enough to expect both texture values and more
		// than 20 distinct colours.
		for (int run = 0; run < 40; run++) {
			// Themes is not checked, so no theme is applied; the final check on
			// PREF_LAST_EDIT_TIME confirms this.
			IRandomizeActivity.doRandomize(new RandomThemer(app));
			for (int n = 1; n <= 6; n++) {
				String c = prefs.getString("SHARED_PREFS_COLOR_" + n, null);
				assertTrue(c, palette.contains(c));
				seen.add(c);
			}
			textures.add(prefs.getBoolean("SHARED_PREFS_TEXTURES", false));
		}
		// More than 20 distinct colours over 240 draws shows the choice varies instead of
		// repeating a few entries.
		assertTrue(seen.size() > 20);
		// Both true and false must appear, so a checked boolean is drawn over both values.
		assertEquals(2, textures.size());
		// unchecked, and not randomizable: left as they were; no theme was asked for
		assertEquals("-#ff000001", prefs.getString("SHARED_PREFS_COLOR_7", null));
		assertEquals(7, prefs.getInt("SHARED_PREFS_TILT_EFFECT_AMOUNT", 0));
		assertEquals("8", prefs.getString("SHARED_PREFS_DISPLAY_QUALITY", null));
		assertFalse(prefs.contains("PREF_LAST_EDIT_TIME"));
	}

	@Test
	public void pictureAloneInItsFolderIsKept() throws Exception {
		// A dynamic proxy implements IJokoPref for a single preference named PICTURE of type 5
		// that is both randomizable and checked by default, so the randomizer must treat it as one
		// it may change.
		JokoEnum.IJokoPref picture = (JokoEnum.IJokoPref) Proxy.newProxyInstance(JokoEnum.IJokoPref.class.getClassLoader(),
				new Class<?>[] { JokoEnum.IJokoPref.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
					case "getDisplayName":
						return "PICTURE";
					case "getType":
						return 5;
					case "getRandomizable":
					case "isCheckedByDefault":
						return true;
					default:
						// Any other method answers false, 0 or null by return type, since a null
						// returned for a primitive would fail on unboxing.
						return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
					}
				});
		// The ThemeHelper is built over just this one preference, so the randomize sees nothing
		// else to change.
		ThemeHelper helper = new ThemeHelper(app, new JokoEnum.IJokoPref[] { picture }, new IDefaultTheme[0], 1);
		// The folder holds a single newly created file, so there is no other picture to pick and
		// the stored path must come back unchanged.
		File folder = new File(app.getCacheDir(), "pictures");
		folder.mkdirs();
		File only = new File(folder, "only.jpg");
		assertTrue(only.createNewFile());
		prefs.edit().putString("PICTURE", only.getPath()).commit();
		// randomizeTheme is left empty so no theme is applied, and getThemeHelper supplies only
		// the one-preference helper.
		IRandomizeActivity.doRandomize(new RandomThemeRunnable() {
			public void randomizeTheme(boolean keepColors, boolean randomTextures) {
			}

			public ThemeHelper getThemeHelper() {
				return helper;
			}
		});
		assertEquals(only.getPath(), prefs.getString("PICTURE", null));
	}

	/** The theme whose colour 1 is now in the preferences, among the given ones. */
	private Theme applied(ArrayList<Theme> among) {
		// A theme matches when its encoding holds the pair SHARED_PREFS_COLOR_1~value* for the
		// current colour 1; the first such theme wins, and null means none matched.
		for (Theme t : among)
			if (t.encode.contains("SHARED_PREFS_COLOR_1~" + prefs.getString("SHARED_PREFS_COLOR_1", "") + "*"))
				return t;
		return null;
	}

	@Test
	public void randomThemesComeFromThoseNotBlacklisted() throws Exception {
		// The first two library themes are kept, and every other key is joined as "key;" into
		// THEME_BLACKLIST2 in the library's local preferences.
		ArrayList<Theme> all = new ArrayList<>(JokoApplication.getThemeLibrary().getThemes());
		ArrayList<Theme> kept = new ArrayList<>(all.subList(0, 2));
		String blacklist = "";
		for (Theme t : all.subList(2, all.size()))
			blacklist += t.getKey() + ";";
		ThemeLibrary.getLocalPrefs(app).edit().putString("THEME_BLACKLIST2", blacklist).commit();
		// Only Themes is checked, so colour 1 is left as the applied theme wrote it, which is what
		// applied() identifies the theme by.
		choose("Themes");
		// never the same theme twice in a row: with two left they take turns
		Theme last = null;
		for (int run = 0; run < 12; run++) {
			// Each run opens a fresh RandomizeActivity, clicks its random button and waits for
			// that randomize to finish.
			clickAndWait(open().get().findViewById(R.id.alpha_random_button));
			Theme now = applied(kept);
			assertTrue(now != null);
			// On the first pass last is null, so this only starts to bite from the second run.
			assertNotEquals(last, now);
			last = now;
		}
		// all blacklisted: no theme is applied
		ThemeLibrary.getLocalPrefs(app).edit().putString("THEME_BLACKLIST2", blacklist + kept.get(0).getKey() + ";"
				+ kept.get(1).getKey() + ";").commit();
		// Clearing the preferences means any colour 1 found afterwards could only come from this
		// randomize.
		prefs.edit().clear().commit();
		IRandomizeActivity.doRandomize(new RandomThemer(app));
		assertFalse(prefs.contains("SHARED_PREFS_COLOR_1"));
		assertFalse(prefs.contains("PREF_LAST_EDIT_TIME"));
	}

	@Test
	public void savedListLongerThanTheRowsClearsTheChoicesAndCloses() {
		// COUNT2 of 20 is more saved rows than the screen has, and DOUBLE_TAP_RAND is set so that
		// clearing it can be observed.
		app.getSharedPreferences("LOCAL_RANDOM_PREFS", 0).edit().putInt("COUNT2", 20).putBoolean("DOUBLE_TAP_RAND", true).commit();
		RandomizeActivity a = open().get();
		// Opening the screen must show "Please try again", finish the activity and turn the
		// double-tap choice off.
		assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertFalse(IRandomizeActivity.getDoubleTapRandomize(app));
	}

	@Test
	public void intervalNamesMapToTheirMilliseconds() {
		// intervalNames and intervalValues are parallel arrays, and each value parsed as an int
		// must map to the millisecond count at the same position, from 0 up to 604800000, one
		// week.
		String[] names = app.getResources().getStringArray(R.array.intervalNames);
		String[] values = app.getResources().getStringArray(R.array.intervalValues);
		long[] ms = {0, 10000, 30000, 60000, 120000, 300000, 600000, 1800000, 3600000, 7200000, 10800000,
				21600000, 43200000, 86400000, 604800000};
		// Fifteen intervals are expected, and an index of 15 is past them.
		assertEquals(ms.length, names.length);
		for (int i = 0; i < ms.length; i++)
			assertEquals(names[i], ms[i], IParams.getSlideShowRefreshMs(Integer.parseInt(values[i])));
		// no choice stored, or one out of range: no slideshow
		assertEquals(0, IParams.getSlideShowRefreshMs(prefs));
		assertEquals(0, IParams.getSlideShowRefreshMs(15));
	}

	@Test
	public void keepColoursLetsTheThemeChangeAllButTheColours() throws Exception {
		// Colours 1 and 4 are seeded, and colour 4's leading-minus form must survive verbatim.
		prefs.edit().putString("SHARED_PREFS_COLOR_1", "#ff010203").putString("SHARED_PREFS_COLOR_4", "-#ff040506").commit();
		// Themes, "Don't change colors" and colours 1 and 2 are checked, so a theme is applied yet
		// no colour preference may change, checked or not.
		choose("Themes", "Don't change colors", "Color 1", "Color 2");
		clickAndWait(open().get().findViewById(R.id.alpha_random_button));
		assertTrue(prefs.contains("PREF_LAST_EDIT_TIME"));
		assertEquals("#ff010203", color(1));
		assertEquals("-#ff040506", color(4));
		// Colour 2 was checked yet stays unwritten, so keeping colours also blocks the later
		// per-colour randomize.
		assertFalse(prefs.contains("SHARED_PREFS_COLOR_2"));

		// without it the theme's colours come in, and only the checked ones are then randomized
		choose("Themes", "Color 1");
		clickAndWait(open().get().findViewById(R.id.alpha_random_button));
		// Colour 4 leaves its seeded value, showing that the theme overwrote it.
		assertNotEquals("-#ff040506", color(4));
		String themeColor2 = color(2);
		boolean fromTheme = false;
		for (Theme t : JokoApplication.getThemeLibrary().getThemes())
			fromTheme |= t.encode.contains("SHARED_PREFS_COLOR_2~" + themeColor2 + "*");
		assertTrue(themeColor2, fromTheme);
	}
}
