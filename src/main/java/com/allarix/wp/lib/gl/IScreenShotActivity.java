/*
 * Renders an off-screen still of the scene on a worker thread, previews it, and lets the user save
 * it as a JPEG or share it as a PNG in a directory under external storage. onCreate sizes the shot
 * and calls genScreenshot. Its background thread fills mSSBitmap through the subclass's
 * generateRenderer, then shows the bitmap on the UI thread and enables Save and Share. onClick
 * writes that same bitmap to a file, then either shows a result dialog or opens a share chooser.
 * onActivityResult and showInGallery close the activity after the file is handed on, and onDestroy
 * recycles the bitmap.
 */
package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Subclasses must supply the renderer and may override the shot's shape and scale; the activity is
 * the click listener for its own buttons and check box.
 */
public abstract class IScreenShotActivity extends Activity implements View.OnClickListener {

	Button				saveButton		= null;
	Button				shareButton		= null;
	/**
	 * Written on the render thread, then read and cleared on the UI thread; null means not
	 * rendered yet or already recycled.
	 */
	Bitmap				mSSBitmap		= null;
	Bitmap				mQRBitmap		= null;

	CheckBox			qrCB			= null;
	ImageView			ivqr			= null;

	boolean				mShowQR			= false;
	/**
	 * File from the last share tap, checked when the chooser returns; reset to null at the start
	 * of each share attempt.
	 */
	private File		mSharedFile		= null;

	String				mPrefName		= "";

