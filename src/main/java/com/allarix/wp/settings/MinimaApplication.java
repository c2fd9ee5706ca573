/*
 * Application that supplies ThemeManager's static helper for this context as its theme helper.
 */
package com.allarix.wp.settings;

public class MinimaApplication extends JokoApplication {
    @Override
    protected ThemeHelper getThemeHelper() {
        return ThemeManager.getStaticHelper(this);
    }
}
