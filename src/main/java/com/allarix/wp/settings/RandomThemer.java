/*
 * Adapts the library's random-theme runnable to this app by delegating randomization to
 * ThemeManager, using a helper looked up once at construction.
 */
package com.allarix.wp.settings;

import android.content.Context;

import com.allarix.wp.lib.gl.RandomThemeRunnable;

public class RandomThemer extends RandomThemeRunnable
{
    private ThemeHelper mThemeHelper;

    public RandomThemer(Context c)
    {
        mThemeHelper = ThemeManager.getStaticHelper(c);
    }

    @Override
    public void randomizeTheme(boolean keepColors, boolean randomTextures)
    {
        ThemeManager.randomizeTheme(mThemeHelper, keepColors, randomTextures);
    }

    @Override
    public ThemeHelper getThemeHelper() {
        return mThemeHelper;
    }

}
