/*
 * Declares the app's preference catalogue, where each PrefEnum constant is one setting with a
 * label, a type code, int, string and boolean defaults, a min to max range and behaviour flags.
 * Library code reads these through the JokoEnum.IJokoPref getters. The constructor fills in the
 * values for each row. The static block then turns off saving with a theme for the motion,
 * scrolling and display settings, and marks the three theme-randomizer toggles.
 * RandomizeActivity.getPrefEnums hands out values(), so consumers receive the constants in
 * declaration order.
 */
package com.allarix.wp.settings;

import com.allarix.wp.lib.gl.JokoEnum;

public class MyPrefEnums
{

    /**
     * Implements JokoEnum.IJokoPref so library code can read every row through getters. The fields
     * are public and non-final, which is what lets the static block below adjust them after
     * construction.
     */
    public enum PrefEnum implements JokoEnum.IJokoPref
    {
        /**
         * Constructor arguments, in order: label, type code, defInt, defString, defBool, min, max,
         * pro, triggerRefresh, randomizable, disableable, checkedByDefault. For example, this row
         * is labelled "Themes" with type 3 and defInt 999. It has an empty defString, defBool
         * false and a range of 0 to 100. It is not pro, triggers a refresh, is randomizable, is
         * not disableable and is checked by default.
         */
        SHARED_PREFS_RANDOM_THEME("Themes",             3,      999,			"", false, 0, 		100,	false,  true,  true,  false, 	true),
        SHARED_PREFS_RANDOM_THEME_KEEP_COLORS("Don't change colors",        3,      999,			"", false, 0, 		100,	false,  true,  true,  false, 	false),
        SHARED_PREFS_TEXTURES("Textures",3,      999,			"", false, 0, 		100,	false,  true,  true,  false, 	true),
        /**
         * The default shape list is a sequence of records, each ending in a semicolon. Each record
         * is a run of key=value pairs (type, x, y, scale, sx, sy, color, ang, shadowlength,
         * shadowstrength) with float values, each pair ending in a comma. Unlike the colour rows,
         * this row is neither randomizable nor disableable.
         */
        SHARED_PREFS_SHAPE_LIST("Shapes",                  4,      999,			"type=1.0,x=0.5,y=0.61,scale=0.15,sx=0.27,sy=0.27,color=0.80935365,ang=0.125,shadowlength=0.24,shadowstrength=0.5,;type=1.0,x=0.5,y=0.61,scale=0.15,sx=0.27,sy=0.27,color=0.89399016,ang=0.25,shadowlength=0.27,shadowstrength=0.5,;type=1.0,x=0.5,y=0.61,scale=0.15,sx=0.27,sy=0.27,color=0.49341178,ang=0.19166666,shadowlength=0.26,shadowstrength=0.5,;type=1.0,x=0.5,y=0.61,scale=0.15,sx=0.27,sy=0.27,color=0.7181677,ang=0.31388888,shadowlength=0.32,shadowstrength=0.5,;type=0.0,x=0.5,y=0.61,scale=0.29,sx=0.29,sy=0.29,color=0.0,ang=0.31944445,shadowlength=0.25,shadowstrength=0.5,;type=0.0,x=0.31,y=0.31,scale=0.15,sx=0.23,sy=0.21,color=0.5575187,ang=0.0,shadowlength=0.19,shadowstrength=0.5,;type=1.0,x=0.43,y=0.27,scale=0.15,sx=0.2,sy=0.2,color=0.6861872,ang=0.125,shadowlength=0.28,shadowstrength=0.25,;type=1.0,x=0.66,y=0.27,scale=0.15,sx=0.23,sy=0.23,color=0.4356457,ang=0.125,shadowlength=0.24,shadowstrength=0.25,;type=1.0,x=0.57,y=0.27,scale=0.15,sx=0.19,sy=0.19,color=0.8901603,ang=0.16666667,shadowlength=0.29,shadowstrength=0.25,;type=1.0,x=0.5,y=0.16,scale=0.15,sx=1.0,sy=0.31,color=0.82,ang=0.0,shadowlength=0.24,shadowstrength=0.5,;", false, 0, 		100, 	false,  true,  false, false, 	false),
        /**
         * Colour defaults are strings. Among the colour rows only Color 1 has disableable false,
         * so Colors 2 to 7 can be disabled. Only Colors 1 to 3 are checked by default.
         */
        SHARED_PREFS_COLOR_1("Color 1",         2,      999,			"#fff2dbb7", false, 0, 		100,	false,   true,  true,  false, 														true),
        SHARED_PREFS_COLOR_2("Color 2",         2,      999,			"#ff5d9c8b", false, 0, 		100,	false,   true,  true,  true, 														true),
        SHARED_PREFS_COLOR_3("Color 3",         2,      999,			"#ff004160", false, 0, 		100,	false,   true,  true,  true, true),
        SHARED_PREFS_COLOR_4("Color 4",         2,      999,			"-#ff420f2a", false, 0, 		100,	false,   true,  true,  true, 														false),
        SHARED_PREFS_COLOR_5("Color 5",         2,      999,			"-#ff00abe4", false, 0, 		100,	false,   true,  true,  true, 														false),
        SHARED_PREFS_COLOR_6("Color 6",         2,      999,			"-#ffbf575c", false, 0, 		100,	false,   true,  true,  true, 														false),
        SHARED_PREFS_COLOR_7("Color 7",         2,      999,			"-#ffdae081", false, 0, 		100,	false,   true,  true,  true, 														false),
        SHARED_PREFS_TILT_EFFECT_AMOUNT("Tilt Effect Amount",         0,      50,				"", false, 0, 		100,	false,  true,   false, false, 														false),
        SHARED_PREFS_TILT_PIN_SCREEN("Pin Tilt to Screen",         3,      100,				"", true, 0, 		100,	false,  true,   false, false, 														true),
        SHARED_PREFS_TILT_FUNKY_SHIFT("Funky Tilt Shift",         3,      100,				"", false, 0, 		100,	false,  true,   false, false,												true),
        SHARED_PREFS_TAP_FLATTENS("Flatten on touch",			3,		100,			"", true, 0, 		100,	false,  true,   false, false,												true),
        SHARED_PREFS_SHIFT_EFFECT_AMOUNT("Shift Effect Amount",         0,      20,				"", false, 0, 		100,		false,  true,   false, false,														false),
        /**
         * Worked range: this row defaults to 3 through defInt and is bounded 1 to 9, whereas most
         * rows use 0 to 100.
         */
        SHARED_PREFS_NUM_SIM_SCREENS("# Simulated Screens",         0,      3,				"", false, 1, 		9,		false,  true,   false, false,														false),
        /**
         * The centre-screen choice runs from -4 to 4 with a default of 0, so min is not always
         * zero and readers of the range must allow negative values.
         */
        SHARED_PREFS_CENTER_SCREEN("Choose Center Screen",         0,      0,				"", false, -4, 		4,		false,  true,  false, false,														false),
        SHARED_PREFS_HOMESCREEN_SCROLLING("Homescreen Scrolling",         0,      20,				"", true, 0, 		100,		false,  true,  false, false,														false),
        SHARED_PREFS_SIMULATED_SCROLLING_2("Simulated Scrolling",         0,      20,				"", false, 0, 		100,		false,  true,  false, false,														false),
        SHARED_PREFS_DISPLAY_QUALITY("Display Quality",         1,      999,				"10", false, 0, 		100,		false,  true,  false, false,														false),
        SHARED_PREFS_AUTO_SWITCH_INTERVAL("Auto Switch Interval",         1,      999,				"0", false, 0, 		100,		false,  true,  false, false,														false),
        SHARED_PREFS_TWEAK_BRIGHTNESS("Tweak Brightness",         0,      50,				"", false, 0, 		100,		false,  true,  false, false,														true),
        SHARED_PREFS_TWEAK_SATURATION("Tweak Saturation",         0,      50,				"", false, 0, 		100,		false,  true,  false, false,														true);

