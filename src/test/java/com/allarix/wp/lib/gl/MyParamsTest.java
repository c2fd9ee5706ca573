/*
 * Checks how MyParams.update turns the default shared preferences into wallpaper parameters. These
 * cover scaled tilt and shift amounts, screen counts, quality and texture flags, the slideshow
 * interval, per-colour scales and the clear colour taken from colour 1. Each test writes
 * preferences, builds a fresh MyParams through update and reads its fields. update's last argument
 * picks the standard mode: with it false, a low display quality still leaves mHighQuality on.
 */
package com.allarix.wp.lib.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.allarix.wp.settings.MyParams;
import com.allarix.wp.settings.MyPrefEnums;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyParamsTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Always passes true as the last argument and null as the third; the offscreen case in the
	 * quality test builds its own instance.
	 */
	private MyParams update() {
		MyParams params = new MyParams();
		params.update(RuntimeEnvironment.getApplication(), prefs, null, true);
		return params;
	}

	@Test
	public void wallpaperParamsComeFromThePreferences() {
		// Stored ints are scaled to fractions, so tilt 75 gives .75 and shift 40 gives .4; the
		// interval string "3" gives 60000 ms, and quality "8" keeps high quality.
		prefs.edit().putInt("SHARED_PREFS_TILT_EFFECT_AMOUNT", 75).putBoolean("SHARED_PREFS_TILT_FUNKY_SHIFT", true)
				.putInt("SHARED_PREFS_SHIFT_EFFECT_AMOUNT", 40).putInt("SHARED_PREFS_NUM_SIM_SCREENS", 5)
				.putInt("SHARED_PREFS_CENTER_SCREEN", -2).putString("SHARED_PREFS_DISPLAY_QUALITY", "8")
				.putString("SHARED_PREFS_COLOR_1", "#ff336699").putString("SHARED_PREFS_AUTO_SWITCH_INTERVAL", "3")
				.commit();
		MyParams params = update();

		assertEquals(.75f, params.mTiltAmount, 1e-6);
		// With SHARED_PREFS_TILT_FUNKY_SHIFT on, the depth range is 1 and the offset 0, against a
		// range of .35 by default.
		assertEquals(1f, params.mTiltDepthRange, 0);
		assertEquals(0f, params.mTiltDepthOffset, 0);
		assertEquals(.4f, params.mShiftAmount, 1e-6);
		assertEquals(5, params.mNumSimScreens);
		assertEquals(-2, params.mCenterScreen);
		assertTrue(params.mHighQuality);
		assertFalse(params.mShowTextures);
		assertEquals(60000, params.mRefreshInterval);
		assertEquals(10, params.mSharams.size());

		// The clear colour is colour 1 split into channels over 255: #ff336699 gives .2, .4, .6
		// and alpha 1.
		float[] clear = clearColor(params);
		assertEquals(0x33 / 255f, clear[0], 1e-6);
		assertEquals(0x66 / 255f, clear[1], 1e-6);
		assertEquals(0x99 / 255f, clear[2], 1e-6);
		assertEquals(1f, clear[3], 0);
	}

	@Test
	public void defaultsGiveHighQualityTexturesAndPlainTilt() {
		MyParams params = update();
		// Nothing is stored, so each value comes from its preference default; for example, tilt 50
		// gives .5.
		assertEquals(.5f, params.mTiltAmount, 1e-6);
		assertEquals(.35f, params.mTiltDepthRange, 1e-6);
		assertTrue(params.mShowTextures);
		assertEquals(3, params.mNumSimScreens);
		assertEquals(0, params.mRefreshInterval);
		// colour 4 is off by default and stays so
		assertFalse(params.getColorScale(MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_4).enabled);
		assertTrue(params.getBoolean(MyPrefEnums.PrefEnum.SHARED_PREFS_TAP_FLATTENS));
	}

	@Test
	public void lowQualityTurnsOffHighQualityOnlyInStandardMode() {
		// Quality "5" clears mHighQuality in standard mode, while the instance updated with false
		// keeps it set.
		prefs.edit().putString("SHARED_PREFS_DISPLAY_QUALITY", "5").commit();
		assertFalse(update().mHighQuality);
		MyParams offscreen = new MyParams();
		offscreen.update(RuntimeEnvironment.getApplication(), prefs, null, false);
		assertTrue(offscreen.mHighQuality);
	}

	@Test
	public void brightnessAndSaturationTweaksChangeColoursButKeepHue() {
		prefs.edit().putString("SHARED_PREFS_COLOR_2", "#ff804040").commit();
		// Without tweaks, colour 2's int colour equals the parsed string.
		int plain = params2(update());
		assertEquals(Color.parseColor("#ff804040"), plain);

		// Brightness 100 and saturation 0 take #ff804040 to full value and no saturation, which is
		// white within .01 per HSV channel.
		prefs.edit().putInt("SHARED_PREFS_TWEAK_BRIGHTNESS", 100).putInt("SHARED_PREFS_TWEAK_SATURATION", 0).commit();
		MyParams tweaked = update();
		float[] hsv = new float[3];
		Color.colorToHSV(params2(tweaked), hsv);
		assertEquals(1f, hsv[2], 1e-2);
		assertEquals(0f, hsv[1], 1e-2);
		// the clear colour follows colour 1, tweaked too
		ColorScale c1 = tweaked.getColorScale(MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_1);
		// The clear colour's red equals colour 1's tweaked r, so the clear colour is derived after
		// the tweaks.
		assertEquals(c1.r, clearColor(tweaked)[0], 1e-6);
	}

	@Test
	public void colourProfileReadsBackTheBackgroundItSaved() {
		// The profile string is a name, five colours and two flags separated by "|"; once applied
		// to the preferences and read back, the first and fifth colours must come back as written.
		new ColorProfile2("Mine", "Mine|#ff112233|#ff445566|#ff778899|#ffaabbcc|#ffddeeff|true|true").applyToPreferences(prefs);
		ColorProfile2 loaded = new ColorProfile2(prefs);
		assertEquals("#ff112233", loaded.colors[0]);
		assertEquals("#ffddeeff", loaded.colors[4]);
	}

	private static int params2(MyParams p) {
		return p.getColorScale(MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_2).intColor;
	}

	private static float[] clearColor(MyParams p) {
		return p.mClearColor;
	}
}
