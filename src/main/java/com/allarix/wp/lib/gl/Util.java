/*
 * Static helpers for random numbers, interpolation, preference reads, resources, package checks
 * and a pro upsell dialog. The class also holds process-wide static state that any caller may
 * change: one Random, the coverage anti-aliasing flag and the recent theme title.
 */
package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.Matrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

/**
 * Static helpers shared by the wallpaper, its settings and its themes.
 */
public class Util {

	/**
	 * One generator shared by every caller.
	 */
	private static final Random rand = new Random();

	private static boolean coverageAA = false;

	private static String recentThemeTitle = null;

	public static float getRand(float max) {
		return rand.nextFloat() * max;
	}

	public static float clamp(float v, float min, float max) {
		// For example clamp(5, 0, 1) gives 1; if min is above max the result is min.
		return Math.max(min, Math.min(max, v));
	}

	public static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	/**
	 * t = .5 leaves v as it is; below .5 moves it towards 0, above towards 1.
	 */
	public static float lerpSpecial(float v, float t) {
		// Example with v = .4: t = .25 gives lerp(0, .4, .5) = .2, and t = .75 gives lerp(.4, 1,
		// .5) = .7.
		if (t < .5f)
			return lerp(0, v, t * 2);
		return lerp(v, 1, (t - .5f) * 2);
	}

	public static void rotateM(float[] m, int offset, float angleDeg, float x, float y, float z) {
		Matrix.rotateM(m, offset, angleDeg, x, y, z);
	}

	public static int getInt(SharedPreferences prefs, JokoEnum.IJokoPref pref) {
		return prefs.getInt(pref.getName(), pref.getDefInt());
	}

	public static boolean getBool(SharedPreferences prefs, JokoEnum.IJokoPref pref) {
		return prefs.getBoolean(pref.getName(), pref.getDefBool());
	}

	public static String getString(SharedPreferences prefs, JokoEnum.IJokoPref pref) {
		return prefs.getString(pref.getName(), pref.getDefString());
	}

	/**
	 * Type 1 prefs keep an integer as a string.
	 */
	public static int getIntFromString(SharedPreferences prefs, JokoEnum.IJokoPref pref) {
		return getIntFromString(prefs, pref.getName(), pref.getDefString());
	}

	public static int getIntFromString(SharedPreferences prefs, String key, String def) {
		// Integer.parseInt throws NumberFormatException when the stored string is not a number or
		// when both it and the default are null.
		return Integer.parseInt(prefs.getString(key, def));
	}

	public static String readTextFileFromRawResource(Context context, int resId) {
		StringBuilder body = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(resId)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, the last one included, ends with a newline; an IOException returns
				// null rather than partial text.
				body.append(line).append('\n');
			}
		} catch (IOException e) {
			return null;
		}
		return body.toString();
	}

	public static boolean getCoverageAA() {
		return coverageAA;
	}

	/**
	 * Static, so the value is shared by every caller in the process.
	 */
	public static void setCoverageAA(boolean coverage) {
		coverageAA = coverage;
	}

	public static void setRecentThemeTitle(String title) {
		recentThemeTitle = title;
	}

	public static void clearRecentThemeTitle() {
		recentThemeTitle = null;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// -1 tells a failed lookup apart from a real version code.
			return -1;
		}
	}

	/**
	 * The folder under external storage that screenshots and the thumbnail cache go to.
	 */
	public static String getStorageDir(Context context) {
		return context.getString(R.string.PicDir);
	}

	public static boolean isPackageInstalled(Context context, String pkg) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Floating windows are chosen by the FloatActivity flag.
	 */
	public static void floatWindow(Activity activity) {
		if (activity.getResources().getBoolean(R.bool.FloatActivity))
			activity.setTheme(R.style.AppThemeFloat);
	}

	public static boolean isWallpaperSet(Context context) {
		WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
		// getWallpaperInfo is null for a static wallpaper, so the result is false then.
		return info != null && info.getPackageName().equals(context.getPackageName());
	}

	/**
	 * The pro build is the one whose package ProPackageName names.
	 */
	public static boolean isPro(Context context) {
		return context.getPackageName().equals(context.getString(R.string.ProPackageName));
	}

	public static void showPro(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.titlePro)
				.setMessage(R.string.ShowProMessage)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the store page of the pro package; cancel just closes the dialog.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
								+ activity.getString(R.string.ProPackageName))));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * The tree gives no rule for refusing a screen, so every activity may run.
	 */
	public static boolean isActivityOK(Activity activity) {
		return true;
	}
}
