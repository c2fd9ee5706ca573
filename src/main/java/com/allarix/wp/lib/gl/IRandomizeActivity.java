/*
 * Shows the randomizable preferences as a checklist, keeps the ticks in a private local
 * preferences file, and on request rewrites the default preferences with random values for the
 * ticked entries. init builds the list and buttons. onResume restores the ticks, while onPause and
 * some item clicks write them back, one boolean per preference name plus a saved row count. The
 * randomize button saves the list and runs doRandomize on a new thread; doRandomize brackets its
 * writes with a "lockdown" flag and resets the next refresh time. Static helpers keep the fade-in
 * flag, the double-tap setting and the next refresh time in the same local file.
 */
package com.allarix.wp.lib.gl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.allarix.wp.settings.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public abstract class IRandomizeActivity extends BaseListActivity {

	/**
	 * Pairs a preference with its position among the randomizable entries. toString supplies the
	 * display name the ArrayAdapter shows in each row.
	 */
	private class PrefHolder {
		public PrefHolder(JokoEnum.IJokoPref name, int id) {
			this.pref = name;
			this.id = id;
		}

		JokoEnum.IJokoPref pref;

		int id;

		public String toString() {
			return pref.getDisplayName();
		}
	}

	public static final String SHARED_PREFS_AUTO_SWITCH_INTERVAL = "SHARED_PREFS_AUTO_SWITCH_INTERVAL";

	private static final String SHOULD_FADE_IN = "SHOULD_FADE_IN";

	protected SharedPreferences mPrefs = null;

	private static final String TAG = "RandomizeActivity";

	boolean isPro = false;

	/**
	 * Mirrors the list panel's visibility. It is seeded from the layout in init and toggled by the
	 * camera button.
	 */
	private boolean mListShown = true;
	private View mListPanel;

	private CheckBox mTapCheckbox;

	private ArrayList<PrefHolder> mListItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

	/**
	 * When Util.isActivityOK rejects the activity, it finishes the activity and returns false with
	 * none of the view or preference fields set. onCreate ignores this result.
	 */
	protected boolean init() {

		boolean result = true;

		if(!Util.isActivityOK(this)) {
			this.finish();
			result = false;
		} else {
		
			isPro = Util.isPro(IRandomizeActivity.this);
		
			mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			localPrefs = getLocalPrefs(IRandomizeActivity.this);
			setContentView(R.layout.randomize_layout);
			View buttonBar2 = findViewById(R.id.button_bar2);
			if (!showButtonBar2())
				buttonBar2.setVisibility(View.GONE);
	
			ImageButton randomButton = (ImageButton) findViewById(R.id.alpha_random_button);
			randomButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					performRandomize();
				}
			});
	
			mListPanel = findViewById(R.id.random_check_list);
			ImageButton switchButton = (ImageButton) findViewById(R.id.alpha_camera_button);
			mListShown = mListPanel.getVisibility() == View.VISIBLE;
			switchButton.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					mListShown = !mListShown;
					refreshListPanelVis();
				}
			});
	
			JokoEnum.IJokoPref[] values = getPrefEnums();
			mListItems = new ArrayList<PrefHolder>();

     		// Ids are handed out in order to randomizable preferences only, so each holder's id
     		// equals its row position in the list.
     		int id = 0;
			for (JokoEnum.IJokoPref pref : values) {
				if (pref.getRandomizable()) {
					mListItems.add(new PrefHolder(pref, id++));
				}
			}
	
			mList = getListView();
			mList.setOnItemClickListener(mClickListener);
			mList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, mListItems));
			mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mTimingButton = (Button) findViewById(R.id.random_switch_interval_button);
			mTimingButton.setOnClickListener(mTimingClickListener);
			mTimingNames = getResources().getStringArray(R.array.intervalNames);
			mTimingValues = getResources().getStringArray(R.array.intervalValues);
			// The stored interval string is parsed as an int and used directly as an index into
			// the interval names, with 0 when the preference is unset.
			int timing = Util.getIntFromString(mPrefs, SHARED_PREFS_AUTO_SWITCH_INTERVAL, "0");
	
			refreshTimingLabel(timing);
	
			mTapCheckbox = (CheckBox) findViewById(R.id.random_double_tap_cb);
		}

        return result;
	}
	
	protected boolean showButtonBar2() {
		return false;
	}

	private ListView mList;

	private Button mTimingButton;

	private String[] mTimingNames;

	private String[] mTimingValues;

	/**
	 * timing indexes mTimingNames, so it must lie within the intervalNames array.
	 */
	protected void refreshTimingLabel(int timing) {
		mTimingButton.setText("Auto\nSwitch\n" + mTimingNames[timing]);
	}

	protected void refreshListPanelVis() {
		mListPanel.setVisibility(mListShown ? View.VISIBLE : View.GONE);
	}

	private static final String DOUBLE_TAP_RAND = "DOUBLE_TAP_RAND";
	private AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			PrefHolder pref = mListItems.get(position);
			// Ticking the theme-randomize or keep-colors entry is saved at once. Other ticks are
			// saved on pause or before randomizing.
			if (pref.pref.isThemeKeepColors() || pref.pref.isThemeRandomize())
				commitListToPrefs();
		}

	};

	/**
	 * The activity and every static helper share this file. When the randomize_version string is
	 * appended to its name, changing that value opens a separate file with no saved ticks.
	 */
	private static SharedPreferences getLocalPrefs(Context c) {
		String name = "LOCAL_RANDOM_PREFS";
		String version = c.getString(R.string.randomize_version);
		if(version != null && !"0".endsWith(version)) {
			name += version;
		}
		return c.getSharedPreferences(name,
				Context.MODE_PRIVATE);
	}

	SharedPreferences localPrefs;

	@Override
	protected void onPause() {
		super.onPause();
		commitListToPrefs();
		localPrefs.edit().putBoolean(DOUBLE_TAP_RAND, mTapCheckbox.isChecked())
				.commit();
	}

	/**
	 * Stores one boolean per row under the preference's name, looked up by holder id, which equals
	 * the row position. COUNT2 records how many rows were saved, and its presence tells onResume
	 * and setDefaults that a list exists.
	 */
	protected void commitListToPrefs() {
		ListView list = getListView();
		SparseBooleanArray checked = list.getCheckedItemPositions();
		SharedPreferences.Editor sped = localPrefs.edit();
		int count = list.getCount();
		sped.putInt("COUNT2", count);
		PrefHolder ph;
		boolean c;
		for (int i = 0; i < count; i++) {
			ph = mListItems.get(i);
			c = checked.get(ph.id);
			sped.putBoolean(ph.pref.getName(), c);
		}
		sped.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// A COUNT2 of -1 means the list was never saved, so rows fall back to each
			// preference's default tick. Otherwise the saved count is taken as the number of rows
			// to restore.
			int count = localPrefs.getInt("COUNT2", -1);
			boolean doCheck;
			PrefHolder ph;
			if (count > -1) {
				for (int i = 0; i < count; i++) {
					ph = mListItems.get(i);
					doCheck = localPrefs.getBoolean(ph.pref.getName(), ph.pref.isCheckedByDefault());
					mList.setItemChecked(i, doCheck);
				}
			} else {

				for (int i = 0; i < mListItems.size(); i++) {
					ph = mListItems.get(i);
					JokoEnum.IJokoPref pref = ph.pref;
					if (pref.isCheckedByDefault()) {
						mList.setItemChecked(i, true);
					}
				}
			}
			boolean dtap = getDoubleTapRandomize(this);
			mTapCheckbox.setChecked(dtap);

		} catch (Exception e) {
			// this is a bad state. Fix it:
			localPrefs.edit().clear().commit();
			// Any failure while restoring, such as a saved count larger than the current list,
			// wipes the whole local file, including the double-tap and fade-in flags, and closes
			// the screen so the next visit starts from defaults.
			Toast.makeText(this, "Please try again", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	public static boolean getDoubleTapRandomize(Context c) {
		return getLocalPrefs(c).getBoolean(DOUBLE_TAP_RAND, false);
	}

	/**
	 * The list is saved and the runnable fetched first, on the calling thread, as the list may
	 * only be read there; the randomizing then runs on a new thread.
	 */
	public void performRandomize() {
		Toast.makeText(this, "Randomizing...", Toast.LENGTH_SHORT).show();
		final RandomThemeRunnable rt = getRandomThemeRunnable();
		commitListToPrefs();
		Runnable randomTask = new Runnable() {
			public void run() {
				doRandomize(rt);
			}
		};
		new Thread(randomTask).start();
	}

	/**
	 * Reads the ticks from the local file rather than from the list view, so it can run without
	 * the activity. rt must be non-null, because its theme helper is used at once.
	 */
	public static void doRandomize(RandomThemeRunnable rt) {
		ThemeHelper sh = rt.getThemeHelper();
		SharedPreferences sp = sh.c.getSharedPreferences("rand_flag",
				Context.MODE_PRIVATE);
		// Raises NEED_PREF_RESET_AFTER_RAND in the rand_flag file; nothing in this method clears
		// it.
		sp.edit().putBoolean("NEED_PREF_RESET_AFTER_RAND", true).commit();

		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(sh.c);

		SharedPreferences localPrefs = getLocalPrefs(sh.c);
		// Seeds the default ticks only when no list was ever saved.
		setDefaults(sh.getPrefs(),localPrefs);

		SharedPreferences.Editor sped = mPrefs.edit();

		// lockdown is committed as true before any random value is written, and set back to false
		// only after the final commit below.
		sped.putBoolean("lockdown", true);
		sped.commit();

		// Only the first keep-colors preference is read, and its tick, not its stored value,
		// decides keepColors. The random-textures lookup below works the same way.
		boolean keepColors = false;
		String noDashChar = "";
		for (JokoEnum.IJokoPref pref : sh.getPrefs()) {
			if (pref.isThemeKeepColors()) {
				keepColors = localPrefs.getBoolean(pref.getName(), pref
						.isCheckedByDefault());
                break;
			}
		}

		boolean randomTextures = false;
		for (JokoEnum.IJokoPref pref : sh.getPrefs()) {
			if (pref.isThemeRandomTextures()) {
				randomTextures = localPrefs.getBoolean(pref.getName(), pref
						.isCheckedByDefault());
                break;
			}
		}

		String s;

		Random rand = new Random();

		// first handle the top-level randomizers:
		if (rt != null) {
			// Only the first theme-randomize preference is considered, because the loop breaks
			// after it whether or not it is ticked. When it is ticked, the theme runnable
			// randomizes the whole theme before the per-preference pass.
			for (JokoEnum.IJokoPref pref : sh.getPrefs()) {
				if (!pref.isThemeRandomize())
					continue;
				boolean checked = localPrefs.getBoolean(pref.getName(), pref.isCheckedByDefault());
				if (checked) {
					rt.randomizeTheme(keepColors, randomTextures);
					setShouldFadeIn(sh.c, true);
				}
                break;
			}
		}

		// Sets the fade-in flag even when no whole-theme randomizing ran.
		setShouldFadeIn(sh.c, true);

		// then go through all the prefs and randomize:
		for (JokoEnum.IJokoPref pref : sh.getPrefs()) {
			boolean checked = localPrefs.getBoolean(pref.getName(), pref.isCheckedByDefault());
			// Unticked randomizable preferences are skipped entirely. Preferences that are not
			// randomizable pass this check, but only the texture branch below can change them.
			if (pref.getRandomizable() && !checked) {
				Logger.e(TAG, pref.getName() + ": not checked, skipping");
				continue;
			}
			int ptype = pref.getType();
			String name = pref.getName();
            if(pref.isThemeRandomize() || pref.isThemeKeepColors()) {
				continue;
			}
			// type 4: texture list
			if(ptype == 4 && rt != null) {
				String val = mPrefs.getString(name, null);
				s = sh.handlePref(pref, val, randomTextures);
				if(s!=null)
					sped.putString(pref.getName(), s);
			}
			if (pref.getRandomizable()) {
				// Integers are drawn inclusive of both bounds: min 1 and max 3 give nextInt(3)+1,
				// so 1, 2 or 3.
				if (ptype == 0) {
					int val = rand.nextInt(pref.getMax() - pref.getMin() + 1)
							+ pref.getMin();
					Logger.i(TAG, pref.getName() + ": PREF_TYPE_INT");
					Logger.w(TAG, "  " + val + " (" + pref.getMin() + " - "
							+ pref.getMax() + ")");
					sped.putInt(name, val);
				} else if (ptype == 3) {
					boolean val = rand.nextBoolean();
					Logger.i(TAG, pref.getName() + ": PREF_TYPE_BOOL");
					Logger.w(TAG, "  " + (val ? "On" : "Off"));
					sped.putBoolean(name, val);
				} else if (!keepColors && ptype == 2) {
					int color = IColorPreference.getRandomMaterialColor(rand);
					s = noDashChar
							+ String.format("#%06x", new Object[] { color });
					Logger.i(TAG, pref.getName() + ": PREF_TYPE_STRING_COLOR");
					Logger.w(TAG, "  " + s);
					sped.putString(pref.getName(), s);
				} else if (ptype == 1) {
					// List indices exclude max: min 0 and max 5 give nextInt(5), so 0 to 4, stored
					// as a string. Equal bounds make nextInt throw, which is caught and leaves the
					// value unchanged.
					try {
						int val = rand.nextInt(pref.getMax()- pref.getMin())
								+ pref.getMin();
						Logger.i(TAG, pref.getName() + ": PREF_TYPE_STRING_LIST");
						Logger.w(TAG, "  " + val + " (" + pref.getMin() + " - "
								+ pref.getMax() + ")");
						sped.putString(name, val + "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(ptype == 5) {
					// type 5: image picked from the current image's folder; when none is found the
					// current image stays
					String imagePath = mPrefs.getString(pref.getName(), "");
					s = randomizePic(imagePath);
					if(s.length() > 0)
						sped.putString(pref.getName(), s);
				}
			}
		}

		// Resets the stored next refresh time to 0.
		setNextRefreshTime(sh.c, 0);

		sped.commit();
		// Waits 100 ms between the commit that holds the new values and the one that clears
		// lockdown, so the two changes arrive as separate commits.
		SystemClock.sleep(100);
		sped.putBoolean("lockdown", false);
		sped.commit();

	}

    /**
     * Randomizes every texture-list preference and, when randomColors is set, every colour
     * preference, regardless of the ticks. It uses the same lockdown bracket as doRandomize.
     */
    public static void doRandomizeMuzei(RandomThemeRunnable rt, boolean randomColors, boolean randomTextures) {
        ThemeHelper sh = rt.getThemeHelper();
        String noDashChar = "";

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(sh.c);
        SharedPreferences.Editor sped = mPrefs.edit();
        sped.putBoolean("lockdown", true);
        sped.commit();

        String s;
        Random rand = new Random();

        // Between 2 and 4 colours are written plain, and each later colour gets a leading "-".
        // With numColors 3, the fourth and later colour preferences are stored as "-#" followed by
        // the hex digits.
        int numColors = rand.nextInt(3)+2;
        int colorCount = 0;
        // then go through all the prefs and randomize:
        for (JokoEnum.IJokoPref pref : sh.getPrefs()) {
            int ptype = pref.getType();
            String name = pref.getName();
            // type 4: texture list
            if(ptype == 4) {
                String val = mPrefs.getString(name, null);
                s = sh.handlePref(pref, val, randomTextures);
                if(s!=null)
                    sped.putString(pref.getName(), s);
            }

            if(randomColors
                    && ptype == 2) {
                int color = IColorPreference.getRandomMaterialColor(rand);
                s = colorCount < numColors ? noDashChar : "-";
                s += String.format("#%06x", new Object[]{color});
                Logger.i(TAG, pref.getName() + ": PREF_TYPE_STRING_COLOR");
                Logger.w(TAG, "  " + s);
                sped.putString(pref.getName(), s);
                colorCount++;
            }
        }

        sped.commit();
        SystemClock.sleep(100);
        sped.putBoolean("lockdown", false);
        sped.commit();

    }

    /**
     * init iterates over the result, so subclasses return the preferences to list here.
     */
    protected JokoEnum.IJokoPref[] getPrefEnums() {
           return null;
       }

	public abstract RandomThemeRunnable getRandomThemeRunnable();

	/**
	 * Acts only when COUNT2 is absent, writing true for each preference that is ticked by default.
	 * The other preferences stay unset and are read as false through their default.
	 */
	protected static void setDefaults(JokoEnum.IJokoPref[] prefEnums,SharedPreferences localPrefs) {
		int count = localPrefs.getInt("COUNT2", -1);
		if (count == -1) {
			SharedPreferences.Editor sped = localPrefs.edit();
			for (JokoEnum.IJokoPref pref : prefEnums) {
				if (pref.isCheckedByDefault()) {
					sped.putBoolean(pref.getName(), true);
				}
			}
			sped.commit();
		}
	}

	private View.OnClickListener mTimingClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Opens a chooser listing the interval names; chooseTimingListener handles the pick.
			if (v == mTimingButton) {
				/* Create a new Builder to create an alert dialog */
				AlertDialog.Builder builder = new AlertDialog.Builder(
						IRandomizeActivity.this);

				builder.setTitle("Switch Interval");

				builder.setItems(mTimingNames, chooseTimingListener);

				AlertDialog alert = builder.create();

				/* Display the alert to the user */

				alert.show();

			}
		}

	};

	DialogInterface.OnClickListener chooseTimingListener = new DialogInterface.OnClickListener() {

		// Stores the value string at the chosen position and relabels the button with the same
		// index.
		public void onClick(DialogInterface dialog, int which) {
			mPrefs
					.edit()
					.putString(SHARED_PREFS_AUTO_SWITCH_INTERVAL,
							mTimingValues[which])
					.commit();
			refreshTimingLabel(which);
		}

	};

	private static final String[] picExts = { "jpg", "jpeg", "png","gif" };

	/**
	 * Picks a random sibling of the image in its folder, trying up to 10 random draws. A draw
	 * counts when its name differs from the current file and ends, case-insensitively, in one of
	 * the listed extensions. Returns an empty string when the file is missing, the folder holds
	 * only one entry, every draw misses, or any exception occurs.
	 */
	private static String randomizePic(String imagePath) {

		String result = "";
		
        File newImageFile = null;
        
        Random rand = new Random();
        try {
		File imageFile = new File(imagePath);
		if (imageFile.exists()) {
			File[] siblings = imageFile.getParentFile().listFiles();
			if (siblings.length > 1) {
				File tempImageFile;

				for (int i = 0; i < 10; i++) {
					tempImageFile = siblings[rand.nextInt(siblings.length)];
					String tempName = tempImageFile.getName();
					if (!tempName.equals(imageFile.getName())) {
						String lowerFileName = tempImageFile.getName()
								.toLowerCase();
						for (String test : picExts) {
							if (lowerFileName.endsWith(test)) {
								newImageFile = tempImageFile;
								break;
							}
						}
						if (newImageFile != null)
							break;
					}
				}

				if (newImageFile != null && newImageFile.exists()) {
					result = newImageFile.getAbsolutePath();
				}
			}
		}
        } catch (Exception e) {
            e.printStackTrace();
        }
		return result;
	}
    /**
     * Reads and then clears the fade-in flag, so it returns true once for each time the flag is
     * set.
     */
    public static boolean shouldFadeIn(Context c) {
        SharedPreferences local = getLocalPrefs(c);
        boolean shouldFade = local.getBoolean(SHOULD_FADE_IN, false);
        if(shouldFade)
            setShouldFadeIn(local, false);
        return shouldFade;
    }

    private static void setShouldFadeIn(SharedPreferences local, boolean set) {
        local.edit()
                .putBoolean(SHOULD_FADE_IN, set)
                .commit();
    }

    public static void setShouldFadeIn(Context c, boolean set) {
        SharedPreferences local = getLocalPrefs(c);
        setShouldFadeIn(local, set);
    }
    private static final String NEXT_REFRESH_TIME = "NEXT_REFRESH_TIME";
    private static void setNextRefreshTime(SharedPreferences local, long nextTime) {
               local.edit()
                       .putLong(NEXT_REFRESH_TIME, nextTime)
                       .commit();
    }

    public static void setNextRefreshTime(Context c, long nextTime) {
               SharedPreferences local = getLocalPrefs(c);
               setNextRefreshTime(local, nextTime);
       }

    /**
     * Returns 0 when no time has been stored, the same value doRandomize writes.
     */
    public static long getNextRefreshTime(Context c) {
           SharedPreferences local = getLocalPrefs(c);
           return local.getLong(NEXT_REFRESH_TIME, 0);

    }
}
