package com.allarix.wp.lib.gl;

/**
 * Holds the preference description that the settings, themes and randomizer work from.
 */
public class JokoEnum {

	/**
	 * One preference: getName() is the storage key, getType() how it is stored (0 int, 1 int kept
	 * as a string, 2 colour string, 3 boolean, 4 shape list, 5 image path).
	 */
	public interface IJokoPref {
		String getDisplayName();
		String getName();
		int getType();
		/**
		 * Only the default matching getType() is read: getInt uses getDefInt, getBool getDefBool,
		 * getString and getIntFromString getDefString.
		 */
		int getDefInt();
		String getDefString();
		boolean getDefBool();
		int getMin();
		int getMax();
		boolean getPro();
		boolean getRandomizable();
		boolean getDisableable();
		boolean isCheckedByDefault();
		boolean getSaveWithTheme();
		boolean isThemeRandomize();
		boolean isThemeKeepColors();
		boolean isThemeRandomTextures();
	}
}
