/*
 * Gives theme code one place for a context, preference descriptors, built-in preset themes and a
 * theme version. It answers lookups by file name or preference name against those arrays.
 * handlePref and handleExtraEncodeStuff are hooks that return the value unchanged or null here, so
 * subclasses such as ThemeHelperMinima can change them.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.allarix.wp.lib.gl.JokoEnum;

import java.util.ArrayList;

public class ThemeHelper
{
    private IDefaultTheme[] defaultThemes;
    private JokoEnum.IJokoPref[] prefs;
    public Context c;
    int themeVersion;

    public ThemeHelper(Context context, JokoEnum.IJokoPref[] prefs, IDefaultTheme[] defaultThemes, int themeVersion)
    {
        this.c = context;
        this.prefs = prefs;
        this.defaultThemes = defaultThemes;
        this.themeVersion = themeVersion;
    }

    /**
     * A file counts as default when any preset's file name equals it exactly.
     */
    public boolean isDefaultTheme(String file)
    {
        for (IDefaultTheme dp : defaultThemes)
        {
            if (dp.getFileName().equals(file))
                return true;
        }
        return false;
    }

    public int getThemeVersion() { return themeVersion; }

    public boolean isDefaultTheme(Theme theme)
    {
        return isDefaultTheme(theme.file);
    }

    /**
     * Returns the pro flag of the first preset whose file name matches. A file with no matching
     * preset is reported as not pro.
     */
    public boolean isProTheme(String file)
    {
        for (IDefaultTheme dp : defaultThemes)
        {
            if (dp.getFileName().equals(file))
                return dp.isPro();
        }
        return false;
    }

    public void applyFromPreset(SharedPreferences.Editor editor, IDefaultTheme dp)
    {
        dp.applyFromPreset(editor);
    }

    public IDefaultTheme[] getDefaultThemes()
    {
        return defaultThemes;
    }

    public JokoEnum.IJokoPref[] getPrefs()
    {
        return prefs;
    }

    /**
     * Linear scan by exact name; an unknown key yields null, so callers must check.
     */
    public JokoEnum.IJokoPref getPref(String key) {
        for (JokoEnum.IJokoPref pref : prefs) {
            if (pref.getName().equals(key)) {
                return pref;
            }
        }
        return null;
    }

    /**
     * Returns the value untouched whatever the mode; overriding classes decide when to transform
     * it.
     */
    public String handlePref(JokoEnum.IJokoPref prefs, String value, boolean mode)
    {
        return value;
    }

    public ArrayList<String[]> handleExtraEncodeStuff(SharedPreferences sp)
    {
        return null;
    }
}
