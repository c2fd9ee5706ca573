package com.allarix.wp.settings;

import android.content.SharedPreferences;

/**
 * A built-in theme: its key, file name, version, label, whether it is pro only, and its preset.
 */
public interface IDefaultTheme {
    String getName();

    String getFileName();

    int getVersion();

    String getDisplayName();

    boolean isPro();

    /**
     * Puts the theme's settings into the given editor.
     */
    void applyFromPreset(SharedPreferences.Editor editor);
}
