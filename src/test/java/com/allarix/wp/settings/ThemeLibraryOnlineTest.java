/*
 * Runs the theme library and its screens against a database and sign-in service found at the
 * firebase.root system property. The tests reach it through the Firebase client and also through
 * plain REST calls on path + ".json". Before each test the "global" node is cleared and the
 * application's onCreate runs again, so the library is rebuilt as in a new process. Other data
 * persists between tests, so emails and keys get System.nanoTime suffixes. Replies come back
 * asynchronously, so waitFor polls for up to 15 s and idles the main looper, letting callbacks
 * posted to it run. The later tests pin the library's rules: form checks, ownership, pending
 * writes, the version gate and shutdown.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allarix.wp.lib.gl.R;
import com.firebase.client.Firebase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The online library against the stand-ins of stubs/firebase.sh, started here if need be: the database
 * stand-in at firebase.root and the sign-in stand-in at firebase.auth. Its data lives on between
 * tests, so each test makes its own users and themes.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeLibraryOnlineTest {
	/**
	 * Base URL used by the Firebase client and by rest() alike.
	 */
	static final String ROOT = System.getProperty("firebase.root");
	ThemeLibraryOnline lib;

	/**
	 * Set only when this class launched the services itself, so stopStandIns stops only what it
	 * started.
	 */
	static boolean started;

	/** Starts the stand-ins (stubs/firebase.sh) unless they are running already. */
	@BeforeClass
	public static void standIns() throws Exception {
		try {
			// A ConnectException means nothing is listening, so the script is run. It must exit 0,
			// and its output goes to target/standins-start.log. Any other error fails the class.
			rest("DELETE", "global", null);
		} catch (java.net.ConnectException e) {
			started = true;
			assertEquals(0, new ProcessBuilder("bash", "stubs/firebase.sh", "start").redirectErrorStream(true).redirectOutput(new java.io.File("target/standins-start.log")).start().waitFor());
		}
	}

	@AfterClass
	public static void stopStandIns() throws Exception {
		if (started)
			new ProcessBuilder("bash", "stubs/firebase.sh", "stop").start().waitFor();
	}

	@Before
	public void newProcess() throws Exception {
		// Clearing "global" drops any maintenance or version notice that an earlier test left
		// behind.
		rest("DELETE", "global", null);
		restart();
	}

	@After
	public void leaveNoLibrary() {
		JokoApplication.mThemeLibrary = null; // the next test's application builds its own
	}

	/**
	 * What a new process does: the application builds its library anew. The library goes offline; it
	 * is waited for, so that going online again reconnects at once rather than after a back-off.
	 */
	void restart() throws Exception {
		// The static field is cleared before onCreate, so the library read back next is the one
		// this onCreate builds and not the previous test's.
		JokoApplication.mThemeLibrary = null;
		RuntimeEnvironment.getApplication().onCreate();
		lib = JokoApplication.getFireUtil();
		waitFor(() -> !connected());
	}

	@Test
	public void registerFromTheAccountMenu() throws Exception {
		ThemeManager tm = manager().get();
		String email = "ann" + System.nanoTime() + "@example.com";
		// The Account item opens the sign-in dialog, and its neutral button switches to the
		// registration form.
		click(tm, "Account");
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog d = dialog();
		fill(d, R.id.sign_in_name, "Ann");
		fill(d, R.id.sign_in_email, email);
		fill(d, R.id.sign_in_password, "pw1");
		fill(d, R.id.sign_in_confirm, "pw1");
		press(d, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> lib.getLoggedIn());
		assertEquals("Ann", lib.getDisplayName());
		// The user node is keyed by the signed-in uid, and it must hold the display name and the
		// email.
		String user = rest("GET", "users/" + uid(), null);
		assertTrue(user, user.contains("\"displayName\":\"Ann\"") && user.contains(email));
	}

	@Test
	public void signInFromTheAccountMenu() throws Exception {
		ThemeManager tm = manager().get();
		String email = signUp("Bea");
		lib.logout();
		click(tm, "Account");
		AlertDialog d = dialog();
		// The sign-in succeeds even though the email is padded with spaces and upper-cased.
		fill(d, R.id.sign_in_email, "  " + email.toUpperCase() + " ");
		fill(d, R.id.sign_in_password, "pw");
		press(d, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> lib.getLoggedIn());
		assertEquals("Bea", lib.getDisplayName());
		// The stored account is the email and the current auth token joined by ';'.
		assertEquals(email + ";" + new Firebase(ROOT).getAuth().getToken(), tm.getSharedPreferences("LOCAL_PREFS", 0).getString("PREF_USER_2", null));
	}

	@Test
	public void signsInByItselfWithTheStoredAccount() throws Exception {
		manager();
		String email = signUp("Cy");
		restart();
		// After a restart the library is not signed in until a theme manager opens; it then signs
		// in with the stored account.
		assertFalse(lib.getLoggedIn());
		manager();
		waitFor(() -> lib.getLoggedIn());
		assertEquals(email, lib.getEmail());
		assertEquals("Cy", lib.getDisplayName());
	}

	@Test
	public void signOutFromTheAccountDialog() throws Exception {
		ThemeManager tm = manager().get();
		String email = signUp("Dee");
		click(tm, "Account");
		AlertDialog d = dialog();
		// When signed in, the Account dialog shows the name and email. Its positive button signs
		// out and removes the stored account.
		assertEquals("You are signed in as 'Dee - " + email + "'", Shadows.shadowOf(d).getMessage().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(lib.getLoggedIn());
		assertEquals(null, tm.getSharedPreferences("LOCAL_PREFS", 0).getString("PREF_USER_2", null));
	}

	@Test
	public void theOnlineTabShowsSharedThemesNewestFirst() throws Exception {
		String key = share("someone", "Shared browse");
		ThemeManager tm = online(key);
		// share() writes created and modified as now, so the new theme sorts first in the online
		// tab.
		assertEquals("Shared browse", tm.items.get(0).title);
		waitFor(() -> titles(tm).contains("Online Sample A"));
	}

	@Test
	public void saveOrUseASharedTheme() throws Exception {
		String key = share("someone", "Shared save");
		ThemeManager tm = online(key);
		menu(tm, 0, "Save theme");
		assertEquals("Theme saved", ShadowToast.getTextOfLatestToast());
		waitFor(() -> titles(lib.getThemes()).contains("Shared save"));

		((GridView) tm.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.image).performClick();
		assertEquals("Theme saved and applied", ShadowToast.getTextOfLatestToast());
		// Applying the theme is delayed, so 600 ms of looper time passes before COLOR_1 is read.
		// The value comes from the encode string in share().
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals("#ff102030", PreferenceManager.getDefaultSharedPreferences(tm).getString("SHARED_PREFS_COLOR_1", null));
		assertTrue(tm.isFinishing());
	}

	@Test
	public void copyASharedThemesLink() throws Exception {
		String key = share("someone", "Shared link");
		ThemeManager tm = online(key);
		menu(tm, 0, "Copy theme link to clipboard");
		ClipboardManager clip = (ClipboardManager) tm.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied link ends in ?id= followed by the shared key.
		assertEquals("http://minima.wallpaper-share.example/theme?id=" + key, clip.getText().toString());
	}

	@Test
	public void shareAThemeOnline() throws Exception {
		ThemeManager tm = manager().get();
		signUp("Eve");
		Theme mine = lib.saveTheme("CPX1", "0 Eve's", PreferenceManager.getDefaultSharedPreferences(tm), false);
		// The test waits until the manager lists the newly saved theme second.
		waitFor(() -> tm.items.size() > 1 && mine.getKey().equals(tm.items.get(1).getKey()));
		menu(tm, 1, "Share theme online");
		// Sharing copies the theme into the shared list under the same key, tagged with the user's
		// name and uid, and then puts its link on the clipboard.
		waitFor(() -> rest("GET", "themes2/shared2/list/" + mine.getKey(), null).contains("\"userName\":\"Eve\""));
		assertTrue(rest("GET", "themes2/shared2/list/" + mine.getKey(), null).contains("\"userId\":\"" + uid() + "\""));
		ClipboardManager clip = (ClipboardManager) tm.getSystemService(Context.CLIPBOARD_SERVICE);
		waitFor(() -> clip.getText() != null && clip.getText().toString().endsWith("?id=" + mine.getKey()));
	}

	@Test
	public void deleteOnesOwnSharedTheme() throws Exception {
		manager();
		signUp("Fay");
		// The theme is shared under the signed-in uid, so its menu offers "Delete theme".
		String key = share(uid(), "Fay's shared");
		ThemeManager tm = online(key);
		menu(tm, 0, "Delete theme");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Deleting marks the shared node deleted:true rather than removing it, and the theme
		// leaves the library's online list.
		waitFor(() -> rest("GET", "themes2/shared2/list/" + key, null).contains("\"deleted\":true"));
		waitFor(() -> !titles(lib.getOnlineThemes()).contains("Fay's shared"));
	}

	@Test
	public void importByANewStyleLink() throws Exception {
		String key = share("someone", "Shared import");
		manager();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://minima.wallpaper-share.example/theme?id=" + key));
		// A view intent with a share link starts ImportAct, and its import button saves the theme
		// and closes the screen.
		ImportAct act = Robolectric.buildActivity(ImportAct.class, link).setup().get();
		act.findViewById(R.id.import_button_import).performClick();
		assertTrue(act.isFinishing());
		waitFor(() -> titles(lib.getThemes()).contains("Shared import"));
	}

	@Test
	public void privateAndHiddenListsFollowTheUsersNodes() throws Exception {
		ThemeManager tm = manager().get();
		signUp("Gus");
		Theme mine = lib.saveTheme("CPX2", "Gus's", PreferenceManager.getDefaultSharedPreferences(tm), false);
		// Saved themes are written under themes2/private/<uid>/list/<key>.
		String node = "themes2/private/" + uid() + "/list/" + mine.getKey();
		waitFor(() -> rest("GET", node, null).contains("\"title\":\"Gus's\""));
		Theme def = lib.getThemes().stream().filter(t -> t.isDefault).findFirst().get();
		// Deleting a default theme with true writes it to the user's hidden list, which keeps it
		// out of getThemes.
		lib.deleteTheme(def, true);
		waitFor(() -> rest("GET", "themes2/hidden/" + uid() + "/list/" + def.getKey(), null).contains(def.title));

		rest("PUT", node + "/title", "\"Gus's new\"");
		// The modified time is set 15 s ahead of now, so it is later than the local copy. The
		// title edited remotely then replaces the local one.
		rest("PUT", node + "/modified", String.valueOf(System.currentTimeMillis() + 15000));
		waitFor(() -> titles(lib.getThemes()).contains("Gus's new"));
		assertFalse(titles(lib.getThemes()).contains(def.title));
	}

	@Test
	public void pendingWritesAreSentOnConnect() throws Exception {
		ActivityController<ThemeManager> c = manager();
		signUp("Hal");
		// Pausing and stopping the only manager takes the library offline, and the test waits for
		// that.
		c.pause().stop();
		waitFor(() -> !connected());
		Theme mine = lib.saveTheme("CPX3", "Hal's", PreferenceManager.getDefaultSharedPreferences(c.get()), false);
		String node = "themes2/private/" + uid() + "/list/" + mine.getKey();
		// Offline, the save is queued as "<key>@" in PENDING. The REST read returns "null" because
		// the node does not exist yet.
		assertEquals(mine.getKey() + "@", pending());
		assertEquals("null", rest("GET", node, null));
		// Starting the manager again reconnects, and PENDING empties only once the node is stored.
		c.start();
		waitFor(() -> rest("GET", node, null).contains("Hal's") && pending().isEmpty());
	}

	@Test
	public void theGlobalNodesNoticeStopsOnlineWrites() throws Exception {
		ThemeManager tm = manager().get();
		List<String> shown = tipBar(tm);
		// A global maintain flag shows a notice in the blue tip colour and disables online
		// features. Account then answers with a toast and no dialog.
		rest("PUT", "global", "{\"maintain\":true}");
		waitFor(() -> shown.contains("Notice: Online features are temporarily out of service (blue)"));
		assertFalse(lib.getEnabled());
		click(tm, "Account");
		assertEquals("Notice: Online features are temporarily out of service", ShadowToast.getTextOfLatestToast());
		// A required version with a message shows that message as the notice.
		rest("PUT", "global", "{\"version\":{\"required\":2,\"message\":\"Get version 2\"}}");
		waitFor(() -> shown.contains("Notice: Get version 2 (blue)"));
		rest("DELETE", "global", null);
		waitFor(() -> lib.getEnabled());
	}

	// The rules the jobs rest on.

	@Test
	public void theRegisterFormIsCheckedBeforeAnyRequest() throws Exception {
		Tips tips = new Tips();
		lib.addThemeListener(tips);
		// Each bad form fails on a single check: a missing email, then password, then name, then
		// passwords that differ. The four errors arrive without any request.
		lib.createUser("", "pw", "pw", "Ivy");
		lib.createUser("ivy@example.com", "", "", "Ivy");
		lib.createUser("ivy@example.com", "pw", "pw", "");
		lib.createUser("ivy@example.com", "pw", "px", "Ivy");
		assertEquals(List.of("Error: Create user (need email)", "Error: Create user (need password)",
				"Error: Create user (need name)", "Error: Create user (passwords must match)"), errors(tips));
		String email = signUp("Ivy");
		lib.logout();
		lib.createUser(email, "pw", "pw", "Ivy");
		// Registering an email that is taken, or signing in with a wrong password, reports the
		// service's error code inside the message.
		waitFor(() -> errors(tips).size() == 5 && errors(tips).get(4).startsWith("Error: Create user (-18:"));
		lib.login(email, "wrong");
		waitFor(() -> errors(tips).size() == 6 && errors(tips).get(5).startsWith("Error: Request login (-16:"));
		assertFalse(lib.getLoggedIn());
	}

	@Test
	public void onlyTheOwnerMayDeleteASharedTheme() throws Exception {
		manager();
		signUp("Jon");
		String key = share("someone", "Not Jon's");
		ThemeManager tm = online(key);
		// A theme shared by another uid offers no delete in its menu. Calling deleteTheme directly
		// still gives a "not yours" error, and the node stays deleted:false.
		assertFalse(menuTitles(tm, 0).contains("Delete theme"));
		List<String> shown = tipBar(tm);
		lib.deleteTheme(tm.items.get(0), false);
		waitFor(() -> shown.contains("Error: Delete theme (not yours)"));
		assertTrue(rest("GET", "themes2/shared2/list/" + key, null).contains("\"deleted\":false"));
	}

	@Test
	public void writesWaitWhileDisabledAndLeaveThePendingListOnlyWhenStored() throws Exception {
		manager();
		signUp("Kim");
		rest("PUT", "global", "{\"maintain\":true}");
		waitFor(() -> !lib.getEnabled());
		Theme mine = lib.saveTheme("CPX4", "Kim's", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()), false);
		String node = "themes2/private/" + uid() + "/list/" + mine.getKey();
		// flush() confirms that the client has sent nothing for the node while online features are
		// off, and the write stays in PENDING.
		flush();
		assertEquals("null", rest("GET", node, null));
		assertEquals(mine.getKey() + "@", pending());
		rest("DELETE", "global", null);
		// Clearing the notice re-enables the library, and the queued write is sent.
		waitFor(() -> rest("GET", node, null).contains("Kim's") && pending().isEmpty());
	}

	@Test
	public void theVersionNoticeAppliesOnlyBelowTheRequiredVersion() throws Exception {
		Tips tips = new Tips();
		lib.addThemeListener(tips);
		// A required version of 2 with no message disables the library with the stock upgrade
		// notice. A required version of 1 enables it again and clears the message, so this build
		// counts as version 1 or more and below 2.
		rest("PUT", "global", "{\"version\":{\"required\":2}}");
		waitFor(() -> tips.seen.contains("Notice: Please upgrade to the latest version"));
		assertFalse(lib.getEnabled());
		rest("PUT", "global", "{\"version\":{\"required\":1,\"message\":\"Get version 1\"}}");
		waitFor(() -> lib.getEnabled());
		assertEquals(null, lib.getDisabledMessage());
	}

	@Test
	public void aShutDownLibraryTakesNoMoreRemoteChanges() throws Exception {
		String key = share("someone", "Before shutdown");
		online(key);
		lib.shutdown();
		String later = String.valueOf(System.currentTimeMillis() + 15000);
		// The modified time is changed on the server after shutdown.
		rest("PUT", "themes2/shared2/list/" + key + "/modified", later);
		String[] seen = {null};
		new Firebase(ROOT).child("themes2/shared2/list/" + key + "/modified").addValueEventListener(new com.firebase.client.ValueEventListener() {
			public void onDataChange(com.firebase.client.DataSnapshot s) {
				seen[0] = String.valueOf(s.getValue());
			}

			public void onCancelled(com.firebase.client.FirebaseError e) {
			}
		});
		// A separate client listener that sees the later time confirms the change reached the
		// database after the library shut down.
		waitFor(() -> later.equals(seen[0]));
	}

	// Helpers.

	static class Tips implements ThemeListener {
		/**
		 * A thread-safe list, because the library's callbacks and the polling test thread may
		 * differ.
		 */
		final List<String> seen = new CopyOnWriteArrayList<>();

		public void onThemeUpdate(ArrayList<Theme> themes) {
		}

		public void onThemeError(String msg) {
			seen.add(msg);
		}

		public void setTipText(String msg) {
			seen.add(msg);
		}
	}

	/** Records what the tip bar shows from now on, " (blue)" marking a notice: it also shows the sync's progress. */
	static List<String> tipBar(ThemeManager tm) {
		TextView tip = tm.findViewById(R.id.tip_bar);
		List<String> shown = new CopyOnWriteArrayList<>();
		tip.addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The text colour is read when the text changes, so each entry records the colour
				// it was shown in.
				shown.add(s + (tip.getCurrentTextColor() == 0xff33aaff ? " (blue)" : ""));
			}

			public void afterTextChanged(android.text.Editable e) {
			}
		});
		return shown;
	}

	static List<String> errors(Tips tips) {
		List<String> out = new ArrayList<>();
		tips.seen.forEach(t -> {
			// Only non-null messages starting with "Error" are kept, in arrival order.
			if (t != null && t.startsWith("Error"))
				out.add(t);
		});
		return out;
	}

	ActivityController<ThemeManager> manager() {
		// No intent is given, so the manager opens as from inside the app. The idle lets its first
		// posted work run.
		ActivityController<ThemeManager> c = Robolectric.buildActivity(ThemeManager.class).setup();
		ShadowLooper.idleMainLooper();
		return c;
	}

	ThemeManager online(String key) throws Exception {
		ThemeManager tm = manager().get();
		tm.findViewById(R.id.rb_online).performClick();
		// The test waits until the online list's first item is the given key, which share() makes
		// the newest.
		waitFor(() -> !tm.items.isEmpty() && key.equals(tm.items.get(0).getKey()));
		ShadowLooper.idleMainLooper();
		return tm;
	}

	String signUp(String name) throws Exception {
		// The lower-cased name plus nanoTime keeps the email unique across runs, and the password
		// is always "pw".
		String email = name.toLowerCase() + System.nanoTime() + "@example.com";
		lib.createUser(email, "pw", "pw", name);
		waitFor(() -> lib.getLoggedIn());
		return email;
	}

	static String uid() {
		// A fresh reference to the same root gives the uid that the library signed in with.
		return new Firebase(ROOT).getAuth().getUid();
	}

	boolean connected() throws Exception {
		Boolean[] c = {null};
		// This is a one-shot read of the client's .info/connected flag, and the test waits until
		// it has a value.
		new Firebase(ROOT).child(".info/connected").addListenerForSingleValueEvent(new com.firebase.client.ValueEventListener() {
			public void onDataChange(com.firebase.client.DataSnapshot s) {
				c[0] = s.getValue(Boolean.class);
			}

			public void onCancelled(com.firebase.client.FirebaseError e) {
			}
		});
		waitFor(() -> c[0] != null);
		return c[0];
	}

	/** Returns once the database has everything this client sent before. */
	static void flush() throws Exception {
		boolean[] done = {false};
		// The completion callback runs once the server has applied this write, and a client's
		// writes are applied in order.
		new Firebase(ROOT).child("flush").setValue(System.nanoTime(), (e, f) -> done[0] = true);
		waitFor(() -> done[0]);
	}

	String pending() {
		// Queued writes are stored as "<key>@"; "" is returned when nothing is stored.
		String p = RuntimeEnvironment.getApplication().getSharedPreferences("THEME_LIST_5_META_PrivateThemeList", 0).getString("PENDING", "");
		return p == null ? "" : p;
	}

	/** Puts a theme into the shared list as another install would, newest of all; returns its key. */
	static String share(String userId, String title) throws Exception {
		// The encode string sets only SHARED_PREFS_COLOR_1. Created and modified are the same
		// current time.
		String key = "-T" + System.nanoTime();
		long now = System.currentTimeMillis();
		rest("PUT", "themes2/shared2/list/" + key, "{\"title\":\"" + title + "\",\"file\":\"CPX9\",\"key\":\"" + key
				+ "\",\"encode\":\"60*SHARED_PREFS_COLOR_1~#ff102030*\",\"isDefault\":false,\"deleted\":false,\"userId\":\""
				+ userId + "\",\"userName\":\"Someone\",\"created\":" + now + ",\"modified\":" + now + "}");
		return key;
	}

	static String rest(String method, String path, String json) throws Exception {
		// The request goes to ROOT/path.json. A missing node comes back as "null", and an error
		// status makes getInputStream throw, which fails the test.
		HttpURLConnection c = (HttpURLConnection) new URL(ROOT + "/" + path + ".json").openConnection();
		c.setRequestMethod(method);
		if (json != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(Check check) throws Exception {
		// The check is polled every 20 ms with the main looper idled between tries, and the test
		// fails once 15 s have passed.
		for (long end = System.currentTimeMillis() + 15000; !check.ok(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	static List<String> titles(Iterable<Theme> themes) {
		List<String> out = new ArrayList<>();
		themes.forEach(t -> out.add(t.title));
		return out;
	}

	static List<String> titles(ThemeManager tm) {
		return titles(tm.items);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void fill(AlertDialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static List<String> menuTitles(ThemeManager tm, int position) {
		((GridView) tm.findViewById(R.id.list)).getChildAt(position).findViewById(R.id.overflow).performClick();
		ShadowLooper.idleMainLooper();
		ListView list = dialog().getListView();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(list.getAdapter().getItem(i).toString());
		return out;
	}

	static void menu(ThemeManager tm, int position, String title) {
		int i = menuTitles(tm, position).indexOf(title);
		assertTrue(title, i >= 0);
		// The item is clicked by its index in the menu list once its presence is asserted.
		Shadows.shadowOf(dialog()).clickOnItem(i);
		ShadowLooper.idleMainLooper();
	}

	static void click(ThemeManager tm, String text) {
		// The first TextView or Button whose text equals the given text is clicked. Failing to
		// find one is an assertion failure.
		assertTrue(text, click(tm.getWindow().getDecorView(), text));
	}

	static boolean click(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
