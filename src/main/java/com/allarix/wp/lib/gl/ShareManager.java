/*
 * Turns a theme into shareable text and puts the new-style link on the clipboard.
 * getEncodeFromPrefs builds a delimited string from the app version code and every theme-saved
 * preference whose stored value differs from its default, then appends extra pairs supplied by the
 * helper. exportTheme joins a link prefix with either the theme key (new style) or the theme's
 * encoded string with '#' escaped (old style). shareTheme calls exportTheme, copies the result to
 * the clipboard and shows a shortened preview in a toast. Both export methods catch any exception
 * and return a message string instead of throwing.
 */
package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.allarix.wp.settings.Theme;
import com.allarix.wp.settings.ThemeHelper;

import java.util.ArrayList;

public class ShareManager {
	static final CharSequence shareStrings[] = {"Email, SMS, Twitter, etc...", "QR barcode", "Share a screenshot", "Copy to clipboard" };

	public static final String SHARE_THEME_UNNAMED = "Unnamed";

	public static final String SHARE_SUBJECT_TITLE_FORMAT = " (%s)";

	public static final int SHARE_VERSION = 16;
	
	public static final String EXPORT_PREFIX_C = "theme?id=";
	public static final String EXPORT_PREFIX_OLD_C = "theme/query?";
	
	private static final String EXPORT_PREFIX_OLD_B = ".wallpaper-share-old.example/";
	private static final String EXPORT_PREFIX_B = ".wallpaper-share.example/";
	private static final String EXPORT_PREFIX_A = "http://";
	
	public static final String DELIM_PREF = "*";
	/**
	 * Escaped form of DELIM_PREF for use as a regular expression, where a bare "*" would act as a
	 * quantifier.
	 */
	public static final String DELIM_PREF_IMPORT = "\\*";

	public static final String DELIM_VAL = "~";
	public static final String DELIM_VAL_IMPORT = "\\~";

	/**
	 * Percent-encoding of '#', so a '#' inside an encoded theme is not read as the start of a URL
	 * fragment.
	 */
	public static final String DELIM_VAL_HASH = "%23";

	public static void shareTheme(Activity activity, Theme theme, boolean newStyle) {
		// A new-style link carries only the theme key, so without a key nothing is copied and no
		// toast is shown.
		if (newStyle && theme.getKey() == null) {
			return;
		}
		String metaText = exportTheme(activity, theme, newStyle);

		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(metaText);
		
		// Only the toast preview is cut; the clipboard already holds the full text, e.g. a
		// 100-character link shows as "<< " plus its first 60 characters plus "... >>".
		if (metaText.length() > 60)
			metaText = "<< " + metaText.substring(0, 60) + "... >>";
		
		String toast = "Theme copied to clipboard:\n" + metaText;
		
        Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
	}

	public static String getExportPrefixOld(Context context) {
		String prefix = context.getString(R.string.export_prefix_old);
		// The theme data is appended directly after this prefix, so the final constant must end
		// where the payload begins.
		return EXPORT_PREFIX_A + prefix + EXPORT_PREFIX_OLD_B + EXPORT_PREFIX_OLD_C;
	}

	public static String getExportPrefix(Context context) {
		String prefix = context.getString(R.string.export_prefix);
		return EXPORT_PREFIX_A + prefix + EXPORT_PREFIX_B + EXPORT_PREFIX_C;
	}

