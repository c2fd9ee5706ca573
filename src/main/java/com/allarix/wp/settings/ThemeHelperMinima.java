/*
 * Narrows the base helper's preference hook for one preference. Only when mode is true, the value
 * is non-null and the preference is SHARED_PREFS_SHAPE_LIST is the value replaced by
 * Sharam.randomize of it. Every other call returns the value unchanged.
 */
package com.allarix.wp.settings;

import android.content.Context;

import com.allarix.wp.gl.Sharam;
import com.allarix.wp.lib.gl.JokoEnum;

class ThemeHelperMinima extends ThemeHelper
{
    public ThemeHelperMinima(Context context, JokoEnum.IJokoPref[] prefs, IDefaultTheme[] defaultThemes, int themeVersion)
    {
        super(context, prefs, defaultThemes,themeVersion);
    }

    public String handlePref(JokoEnum.IJokoPref prefs, String value, boolean mode)
    {
        String retVal = value;
        // The instanceof check guards the cast below, since prefs can be any IJokoPref
        // implementation.
        if (value != null && prefs instanceof MyPrefEnums.PrefEnum && mode == true) {
            MyPrefEnums.PrefEnum pref = (MyPrefEnums.PrefEnum) prefs;
            if (pref == MyPrefEnums.PrefEnum.SHARED_PREFS_SHAPE_LIST)
                retVal = Sharam.randomize(value, this.c);
        }
        return retVal;
    };


}