        /**
         * Holds the human-readable label passed first to the constructor. It is distinct from
         * Enum.name(), which returns the constant's identifier.
         */
        public String name = null;
        public int type = 0;
        public int defInt = 0;
        public String defString = "";
        public boolean defBool = false;
        public int min = 0;
        public int max = 100;
        /**
         * These flags are copied from the last five constructor arguments. Being public and
         * non-final on singleton constants, any change to them is visible process-wide.
         */
        public boolean pro;
        public boolean triggerRefresh;
        public boolean randomizable;
        public boolean disableable;
        public boolean checkedByDefault;
        /**
         * Starts true for every constant, because field initializers run before each constructor
         * body. The static block turns it off for thirteen settings. That leaves the three theme
         * toggles, the shape list and the seven colours as the values stored with a theme.
         */
        public boolean saveWithTheme = true;
        /**
         * These three markers start false, and the static block switches each one on for exactly
         * one constant. Consumers can therefore find the randomizer toggles without comparing
         * names.
         */
        public boolean isThemeRandomize = false;
        public boolean isThemeKeepColors = false;
        public boolean isThemeRandomTextures = false;

        static {
            // Runs after all enum constants have been constructed, because Java initializes enum
            // constants before any later static initializer. The constructor has no parameters for
            // these fields, so this is the only place they are adjusted.
            SHARED_PREFS_TAP_FLATTENS.saveWithTheme = false;
            SHARED_PREFS_TILT_EFFECT_AMOUNT.saveWithTheme = false;
            SHARED_PREFS_TILT_FUNKY_SHIFT.saveWithTheme = false;
            SHARED_PREFS_SHIFT_EFFECT_AMOUNT.saveWithTheme = false;

            SHARED_PREFS_AUTO_SWITCH_INTERVAL.saveWithTheme = false;
            SHARED_PREFS_SIMULATED_SCROLLING_2.saveWithTheme = false;
            SHARED_PREFS_TILT_PIN_SCREEN.saveWithTheme = false;
            SHARED_PREFS_HOMESCREEN_SCROLLING.saveWithTheme = false;
            SHARED_PREFS_NUM_SIM_SCREENS.saveWithTheme = false;
            SHARED_PREFS_CENTER_SCREEN.saveWithTheme = false;


            SHARED_PREFS_DISPLAY_QUALITY.saveWithTheme = false;
            SHARED_PREFS_TWEAK_BRIGHTNESS.saveWithTheme = false;
            SHARED_PREFS_TWEAK_SATURATION.saveWithTheme = false;

            SHARED_PREFS_RANDOM_THEME.isThemeRandomize = true;
            SHARED_PREFS_RANDOM_THEME_KEEP_COLORS.isThemeKeepColors = true;
            SHARED_PREFS_TEXTURES.isThemeRandomTextures = true;
        }

