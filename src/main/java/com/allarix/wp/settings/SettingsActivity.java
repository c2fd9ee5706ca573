/*
 * Adapts the library settings screen to this app. It wires the editor entry to EditActivity and
 * keeps each list preference's summary showing its chosen entry. It also supplies the proxy,
 * pro-key and activity classes the base class asks for. On the first run with a given marker key,
 * it turns off the editor and randomize launcher icons once.
 */
package com.allarix.wp.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.allarix.wp.lib.gl.ISettingsActivity;
import com.allarix.wp.lib.gl.Util;

public class SettingsActivity extends ISettingsActivity {

    /**
     * This name is the one-time marker; a different name would make the icon disable run again on
     * existing installs.
     */
    private final String PREFS_ONE_TIME_ICON_DISABLE = "PREFS_ONE_TIME_ICON_DISABLE8";

    @Override
    protected void onCreate(Bundle icicle) {
        Util.floatWindow(this);
        super.onCreate(icicle);
        // the base class finishes when the preferences failed to load; there is no screen then
        if (isFinishing()) {
            return;
        }

        Preference pref = getPreferenceScreen().findPreference(
                "SHARED_PREFS_EDITOR");
        // Returning false leaves the click unhandled, so the preference's default handling still
        // runs after EditActivity starts.
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, EditActivity.class));
                    return false;
                }

            });
        }

        initSummaries(getPreferenceScreen());
        handleOneTimeIconDisable();
    }

    private void handleOneTimeIconDisable() {
        // The marker is committed before any icon work, so the disable runs at most once even if a
        // later step throws. Both proxy preferences are set false, and their components are
        // switched off to match.
        if (!mSettingsPrefs.getBoolean(PREFS_ONE_TIME_ICON_DISABLE, false)) {
            mSettingsPrefs.edit().putBoolean(PREFS_ONE_TIME_ICON_DISABLE, true).commit();
            SharedPreferences.Editor sped = mPrefs.edit();
            sped.putBoolean("ICON_PROXY_EDITOR", false);
            sped.putBoolean("ICON_PROXY_RANDOMIZE", false);
            handleComponentToggle(this, "ICON_PROXY_EDITOR", false, false);
            handleComponentToggle(this, "ICON_PROXY_RANDOMIZE", false, false);
            sped.commit();
        }
    }

    @Override
    protected Class<?> getIconProxyClass(String key) {
        Class<?> prefClass = null;
        // Any key other than these three yields null.
        if (key.equals("ICON_PROXY_SETTINGS")) {
            prefClass = SettingsProxy.class;
        } else if (key.equals("ICON_PROXY_EDITOR")) {
            prefClass = EditProxy.class;
        } else if (key.equals("ICON_PROXY_RANDOMIZE")) {
            prefClass = RandomizeProxy.class;
        }
        return prefClass;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // findPreference returns null for keys not on this screen, and setSummary ignores null, so
        // such changes skip the summary update.
        Preference pref = findPreference(key);
        setSummary(pref);

        handleComponentToggle(this, key, sharedPreferences);
    }

    /**
     * Walks nested groups depth-first, so every ListPreference at any depth shows its current
     * entry when the screen opens.
     */
    private void initSummaries(PreferenceGroup pg) {
        if (pg != null) {
            if (pg instanceof PreferenceScreen) {
                setSummary(pg);
            }
            for (int i = 0; i < pg.getPreferenceCount(); i++) {
                Preference p = pg.getPreference(i);
                if (p instanceof PreferenceGroup) {
                    initSummaries((PreferenceGroup) p);
                } else {
                    setSummary(p);
                }
            }
        }
    }

    private void setSummary(Preference pref) {
        // Only list preferences get a summary: getEntry supplies the label of the currently
        // selected value.
        if (pref != null && pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    protected String[] getProPrefKeys() {
        return new String[] {"SHARED_PREFS_BUY"};
    }

    @Override
    protected Class<?> getRandomizeActivityClass()
    {
        return RandomizeActivity.class;
    }

    @Override
    protected Class<?> getThemeManagerClass()
    {
        return ThemeManager.class;
    }

    @Override
    protected Class<?> getScreenShotActivity() {
        return ScreenShotActivity.class;
    }
}
