/*
 * Concrete import screen that applies the data through ThemeManager's static helper, passing null
 * as the third argument.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class ImportAct extends ImportActivityBase {
    @Override
    protected SharedPreferences applyImportTheme(Context context, String data) {
        ThemeHelper helper = ThemeManager.getStaticHelper(context);
        return ThemeManagerBase.applyImportTheme(helper, data, null);
    }
}