	public static String getEncodeFromPrefs(ThemeHelper themeHandler, SharedPreferences prefs) {
		Context context = themeHandler.c;
		JokoEnum.IJokoPref[] prefList = themeHandler.getPrefs();
		
		// Stays the returned value if anything below throws, so callers always get a string.
		String result = "Failed to export settings.";

        String euri = "";
        try {
        	int version = Util.getVersionCode(context);
			// The version must fit in 0..255; otherwise an error message is returned instead of an
			// encoding, e.g. a code of 300 yields "Invalid version code!".
			if (version < 0 || version > 255)
				return "Invalid version code!";
			// The output begins with the version code, e.g. "12*", and each pref then adds
			// "key~value*".
			euri += version + DELIM_PREF;
			
	        for (JokoEnum.IJokoPref pref : prefList) {
	        	String key = pref.getName();
	        	if (!pref.getSaveWithTheme())
	        		continue;
	        	
	        	// If the value doesn't exist, skip it.
        		if (!prefs.contains(key)) {
        			Logger.e("EXPORT", "skipping " + key + " (not present)");
        			continue;
        		}
        		
	        	// Type codes choose how the value is read: 2 and 4 as strings, 0 as an int, 1 as
	        	// an int held in a string, 3 as a boolean; any other code exports nothing.
	        	switch (pref.getType()) {
	        		case 2:
	        		case 4:
        				String value = prefs.getString(key, "" + pref.getDefString());
	        			// The comparison ignores case, so a default of "blue" and a stored "BLUE"
	        			// count as unchanged and are skipped; only changed values travel.
	        			if (value == null || pref.getDefString().equalsIgnoreCase(value)) {
		        			Logger.e("EXPORT", "skipping " + key + ": " + value + " (" + pref.getDefString() + ")");
	        				continue;
	        			}
	        			Logger.w("EXPORT", "exporting " + key + ": " + value + " (" + pref.getDefString() + ")");
	        			euri += key + DELIM_VAL;
	    		        euri += value + DELIM_PREF;
        				break;
	        		case 0:
	        			// The key is known to exist here, so the -1 fallback is not reached; a
	        			// stored value of another type throws and the whole call returns the
	        			// failure message.
	        			int intval = prefs.getInt(key, -1);
	        			if (pref.getDefInt() == intval) {
		        			Logger.e("EXPORT", "skipping " + key + ": " + intval + " (" + pref.getDefInt() + ")");
	        				continue;
	        			}
	        			Logger.w("EXPORT", "exporting " + key + ": " + intval + " (" + pref.getDefInt() + ")");
	        			euri += key + DELIM_VAL;
	    		        euri += intval + DELIM_PREF;
	        			break;
	        		case 1:
        				String strval = prefs.getString(key, "" + pref.getDefInt());
	        			Logger.w("EXPORT", "exporting " + key + ": " + strval + " (" + pref.getDefInt() + ")");
	        			// Values are compared as numbers, so a stored "05" against a default "5"
	        			// is skipped, and a changed "07" is written as "7"; non-numeric text
	        			// throws and ends the export with the failure message.
	        			int ival = Integer.parseInt(strval);
	        			int defval = Integer.parseInt(pref.getDefString());
	        			if (ival == defval) {
		        			Logger.e("EXPORT", "skipping " + key + ": " + ival + " (" + pref.getDefString() + ")");
	        				continue;
	        			}
	        			Logger.w("EXPORT", "exporting " + key + ": " + ival + " (" + pref.getDefString() + ")");
	        			euri += key + DELIM_VAL;
	    		        euri += ival + DELIM_PREF;
        				break;
	        		case 3:
	        			boolean bval = prefs.getBoolean(key, false);
	        			if (pref.getDefBool() == bval) {
		        			Logger.e("EXPORT", "skipping " + key + ": " + bval + " (" + pref.getDefBool() + ")");
	        				continue;
	        			}
	        			Logger.w("EXPORT", "exporting " + key + ": " + bval + " (" + pref.getDefBool() + ")");
	        			euri += key + DELIM_VAL;
	    		        euri += bval + DELIM_PREF;
	        			break;
	        		default:
	        			break;
	        	}
	        }
	        
	        // Handle Extra encode stuff.
	        ArrayList<String[]> extraProps = themeHandler.handleExtraEncodeStuff(prefs);
	        // Extra pairs follow the preferences in the same format, pair[0] as key and pair[1] as
	        // value; a null list adds nothing.
	        if (extraProps != null) {
	        	for (String pair[] : extraProps) {
	    	        euri += pair[0] + DELIM_VAL;
	    	        euri += pair[1] + DELIM_PREF;
	        	}
	        }
	        
			Logger.w("EXPORT", "euri: " + euri);
			// The string keeps its trailing "*", e.g. "12*speed~5*glow~true*".
			result = euri;
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return result;
	}

	public static String exportTheme(Context context, Theme theme, boolean newStyle) {
		String result = "Failed to export settings.";

        String euri = "";
        try {
        			
			int version = Util.getVersionCode(context);
			// The version is checked here even though it is not written into the link, so an
			// out-of-range code still blocks the export.
			if (version < 0 || version > 255)
				return "Invalid version code!";
			
			if (newStyle) {
				euri += getExportPrefix(context);
				euri += theme.getKey();
			} else {
				euri += getExportPrefixOld(context);
				String meta = theme.getEncode();
				// The replacement runs over prefix and payload together; '#' is a literal
				// character in a regular expression, so every occurrence becomes "%23".
				euri = (euri + meta).replaceAll("#", DELIM_VAL_HASH);
			}
        	
			Logger.w("EXPORT", "euri: " + euri);
			result = euri;
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return result;
		
	}
	
}
