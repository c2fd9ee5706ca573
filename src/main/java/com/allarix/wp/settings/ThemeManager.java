/*
 * Fills in the theme manager base for this app: a helper built from its pref enums, default themes
 * and the value 28, a renderer made by MyRenderer with 16, fixed backup-directory and community
 * strings, and an import screen opened as ImportAct.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.content.Intent;

import com.allarix.wp.lib.gl.JokoRenderer;
import com.allarix.wp.service.MyRenderer;

public class ThemeManager extends ThemeManagerBase {
    @Override
    protected ThemeHelper getThemeHelperImpl(Context c) {
        return getStaticHelper(c);
    }

    @Override
    protected JokoRenderer getJokoRenderer(Context c, boolean standardRenderer) {
        return MyRenderer.generate(c, standardRenderer, 16);
    }

    @Override
    protected String getBackupDir() {
        return "Minima";
    }

    public static void handleTurkey(Context context) {
        //nothing
    }

    public static ThemeHelper getStaticHelper(Context c) {
        // A new helper is built on every call rather than shared.
        return new ThemeHelperMinima(c, MyPrefEnums.PrefEnum.values(), DefaultTheme.values(), 28);
    }

    protected String getCommunityName() {
        return "Minima";
    }

    protected String getCommunityLink() {
        return "https://community.example/wallpaper";
    }

    protected void requestImportActivity() {
        Intent intent = new Intent(this, ImportAct.class);
        // Started for a result with request code 0.
        startActivityForResult(intent, 0);
    }
}
