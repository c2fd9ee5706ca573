/*
 * Edits an ordered list of Sharam shapes kept in the default SharedPreferences. refreshSharams
 * loads the list, the two bars pick the shape and its position, and one SliderWidget per
 * Sharam.Field edits that shape's values. Each committed change rewrites the whole list through
 * exportToPrefs. Selection and live slider moves go to the running wallpaper through sendCommand.
 * A static randomizer writes random values into the preferences for each checked entry, raising a
 * "lockdown" flag while it works.
 */
package com.allarix.wp.settings;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allarix.flatlib.R;
import com.allarix.wp.gl.Sharam;
import com.allarix.wp.lib.gl.BaseListActivity;
import com.allarix.wp.lib.gl.JokoEnum;
import com.allarix.wp.lib.gl.Logger;
import com.allarix.wp.lib.gl.Util;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("DefaultLocale")
public class EditActivity extends BaseListActivity {
	private static final String TAG = "EditActivity";

	/**
	 * Holds the shape list and its PREF_LAST_EDIT_TIME stamp; the randomizer checkboxes live in
	 * localPrefs instead.
	 */
	protected SharedPreferences mPrefs = null;
	boolean isPro = false;
	private LinearLayout mListPanel;
	private boolean mListShown = true;

	/**
	 * Used by the default button of CAT_COLOR sliders to pick a random value.
	 */
	Random rand = new Random();

	private Button mCopyButton;
	private Button mRemoveButton;

	private WallpaperManager mWallMan;

	private SeekBar selectBar;
	private TextView mSelectionLabel;
	private TextView mLayerLabel;

	private SeekBar depthBar;

	private SliderWidget sw_sx;
	private SliderWidget sw_sy;
	private SliderWidget sw_scale;

	private ArrayList<SliderWidget> widgets;

	/**
	 * Starts at -1 so the first refreshSharams always loads, because a missing stored edit time
	 * reads as 0.
	 */
	long mLastRefreshTime = -1;

