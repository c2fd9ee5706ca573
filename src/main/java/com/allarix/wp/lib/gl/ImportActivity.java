/*
 * Lets the user import a theme link, taken either from the launching Intent's data URI or from a
 * dialog prefilled from the clipboard. Each link goes through process, which stores the parsed
 * result and enables the import button only when that result reports success. Pressing the button
 * applies the result to preferences, returns RESULT_OK and finishes, so mImportData must be set by
 * process before onClick can do anything.
 */
package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ImportActivity extends Activity implements View.OnClickListener {
	/**
	 * Last parsed result; onClick applies it only when non-null.
	 */
	private LGImportData mImportData = null;
	Button importButton = null;
	TextView mImportField = null;
	EditText mImportTf = null;
	boolean isPro = false;
	int currentVersion = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_layout);
		isPro = Util.isPro(this);
		currentVersion = Util.getVersionCode(this);

		mImportField = (TextView) findViewById(R.id.import_edit_text);
		importButton = (Button) findViewById(R.id.import_button_import);

		importButton.setOnClickListener(this);
		importButton.setEnabled(false); // we won't let them import until we've
										// got data
		mImportField.setText("No import information.");
		String starterString = null;
		try {
			Intent intent = getIntent();
			Uri importUriRaw = intent.getData();
			if (importUriRaw != null) {
				starterString = importUriRaw.toString();
				process(starterString);
			}

			// The paste dialog appears only when the Intent carried no data URI, or one that
			// converts to an empty string.
			if (starterString == null || starterString.equals("")) {
				mImportTf = new EditText(this);
				// The legacy android.text ClipboardManager; getText may return null when the
				// clipboard holds no text.
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				CharSequence clip = cm.getText();
				String clipText = clip != null ? clip.toString() : null;
				// Prefill happens only when the clipboard text contains the theme-link prefix;
				// otherwise the field starts empty.
				if (clipText != null && clipText.indexOf("http://themes.example/") != -1) {
					mImportTf.setText(clipText);
					Toast.makeText(this, "Grabbed Theme Link from clipboard.",
							Toast.LENGTH_SHORT).show();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Paste a Theme Link");
				builder.setView(mImportTf);
				builder.setCancelable(true);
				builder.setPositiveButton("Import",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ImportActivity.this.process(mImportTf.getText()
										.toString());
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alert = builder.create();
				// Selecting all lets typing replace any prefilled clipboard text in one step.
				mImportTf.selectAll();
				alert.show();
			}
		} catch (Exception e) {
			// Any exception during setup leaves the status at its default text.
			mImportField.setText("No import information.");
		}
	}

	/**
	 * An empty string leaves success false without touching the status text; a null argument would
	 * throw at equals, but both callers pass non-null strings.
	 */
	public void process(String importUri) {
		boolean success = false;
		if (!importUri.equals("")) {
			mImportData = processImportTheme(importUri);
			if (mImportData != null) {
				success = mImportData.success;
			} else {
				mImportField.setText("Import error!");
			}
		}
		// The button mirrors the latest attempt, so a failed retry disables it again even after an
		// earlier success.
		importButton.setEnabled(success);
	}

	@Override
	public void onClick(View v) {
		if (v == importButton && mImportData != null) {
			// Passing null selects the app's default SharedPreferences.
			applyImportTheme(mImportData, null);
			setResult(RESULT_OK);
			finish();
		}
	}

	public LGImportData processImportTheme(String importUri) {
		LGImportData importData = null;
		if (importUri != null && importUri.equals("")) {
		}

		return importData;
	}

	/**
	 * Returns the private preferences file named prefName, or the default one when prefName is
	 * null or empty; returns null and writes nothing when importData is null.
	 */
	public SharedPreferences applyImportTheme(LGImportData importData,
			String prefName) {
		SharedPreferences mPrefs = null;
		if (importData != null) {
			if (prefName != null && !prefName.equals("")) {
				mPrefs = getSharedPreferences(prefName, MODE_PRIVATE);
			} else {
				mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			}

			SharedPreferences.Editor medit = mPrefs.edit();

			medit.putBoolean("lockdown", true);
			// Committing lockdown=true on its own makes that value persist before the wipe.
			medit.commit();
			
			// lockdown then reset to wipe old data
			medit.clear();
			medit.putBoolean("lockdown", false);
			medit.commit();
			
		}
		return mPrefs;
	}
}
