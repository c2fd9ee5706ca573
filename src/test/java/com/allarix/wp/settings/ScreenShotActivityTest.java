/*
 * Tests the screenshot screen. It renders the wallpaper offscreen on a thread of its own and shows
 * the result, then either saves it as a JPEG in a "Minima" folder on external storage or shares it
 * as an image stream through a chooser. start normalises the shape lists, builds the screen and
 * waits for the save button to turn on, which marks the end of the render. The first test follows
 * a save and a share up to the point where the screen closes. The second blocks the folder with a
 * plain file so writes fail, then makes starting an unresolved activity fail.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.allarix.wp.gl.Sharam;
import com.allarix.wp.lib.gl.JokoRenderer;
import com.allarix.wp.lib.gl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotActivityTest {

	/**
	 * The folder that both saves and shares write into.
	 */
	private final File dir = new File(Environment.getExternalStorageDirectory(), "Minima");

	/** Starts the screen and waits (30 s at most) for its render thread to enable the buttons. */
	private static ScreenShotActivity start() throws InterruptedException {
		// The shape lists the renderer reads are stored normalised first: otherwise its own rewrite
		// of them is applied on the main thread while the render thread builds the scene.
		Sharam.getList(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		// The second list lives in the "NON_STANDARD_PREFS" file.
		Sharam.getList(RuntimeEnvironment.getApplication().getSharedPreferences("NON_STANDARD_PREFS", 0));
		ScreenShotActivity a = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
		Button save = a.findViewById(R.id.screenshot_button_save);
		// Polls every 10 ms, idling the main looper so the render thread's result is applied, and
		// fails after 30 s.
		for (long end = System.currentTimeMillis() + 30000; !save.isEnabled(); Thread.sleep(10)) {
			assertTrue("render timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
		return a;
	}

	private static String[] dialogTexts(AlertDialog d) {
		// Title, message and positive button text, in that order.
		ShadowAlertDialog s = shadowOf(d);
		return new String[] { s.getTitle().toString(), s.getMessage().toString(),
				d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString() };
	}

	@Test
	public void savesAndSharesTheRenderedWallpaper() throws Exception {
		ScreenShotActivity a = start();
		// the preview is the offscreen render: a square of 1.5 x the longer display side
		ImageView preview = a.findViewById(R.id.screenshot_preview_image);
		Bitmap shot = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// For a 480 by 800 display the side would be 1.5 × 800 = 1200 pixels.
		int d = (int) (1.5 * Math.max(a.getWindowManager().getDefaultDisplay().getWidth(),
				a.getWindowManager().getDefaultDisplay().getHeight()));
		assertEquals(d, shot.getWidth());
		assertEquals(d, shot.getHeight());
		// The renderer logged nothing under its tag during the render.
		assertTrue(ShadowLog.getLogsForTag(JokoRenderer.TAG).isEmpty());

		a.findViewById(R.id.screenshot_button_save).performClick();
		// Exactly one file after one save, so the folder held nothing before.
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		// The name is LG_ followed by digits, with a .jpg extension.
		assertTrue(files[0].getName().matches("LG_\\d+\\.jpg"));
		try (FileInputStream in = new FileInputStream(files[0])) {
			assertEquals(0xFF, in.read());
			assertEquals(0xD8, in.read()); // JPEG
		}
		assertEquals(d, BitmapFactory.decodeFile(files[0].getPath()).getWidth());
		// The saved path is handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].toString()));
		// After a save the share button is off.
		assertFalse(((Button) a.findViewById(R.id.screenshot_button_share)).isEnabled());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Screenshot Saved", dialogTexts(dialog)[0]);
		assertTrue(dialogTexts(dialog)[1].contains("'Minima' directory"));
		// "Show in Gallery" views the file and closes the screen
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		// Runs the posted button handling before the started intent is read.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(files[0]), view.getData());
		assertEquals("Press 'Menu' to Share.", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());

		// share: the file goes to a chooser as a stream; the screen closes when the share returns
		a = start();
		a.findViewById(R.id.screenshot_button_share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share writes its own file into the same folder and sends it typed image/png.
		assertEquals("image/png", send.getType());
		assertEquals("Minima Screenshot", send.getStringExtra(Intent.EXTRA_SUBJECT));
		File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(dir, shared.getParentFile());
		assertTrue(shared.length() > 0);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shared.toString()));
		assertFalse(a.isFinishing());
		// The screen finishes only when the chooser's result comes back.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void reportsStorageFailureAndNoShareTarget() throws Exception {
		// a file where the folder should be: the write fails
		ScreenShotActivity a = start();
		// A plain file named Minima, with its parent made first, means the folder cannot be
		// created there.
		dir.getParentFile().mkdirs();
		assertTrue(dir.createNewFile());
		a.findViewById(R.id.screenshot_button_save).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Save failed", dialogTexts(dialog)[0]);
		assertEquals("There was an error writing to your storage.", dialogTexts(dialog)[1]);
		assertEquals("Nevermind!", dialogTexts(dialog)[2]);
		// Nothing was saved, so the dialog has no "Show in Gallery" button and no path reaches the
		// media scanner.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		// The positive button, "Nevermind!", closes the screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());

		// a failed share write starts nothing
		a = start();
		a.findViewById(R.id.screenshot_button_share).performClick();
		// With the folder still blocked the share write fails too, and no chooser starts.
		assertNull(shadowOf(a).getNextStartedActivity());

		// nothing can share: a toast, and the screen stays
		assertTrue(dir.delete());
		// With checkActivities on, Robolectric makes starting an activity that nothing installed
		// matches fail, as on a device with nothing to share to.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a = start();
		a.findViewById(R.id.screenshot_button_share).performClick();
		// The failure becomes a toast and the screen stays open.
		assertEquals("Failed to share screenshot", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}
}
