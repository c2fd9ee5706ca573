package com.allarix.wp.lib.gl;

import com.allarix.wp.settings.ThemeHelper;

/**
 * Picks and applies a random theme for the randomizer, through the app's theme helper.
 */
public abstract class RandomThemeRunnable {
	/**
	 * Subclasses pick and apply the theme; the two flags are passed through as given.
	 */
	public abstract void randomizeTheme(boolean keepColors, boolean randomTextures);

	/**
	 * Subclasses return the helper the theme is applied through.
	 */
	public abstract ThemeHelper getThemeHelper();
}
