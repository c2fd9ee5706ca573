/*
 * Tests the theme import screen, ImportAct. It takes a theme link from the starting intent's data
 * or, failing that, from the clipboard, shows it in an editable field, and relabels and enables
 * its button as the text is checked. A press writes the link's theme keys to the default
 * preferences, turns "lockdown" off, reports by toast and finishes. resolve checks that the
 * manifest routes links to the screen. One test follows a theme from the theme manager's share
 * item through the clipboard and back in through its import item, and one covers the library's own
 * ImportActivity.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.allarix.wp.lib.gl.ImportActivity;
import com.allarix.wp.lib.gl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportActTest {
	/**
	 * Old-style links carry the theme itself after the "?": a leading 1, then KEY~VALUE pairs each
	 * closed by "*", with "#" written as %23.
	 */
	static final String OLD = "http://minima.wallpaper-share-old.example/theme/query?";
	/**
	 * New-style links carry only an id.
	 */
	static final String NEW = "http://minima.wallpaper-share.example/theme?id=";

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** The activity Android picks for a VIEW of the link, or null. */
	private ResolveInfo resolve(String link) {
		// CATEGORY_BROWSABLE is what a browser adds for a tapped link, so this asks which manifest
		// filter would take it; the result is null when none matches.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		return app.getPackageManager().resolveActivity(view, 0);
	}

	private static ImportAct start(Intent intent) {
		return Robolectric.buildActivity(ImportAct.class, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Stores plain text through the older setText call.
	 */
	private void setClip(String s) {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setText(s);
	}

	@Test
	public void importsAnOldStyleLinkAndroidHandsIt() {
		String link = OLD + "1*SHARED_PREFS_COLOR_1~%23ff112233*SHARED_PREFS_TILT_EFFECT_AMOUNT~9*";
		// A theme key the link does not mention, set in advance so the test can show the import
		// clears it.
		prefs.edit().putString("SHARED_PREFS_COLOR_2", "#ff445566").commit();
		ResolveInfo ri = resolve(link);
		assertEquals(ImportAct.class.getName(), ri.activityInfo.name);

		// Names the resolved activity explicitly so Robolectric builds exactly the one the
		// manifest picked, with the link as its data.
		ImportAct a = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName(app, ri.activityInfo.name));
		assertEquals(link, text(a, R.id.import_edit_text));
		assertEquals("Use this theme", text(a, R.id.import_button_import));
		// The link came from the intent, so the toast names the link rather than the clipboard.
		assertTrue(ShadowToast.showedToast("Grabbed theme data from link"));

		a.findViewById(R.id.import_button_import).performClick();
		assertEquals("Import successful!", ShadowToast.getTextOfLatestToast());
		assertEquals("#ff112233", prefs.getString("SHARED_PREFS_COLOR_1", null)); // %23 read as #
		assertFalse(prefs.contains("SHARED_PREFS_COLOR_2")); // theme keys the link leaves out are reset
		assertFalse(prefs.contains("SHARED_PREFS_TILT_EFFECT_AMOUNT")); // not a theme pref: not written
		assertFalse(prefs.getBoolean("lockdown", true));
		// After a good import the screen finishes with RESULT_OK for whatever started it.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void sharedThemeImportsBack() throws Exception {
		// This flag lives in the theme manager's own preferences file, not the default one, and is
		// set before the manager opens.
		app.getSharedPreferences("ThemeManager", 0).edit().putBoolean("PREFS_HOWTO_DISMISSED_3", true).commit();
		prefs.edit().putString("SHARED_PREFS_COLOR_1", "#ff010203").putBoolean("SHARED_PREFS_TEXTURES", true).commit();
		// Saves the current preferences, holding the two keys set above, as theme "Aaa" under the
		// id "CPX1".
		JokoApplication.getThemeLibrary().saveTheme("CPX1", "Aaa", prefs, false);
		ThemeManager tm = Robolectric.buildActivity(ThemeManager.class).setup().get();
		// The saved theme is listed only after work that needs real time, so the loop idles the
		// main looper every 10 ms until item 1 is "Aaa", failing after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !"Aaa".equals(tm.items.get(1).title); Thread.sleep(10)) {
			assertTrue("theme not listed", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
		// One more pass lets the grid lay out its tiles before one is long-pressed.
		ShadowLooper.idleMainLooper();

		// long-press the theme's tile and pick "Share theme (old style)" from its context menu
		GridView grid = tm.findViewById(R.id.list);
		assertTrue(grid.getChildAt(1).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The share entry is the last item of the tile's menu.
		int share = menu.getListView().getCount() - 1;
		assertEquals("Share theme (old style)", menu.getListView().getItemAtPosition(share).toString());
		shadowOf(menu).clickOnItem(share);
		String clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// The copied link holds just the two keys, TEXTURES first, with the color's "#" written as
		// %23.
		assertEquals(OLD + "1*SHARED_PREFS_TEXTURES~true*SHARED_PREFS_COLOR_1~%23ff010203*", clip);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Theme copied to clipboard:\n<< " + OLD));

		// Cleared so the values checked below can only come from the import.
		prefs.edit().clear().commit();
		shadowOf(tm).clickMenuItem(ThemeManagerBase.ID_IMPORT);
		ShadowActivity.IntentForResult started = shadowOf(tm).getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		// The started intent carries no link, so the screen fills its field from the clipboard.
		ImportAct a = start(started.intent);
		assertEquals(clip, text(a, R.id.import_edit_text));
		assertTrue(ShadowToast.showedToast("Grabbed theme data from clipboard"));
		a.findViewById(R.id.import_button_import).performClick();
		assertEquals("#ff010203", prefs.getString("SHARED_PREFS_COLOR_1", null));
		assertTrue(prefs.getBoolean("SHARED_PREFS_TEXTURES", false));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void buttonTellsValidFromInvalidData() {
		// Only the /theme path of the new-style host is routed to the screen.
		assertEquals(ImportAct.class.getName(), resolve(NEW + "abc").activityInfo.name);
		assertNull(resolve("http://minima.wallpaper-share.example/other?id=abc"));

		// empty clipboard, no link: the field stays empty
		ImportAct a = start(new Intent());
		// With nothing to use, the button reads "No import data" and is disabled, and a click does
		// not close the screen.
		assertTrue(ShadowToast.showedToast("Couldn't use clipboard data"));
		Button button = a.findViewById(R.id.import_button_import);
		TextView field = a.findViewById(R.id.import_edit_text);
		assertEquals("No import data", button.getText().toString());
		assertFalse(button.isEnabled());
		button.performClick();
		assertFalse(a.isFinishing());

		// The field is checked as it changes: a new-style link needs its id= parameter, and the
		// old-style prefix with https is not accepted.
		field.setText(NEW + "abc");
		assertEquals("Use this theme", button.getText().toString());
		assertTrue(button.isEnabled());
		field.setText("http://minima.wallpaper-share.example/theme?key=abc");
		assertEquals("Invalid data", button.getText().toString());
		assertFalse(button.isEnabled());
		field.setText(OLD.replace("http:", "https:") + "1*");
		assertEquals("Invalid data", button.getText().toString());
		button.performClick();
		assertFalse(a.isFinishing());

		// a link in the intent beats valid clipboard data; invalid clipboard data is not taken
		setClip(NEW + "fromclip");
		// A link in the intent data wins over valid clipboard data, and clipboard text that is not
		// a theme link leaves the field empty.
		assertEquals(NEW + "fromlink", text(start(new Intent().setData(Uri.parse(NEW + "fromlink"))), R.id.import_edit_text));
		setClip("not a theme");
		assertEquals("", text(start(new Intent()), R.id.import_edit_text));
	}

	@Test
	public void libraryImportScreenOffersThePasteDialogWithStyledTextOnTheClipboard() {
		// A bold span on the first four letters makes the clipboard hold styled text rather than a
		// plain String.
		SpannableString styled = new SpannableString("http://themes.example/abc");
		styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", styled));
		// The screen still reads the link from that styled text and opens its paste dialog.
		Robolectric.buildActivity(ImportActivity.class).setup();
		assertTrue(ShadowToast.showedToast("Grabbed Theme Link from clipboard."));
		assertEquals("Paste a Theme Link", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void malformedPayloadGivesImportError() {
		// The prefix makes the data look valid, so the button is on, but "abc" is not a payload
		// the import can read.
		ImportAct a = start(new Intent().setData(Uri.parse(OLD + "abc")));
		assertEquals("Use this theme", text(a, R.id.import_button_import));
		a.findViewById(R.id.import_button_import).performClick();
		assertEquals("Import error", ShadowToast.getTextOfLatestToast());
		// Even the failed import turns lockdown off and closes the screen.
		assertFalse(prefs.getBoolean("lockdown", true));
		assertTrue(a.isFinishing());
	}
}
