/*
 * Imports the helper's built-in themes into a Firebase-backed theme list, translating each theme's
 * file name to a fixed record ID through nameMap. The constructor runs the import once for each
 * increase of the helper's theme version. Themes whose names start with THEME_ are ignored, and
 * negative-version themes are deleted by record ID. Any other theme missing from the list is
 * written into the private scratch preferences, encoded by ShareManager and stored through
 * setValue. The scratch preferences carry each theme from applyFromPreset to getEncodeFromPrefs,
 * so they must be committed before encoding.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.firebase.client.Firebase;
import com.allarix.wp.lib.gl.ShareManager;

import java.util.HashMap;

public class DefaultThemeListOnline extends ThemeListOnline {
	/**
	 * Meta key for the theme version last imported; it is compared with getThemeVersion() to
	 * decide whether the import runs.
	 */
	private static final String KEY_THEME_VERSION = "KEY_THEME_VERSION";

	/**
	 * Source of the default themes, their version number, the Context used to open the scratch
	 * preferences, and the preset-to-preferences conversion.
	 */
	private ThemeHelper mSh;
	
	// Maps default theme file names to their online record IDs
	private static HashMap<String, String> nameMap = new HashMap<String, String>();
	static {
		// Keys are file names as returned by getFileName(). A file name with no entry maps to
		// null, which addDefaultProfiles passes to deleteTheme or contains, and which makes
		// uploadTheme skip that theme.
		nameMap.put("CPX0000000002405", "-K6KkH2wZWQAug1DbvYM");
		nameMap.put("CPX0000000001941", "-K3C-UNE4_oHMbRwQbl0");
		nameMap.put("CPX0000000000107", "-K6KkFkz7UmhCe0_9xXp");
		nameMap.put("CPX0000000001313", "-K6KkG5y5CdHA-kdpRd5");
		nameMap.put("CPX0000000001636", "-K6KkGHit5AXF0X0FgMY");
		nameMap.put("CPX0000000001441", "-K6KkGCntG_F80qKFsUa");
		nameMap.put("CPX0000000002169", "-K6KkGlyaZ4Lz2EucNzj");
		nameMap.put("CPX0000000002593", "-K6KkFiqbVciKed59ahu");
		nameMap.put("CPX0000000001344", "-K6KkG81RnSSqfuecvvG");
		nameMap.put("CPX0000000000113", "-K3C-UK0eo-ON3SJj8X0");
		nameMap.put("CPX0000000002835", "-K6KkH9c0mcfwk1TiTcV");
		nameMap.put("CPX0000000002402", "-K6KkGtaHEEXSnMgIuQN");
		nameMap.put("CPX0000000001414", "-K6KkGAjFuH8ZGOE90u9");
		nameMap.put("CPX0000000002560", "-K3C-UIE2x9i653rgC0m");
		nameMap.put("CPX0000000000137", "-K6KkG3PHN1aB9WCGSEA");
		nameMap.put("CPX0000000002403", "-K6KkGwWWE-XQoCZvopJ");
		nameMap.put("CPX0000000000121", "-K6KkFqNL-sJx8YAsPOo");
		nameMap.put("CPX0000000002531", "-K3C-UGwnadtqoPyEg5I");
		nameMap.put("CPX0000000002788", "-K3C-UOiPZHU5IrBWks1");
		nameMap.put("CPX0000000002504", "-K6KkF9imYYzoa4D3Gvy");
		nameMap.put("CPX0000000001644", "-K6KkGIKzQPhOpylS93E");
		nameMap.put("CPX0000000002444", "-K6KkGoMkKmbWpMTeLg_");
		nameMap.put("CPX0000000002559", "-K6KkFgAJ47qQbmFlFQo");
		nameMap.put("CPX0000000002525", "-K6KkFGgDrapqqUIoZea");
		nameMap.put("CPX0000000002512", "-K6KkFBdDYGN8J36Gc4h");
		nameMap.put("CPX0000000002513", "-K6KkFDtJ01iFgmBkXVP");
		nameMap.put("CPX0000000001971", "-K6KkGNkMbCwVuRp5IQP");
		nameMap.put("CPX0000000002037", "-K6KkGPiho8m-cId8-f7");
		nameMap.put("CPX0000000002588", "-K6KkFhmzoEB4pX3i4mn");
		nameMap.put("CPX0000000000123", "-K6KkFsvhbTpXeV5AXgo");
		nameMap.put("CPX0000000000147", "-K6KkG57QWWRMrp5C1Ua");
		nameMap.put("CPX0000000000131", "-K6KkG262KxjS23Zdnx6");
		nameMap.put("CPX0000000002030", "-K6KkGP1LdDlZtCESCID");
		nameMap.put("CPX0000000001901", "-K6KkGIxf_mqCH__81lM");
		nameMap.put("CPX0000000002530", "-K3C-UGTFfRA9Edb0IXy");
		nameMap.put("CPX0000000002537", "-K3C-UHNTt-IjOtMFmfi");
		nameMap.put("CPX0000000000144", "-K6KkG4GHr0jRz4GHQWd");
		nameMap.put("CPX0000000002518", "-K3C-UEyyrDgPlTixwgQ");
		nameMap.put("CPX0000000001914", "-K6KkGKCnc7K4t5V7kq5");
		nameMap.put("CPX0000000001919", "-K6KkGKpgTpFirXstLl_");
		nameMap.put("CPX0000000002079", "-K6KkGSJUeZdA6jek8bX");
		nameMap.put("CPX0000000000129", "-K6KkG-rXjvZ95wZEAP_");
		nameMap.put("CPX0000000001351", "-K6KkG8a4KlHWO9c5ev0");
		nameMap.put("CPX0000000001338", "-K6KkG7RMZZiYRNWJFyz");
		nameMap.put("CPX0000000002591", "-K6KkFiAF9lkS0QcyJ_v");
		nameMap.put("CPX0000000000141", "-K6KkG3pE9Vqvp8USDo2");
		nameMap.put("CPX0000000000133", "-K6KkG2Z68_oZVhg3NXH");
		nameMap.put("CPX0000000002615", "-K6KkFjFGoZDqFdJMLse");
		nameMap.put("CPX0000000001468", "-K6KkGDuioLOuK5jAzqu");
		nameMap.put("CPX0000000001944", "-K6KkGMSGpOLyoe1wdkC");
		nameMap.put("CPX0000000002016", "-K6KkGOPxEN9B0BDKag6");
		nameMap.put("CPX0000000002830", "-K6KkH8vAbxKvnf1wZj-");
		nameMap.put("CPX0000000002068", "-K6KkGQWklru1pmP3kQ7");
		nameMap.put("CPX0000000002188", "-K6KkGmlf8BOci2Ex7Lm");
		nameMap.put("CPX0000000001612", "-K3C-UMIPQvn642xx0v5");
		nameMap.put("CPX0000000002538", "-K3C-UOGFU3na_Y_lGrI");
		nameMap.put("CPX0000000002115", "-K6KkGk1Z0hY7SjJvm_q");
		nameMap.put("CPX0000000002200", "-K6KkGnVU-SLlqxW2ZY7");
		nameMap.put("CPX0000000002526", "-K6KkFJCaJbJuj3j11I1");
		nameMap.put("CPX0000000001419", "-K6KkGBIxvJOscjJp_84");
		nameMap.put("CPX0000000002548", "-K6KkFfHVpDK-KvrPuru");
		nameMap.put("CPX0000000001942", "-K6KkGLSxpRIR4aEopRY");
		nameMap.put("CPX0000000001549", "-K6KkGFgeZx3rShPWNrI");
		nameMap.put("CPX0000000000100", "-K3C-UJZ_uiPoEDAu_xO");
		nameMap.put("CPX0000000002113", "-K6KkG_NheV4DkqOcmCA");
		nameMap.put("CPX00000000014069", "-K3C-UMlk8nCowJYGpOn");
		nameMap.put("CPX0000000001950", "-K6KkGN7T1k6skK31_CC");
		nameMap.put("CPX0000000002137", "-K3C-UNn4LBMo9AQjC1X");
		nameMap.put("CPX0000000000105", "-K6KkFkXX2SGdxwVad6G");
		nameMap.put("CPX0000000001533", "-K6KkGF0fLXs8Vmeq3pl");
		nameMap.put("CPX0000000000122", "-K3C-UKStWMK9W_oyuMJ");
		nameMap.put("CPX0000000002401", "-K6KkGquEJO3jnA6VEWb");
		nameMap.put("CPX0000000002769", "-K6KkH7Xu_BOcd0gFhrq");
		nameMap.put("CPX0000000002404", "-K6KkH0GlNMt0HLSNr0w");
		nameMap.put("CPX0000000002136", "-K6KkGbqY2wSKoMbjihX");
		nameMap.put("CPX0000000000143", "-K3C-ULkQZ-vNFfBaeb1");
		nameMap.put("CPX0000000001403", "-K6KkGA9al4nVVA_LbUe");
		nameMap.put("CPX0000000002616", "-K6KkFjhbl8g5DJKmFYD");
		nameMap.put("CPX0000000002595", "-K3C-UJ7I4ruCoOJcBSg");
		nameMap.put("CPX0000000002088", "-K6KkGVNe3AnFqPlZ71_");
		nameMap.put("CPX0000000001562", "-K6KkGH482KM7JqqfQ79");
		nameMap.put("CPX0000000002406", "-K6KkH5Ow4se_HjYv2CT");
		nameMap.put("CPX0000000002816", "-K6KkH8EJdplDf7MI57S");
		nameMap.put("CPX0000000002101", "-K6KkGiPLTPzYVkAzWA9");
		nameMap.put("CPX0000000000118", "-K6KkFnuRnNeecVcWYV5");
		nameMap.put("CPX0000000002157", "-K6KkGkgP8S8PI0-PJYm");
		nameMap.put("CPX0000000002585", "-K6KkFhOhiB8_xIsWIzU");
		nameMap.put("CPX0000000000149", "-K6KkG5XfO5sML03anMN");
		nameMap.put("CPX0000000001331", "-K6KkG6SHmKHVRPN8GJA");
		nameMap.put("CPX0000000002164", "-K6KkGfE-uzZf-fHDQop");
		nameMap.put("CPX0000000000128", "-K6KkFyOkxd49ZmVd0MF");
		nameMap.put("CPX0000000002574", "-K6KkFh0C9VhZLnoRo9_");
		nameMap.put("CPX0000000000127", "-K6KkFvdirizhi3oG8rz");
		nameMap.put("CPX0000000000145", "-K6KkG4gmxorKmcn2aLH");
		nameMap.put("CPX0000000002790", "-K3C-UP8Dx6jtLUA6O54");
		nameMap.put("CPX0000000002550", "-K6KkFffCGhQjiciPcay");
		nameMap.put("CPX0000000002502", "-K3C-HQ_yEYcpUGvsl_X");
		nameMap.put("CPX0000000001513", "-K6KkGES9EhJNo1NxHjd");
		nameMap.put("CPX0000000002167", "-K6KkGlJ1847zOLz6kzf");
		nameMap.put("CPX0000000001438", "-K6KkGCC8lZahv2pgyVW");
		nameMap.put("CPX0000000000134", "-K6KkG2ztJRFWO8fZqUp");
		nameMap.put("CPX0000000002104", "-K6KkGY1WwCUCK9YZzg-");
		nameMap.put("CPX0000000001352", "-K6KkG9ALdx0024UtOk7");
		nameMap.put("CPX0000000002565", "-K6KkFgbVwxgd9LUSKao");
		nameMap.put("CPX0000000002407", "-K6KkH6qQxDdGs8exbOq");
		nameMap.put("CPX0000000000117", "-K6KkFlbmyv80IsrL58h");
		nameMap.put("CPX0000000002582", "-K3C-UIhIf68nehS51Uo");
		nameMap.put("CPX0000000002545", "-K6KkFesoBErNtg2oxgv");
		nameMap.put("CPX0000000001554", "-K6KkGGHz6l18SIU3RCu");
		nameMap.put("CPX0000000001333", "-K6KkG6wApLQj8mA--dy");
		nameMap.put("CPX0000000001453", "-K6KkGDMyqQzwpRyJKoA");
		nameMap.put("CPX0000000001904", "-K6KkGJa_mIIvtwtQjIJ");
	}
	
	/**
	 * The import runs synchronously inside the constructor after super has received baseRef and
	 * listener, so building this object waits until every new theme has been encoded and passed to
	 * setValue.
	 */
	public DefaultThemeListOnline(Context c, Firebase baseRef, ThemeListener listener, ThemeHelper sh) {
		super(c, baseRef, listener);
		mSh = sh;
		addDefaultProfiles();
	}

	@Override
	protected String getListCacheName() {
		// Returns the same cache name as the local DefaultThemeList.
		return "DefaultThemeList2";
	}
	
	@Override
	protected boolean isDefaultList() {
		return true;
	}

	private void addDefaultProfiles() {
		long prevVer = getLongMeta(KEY_THEME_VERSION);
		// Example: with a stored version of 3 and a helper version of 4 the import runs and then
		// stores 4. A later construction with the helper still at 4 skips the whole block.
		if (prevVer < mSh.getThemeVersion()) {
			SharedPreferences previewPrefs = mSh.c.getSharedPreferences("scratch", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = previewPrefs.edit();
			try {
				IDefaultTheme[] defaultThemes = mSh.getDefaultThemes();
				// count is the full array length, including THEME_ themes, negative-version themes
				// and themes already present, so the progress total can exceed the number actually
				// added. Example: of 10 themes, 2 prefixed and 8 new, the last tip reads "Adding 8
				// / 10".
				int count = defaultThemes.length;
				int i = 0;
				for (IDefaultTheme dtheme : defaultThemes) {
					if (!dtheme.getName().startsWith("THEME_")) {
						// Deletion and the presence check use the mapped record ID, not the file
						// name, so both get null for a file name that nameMap lacks.
						String fid = nameMap.get(dtheme.getFileName());
						if(dtheme.getVersion() < 0) {
							deleteTheme(fid);
						}
						else {
							// Upload theme if not already in set
							if(!contains(fid)) {
								// Clearing and committing first leaves the scratch file holding
								// only this theme's values, so keys from an earlier preset do not
								// end up in this theme's encoding.
								editor.clear();
								editor.commit();
								mSh.applyFromPreset(editor, dtheme);
								// This second commit writes the preset values before uploadTheme
								// reads previewPrefs to build the encoding.
								editor.commit();
								setTipText("Adding " + ++i + " / " + count);
								// Passes the file name rather than fid; uploadTheme looks the
								// record ID up again from the same map.
								uploadTheme(dtheme.getFileName(), dtheme.getDisplayName(), previewPrefs, true);
							}
						}
					}
				}
				setTipText("Default themes added");
			}
			catch (Exception e) {
				// Any exception ends the loop, and themes after the failing one are not added
				// during this pass; the version is not saved, so the next start tries again.
				Log.e("TEST", "MSG " + e.getMessage(), e);
				e.printStackTrace();
				return;
			}
			// The version is saved once the loop completed, so this method does not run again
			// until getThemeVersion() grows.
			putLongMeta(KEY_THEME_VERSION, mSh.getThemeVersion());
		}
	}

	private void uploadTheme(String remoteID, String name, SharedPreferences previewPrefs, boolean isDefaultTheme) {
		// When the file name is unmapped, nothing is stored, although the scratch preferences were
		// already rewritten and the progress text already counted this theme.
		String id = nameMap.get(remoteID);
		if (id != null) {
			// The theme is built from its file name, its display name and the mapped record ID.
			Theme theme = JokoApplication.getThemeLibrary().createTheme(remoteID, name, id);
			theme.isDefault = isDefaultTheme;
			theme.encode = ShareManager.getEncodeFromPrefs(mSh, previewPrefs);
			shareDefaultTheme(theme);
		}
	}

	private void shareDefaultTheme(Theme t) {
		// The online setValue takes a Firebase reference before the theme, and here that reference
		// is null.
		Firebase existingTheme = null;
		setValue(existingTheme, t);
	}
	
	/**
	 * Only delegates to the superclass; no extra handling of the user is done here.
	 */
	@Override
	public void setAuthData(User authData) {
		super.setAuthData(authData);
	}
}