        /**
         * Copies the twelve values verbatim; nothing here checks a default against min and max.
         */
        PrefEnum(String name, int type, int defInt, String defString, boolean defBool, int min, int max, boolean is_pro, boolean triggerRefresh, boolean randomize, boolean disableable, boolean checkedByDefault)
        {
            this.name=name;
            this.type=type;
            this.defInt = defInt;
            this.defString = defString;
            this.defBool = defBool;
            this.min = min;
            this.max = max;
            this.pro = is_pro;
            this.triggerRefresh = triggerRefresh;
            this.randomizable = randomize;
            this.disableable = disableable;
            this.checkedByDefault = checkedByDefault;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        /**
         * Returns the constant identifier, such as "SHARED_PREFS_COLOR_1", while getDisplayName
         * returns the label, such as "Color 1".
         */
        @Override
        public String getName() {
            return name();
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public int getDefInt() {
            return defInt;
        }

        @Override
        public String getDefString() {
            return defString;
        }

        @Override
        public boolean getDefBool() {
            return defBool;
        }

        @Override
        public int getMin()
        {
            return min;
        }

        @Override
        public int getMax()
        {
            return max;
        }

        @Override
        public boolean getPro() {
            return pro;
        }

        @Override
        public boolean getRandomizable() {
            return randomizable;
        }

        @Override
        public boolean getDisableable() {
            return disableable;
        }

        @Override
        public boolean isCheckedByDefault() {
            return checkedByDefault;
        }

        public boolean getTriggerRefresh() {
            return triggerRefresh;
        }

        /**
         * Reflects the static block's overrides, not a constructor argument.
         */
        @Override
        public boolean getSaveWithTheme() {
            return saveWithTheme;
        }

        @Override
        public boolean isThemeRandomize() {
            return isThemeRandomize;
        }

        @Override
        public boolean isThemeKeepColors() {
            return isThemeKeepColors;
        }

        @Override
        public boolean isThemeRandomTextures() {
            return isThemeRandomTextures;
        }

    }
}
