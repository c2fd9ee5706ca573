/*
 * Fills a local theme list with the helper's built-in themes whenever the stored theme version is
 * below the helper's current one. The constructor runs this import at once. Themes named with the
 * THEME_ prefix are ignored. Negative-version themes are deleted by file name. Any other theme
 * that is absent is rendered into the private scratch preferences, encoded and stored through
 * setValue.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.allarix.wp.lib.gl.ShareManager;

public class DefaultThemeList extends ThemeList {
	private static final String KEY_THEME_VERSION = "KEY_THEME_VERSION";

	private ThemeHelper mSh;

	public DefaultThemeList(Context c, ThemeListener listener, ThemeHelper sh) {
		super(c, listener);
		mSh = sh;
		addDefaultProfiles();
	}
	
	@Override
	protected String getListCacheName() {
		return "DefaultThemeList2";
	}
	
	@Override
	protected boolean isDefaultList() {
		return true;
	}

	private void addDefaultProfiles() {
		long prevVer = getLongMeta(KEY_THEME_VERSION);
		if (prevVer < mSh.getThemeVersion()) {
			SharedPreferences previewPrefs = mSh.c.getSharedPreferences("scratch", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = previewPrefs.edit();
			try {
				IDefaultTheme[] defaultThemes = mSh.getDefaultThemes();
				int count = defaultThemes.length;
				int i = 0;
				for (IDefaultTheme dtheme : defaultThemes) {
					if (!dtheme.getName().startsWith("THEME_")) {
						String fid = dtheme.getFileName();
						if(dtheme.getVersion() < 0) {
							deleteTheme(fid);
						}
						else {
							// Upload theme if not already in set
							if(!contains(fid)) {
								// Clearing and committing first leaves the scratch file holding
								// only this theme's values, so keys from an earlier preset do not
								// end up in this encoding.
								editor.clear();
								editor.commit();
								mSh.applyFromPreset(editor, dtheme);
								editor.commit();
								setTipText("Adding " + ++i + " / " + count);
								uploadTheme(dtheme.getFileName(), dtheme.getDisplayName(), previewPrefs, true);
							}
						}
					}
				}
				setTipText("Default themes added");
			}
			catch (Exception e) {
				Log.e("TEST", "MSG " + e.getMessage(), e);
				e.printStackTrace();
			}
			// Runs after the loop ends, whether it finished or the catch above handled an
			// exception, so a partial import still records the new version.
			putLongMeta(KEY_THEME_VERSION, mSh.getThemeVersion());
		}
	}

	private void uploadTheme(String remoteID, String name, SharedPreferences previewPrefs, boolean isDefaultTheme) {
		if (remoteID != null) {
			// The file name serves as both the first and the third argument here, with no mapping
			// to another ID.
			Theme theme = JokoApplication.getThemeLibrary().createTheme(remoteID, name, remoteID);
			theme.isDefault = isDefaultTheme;
			theme.encode = ShareManager.getEncodeFromPrefs(mSh, previewPrefs);
			shareDefaultTheme(theme);
		}
	}

	private void shareDefaultTheme(Theme t) {
		setValue(t);
	}
}
