/*
 * Supplies SettingsActivity as the intent class the base widget provider asks for.
 */
package com.allarix.wp.settings;

import com.allarix.wp.lib.gl.BaseWidgetProvider;

public class SettingsWidgetProvider extends BaseWidgetProvider
{

    @Override
    public Class<?> getIntentClass() {
        return SettingsActivity.class;
    }
}
