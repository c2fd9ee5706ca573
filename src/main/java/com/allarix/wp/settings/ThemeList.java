/*
 * Keeps a list of themes stored as strings in a private SharedPreferences file named from a fixed
 * prefix plus the subclass's cache name, with a second "META_" file for small string and long
 * values. Themes are parsed on demand through the shared theme library and kept in a concurrent
 * map, which both reads (getList, contains) and writes (storeTheme) go through. Writes are batched
 * on an Editor, and setValue commits them and then calls the listener's onThemeUpdate with null.
 * getListCacheName is called from this constructor, so subclasses must not rely on their own
 * fields to answer it.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.allarix.wp.lib.gl.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ThemeList {
    protected static final String TAG = ThemeList.class.getSimpleName();
    /**
     * Prefix for both preference file names; changing it makes every list read from different, new
     * files.
     */
    private static final String THEME_LIST_CACHE = "THEME_LIST_5_";

    private Context mContext;
    ThemeListener listener = null;

    SharedPreferences mPrefs;
    private SharedPreferences mPrefsMeta;

    /**
     * Parsed themes keyed by theme key; concurrent because ThemeListOnline fills it from its
     * executor thread while other threads read it.
     */
    Map<String, Theme> mThemeCache = new ConcurrentHashMap<String, Theme>();

    protected abstract String getListCacheName();

    public ThemeList(Context c, ThemeListener listener) {
        mContext = c;
        this.listener = listener;

        mPrefs = c.getSharedPreferences(THEME_LIST_CACHE + getListCacheName(), Context.MODE_PRIVATE);
        mPrefsMeta = c.getSharedPreferences(THEME_LIST_CACHE + "META_" + getListCacheName(), Context.MODE_PRIVATE);
    }

    public void start() {
        broadcastThemeUpdate();
    }

    public void shutdown() {
    }

    protected void putStringMeta(String key, String value) {
        // commit writes synchronously, so the caller blocks until the value is saved.
        mPrefsMeta.edit().putString(key, value).commit();
    }

    protected String getStringMeta(String key) {
        return mPrefsMeta.getString(key, null);
    }

    protected void putLongMeta(String key, long value) {
        mPrefsMeta.edit().putLong(key, value).commit();
    }

    protected long getLongMeta(String key) {
        // A key that was never stored reads as 0.
        return mPrefsMeta.getLong(key, 0);
    }

    /**
     * The cache is updated at once, but the prefs only when the caller commits the editor, so
     * several themes can share one commit.
     */
    void storeTheme(SharedPreferences.Editor sped, Theme t) {
        String key = t.getKey();
        mThemeCache.put(key, t);
        sped.putString(key, t.toPref());
    }

    protected void setValue(Theme t) {
        SharedPreferences.Editor sped = mPrefs.edit();
        storeTheme(sped, t);
        sped.commit();
        broadcastThemeUpdate();
    }

    protected boolean isDefaultList() {
        return false;
    }

    protected void broadcastThemeUpdate() {
        // The update carries null, so listeners must reload the whole list rather than one theme.
        if(listener != null && listener != null) {
            listener.onThemeUpdate(null);
        }
    }

    public ArrayList<Theme> getList() {
        ArrayList<Theme> result = new ArrayList<Theme>();
        Map<String, ?> all = mPrefs.getAll();

        // Every stored key is parsed; keys that fail to parse or are marked deleted are left out
        // of the result.
        for(String themeId : all.keySet()) {
            Theme theme = getOrExtractTheme(themeId);

            if(theme == null || theme.deleted) {
                //nothing
            } else {
                result.add(theme);
            }
        }
        return result;
    }

    /**
     * Cache first; on a miss the pref string is parsed, and a missing or empty value returns null;
     * a parse failure is logged, returns null and is not cached, so the next call tries again.
     */
    Theme getOrExtractTheme(String themeId) {
        Theme result = mThemeCache.get(themeId);
        if(result == null) {
            String prefVal = mPrefs.getString(themeId, null);
            if(!TextUtils.isEmpty(prefVal)) {
                try {
                    result = JokoApplication.getThemeLibrary().createTheme(prefVal);
                    mThemeCache.put(themeId, result);
                } catch (Exception e) {
                    Logger.e("Theme", "Whoops", e);
                }
            }
        }
        return result;
    }

    public boolean contains(Theme theme) {
        return contains(theme.getKey());
    }

    /**
     * A key counts only if it parses and is not marked deleted.
     */
    public boolean contains(String themeId) {
        Theme t = getOrExtractTheme(themeId);
        return t != null && !t.deleted;
    }

    protected void deleteTheme(String themeId) {
    }

    protected Context getContext() {
        return mContext;
    }

    protected void setTipText(String msg) {
        listener.setTipText(msg);
    }

    protected ThemeLibrary getLib() {


        return JokoApplication.getThemeLibrary();
    }
}