	/**
	 * Directory name from Util, resolved against the external storage root whenever a file is
	 * written.
	 */
	private String		storageDir		= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screenshot_layout);

		this.storageDir = Util.getStorageDir(this);

		saveButton = (Button) findViewById(R.id.screenshot_button_save);
		saveButton.setOnClickListener(this);
		// Both buttons stay disabled until the background render has produced a bitmap.
		saveButton.setEnabled(false);

		shareButton = (Button) findViewById(R.id.screenshot_button_share);
		shareButton.setOnClickListener(this);
		shareButton.setEnabled(false);

		// check boxes
		qrCB = (CheckBox) findViewById(R.id.screenshot_checkbox_qr);
		qrCB.setOnClickListener(this);
		qrCB.setEnabled(false);
		qrCB.setVisibility(View.GONE);
		// The check box starts hidden and disabled, but its state is still restored from this
		// activity's private preferences.
		mShowQR = getPreferences(MODE_PRIVATE).getBoolean("showQR", false);
		qrCB.setChecked(mShowQR);

		mPrefName = "";

		try {
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			if (makeSquareScreenShots()) {
				// The longer display side is scaled, so a 720x1280 display with the default 1.5
				// gives d = (int) (1.5 * 1280) = 1920, a 1920x1920 shot.
				final int d = (int) (getShotScalar() * Math.max(width, height));
				width = d;
				height = d;
			}
			SharedPreferences prefs = null;
			if (prefs == null) {
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
			}
			final ImageView iv = (ImageView) findViewById(R.id.screenshot_preview_image);
			genScreenshot(this, width, height, prefs, iv);

			// The render runs asynchronously, so the buttons are still disabled here; the
			// UI-thread callback in genScreenshot enables them.
			saveButton.setEnabled(false);
			shareButton.setEnabled(false);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Renders only when no bitmap exists yet, so a repeat call reuses the current shot. An
	 * exception on the worker thread is printed and leaves both buttons disabled.
	 */
	protected void genScreenshot(final IScreenShotActivity activity, final int width, final int height,
			final SharedPreferences prefs, final ImageView iv) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// We need to render the screenshot first.

					if (mSSBitmap == null) {
						final JokoRenderer renderer = activity.generateRenderer(activity, false);
						// The renderer gets the default shared preferences and the size chosen in
						// onCreate.
						mSSBitmap = renderer.renderTo(prefs, width, height, null, false);
						// now get rid of the PixelBuffer and associated renderer, we don't need it anymore
						renderer.destroyPixelBuffer();
					}

					// View and button changes must run on the UI thread, so the result is posted
					// back to it.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							// A screen the user has left lets go of a render that came too late.
							if (activity.isFinishing() && mSSBitmap != null) {
								mSSBitmap.recycle();
								mSSBitmap = null;
							}
							if (mSSBitmap != null) {
								// show the new screenshot
								iv.setAdjustViewBounds(true);
								iv.setImageBitmap(mSSBitmap);

								saveButton.setEnabled(true);
								shareButton.setEnabled(true);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * @return should the generated screenshots be bound into square bitmaps?
	 */
	protected boolean makeSquareScreenShots() {
		// Returning false keeps the display's own width and height, and getShotScalar is then not
		// used.
		return true;
	}

	/**
	 * @return The magnification factor applied to the shot (only if this.makeSquareScreenShots)
	 */
	protected double getShotScalar() {
		return 1.5;
	}

	@Override
	public void onClick(View v) {

		// --------------------------------
		// Handle Check boxes
		if (v == qrCB) {
			mShowQR = qrCB.isChecked();

			ivqr.setVisibility(mShowQR ? View.VISIBLE : View.GONE);

			getPreferences(MODE_PRIVATE).edit().putBoolean("showQR", mShowQR).commit();
		}

		// --------------------------------
		// Handle other buttons

		if (mSSBitmap == null || !(v == saveButton || v == shareButton))
			return;

		// Becomes true only from compress()'s result, after the stream has closed without an
		// IOException.
		boolean success = false;

		// Both buttons are disabled first so that a second tap cannot write a second file. Only a
		// failed share write enables them again; every other outcome ends by finishing the
		// activity or waiting for the user.
		saveButton.setEnabled(false);
		shareButton.setEnabled(false);

		// draw the QR on the screenshot bitmap
		if (mQRBitmap != null && mShowQR) {
			// Drawing into mSSBitmap changes it in place, with the overlay flush against the
			// bottom-right corner, so any later save or share also carries it.
			Canvas c = new Canvas(mSSBitmap);
			c.drawBitmap(mQRBitmap, mSSBitmap.getWidth() - mQRBitmap.getWidth(), mSSBitmap.getHeight()
					- mQRBitmap.getHeight(), null);
		}

		long currentTime = System.currentTimeMillis();
		// The millisecond timestamp keeps each file name unique between taps. A shared file is
		// written as PNG, so it takes the .png extension.
		String fileName = "LG_" + currentTime + (v == shareButton ? ".png" : ".jpg");
		Uri fileUri = null;

		// TODO: copypasta :/

		if (v == saveButton) {
			try {
				final File path = Environment.getExternalStorageDirectory();
				final File dir = new File(path, storageDir);
				// The mkdirs result is ignored; if the directory cannot be made, opening the
				// stream fails with an IOException and the catch below handles it.
				dir.mkdirs();
				final File file = new File(dir, fileName);
				fileUri = Uri.fromFile(file);
				final FileOutputStream out = new FileOutputStream(file);
				// JPEG at quality 90; compress returns false when encoding fails, which is
				// reported as a failed save.
				boolean written = mSSBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();

				// Tell the media scanner about the new file so that it is immediately available to film gallery.
				MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								Logger.i("TAG", "Scanned " + path + ":");
								Logger.i("TAG", "-> uri=" + uri);
							}
						});
				success = written;
			} catch (IOException e) {
				Logger.w("TAG", "Error writing " + fileName, e);
			}

			String title = "Screenshot Saved";
			String message = "Saved screenshot to the '" + this.storageDir
					+ "' directory on your storage.  You can Share it from your picture Gallery.";
			String buttonText = "OK";

			// Failure replaces the dialog text, and only a successful save gets the extra gallery
			// button.
			if (!success) {
				title = "Save failed";
				message = "There was an error writing to your storage.";
				buttonText = "Nevermind!";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Whichever text it shows, the positive button closes the activity.
					finish();
				}
			});
			if (success) {
				// Copied to a final local so the anonymous listener can capture it.
				final Uri u = fileUri;
				builder.setNeutralButton("Show in Gallery", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						showInGallery(u);
					}
				});
			}
			AlertDialog alert = builder.create();
			alert.show();
		} else if (v == shareButton) {

			mSharedFile = null;
			try {
				final File path = Environment.getExternalStorageDirectory();
				final File dir = new File(path, storageDir);
				dir.mkdirs();
				final File file = new File(dir, fileName);
				fileUri = Uri.fromFile(file);
				final FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality value has no effect here.
				boolean written = mSSBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.close();

				// Tell the media scanner about the new file so that it is immediately available to film gallery.
				MediaScannerConnection.scanFile(this, new String[] { file.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, Uri uri) {
								Logger.i("TAG", "Scanned " + path + ":");
								Logger.i("TAG", "-> uri=" + uri);
							}
						});

				// Recorded for onActivityResult, which closes the activity once the chooser
				// returns and this file still exists.
				mSharedFile = file;
				success = written;
			} catch (IOException e) {
				Logger.w("TAG", "Error writing " + fileName, e);
			}

			if (success) {
				startShareMediaActivity(fileUri);
			} else {
				Toast.makeText(this, "Failed to share screenshot", Toast.LENGTH_SHORT).show();
				saveButton.setEnabled(true);
				shareButton.setEnabled(true);
			}
		}
	}

	private void startShareMediaActivity(Uri image) {
		// The subject is the app's title string followed by " Screenshot".
		final String subject = getString(R.string.title) + " Screenshot";

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, image);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);

		try {
			// Request code 0 is the value onActivityResult checks for.
			startActivityForResult(Intent.createChooser(intent, "Share Screenshot"), 0);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Failed to share screenshot", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so any return from the chooser finishes the activity as
		// long as the shared file still exists.
		if (requestCode == 0 && mSharedFile != null) {
			if (mSharedFile.exists()) {
				finish();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showInGallery(Uri fileUri) {
		try {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			i.setDataAndType(fileUri, "image/*");
			startActivity(i);
			Toast.makeText(this, "Press 'Menu' to Share.", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Failed to open gallery.", Toast.LENGTH_SHORT).show();
		}

		// Runs after the try block, so the activity finishes whether or not the viewer opened.
		finish();
	}

	// this views renderer
	protected abstract JokoRenderer generateRenderer(final Context context, final boolean isRibbon);

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// get rid of this big bitmap
		if (mSSBitmap != null) {
			// Recycling frees the pixel memory at once; nulling the field keeps later code, such
			// as a late render callback, from touching a recycled bitmap.
			mSSBitmap.recycle();
			mSSBitmap = null;
		}
	}

}
