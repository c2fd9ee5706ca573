/*
 * Drives the theme manager activity under Robolectric against the theme library the application
 * builds. It checks the grid, taps, saving, the context and options menus, backups and the tip
 * bar, then the theme text and record formats those rest on. Each test starts with the static
 * library slot cleared. start() builds a library only when none exists, then launches the activity
 * through the controller field, which close() tears down. Library work finishes on other threads,
 * so tests poll with await(), which runs the main looper between checks.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarix.wp.gl.Sharam;
import com.allarix.wp.lib.gl.R;
import com.firebase.client.Firebase;
import com.allarix.wp.lib.gl.ShareManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The theme manager's jobs, through the activity as the manifest starts it and the library the
 * application builds, then the rules they rest on. The library debounces its updates by a second on its own threads, so tests
 * poll for the result with a bounded wait.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
	/**
	 * Tests count the files here and open the one whose name ends the tip text after a backup.
	 */
	final File backups = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Minima");
	/**
	 * The live settings: save() snapshots them into a theme, and applying a theme writes them
	 * back, as tapAppliesTheThemeAndCloses checks.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
	final ThemeHelper helper = ThemeManager.getStaticHelper(app());
	/**
	 * Set by start(); a test that destroys it itself and calls start() again leaves the newer
	 * controller for close().
	 */
	ActivityController<ThemeManager> controller;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ThemeLibrary lib() {
		return JokoApplication.getThemeLibrary();
	}

	static final String UNREACHABLE = "http://localhost:9";
	/**
	 * Holds what setProperty returned, the property's earlier value; it stays null if the property
	 * was unset, and then restoreFirebase leaves the property as it is.
	 */
	static String firebaseRoot;

	/**
	 * Each test gets a library built from its own application; the old one is let be, as Firebase
	 * holds its listeners. No server answers at the root the libraries get. Its repo is made after
	 * Firebase's loop ran the pending goOffline, which crashes on a repo made while it waits.
	 */
	@Before
	public void freshLibrary() throws InterruptedException {
		// Once the property already holds UNREACHABLE, later tests skip the switch and reuse the
		// settled run loop.
		if (!UNREACHABLE.equals(System.getProperty("firebase.root"))) {
			firebaseRoot = System.setProperty("firebase.root", UNREACHABLE);
			settleFirebase();
			new Firebase(UNREACHABLE);
			// The second settle lets whatever the new repo queued on the run loop run before a
			// library is built on it.
			settleFirebase();
		}
		// onCreate keeps an existing library, as the assertSame in the first test shows, so the
		// slot must be null for build() to make a new one.
		JokoApplication.mThemeLibrary = null;
	}

	/**
	 * Queues a countdown on Firebase's run loop and waits for it, so the test goes on only once
	 * the loop has reached that task; it fails after ten seconds.
	 */
	static void settleFirebase() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		Firebase.getDefaultConfig().getRunLoop().scheduleNow(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void restoreFirebase() {
		if (firebaseRoot != null)
			System.setProperty("firebase.root", firebaseRoot);
	}

	@After
	public void close() {
		// Tests that only use the library never call start(), so controller is still null for
		// them.
		if (controller != null)
			controller.pause().stop().destroy();
		JokoApplication.mThemeLibrary = null;
	}

	static void build() {
		app().onCreate();
	}

	/**
	 * Polls every 20 ms for up to 30 s, idling the main looper each turn so posted UI work runs;
	 * on timeout the assert names what was awaited. If done is already true, only the trailing
	 * sleep and idle run.
	 */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out waiting for " + what, System.nanoTime() < end);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		// the update that met the condition then posts its grid refresh to the UI thread
		Thread.sleep(50);
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	/**
	 * Matches titles exactly and returns the first hit, or null when none matches, which tests use
	 * to assert that a theme is gone.
	 */
	static Theme theme(String title) {
		return lib().getThemes().stream().filter(t -> t.title.equals(title)).findFirst().orElse(null);
	}

	/**
	 * With choose true the activity opens in choose-themes mode; the looper is idled after setup
	 * so work posted during create, such as the notice dialog, has run.
	 */
	ThemeManager start(boolean choose) {
		if (lib() == null)
			build();
		// The shape list is stored normalised first: the thumbnail renderer's own rewrite of it would
		// be applied on the main thread while the loader renders.
		Sharam.getList(app().getSharedPreferences("NON_STANDARD_PREFS", 0));
		Intent intent = new Intent(app(), ThemeManager.class).putExtra(ThemeManagerBase.EXTRA_CHOOSE_THEMES, choose);
		controller = Robolectric.buildActivity(ThemeManager.class, intent).setup();
		ShadowLooper.idleMainLooper();
		return controller.get();
	}

	static List<String> titles(ThemeManager a) {
		// Streams over a copy of the activity's items, taken in their list order, so "Current"
		// comes first when it is shown.
		return new ArrayList<>(a.items).stream().map(t -> t.title).collect(Collectors.toList());
	}

	static View tile(Activity a, String title) {
		// Only the grid's current children are searched, so a tile that is not laid out throws
		// just as a missing one does.
		GridView grid = a.findViewById(R.id.list);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(title))
				return grid.getChildAt(i);
		throw new AssertionError(title + " not shown");
	}

	static String tip(Activity a) {
		return ((TextView) a.findViewById(R.id.tip_bar)).getText().toString();
	}

	static void pick(String label) {
		// Clicks the first list item of the latest dialog whose text equals the label, then idles
		// so the click's handlers run; it fails when no item matches.
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < dialog.getAdapter().getCount(); i++)
			if (dialog.getAdapter().getItem(i).toString().equals(label)) {
				dialog.clickOnItem(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		fail(label + " not offered");
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	void contextMenu(ThemeManager a, String title, String item) {
		// The overflow button opens a list dialog, so pick() can select the entry by its label.
		tile(a, title).findViewById(R.id.overflow).performClick();
		pick(item);
	}

	/**
	 * Under Robolectric SystemClock.sleep does not wait, so the loader gives up at once on a tile
	 * not laid out yet; the tile is bound again, as the grid does on a list update, until it shows.
	 */
	static File awaitThumbnail(ThemeManager a, String title) throws InterruptedException {
		// A length above one byte tells a real cached image from the one-byte stub that the
		// context-menu test writes.
		File jpg = new File(Environment.getExternalStorageDirectory(), "Minima/.ThemeCache/" + theme(title).file + ".jpg");
		GridView grid = a.findViewById(R.id.list);
		await("thumbnail of " + title, () -> {
			View tile = tile(a, title);
			// Binds the tile again in place, which starts the loader anew.
			a.adapter.getView(grid.getPositionForView(tile), tile, grid);
			// Both must hold: the cache file has been written and the tile no longer shows the
			// ColorDrawable placeholder.
			return jpg.length() > 1 && !(((ImageView) tile.findViewById(R.id.image)).getDrawable() instanceof ColorDrawable);
		});
		return jpg;
	}

	Theme save(String file, String title) {
		return lib().saveTheme(file, title, prefs, false);
	}

	@Test
	public void applicationBuildsLibraryOnceSeedsBuiltInsMigratesOldThemesAndContinuesNumbering() {
		ThemeLibrary.getLocalPrefs(app()).edit().clear().commit(); // an install from before the library
		// The old theme list maps a prefs file to title text: CPX42 holds an old user theme, and
		// the built-in Tri is listed as well, which must not yield a second Tri.
		app().getSharedPreferences(app().getString(R.string.theme_list_file), 0).edit()
				.putString("CPX42", "Theme #7|old").putString(DefaultTheme.TRI.mNameFile, "Tri").commit();
		// The old theme's own prefs file holds its colour, which the migrated record must carry in
		// its encode.
		app().getSharedPreferences("CPX42", 0).edit().putString("SHARED_PREFS_COLOR_1", "#ff123456").commit();
		build();
		ThemeLibrary lib = lib();
		build();
		assertSame(lib, lib());
		assertTrue(lib instanceof ThemeLibraryOnline);

		// Built-ins are seeded with version-1 text holding their own colours.
		assertTrue(theme("Blueberry").isDefault);
		assertTrue(theme("Blueberry").encode.startsWith("1*"));
		assertTrue(theme("Blueberry").encode.contains("*SHARED_PREFS_COLOR_1~#fff2b5b5*"));
		for (Theme t : lib.getThemes())
			assertNotEquals("withdrawn built-in", DefaultTheme.ABOVE.mNameFile, t.file);
		assertEquals(1, lib.getThemes().stream().filter(t -> t.title.equals("Tri")).count());
		Theme migrated = theme("Theme #7");
		assertEquals("CPX42", migrated.file);
		assertTrue(migrated.encode.contains("*SHARED_PREFS_COLOR_1~#ff123456*"));
		// Numbering continues past the highest migrated number: #7 gives #8.
		assertEquals("Theme #8", lib.getNextThemeName());
	}

	@Test
	public void gridShowsCurrentSavedAndVisibleBuiltInsWithCachedThumbnails() throws Exception {
		// Mounted storage lets the loader write the thumbnail cache that awaitThumbnail checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		build();
		save("CPX1", "A1");
		// The deleted built-in must then be left out of the grid.
		lib().deleteTheme(theme("Aven"), true);
		ThemeManager a = start(false);

		List<String> titles = titles(a);
		assertEquals("Current", titles.get(0));
		// The saved theme comes right after "Current", ahead of the built-ins.
		assertEquals("A1", titles.get(1));
		assertTrue(titles.contains("Blueberry"));
		assertFalse(titles.contains("Aven"));
		assertEquals("Theme Manager Notice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Tap to save", ((TextView) tile(a, "Current").findViewById(R.id.text2)).getText().toString());

		awaitThumbnail(a, "A1");
	}

	@Test
	public void tapAppliesTheThemeAndCloses() throws Exception {
		ThemeManager a = start(false);
		tile(a, "Above").findViewById(R.id.image).performClick();
		assertEquals("Applying settings...", ShadowToast.getTextOfLatestToast());
		await("apply", a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The applied theme's colour is now the live setting.
		assertTrue(theme("Above").encode.contains("*SHARED_PREFS_COLOR_1~" + prefs.getString("SHARED_PREFS_COLOR_1", null) + "*"));
		assertFalse(prefs.getBoolean("lockdown", true));
		assertTrue(prefs.contains(ThemeManagerBase.PREF_LAST_EDIT_TIME));
	}

	/** Taps "Current", names the theme (or keeps the name offered) and returns the name offered. */
	String keep(ThemeManager a, String name) {
		tile(a, "Current").findViewById(R.id.image).performClick();
		// The name dialog's view is the edit field, already filled with the offered name.
		EditText edit = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		String offered = edit.getText().toString();
		if (name != null)
			edit.setText(name);
		yes();
		return offered;
	}

	@Test
	public void keepSavesTheCurrentSettingsUnderACheckedName() throws Exception {
		prefs.edit().putString("SHARED_PREFS_COLOR_1", "#ff010203").commit();
		ThemeManager a = start(false);
		// With no user theme saved yet, the first name offered is Theme #1.
		assertEquals("Theme #1", keep(a, null));
		await("saved theme", () -> titles(a).contains("Theme #1"));
		assertTrue(theme("Theme #1").encode.contains("*SHARED_PREFS_COLOR_1~#ff010203*"));

		keep(a, "");
		assertEquals("Name must not be blank.", ShadowToast.getTextOfLatestToast());
		keep(a, "a|b");
		assertEquals("Names may not contain |.", ShadowToast.getTextOfLatestToast());
		keep(a, "Theme #1");
		assertEquals("That name is already used.", ShadowToast.getTextOfLatestToast());
		// None of the three rejected names added a theme.
		assertEquals(1, lib().getThemes().stream().filter(t -> !t.isDefault).count());
	}

	@Test
	public void contextMenuRefreshesReplacesDeletesAndHides() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		build();
		save("CPX1", "A1");
		ThemeManager a = start(false);
		File thumb = awaitThumbnail(a, "A1");
		// Truncates the cache to one byte, so awaitThumbnail succeeds again only once the refresh
		// has rewritten it.
		Files.write(thumb.toPath(), new byte[1]);
		contextMenu(a, "A1", "Refresh thumbnail");
		awaitThumbnail(a, "A1");

		prefs.edit().putString("SHARED_PREFS_COLOR_1", "#ff0a0b0c").commit();
		contextMenu(a, "A1", "Replace with current");
		yes();
		// Replacing keeps the title but stores the record under a new file, which the wait
		// detects.
		await("replaced", () -> theme("A1") != null && !theme("A1").file.equals("CPX1"));
		assertTrue(theme("A1").encode.contains("~#ff0a0b0c*"));
		// The grid must then hold the new record rather than the stale one.
		await("grid", () -> a.items.contains(theme("A1")));

		contextMenu(a, "A1", "Delete theme");
		yes();
		await("deleted", () -> !titles(a).contains("A1"));
		contextMenu(a, "Above", "Hide default theme");
		yes();
		await("hidden", () -> !titles(a).contains("Above"));
		assertTrue(titles(a).contains("Aven"));
	}

	@Test
	public void optionsMenuBacksUpDeletesAllRestoresDefaultsAndRestoresFromFile() throws Exception {
		build();
		Theme saved = save("CPX1", "A1");
		ThemeManager a = start(false);
		assertTrue(shadowOf(a).clickMenuItem(ThemeManagerBase.ID_BACKUP_THEMES));
		await("backup", () -> tip(a).startsWith("Backed up to /sdcard/Download/Minima/theme_backup_"));
		File backup = new File(backups, tip(a).substring(tip(a).lastIndexOf('/') + 1));
		// One line per saved theme: file, title and the old share prefix followed by the encode
		// with # escaped as %23, ending in CRLF; built-ins are not written.
		assertEquals("CPX1|A1|http://minima.wallpaper-share-old.example/theme/query?" + saved.encode.replace("#", "%23") + "\r\n",
				new String(Files.readAllBytes(backup.toPath())));

		shadowOf(a).clickMenuItem(ThemeManagerBase.DELETE_ALL_ID);
		yes();
		// After deleting all, only "Current" is left.
		await("all deleted", () -> titles(a).size() == 1 && tip(a).equals("Themes deleted"));
		shadowOf(a).clickMenuItem(ThemeManagerBase.RESTORE_FACTORY_ID);
		// Restoring the defaults brings back the built-ins but not the deleted user theme.
		await("defaults", () -> titles(a).contains("Above") && tip(a).equals("Defaults restored"));
		assertFalse(titles(a).contains("A1"));

		shadowOf(a).clickMenuItem(ThemeManagerBase.ID_RESTORE_THEMES);
		// The restore dialog lists backup files by name.
		pick(backup.getName());
		await("restored", () -> titles(a).contains("A1") && tip(a).equals("Restoration complete (" + backup.getName() + ")"));
		assertEquals(saved.encode, theme("A1").encode);
	}

	@Test
	public void firstOpenBacksUpOnce() throws Exception {
		build();
		save("CPX1", "A1");
		start(false);
		// Opening the manager with a saved theme writes one backup without being asked.
		await("one-time backup", () -> backups.list().length == 1);
		controller.pause().stop().destroy();
		start(false);
		Thread.sleep(200); // a second request would be written by now
		assertEquals(1, backups.list().length);
	}

	@Test
	public void tipBarShowsErrorsRedNoticesBlueAndProgressGrey() throws Exception {
		ThemeManager a = start(false);
		TextView tip = a.findViewById(R.id.tip_bar);
		assertEquals(View.GONE, tip.getVisibility());
		shadowOf(a).clickMenuItem(ThemeManagerBase.ID_RESTORE_THEMES);
		ShadowLooper.idleMainLooper();
		// Restoring with no backup file shows an error in red and makes the bar visible.
		assertEquals("Error - couldn't find backup file at /sdcard/Download/Minima/backup_xxxx.txt", tip(a));
		assertEquals(0xffff6683, tip.getCurrentTextColor());
		assertEquals(View.VISIBLE, tip.getVisibility());
		lib().setTipText("Notice: down for maintenance");
		ShadowLooper.idleMainLooper();
		// A notice gets blue, progress text grey, and null hides the bar again.
		assertEquals(0xff33aaff, tip.getCurrentTextColor());
		lib().setTipText("Restored 1 / 2 (A1)");
		ShadowLooper.idleMainLooper();
		assertEquals(0xffaaaaaa, tip.getCurrentTextColor());
		lib().setTipText(null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, tip.getVisibility());
	}

	@Test
	public void chooseThemesModeEditsTheRandomizerBlacklist() throws Exception {
		ThemeManager a = start(true);
		// Choose mode hides the tabs, shows the randomizer help text and leaves out "Current".
		assertEquals(View.GONE, a.findViewById(R.id.tabs).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.randomize_helper_text).getVisibility());
		assertFalse(titles(a).contains("Current"));
		CheckBox box = tile(a, "Above").findViewById(R.id.checkbox);
		// Every theme starts checked, that is, not blacklisted.
		assertTrue(box.isShown() && box.isChecked());
		box.performClick();
		// Pausing writes the blacklist: each unchecked theme's key followed by a semicolon.
		controller.pause();
		SharedPreferences local = ThemeLibrary.getLocalPrefs(app());
		assertEquals(theme("Above").getKey() + ";", local.getString("THEME_BLACKLIST2", null));
		controller.stop().destroy();
		// A new activity reads the stored blacklist, so only the unchecked theme stays unchecked.
		assertFalse(((CheckBox) tile(start(true), "Above").findViewById(R.id.checkbox)).isChecked());
		assertTrue(((CheckBox) tile(controller.get(), "Aven").findViewById(R.id.checkbox)).isChecked());
	}

	// The rules the jobs rest on.

	@Test
	public void themeTextHoldsTheVersionAndTheNonDefaultThemePrefsAndDecodesBack() {
		String shapes = "type=0.0,x=0.5,;";
		SharedPreferences source = app().getSharedPreferences("source", 0);
		source.edit().putString("SHARED_PREFS_COLOR_1", "#ff010203").putString("SHARED_PREFS_COLOR_2", "#ff5d9c8b")
				.putString("SHARED_PREFS_COLOR_3", "#FF004160").putBoolean("SHARED_PREFS_TEXTURES", true)
				.putBoolean("SHARED_PREFS_RANDOM_THEME", false).putString("SHARED_PREFS_SHAPE_LIST", shapes)
				.putInt("SHARED_PREFS_TILT_EFFECT_AMOUNT", 7).commit();
		String text = ShareManager.getEncodeFromPrefs(helper, source);
		// The text starts with version 1, and only three of the seven values appear, in the
		// helper's order rather than the order in which they were put.
		assertEquals("1*SHARED_PREFS_TEXTURES~true*SHARED_PREFS_SHAPE_LIST~" + shapes + "*SHARED_PREFS_COLOR_1~#ff010203*", text);

		SharedPreferences decoded = app().getSharedPreferences("decoded", 0);
		SharedPreferences.Editor editor = decoded.edit();
		ThemeManagerBase.applyFromEncode(helper, text + "UNKNOWN_FLAG~no*", editor);
		editor.commit();
		assertEquals("#ff010203", decoded.getString("SHARED_PREFS_COLOR_1", null));
		assertEquals(shapes, decoded.getString("SHARED_PREFS_SHAPE_LIST", null));
		assertTrue(decoded.getBoolean("SHARED_PREFS_TEXTURES", false));
		assertTrue(decoded.getBoolean("UNKNOWN_FLAG", false));
		// a theme saved with every shape removed
		editor = decoded.edit();
		// An empty shape list decodes to an empty string, not to a missing key.
		ThemeManagerBase.applyFromEncode(helper, "1*SHARED_PREFS_SHAPE_LIST~*", editor);
		editor.commit();
		assertEquals("", decoded.getString("SHARED_PREFS_SHAPE_LIST", null));

		SharedPreferences kept = app().getSharedPreferences("kept", 0);
		editor = kept.edit();
		// The extra true argument skips the colour while other keys are still applied.
		ThemeManagerBase.applyFromEncode(helper, text, editor, true);
		editor.commit();
		assertFalse(kept.contains("SHARED_PREFS_COLOR_1"));
		assertTrue(kept.getBoolean("SHARED_PREFS_TEXTURES", false));
		try {
			// A text without its leading version number throws NumberFormatException.
			ThemeManagerBase.applyFromEncode(helper, "SHARED_PREFS_COLOR_1~#ff000000*", editor);
			throw new AssertionError("a text without its version was read");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void themeRecordRoundTripsThroughItsStoredText() {
		build();
		// The title is cut at the '|', so "Sun@set|2" becomes "Sun@set".
		Theme theme = lib().createTheme("CPX5", "Sun@set|2");
		assertEquals("Sun@set", theme.title);
		theme.encode = "1*SHARED_PREFS_COLOR_1~#ff000000*";
		theme.deleted = true;
		// Rebuilding from toPref keeps the deleted flag and the key, and gives no user name and a
		// zero modified time.
		Theme back = lib().createTheme(theme.toPref());
		assertEquals(Arrays.asList("Sun@set", "CPX5", theme.encode, theme.getKey()), Arrays.asList(back.title, back.file, back.encode, back.getKey()));
		assertTrue(back.deleted);
		assertFalse(back.isDefault);
		assertNull(back.userName);
		assertEquals(0L, (long) back.getModifiedLong());
		try {
			// A record text too short for its fields throws rather than yielding a partial theme.
			lib().createTheme("Sunset@CPX5@1*");
			throw new AssertionError("a short record was read");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void backupFileLinesAreReadAndBadOnesSkipped() throws Exception {
		build();
		List<String> tips = Collections.synchronizedList(new ArrayList<>());
		// Only tip texts are collected, in the order the library sends them.
		lib().addThemeListener(new ThemeListener() {
			public void onThemeUpdate(ArrayList<Theme> themes) {
			}

			public void onThemeError(String msg) {
			}

			public void setTipText(String msg) {
				tips.add(msg);
			}
		});
		String link = ShareManager.getExportPrefixOld(app());
		File file = new File(app().getFilesDir(), "theme_backup_1.txt");
		// Five lines: one valid, one too short, one without a file, one titled "Current" and one
		// with a foreign prefix; only the first is restored.
		Files.write(file.toPath(), String.join("\r\n", "CPX9|Old|" + link + "1*SHARED_PREFS_COLOR_1~%23ff010203*", "too|short",
				"|NoFile|" + link + "1*", "CPX8|Current|" + link + "1*", "CPX6|Foreign|http://elsewhere.example/theme?1*").getBytes());
		lib().importThemes(file);
		await("restore", () -> tips.contains("Restoration complete (theme_backup_1.txt)"));
		// Progress counts against all five lines, and %23 is decoded back to #.
		assertEquals("Restored 1 / 5 (Old)", tips.get(0));
		assertEquals("1*SHARED_PREFS_COLOR_1~#ff010203*", theme("Old").encode);
		assertNull(theme("Current"));
		assertNull(theme("Foreign"));

		// A backup into a folder that doesn't exist reports failure and never a "Backed up" tip.
		lib().requestExportThemesToFile(new File(app().getFilesDir(), "missing/theme_backup_2.txt"));
		await("failed backup", () -> tips.contains("Couldn't back up to /sdcard/Download/Minima"));
		assertFalse(tips.stream().anyMatch(t -> t != null && t.startsWith("Backed up")));

		// The error tips name a fixed path, whatever file was passed.
		Files.write(file.toPath(), new byte[0]);
		lib().importThemes(file);
		await("empty", () -> tips.contains("Error - empty backup file at /sdcard/Download/Minima/backup_xxxx.txt"));
		lib().importThemes(new File(app().getFilesDir(), "missing.txt"));
		await("missing", () -> tips.contains("Error - couldn't find backup file at /sdcard/Download/Minima/backup_xxxx.txt"));
		tips.clear();
		// A null file reports failure at once, so no await is needed.
		lib().requestExportThemesToFile(null);
		assertTrue(tips.contains("Couldn't back up to /sdcard/Download/Minima"));
	}
}
