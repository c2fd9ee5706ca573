/*
 * Reports true for pro users or when the package named by the constant is installed.
 */
package com.allarix.wp.settings;

import android.content.Context;

import com.allarix.wp.lib.gl.Util;

public class UtilLightGrid {
    public static String PACKAGE_LIGHT_GRID_HOLIDAY_THEMES = "com.allarix.lightgrid.icons";

    public static boolean isIconPackageInstalled(Context context) {
        return (Util.isPro(context)
                || Util.isPackageInstalled(context, PACKAGE_LIGHT_GRID_HOLIDAY_THEMES));
    }
}