	/**
	 * Drops trailing zeros and keeps at most two decimals, e.g. 2.0 shows as "2" and 3.5 as "3.5".
	 */
	DecimalFormat df = new DecimalFormat("#.##");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * Returns false and finishes the activity when Util.isActivityOK rejects it. The buttons, bars
	 * and widgets must exist before refreshSharams runs, because setIndex touches all of them.
	 */
	protected boolean init() {
		boolean done = false;

		if (!Util.isActivityOK(this)) {
			finish();
		} else {
			mWallMan = WallpaperManager.getInstance(this);
			isPro = Util.isPro(this);
			mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			localPrefs = getLocalPrefs(this);
			setContentView(R.layout.edit_layout);

			done = true;

			Button btn = (Button) findViewById(R.id.edit_button_add);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addShape();
				}
			});

			mCopyButton = (Button) findViewById(R.id.edit_button_copy);
			mCopyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					copyShape();
				}
			});

			mRemoveButton = (Button) findViewById(R.id.edit_button_remove);
			mRemoveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeShape();
				}
			});

			mListPanel = (LinearLayout) findViewById(R.id.random_check_list);
			final ImageButton showListButton = (ImageButton) findViewById(R.id.alpha_camera_button);
			// Seeds the toggle state from the layout's visibility, so the first tap inverts
			// whatever the layout declared.
			mListShown = mListPanel.getVisibility() == View.VISIBLE;

			showListButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Hiding the panel sends -1 so the wallpaper shows no selection; showing it
					// again reselects mIndex.
					mListShown = !mListShown;
					refreshListPanelVis();
					setSelectedShape(mListShown ? mIndex : -1);
				}
			});

			selectBar = (SeekBar) findViewById(R.id.seekbar0);
			selectBar.setTag(-1);
			selectBar.setOnSeekBarChangeListener(mSelectBarListener);
			mSelectionLabel = (TextView) findViewById(R.id.selection_text);
			mLayerLabel = (TextView) findViewById(R.id.layer_text);

			depthBar = (SeekBar) findViewById(R.id.seekbar1);
			depthBar.setTag(-2);
			depthBar.setOnSeekBarChangeListener(mDepthBarListener);

			LinearLayout list = (LinearLayout) findViewById(R.id.field_list);

			// Create the list of slider widgets
			widgets = new ArrayList<SliderWidget>();
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// One row per Field constant, added in declaration order; sx, sy and scale are kept
			// for the scale coupling in commitChange.
			for (Sharam.Field f : Sharam.Field.values()) {
				final SliderWidget sw = new SliderWidget(f, list, inflater);
				list.addView(sw.sliderView);
				widgets.add(sw);

				// store a few special values to reference later
				if (f == Sharam.Field.sx)
					sw_sx = sw;
				else if (f == Sharam.Field.sy)
					sw_sy = sw;
				else if (f == Sharam.Field.scale)
					sw_scale = sw;
			}

			refreshSharams();
		}
		return done;
	}

	/**
	 * The list order is the layer order, and a position here is the value shown on both bars.
	 */
	ArrayList<Sharam> sharams = null;

	/**
	 * Reloads only when the stored edit time is newer than the last load, so a resume with no
	 * outside edit keeps the current selection. After a reload the last shape is selected. For an
	 * empty list newMax is -1, and setIndex(-1) disables the controls.
	 */
	protected void refreshSharams() {
		long t = mPrefs.getLong("PREF_LAST_EDIT_TIME", 0);
		if (t > mLastRefreshTime) {
			sharams = Sharam.getList(mPrefs);
			mLastRefreshTime = System.currentTimeMillis();

			int newMax = sharams.size() - 1;
			selectBar.setMax(newMax);
			depthBar.setMax(newMax);
			setIndex(newMax);
		}
	}

	private int mIndex; // index of list that user is editing

	/**
	 * An invalid index leaves mIndex unchanged, disables the bars and copy/remove, and hides every
	 * slider. With 3 shapes and index 2 the labels read "3 of 3".
	 */
	private void setIndex(int index) {
		final boolean validIndex = index >= 0 && index < sharams.size();
		selectBar.setEnabled(validIndex);
		depthBar.setEnabled(validIndex);
		mCopyButton.setEnabled(validIndex);
		mRemoveButton.setEnabled(validIndex);
		if (validIndex) {
			mIndex = index;
			Sharam s = sharams.get(mIndex);
			setBarsForShape(s);
			setSelectedShape(mIndex);
			selectBar.setProgress(index);
			depthBar.setProgress(index);
			String ofText = (index + 1) + " of " + sharams.size();
			mSelectionLabel.setText("Selection: " + ofText);
			mLayerLabel.setText("Change layer: " + ofText);
		} else {
			mSelectionLabel.setText("Selection");
			mLayerLabel.setText("Layer");
			setBarsForShape(null);
		}
	}

	/**
	 * Moves the selected shape to position depth, and the others shift to fill the gap. For
	 * example, [A,B,C] with mIndex 0 and depth 2: removing A gives [B,C], and inserting at 2 gives
	 * [B,C,A], so mIndex becomes 2. depthBar is not set here because the user's drag already
	 * placed it.
	 */
	private void setDepth(int depth) {
		final boolean validIndex = depth >= 0 && depth < sharams.size();
		if (validIndex) {
			Sharam s = sharams.remove(mIndex);
			sharams.add(depth, s);
			mIndex = depth;
			setBarsForShape(s);
			setSelectedShape(mIndex);
			selectBar.setProgress(depth);
			String ofText = (mIndex + 1) + " of " + sharams.size();
			mSelectionLabel.setText("Selection: " + ofText);
			mLayerLabel.setText("Change layer: " + ofText);
			exportToPrefs();
		}
	}

	/**
	 * Appends the new shape at the end, which is the last layer, and selects it before saving.
	 */
	private void addShape() {
		Sharam s = new Sharam(true);
		sharams.add(s);

		int newSize = sharams.size();
		int newMax = newSize - 1;
		selectBar.setMax(newMax);
		depthBar.setMax(newMax);
		setIndex(newMax);
		exportToPrefs();
	}

	private void copyShape() {
		// get current param list and clone
		if (mIndex >= 0 && mIndex <= sharams.size() - 1) {
			Sharam source = sharams.get(mIndex);
			Sharam s = new Sharam();
			s.fromPrefString(source.toPrefString(), s.version);
			sharams.add(mIndex + 1, s);
			int newSize = sharams.size();
			int newMax = newSize - 1;
			selectBar.setMax(newMax);
			depthBar.setMax(newMax);
			setIndex(mIndex + 1);
			exportToPrefs();
		}
	}

	/**
	 * Clamps the selection after removal. Removing index 2 of 3 gives newMax 1, so index 1 is
	 * selected. Removing the only shape gives setIndex(-1), which disables the editor.
	 */
	protected void removeShape() {
		// get current param list and remove entry
		int size = sharams.size();
		if (mIndex >= 0 && mIndex < size) {
			sharams.remove(mIndex);
		}
		int newSize = sharams.size();
		int newMax = newSize - 1;
		setIndex(Math.min(mIndex, newMax));

		selectBar.setMax(newMax);
		depthBar.setMax(newMax);
		exportToPrefs();
	}

	/**
	 * Converts stored values into slider positions. A plain field stores a fraction of max, e.g.
	 * 0.25 with max 100 gives progress 25. A combo field stores the value itself, which is mapped
	 * to its position: 4 in {1,2,4} gives 2, and an unmatched value gives 0. commit is false so
	 * loading never writes back.
	 */
	protected void setBarsForShape(Sharam s) {
		final boolean shapeOK = s != null;
		for (SliderWidget sw : widgets) {
			// hide all if shape is null
			sw.sliderView.setVisibility(shapeOK ? View.VISIBLE : View.GONE);
			if (shapeOK) {
				float perc = s.getFloat(sw.field);
				// find the index of the stored value if it's a combo box
				if (sw.field.comboValues != null) {
					int index = 0;
					Integer[] values = sw.field.comboValues;
					for (int i = 0; i < values.length; ++i) {
						if (values[i] == (int) perc) {
							index = i;
							break;
						}
					}
					perc = index;
				} else {
					perc = perc * sw.field.max;
				}
				sw.setProgress(perc, false);
			}
		}
	}

	protected void refreshListPanelVis() {
		mListPanel.setVisibility(mListShown ? View.VISIBLE : View.GONE);
	}

	/**
	 * Inverse of setBarsForShape. Progress 25 with max 100 stores 0.25, and a combo position
	 * stores comboValues at that position. Changing scale also writes the same fraction into sx
	 * and sy and moves their sliders without committing them separately.
	 */
	protected void commitChange(SliderWidget sw) {
		if (mIndex >= 0) {
			Sharam s = sharams.get(mIndex);
			float perc = 0;
			if (sw.field.comboValues == null) {
				perc = sw.getCurrentValue() / sw.field.max;
			} else {
				perc = sw.field.comboValues[sw.slider.getProgress()];
			}

			s.putFloat(sw.field, perc);

			// if changing SCALE, also need to change SX and SY to match
			if (sw == sw_scale) {
				s.putFloat(sw_sx.field, perc);
				sw_sx.setProgress(sw_sx.field.max * perc, false);
				s.putFloat(sw_sy.field, perc);
				sw_sy.setProgress(sw.field.max * perc, false);
			}
		}
		exportToPrefs();
	}

	/**
	 * Writes the whole list each time, not just the shape that changed.
	 */
	protected void exportToPrefs() {
		Sharam.putList(mPrefs, sharams);
	}

	/**
	 * Only user drags change the selection, so setIndex's own setProgress calls do not loop back
	 * here.
	 */
	private SeekBar.OnSeekBarChangeListener mSelectBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				setIndex(seekBar.getProgress());
			}
		}
	};

	/**
	 * Only user drags reorder, so programmatic progress changes never move a shape.
	 */
	private SeekBar.OnSeekBarChangeListener mDepthBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				setDepth(seekBar.getProgress());
			}
		}
	};

	/**
	 * One editor row for a Field. Slider progress runs from 0 to field.max, while mCurVal can hold
	 * fractions from the small step buttons.
	 */
	class SliderWidget {
		public Sharam.Field field;

		public View sliderView;
		private View detailView;

		public TextView nameLabel;
		public TextView valueLabel;
		public SeekBar slider;

		private Button incButton;
		private Button decButton;
		private Button defaultButton;

		private Button incSmallButton;
		private Button decSmallButton;

		private boolean mShowDetails;

		public SliderWidget(Sharam.Field f, ViewGroup parent, LayoutInflater inflater) {
			this.field = f;
			sliderView = inflater.inflate(R.layout.slider, parent,
					false);

			nameLabel = (TextView) sliderView.findViewById(R.id.name_label);
			nameLabel.setText(f.display + ": ");

			valueLabel = (TextView) sliderView.findViewById(R.id.value_label);

			slider = (SeekBar) sliderView.findViewById(R.id.seekbar);
			slider.setMax(field.max);
			slider.setTag(this);
			slider.setOnSeekBarChangeListener(mSeekListener);

			// Starts at the field default; setBarsForShape later overwrites it once a shape is
			// selected.
			setCurrentValueAndSlider(f.defInt);

			mShowDetails = false;
			detailView = sliderView.findViewById(R.id.details);

			final View expandButton = sliderView
					.findViewById(R.id.expand_button);
			// Combo fields get no detail panel, so their fine-step buttons stay hidden.
			if (field.combo == null) {
				expandButton.setOnClickListener(mOnClickLister);
			} else {
				expandButton.setVisibility(View.GONE);
			}

			incButton = (Button) sliderView.findViewById(R.id.inc_button);
			incButton.setOnClickListener(mOnClickLister);

			decButton = (Button) sliderView.findViewById(R.id.dec_button);
			decButton.setOnClickListener(mOnClickLister);

			defaultButton = (Button) sliderView
					.findViewById(R.id.default_button);
			defaultButton.setOnClickListener(mOnClickLister);

			incSmallButton = (Button) sliderView
					.findViewById(R.id.inc_button_small);
			incSmallButton.setOnClickListener(mOnClickLister);

			decSmallButton = (Button) sliderView
					.findViewById(R.id.dec_button_small);
			decSmallButton.setOnClickListener(mOnClickLister);

			// For colour fields this button randomizes instead of restoring the default, as the
			// click handler below does.
			if (field.category == Sharam.CAT_COLOR)
				defaultButton.setText("Random");

			refresh();
		}

		private float mCurVal; // current value, may lie between slider steps

		/**
		 * The slider only takes whole steps, e.g. 12.45 shows as progress 12 while mCurVal keeps
		 * 12.45.
		 */
		private void setCurrentValueAndSlider(float val) {
			mCurVal = val;
			slider.setProgress(Math.round(val));
		}

		protected void refresh() {
			refreshDetailVisiblility();
			refreshValueDisplay();
			refreshButtonStates();
		}

		public void refreshValueDisplay() {
			refreshValueDisplay(slider.getProgress());
		}

		/**
		 * Combo fields show the name at the slider position; other fields show perc plus the unit.
		 * The no-argument overload passes the integer progress, so any fraction is not shown.
		 */
		public void refreshValueDisplay(float perc) {
			String val = "";
			String[] combo = field.combo;
			final int index = slider.getProgress();

			if (combo != null && index >= 0 && index < combo.length) {
				val = combo[index];
			} else {
				val = df.format(perc) + field.unit;
			}

			valueLabel.setText(val);
		}

		public void refreshDetailVisiblility() {
			detailView.setVisibility(mShowDetails ? View.VISIBLE : View.GONE);
		}

		View.OnClickListener mOnClickLister = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.expand_button) {
					mShowDetails = !mShowDetails;
					refreshDetailVisiblility();

				} else if (v.getId() == R.id.inc_button) {
					// One slider step, clamped to field.max.
					int newVal = slider.getProgress() + 1;
					if (newVal > field.max)
						newVal = field.max;
					setProgress(newVal);

				} else if (v.getId() == R.id.dec_button) {
					// One slider step down, clamped to 0.
					int newVal = (slider.getProgress() - 1);
					if (newVal < 0)
						newVal = 0;
					setProgress(newVal);

				} else if (v.getId() == R.id.default_button) {
					int newVal = field.defInt;
					// For CAT_COLOR fields this button picks a random value from 0 to 100 instead
					// of restoring the default.
					if (field.category == Sharam.CAT_COLOR)
						newVal = rand.nextInt(101);

					setProgress(newVal);

				} else if (v.getId() == R.id.inc_button_small) {
					// Steps 0.05 of a slider unit from mCurVal. From 10, the next value is 10.05;
					// the slider stays at 10, but commitChange stores 10.05 / max.
					float newVal = mCurVal + .05f;
					if (newVal > field.max)
						newVal = field.max;
					setProgress(newVal);

				} else if (v.getId() == R.id.dec_button_small) {
					float newVal = mCurVal - 0.05f;
					if (newVal < 0)
						newVal = 0;
					setProgress(newVal);
				}
			}

		};

		/**
		 * Button clicks always commit to the preferences.
		 */
		private void setProgress(float newVal) {
			setProgress(newVal, true);
		}

		// Sets the progress and all associated data
		private void setProgress(float perc, boolean commit) {
			setCurrentValueAndSlider(perc);
			refreshButtonStates();
			refreshValueDisplay(perc);
			if (commit)
				commitChange(SliderWidget.this);
		}

		/**
		 * Decided on the integer progress. The default button stays enabled for colour fields so
		 * Random can be pressed again.
		 */
		private void refreshButtonStates() {
			final int curVal = slider.getProgress();
			defaultButton.setEnabled(curVal != field.defInt
					|| field.category == Sharam.CAT_COLOR);
			decButton.setEnabled(curVal > 0);
			incButton.setEnabled(curVal < field.max);

			decSmallButton.setEnabled(curVal > 0);
			incSmallButton.setEnabled(curVal < field.max);

		}

		/**
		 * During a drag only a live preview goes to the wallpaper; the preferences are written
		 * once, on release.
		 */
		private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Save the new list to prefs
				refreshButtonStates();

				final SliderWidget sw = (SliderWidget) seekBar.getTag();
				commitChange(sw);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				final SliderWidget sw = (SliderWidget) seekBar.getTag();
				sw.refreshValueDisplay();

				if (fromUser) {
					// Resets mCurVal to the whole progress, which drops any fraction added by the
					// small steps.
					mCurVal = sw.slider.getProgress();
					// Progress 30 with max 100 gives 0.3, which sendCommand sends as 3000 under
					// command -2.
					final float perc = mCurVal / sw.field.max;
					// live updated
					sendCommand(-2, sw.field.ordinal(), perc);
				}
			}
		};

		public float getCurrentValue() {
			return mCurVal;
		}
	}

	SharedPreferences localPrefs;

	/**
	 * A separate private file holding, per preference name, whether the randomizer may change it.
	 */
	protected static SharedPreferences getLocalPrefs(Context c) {
		return c.getSharedPreferences("LOCAL_RANDOM_PREFS", Context.MODE_PRIVATE);
	}

	/**
	 * Sends -1 on pause so the wallpaper drops the editing highlight.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// make sure the current changes to the list are committed 
		commitListToPrefs();
		deselectAll();
	}

	/**
	 * Command -1 carries the shape index, and -1 as the index means no selection.
	 */
	protected void setSelectedShape(int index) {
		sendCommand(-1, index, 0);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Needs the window token of selectBar and a WallpaperManager, so it does nothing before init
	 * builds the UI. The float is sent as an integer scaled by 10000, e.g. 0.25 becomes 2500. Any
	 * failure of the call is ignored.
	 */
	protected void sendCommand(int command, int index, float value) {
		if (selectBar != null && mWallMan != null) {
			IBinder tempToken = selectBar.getWindowToken();
			try {
				mWallMan.sendWallpaperCommand(tempToken,
						"com.allarix.flatlib.ACTION_EDIT", command, index,
						(int) (value * 10000), null);
			} catch (Exception e1) {
			}
		}
	}

	protected void deselectAll() {
		setSelectedShape(-1);
	}

	protected void commitListToPrefs() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks up list edits made elsewhere before the selection is resent.
		refreshSharams();
		// Resends the selection 250 ms later rather than at once, after the window that supplies
		// the token has had time to attach.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setSelectedShape(mIndex);
			}
		}, 250);
	}

	protected JokoEnum.IJokoPref[] getPrefEnums() {
		return null;
	}

	/**
	 * Runs the randomizer on a new thread, because it commits synchronously and sleeps; the toast
	 * is shown first, on the UI thread.
	 */
	public void performRandomize() {
		Toast.makeText(this, "Randomizing...", Toast.LENGTH_SHORT).show();
		final Runnable randomTask = new Runnable() {
			public void run() {
				commitListToPrefs();
				JokoEnum.IJokoPref[] values = getPrefEnums();
				doRandomize(EditActivity.this, values);
			}
		};

		new Thread(randomTask).start();
	}

	// Apply a set of random changes to present prefs.
	public static void doRandomize(Context c, JokoEnum.IJokoPref[] prefEnums) {
		// flag that prefs need a reset after randomizing
		final SharedPreferences sp = c.getSharedPreferences("rand_flag",
				Context.MODE_PRIVATE);
		// Set before any value changes and never cleared here.
		sp.edit().putBoolean("NEED_PREF_RESET_AFTER_RAND", true)
				.commit();

		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(c);
		final SharedPreferences localPref = getLocalPrefs(c);
		// Seeds the checkbox file before it is read below.
		setDefaults(prefEnums, localPref);

		SharedPreferences.Editor sped = mPrefs.edit();

		// Committed at once so the flag is stored before any random value is written.
		sped.putBoolean("lockdown", true);
		sped.commit();

		final String dashChar = "-";
		final String noDashChar = "";
		Random rand = new Random();
		for (JokoEnum.IJokoPref prefWrapper : prefEnums) {
			// Unchecked entries and entries that are not randomizable keep their current values.
			final boolean isChecked = localPref.getBoolean(
					prefWrapper.getName(),
					prefWrapper.isCheckedByDefault());
			if (!isChecked) {
				Logger.e(TAG, prefWrapper.getName() + ": not checked, skipping");
				continue;
			}
			if (!prefWrapper.getRandomizable())
				continue;

			int prefType = prefWrapper.getType();
			String prefName = prefWrapper.getName();
			// Type 0 is an int with both ends included. For min 2 and max 5, nextInt(4) + 2 gives
			// 2 to 5.
			if (prefType == 0) {
				int newVal = rand.nextInt(prefWrapper.getMax()
						- prefWrapper.getMin() + 1) + prefWrapper.getMin();

				Logger.i(TAG, prefWrapper.getName() + ": PREF_TYPE_INT");
				Logger.w(TAG, "  " + newVal + " (" + prefWrapper.getMin()
						+ " - " + prefWrapper.getMax() + ")");

				sped.putInt(prefName, newVal);
			} else if (prefType == 3) {
				boolean rval = rand.nextBoolean();

				Logger.i(TAG, prefWrapper.getName() + ": PREF_TYPE_BOOL");
				Logger.w(TAG, "  " + (rval ? "On" : "Off"));

				sped.putBoolean(prefName, rval);

			} else if (prefType == 2) {
				String randVal = "";
				// nextInt(0xffffff) gives 0 to 0xfffffe, formatted as six hex digits, e.g.
				// "#00a0ff". Disableable entries get a leading "-" half the time.
				int val = rand.nextInt(0xffffff);
				String dashThing = "";
				if (prefWrapper.getDisableable()) {
					dashThing = rand.nextBoolean() ? dashChar
							: noDashChar;
				}
				randVal = String.format(dashThing + "#%06x", val);

				Logger.i(TAG, prefWrapper.getName() + ": PREF_TYPE_STRING_COLOR");
				Logger.w(TAG, "  " + randVal);

				sped.putString(prefWrapper.getName(), randVal);

			} else if (prefType == 1) {
				try {
					// Type 1 stores a number as a string, with max excluded. For min 0 and max 3
					// it gives "0" to "2". When max is not above min, nextInt throws, and the
					// catch leaves that entry unset.
					int newIntVal = rand.nextInt(prefWrapper.getMax()
							- prefWrapper.getMin())
							+ prefWrapper.getMin();

					Logger.i(TAG, prefWrapper.getName()
							+ ": PREF_TYPE_STRING_LIST");
					Logger.w(TAG, "  " + newIntVal + " (" + prefWrapper.getMin()
							+ " - " + prefWrapper.getMax() + ")");

					sped.putString(prefName, newIntVal + "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (prefType == 5) {
				// Type 5 replaces the stored image path with another picture from the same folder,
				// or with "" when none is found.
				String oldPath = mPrefs.getString(prefWrapper.getName(), "");
				String newPath = randomizePic(oldPath);
				sped.putString(prefWrapper.getName(), newPath);
			}

		}

		sped.commit();

		// Waits 100 ms between committing the random values and clearing lockdown.
		SystemClock.sleep(100);
		sped.putBoolean("lockdown", false);
		sped.commit();

	}

	// load defaults if local prefs isn't initialized
	protected static void setDefaults(JokoEnum.IJokoPref[] prefEnums,
			SharedPreferences localPrefs) {
		// Marks default-checked entries as true only while "COUNT2" is absent, which reads as -1;
		// entries not checked by default are left unset.
		int count = localPrefs.getInt("COUNT2", -1);
		if (count == -1) {
			SharedPreferences.Editor localEd = localPrefs.edit();
			for (JokoEnum.IJokoPref key : prefEnums) {
				if (key.isCheckedByDefault())
					localEd.putBoolean(key.getName(), true);
			}
			localEd.commit();
		}
	}

	private static final String[] picExts = { "jpg", "jpeg", "png", "gif" };

	/**
	 * Tries up to 10 random picks in the current image's directory. It skips the current file and
	 * accepts names ending in jpg, jpeg, png or gif in any case. With a.jpg as the current file
	 * plus b.png and notes.txt, only b.png is accepted. It returns "" if the file is missing, the
	 * directory has one entry, all 10 tries miss, or anything throws.
	 */
	private static String randomizePic(String path) {
		String retPath = "";
		File newImage = null;
		Random rand = new Random();
		try {
			File currentImage = new File(path);
			if (currentImage.exists()) {
				File parent = currentImage.getParentFile();
				File[] files = parent.listFiles();
				if (files.length > 1) {
					// 10 attempts
					for (int i = 0; i < 10; ++i) {
						File tempFile = files[rand.nextInt(files.length)];
						String tempname = tempFile.getName();
						if (tempname
								.equals((currentImage.getName())))
							continue;

						String lowerName = tempFile.getName().toLowerCase();
						// is it a pic?
						for (String ext : picExts) {
							if (lowerName.endsWith(ext)) {
								newImage = tempFile;
								break;
							}
						}

						if (newImage != null)
							break;
					}
					if (newImage != null) {
						if (newImage.exists())
							retPath = newImage.getAbsolutePath();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retPath;
	}
}
