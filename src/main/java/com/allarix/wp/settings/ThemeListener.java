package com.allarix.wp.settings;

import java.util.ArrayList;

/**
 * Told when the theme lists change or an operation on them fails.
 */
public interface ThemeListener extends TipTexter {
    void onThemeUpdate(ArrayList<Theme> themes);

    /**
     * Failures arrive here as text, not as exceptions.
     */
    void onThemeError(String msg);
}
