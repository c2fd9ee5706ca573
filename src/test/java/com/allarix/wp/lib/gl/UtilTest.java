/*
 * Checks Util's preference readers, which fall back to each PrefEnum's own default when nothing is
 * stored, along with its interpolation and clamping helpers and the pro check. Type-one
 * preferences are kept as strings and parsed to ints on reading.
 */
package com.allarix.wp.lib.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.allarix.wp.settings.MyPrefEnums.PrefEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void readersFallBackToThePrefsOwnDefaults() {
		assertEquals(50, Util.getInt(prefs, PrefEnum.SHARED_PREFS_TILT_EFFECT_AMOUNT));
		assertTrue(Util.getBool(prefs, PrefEnum.SHARED_PREFS_TILT_PIN_SCREEN));
		assertEquals("#fff2dbb7", Util.getString(prefs, PrefEnum.SHARED_PREFS_COLOR_1));
		assertEquals(10, Util.getIntFromString(prefs, PrefEnum.SHARED_PREFS_DISPLAY_QUALITY));
		assertEquals(0, IParams.getSlideShowRefreshMs(prefs));

		// Stored values replace the defaults, and the interval string "14" must map to one week,
		// 604800000 ms.
		prefs.edit().putInt("SHARED_PREFS_TILT_EFFECT_AMOUNT", 7).putBoolean("SHARED_PREFS_TILT_PIN_SCREEN", false)
				.putString("SHARED_PREFS_DISPLAY_QUALITY", "5").putString("SHARED_PREFS_AUTO_SWITCH_INTERVAL", "14").commit();
		assertEquals(7, Util.getInt(prefs, PrefEnum.SHARED_PREFS_TILT_EFFECT_AMOUNT));
		assertFalse(Util.getBool(prefs, PrefEnum.SHARED_PREFS_TILT_PIN_SCREEN));
		assertEquals(5, Util.getIntFromString(prefs, PrefEnum.SHARED_PREFS_DISPLAY_QUALITY));
		assertEquals(7 * 24 * 3600 * 1000, IParams.getSlideShowRefreshMs(prefs));
	}

	@Test(expected = ClassCastException.class)
	public void typeOnePrefsAreStrings() {
		// An int stored under a string-typed preference makes getIntFromString throw
		// ClassCastException when it reads the value as a string.
		prefs.edit().putInt("SHARED_PREFS_DISPLAY_QUALITY", 5).commit();
		Util.getIntFromString(prefs, PrefEnum.SHARED_PREFS_DISPLAY_QUALITY);
	}

	@Test
	public void lerpSpecialKeepsTheValueAtHalfAndPushesItOtherwise() {
		// lerpSpecial(v, t) gives v at t .5, falls linearly to 0 at t 0 and rises to 1 at t 1: t
		// .25 gives .15, half of .3, and t .75 gives .65, halfway from .3 to 1.
		assertEquals(.3f, Util.lerpSpecial(.3f, .5f), 1e-6);
		assertEquals(0f, Util.lerpSpecial(.3f, 0f), 1e-6);
		assertEquals(.15f, Util.lerpSpecial(.3f, .25f), 1e-6);
		assertEquals(.65f, Util.lerpSpecial(.3f, .75f), 1e-6);
		assertEquals(1f, Util.lerpSpecial(.3f, 1f), 1e-6);
		// lerp(1, 60, .25) is 1 + 59 × .25 = 15.75.
		assertEquals(15.75f, Util.lerp(1, 60, .25f), 1e-4);
		// 5 lies above the range 0..2, so clamp returns the upper end.
		assertEquals(2f, Util.clamp(5, 0, 2), 0);
	}

	@Test
	public void thisBuildIsThePro() {
		assertTrue(Util.isPro(RuntimeEnvironment.getApplication()));
	}
}
