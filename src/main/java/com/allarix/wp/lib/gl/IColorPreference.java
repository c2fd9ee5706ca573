/*
 * Implements a dialog preference for picking a color, stored as a hex string such as "#ff00ffff"
 * where a leading "-" marks the color as not in use. The dialog is built in code each time it
 * opens. It keeps one current color in three linked forms: the ARGB int currentColorInt, the
 * hue/saturation/value fractions in hsvFloat, and the string currentColorString. The sliders, the
 * six-digit hex field, the palette list and the scene list all update those forms together through
 * storeColorIntToHSV or onProgressChanged. The mNoUpdate flag and the detached text watcher stop
 * each update from echoing back into the control that started it. A positive close persists the
 * string and notifies listeners, so onBindView redraws the small swatch in the preference row.
 */
package com.allarix.wp.lib.gl;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allarix.wp.lib.gl.JokoEnum.IJokoPref;

import java.util.ArrayList;
import java.util.Random;

/**
 * Abstract because subclasses must supply getPrefEnums for the scene list. The class also listens
 * to its own sliders, checkbox and buttons, and tells the sources apart by comparing the view with
 * its fields.
 */
public abstract class IColorPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener,
	OnCheckedChangeListener, OnClickListener
{
	
	/**
	 * One palette entry: a label that list adapters show through toString, and an ARGB int used
	 * both for the swatch and as the chosen color.
	 */
	public static class MaterialColor
	{
		String name;
		int data;
		MaterialColor(String name, int data)
		{
			this.name = name;
			this.data = data;
		}
		/**
		 * ArrayAdapter renders items through toString, so this label is the text that appears in
		 * the Standard Colors list.
		 */
		@Override
		public String toString() 
		{
			return name;
		}
	}

	/**
	 * Value read when nothing is persisted under this key. The constructor also falls back to it
	 * when no android:defaultValue is given.
	 */
	public static final String DEFAULT_COLOR_STRING = "#00FFFF";
	/**
	 * Shared palette for every instance. It is null until setupMaterial fills it from the static
	 * initializer.
	 */
	static ArrayList<MaterialColor> colorStrings3 = null;
	/**
	 * Rebuilt on each Scene Colors click. The list adapter and the item click both index into it
	 * by position.
	 */
	ArrayList<ColorHolder> sceneColors;
	/**
	 * Pairs another color preference with its parsed color. The adapter shows the preference's
	 * display name through toString, so pref must be set before the list is drawn.
	 */
	class ColorHolder
	{
		int data;
		@Override
		public String toString() 
		{
			return pref.getDisplayName();
		}
		IJokoPref pref;
	}

	/**
	 * Created in onPrepareDialogBuilder. refreshLabels checks the first element to tell whether
	 * the dialog views exist yet.
	 */
	TextView[] mLabels = new TextView[3];
	/**
	 * Titles for mLabels in slot order: hue, value (shown as Brightness), saturation. This differs
	 * from the hsvFloat index order, which puts saturation before value.
	 */
	String[] mLabelText =
	{
		"Color", "Brightness", "Saturation"
	};
	/**
	 * Holds "#" plus the unpadded hex of currentColorInt, or a loaded persisted string that may
	 * still carry a leading "-". Code that calls substring(0,1) on it needs it to be non-empty.
	 */
	String currentColorString = "";
	/**
	 * Null until the dialog is built; refresh does nothing while it is null.
	 */
	private LinearLayout mColorPanel = null;
	/**
	 * Hue, saturation and value at indices 0, 1 and 2. The sliders treat each one as a fraction
	 * and scale it to 0..255.
	 */
	float[] hsvFloat = new float[3];
	/**
	 * Read from the alwaysEnabled attribute. When true, the color counts as in use whatever prefix
	 * the stored string has.
	 */
	boolean bAlwaysOn = true;
	/**
	 * Set while storeColorIntToHSV moves the sliders, so the onProgressChanged calls those moves
	 * trigger leave the hex field alone.
	 */
	private boolean mNoUpdate = false;

	// the html text field
	private TextWatcher mTextWatcher = new TextWatcher()
	{		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		// Acts only when exactly six characters are present, which is the most the length filter
		// allows. For example "ff8000" parses as "#ff8000", giving the opaque int 0xffff8000.
		// Shorter input, or text that is not hex, is ignored and the current color stays as it
		// was. doUpdate is false so the field being typed in is not rewritten under the cursor.
		@Override
		public void afterTextChanged(Editable s)
		{
			String newText = s.toString();
			if (newText.length() == 6)
			{
				try
				{
					int colorInt = Color.parseColor("#" + newText);
					storeColorIntToHSV(colorInt, false);
					IColorPreference.this.refresh();
				}
				catch(Exception ex)
				{
					
				}
			}
			
		}
	};

	private Context context;
	/**
	 * The color as an ARGB int; the hex field, the sliders, the labels and the sample panel are
	 * all derived from it.
	 */
	private int currentColorInt = 0;
	/**
	 * Created only when showEnabledCheckbox returns true. Otherwise it stays null, which
	 * onDialogClosed checks before reading it.
	 */
	private CheckBox mEnabledCb;
	private SeekBar mHueBar, mValueBar, mSaturationBar;
	private EditText mHTML;
	private Button sceneColorsButton;
	
	final int colorOrange = 0xff8000;
	final int colorPurple = 0x800080;
	final int colorPink = 0xffc0cb;
	
	// default color array
	final int[] colorList = new int[] { 
			Color.BLACK, Color.WHITE, Color.BLUE, Color.CYAN, Color.GREEN, Color.MAGENTA, 
			colorOrange, colorPink, colorPurple, Color.RED, Color.YELLOW };
	
	final CharSequence[] colorStrings = new CharSequence[] { 
		"Black", "White", "Blue", "Cyan", "Green", "Magenta", "Orange", "Pink", "Purple", "Red", "Yellow" };

	private Button standardButton;

	
	/**
	 * Fills the shared palette once when the class loads, so getRandomMaterialColor works before
	 * any instance exists.
	 */
	static
	{
		IColorPreference.setupMaterial();
	}
	
	/**
	 * Reads alwaysEnabled from the app's own resource namespace, defaulting to true, and reads the
	 * raw android:defaultValue string. It then seeds the color from that string. No dialog views
	 * exist yet, so storeColorToHSV only sets currentColorInt, hsvFloat and currentColorString
	 * here.
	 */
	public IColorPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		// The row widget layout must contain the color_preference_widget text view and the
		// color_preference_layout container that onBindView colors.
		setWidgetLayoutResource(R.layout.color_preference_widget);
		String jokoNS = context.getPackageName();
		String namespace = "http://schemas.android.com/apk/res/" + jokoNS;
		bAlwaysOn = attrs.getAttributeBooleanValue(namespace, "alwaysEnabled", true);
		String defColorString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
		storeColorToHSV(defColorString != null ? defColorString : DEFAULT_COLOR_STRING);
	}
	
	/**
	 * Paints the swatch in the preference row from currentColorString. If that string starts with
	 * "-" or the preference is disabled, both swatch and border get color 0, which is fully
	 * transparent. Otherwise the border is white and the swatch is the parsed color, or magenta if
	 * parsing fails.
	 */
	@Override
	protected void onBindView(View view) 
	{
		super.onBindView(view);
		// Both views come from the widget layout set in the constructor.
		TextView myTextView = (TextView) view.findViewById(R.id.color_preference_widget);
		LinearLayout myLayout = (LinearLayout) view.findViewById(R.id.color_preference_layout);
		if (myTextView != null)
		{
			int colorIntBorder = 0;
			int colorInt = 0;
			String colorText = "";
			// substring(0,1) requires currentColorString to be non-empty here.
			if (currentColorString.substring(0,1).equals("-") || isEnabled() == false)
			{
				// nothing
			}
			else
			{
				colorIntBorder = Color.WHITE;
				colorInt = Color.MAGENTA;
				try
				{
					// If the string does not parse, the magenta set just above stays as the swatch
					// color.
					colorInt = Color.parseColor(currentColorString);
				}
				catch(Exception ex)
				{
					
				}
				colorText = "";
			}
			myTextView.setText(colorText);
			myTextView.setBackgroundColor(colorInt);
			myLayout.setBackgroundColor(colorIntBorder);
		}
	}
	
	/**
	 * Parses a color string, dropping one leading "-" first, and makes it the current color; input
	 * that does not parse becomes magenta. The string must be non-empty. Unlike storeColorIntToHSV
	 * it does not touch the sliders, so it also works before the dialog is built.
	 */
	private void storeColorToHSV(String colorString)
	{
		if (colorString.substring(0,1).equals("-"))
			colorString = colorString.substring(1);
		try
		{
			// Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; any other input
			// goes to the catch.
			currentColorInt = Color.parseColor(colorString);
		}
		catch(Exception ex)
		{
			currentColorInt = Color.MAGENTA;
		}
		// ColorUtil.colorToHsb fills hsvFloat in place; the sliders and labels later read these
		// fractions.
		ColorUtil.colorToHsb(currentColorInt, hsvFloat);
		refreshCurrentColorString();		
	}

	private void refreshCurrentColorString()
	{
		refreshCurrentColorString(true);
		
	}
	/**
	 * Integer.toHexString adds no zero padding. An opaque color such as 0xff00ffff becomes
	 * "ff00ffff", and the field shows its last six digits, "00ffff", dropping the alpha. The
	 * stored string takes the full hex every time, here "#ff00ffff". The hex field is written only
	 * when it exists, the caller asks for it, and no slider sync is in progress.
	 */
	private void refreshCurrentColorString(boolean doUpdate)
	{
		String hexString = Integer.toHexString(currentColorInt);
		if (mHTML != null && doUpdate && !mNoUpdate)
		{
			String displayHex = hexString;
			if (displayHex.length() == 8)
				displayHex = displayHex.substring(2, 8);
			setHtmlTextNoEffects(displayHex);
		
		}
		currentColorString = "#" + hexString;
	}

	/**
	 * Detaches the watcher while setting the text, so afterTextChanged does not re-parse the value
	 * just written. Re-adding the watcher is also what first attaches it to a newly built field.
	 */
	private void setHtmlTextNoEffects(String hexString)
	{
		mHTML.removeTextChangedListener(mTextWatcher);
		mHTML.setText(hexString);
		mHTML.addTextChangedListener(mTextWatcher);
	}
	
	/**
	 * Variant that also rewrites the hex field; used when an entry is picked from either list.
	 */
	private void storeColorIntToHSV(int colorInt)
	{
		storeColorIntToHSV(colorInt, true);
	}
	
	/**
	 * Makes colorInt current and moves the three sliders to match, so it can only run after
	 * onPrepareDialogBuilder has created them. Each setProgress that changes a slider calls
	 * onProgressChanged. That call rewrites the matching hsvFloat entry as progress/255 and
	 * recomputes currentColorInt, so the kept color can end up as the slider-rounded one.
	 */
	private void storeColorIntToHSV(int colorInt, boolean doUpdate)
	{
		this.currentColorInt = colorInt;
		// The string is refreshed first from the exact int. The HSB fractions must be ready before
		// the sliders are set below.
		refreshCurrentColorString(doUpdate);
		ColorUtil.colorToHsb(currentColorInt, hsvFloat);
		// Set only around the three setProgress calls and cleared right after, so later drags by
		// the user do update the hex field.
		mNoUpdate = true;
		// The order is hue, value, saturation. Each cast truncates: a fraction of 0.5 gives
		// progress 127, which reads back as about 0.498.
		mHueBar.setProgress((int) (hsvFloat[0] * 255));
		mValueBar.setProgress((int) (hsvFloat[2] * 255));
		mSaturationBar.setProgress((int) (hsvFloat[1] * 255));
		mNoUpdate = false;
	}

	/**
	 * Builds the whole dialog content in code on every open. It loads the persisted string,
	 * decodes its in-use prefix, and seeds the color. It then creates the sliders, hex field,
	 * buttons and sample panel and lays them out in a scroll view. The fields set here are
	 * replaced on each open, and the listener methods work on whichever set was built last.
	 */
	@Override
	protected void onPrepareDialogBuilder(Builder builder)
	{
		// Reads straight from the default shared preferences under this key, with the class
		// default as fallback, rather than using the value loaded in onSetInitialValue.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		currentColorString = prefs.getString(getKey(), DEFAULT_COLOR_STRING);
		boolean enabled = true;
		// It starts with a "-"?
		if (currentColorString.substring(0,1).equals("-"))
		{
			// Definitely not "in use"
			currentColorString = currentColorString.substring(1);
			enabled = false;
		}
		// A "-" and then an "X" are stripped in that order, so a string carrying both loses both.
		// Either prefix marks the color as not in use.
		if (currentColorString.substring(0,1).equals("X"))
		{
			// Legacy "X" prefix also means not in use
			currentColorString = currentColorString.substring(1);
			enabled = false;
		}
		// alwaysEnabled overrides either prefix.
		if (bAlwaysOn)
			enabled = true;
		
		// Seeds the int, the HSV fractions and the string from the stripped value before the
		// sliders read hsvFloat below.
		storeColorToHSV(currentColorString);
		
		// Create the color panel (the sample)
		mColorPanel = new LinearLayout(context);
		mColorPanel.setOrientation(LinearLayout.HORIZONTAL);
		
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.setMargins(1, 1, 1, 1);
		mColorPanel.setLayoutParams(lp);
		mColorPanel.setMinimumWidth(2000);
		mColorPanel.setMinimumHeight(80);
		
		// White outline around color panel
		LinearLayout colorPanelBorder = new LinearLayout(context);
		lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lp.setMargins(15, 5, 5, 5);
		colorPanelBorder.setLayoutParams(lp);
		// The white background shows through the one-pixel padding as an outline around the
		// sample.
		colorPanelBorder.setBackgroundColor(Color.WHITE);
		colorPanelBorder.addView(mColorPanel);
		colorPanelBorder.setPadding(1, 1, 1, 1);
		
		// Each slider runs from 0 to 255, moves one step per key press and reports to this
		// object's onProgressChanged. Its starting position is the matching hsvFloat entry times
		// 255.
		mHueBar = new SeekBar(context);
		mHueBar.setMax(255);
		mHueBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mHueBar.setPadding(10, 0, 10, 0);
		mHueBar.setProgress((int) (255 * hsvFloat[0]));
		mHueBar.setKeyProgressIncrement(1);
		mHueBar.setOnSeekBarChangeListener(this);
		
		mSaturationBar = new SeekBar(context);
		mSaturationBar.setMax(255);
		mSaturationBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mSaturationBar.setPadding(10, 0, 10, 0);
		mSaturationBar.setProgress((int) (255 * hsvFloat[1]));
		mSaturationBar.setKeyProgressIncrement(1);
		mSaturationBar.setOnSeekBarChangeListener(this);
		
		mValueBar = new SeekBar(context);
		mValueBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mValueBar.setPadding(10, 0, 10, 0);
		// setMax must come before setProgress. With the default maximum of 100, a progress such as
		// 200 would be clipped.
		mValueBar.setMax(255);
		mValueBar.setProgress((int) (255 * hsvFloat[2]));
		mValueBar.setKeyProgressIncrement(1);
		mValueBar.setOnSeekBarChangeListener(this);

		// The checkbox exists only when a subclass enables it. With alwaysEnabled it is shown but
		// cannot be toggled.
		if (showEnabledCheckbox())
		{
			mEnabledCb = new CheckBox(context);
			mEnabledCb.setText("Use This Color");
			mEnabledCb.setChecked(enabled);
			mEnabledCb.setOnCheckedChangeListener(this);
			if (bAlwaysOn)
				mEnabledCb.setEnabled(false);
		}
		
		// Both list buttons send their clicks to this object's onClick, which tells them apart by
		// identity.
		sceneColorsButton = new Button(context);
		sceneColorsButton.setText("Scene Colors");
		sceneColorsButton.setOnClickListener(this);
		
		TextView hash = new TextView(context);
		hash.setText("#");

		mHTML = new EditText(context);
		// The visible-password variation gives a plain single-line text field, which usually means
		// no word suggestions for the hex digits.
		mHTML.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		// Six characters at most, matching afterTextChanged, so only RRGGBB can be typed and the
		// alpha cannot be edited.
		mHTML.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		// Fills the new field with the six-digit hex and, through setHtmlTextNoEffects, attaches
		// the text watcher to it for the first time.
		refreshCurrentColorString();

		LinearLayout htmlLayout = new LinearLayout(context);
		htmlLayout.setOrientation(LinearLayout.HORIZONTAL);
		htmlLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		htmlLayout.addView(hash);
		lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT);
		mHTML.setLayoutParams(lp);
		htmlLayout.addView(mHTML);
		
		// The label views are created before refreshLabels runs, so it finds the first label set
		// and writes their text.
		for (int i = 0; i < mLabels.length; i++)
		{
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(0, 5, 0, 0);
			mLabels[i] = tv;
		}
		refreshLabels();
		// On screen each slider sits under its label, in the order hue, value, saturation.
		LinearLayout sliderView = new LinearLayout(context);
		sliderView.setOrientation(LinearLayout.VERTICAL);
		sliderView.addView(mLabels[0]);
		sliderView.addView(mHueBar);
		sliderView.addView(mLabels[1]);
		sliderView.addView(mValueBar);
		sliderView.addView(mLabels[2]);
		sliderView.addView(mSaturationBar);

		standardButton = new Button(context);
		standardButton.setText("Standard Colors");
		standardButton.setOnClickListener(this);
		
		LinearLayout topControls = new LinearLayout(context);
		topControls.setOrientation(LinearLayout.VERTICAL);
		topControls.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Checked again because mEnabledCb is null when the checkbox is hidden.
		if (showEnabledCheckbox())
			topControls.addView(mEnabledCb);
		topControls.addView(sceneColorsButton);
		topControls.addView(standardButton);
		topControls.addView(htmlLayout);
		
		// The controls sit on the left and the bordered sample on the right; the sliders go below
		// both.
		LinearLayout topView = new LinearLayout(context);
		topView.setOrientation(LinearLayout.HORIZONTAL);
		topView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		topView.addView(topControls);
		topView.addView(colorPanelBorder);
		LinearLayout bigLayout = new LinearLayout(context);
		bigLayout.setOrientation(LinearLayout.VERTICAL);
		bigLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		bigLayout.setPadding(5, 5, 5, 5);
		bigLayout.addView(topView);
		bigLayout.addView(sliderView);
		// Paints the sample and labels now that mColorPanel exists.
		refresh();
		
		// A scroll view lets all of the content be reached when it is taller than the dialog.
		ScrollView sv = new ScrollView(context);
		sv.addView(bigLayout);
		builder.setView(sv);
		
		// Enable the controls only if the color is in use
		setInUse(enabled);
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * Off by default. The in-use checkbox is then hidden and the "-" prefix is never added on
	 * save; subclasses override this to return true.
	 */
	protected boolean showEnabledCheckbox()
	{
		return false;
	}
	
	/**
	 * Keeps the soft keyboard hidden when the dialog opens, even though the hex field can take
	 * focus. The dialog window is available only after super.showDialog has run.
	 */
	@Override
	protected void showDialog(Bundle bundle)
	{
		super.showDialog(bundle);
		// Don't display keyboard on open dialog
		getDialog().getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Writes each label as name, percent and raw progress; for example a hue fraction of 0.502
	 * with progress 128 gives "Color: 50% (128)". Does nothing until the labels exist. The percent
	 * comes from hsvFloat and the number in parentheses from the slider, so they agree only once
	 * the two are in sync.
	 */
	private void refreshLabels()
	{
		if (mLabels[0] != null)
		{
			String huePerc = String.format("%2.0f", hsvFloat[0] * 100);
			String saturationPerc = String.format("%2.0f", hsvFloat[1] * 100);
			String valuePerc = String.format("%2.0f", hsvFloat[2] * 100);
			mLabels[0].setText(mLabelText[0] + ": " + huePerc + "% (" + mHueBar.getProgress() + ")");
			mLabels[1].setText(mLabelText[1] + ": " + valuePerc + "% (" + mValueBar.getProgress() + ")");
			mLabels[2].setText(mLabelText[2] + ": " + saturationPerc + "% (" + mSaturationBar.getProgress() + ")");				
		}
	}

	/**
	 * On OK, saves currentColorString with a "-" prefix only when the checkbox exists and is
	 * unchecked. It then calls notifyChanged so the row swatch is redrawn. On cancel this method
	 * persists nothing.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		if (positiveResult)
		{
			// A leading "-" marks the color as not in use
			if (mEnabledCb != null && mEnabledCb.isChecked() == false)
			{
				currentColorString = "-" + currentColorString; 
			}

			persistString(currentColorString);
			notifyChanged();
		}
	}

	/**
	 * Runs for both user drags and programmatic setProgress calls, because fromUser is ignored. It
	 * maps progress back to a fraction, so 128 gives 128/255 ≈ 0.502. It then rebuilds the ARGB
	 * int with ColorUtil.HSBtoColor and rewrites the string, the hex field (unless mNoUpdate is
	 * set), the sample and the labels.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,	boolean fromUser)
	{
		if (seekBar == mHueBar)
		{
			// The hue, saturation and value bars write indices 0, 1 and 2. The bars are matched by
			// identity against the ones built for the current dialog.
			hsvFloat[0] = progress / 255.0f;
		}
		else if (seekBar == mSaturationBar)
		{
			hsvFloat[1] = progress / 255.0f;
		}
		else if (seekBar == mValueBar)
		{
			hsvFloat[2] = progress / 255.0f;
		}
		currentColorInt = ColorUtil.HSBtoColor(hsvFloat);
		refreshCurrentColorString();
		refresh();
	}

	/**
	 * Repaints the sample panel and labels. It does nothing before the dialog builds mColorPanel,
	 * as is the case during onSetInitialValue.
	 */
	private void refresh()
	{
		if (mColorPanel != null)
		{
			mColorPanel.setBackgroundColor(currentColorInt);
			refreshLabels();
		}		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		
	}

	/**
	 * Loads the stored string into currentColorString, keeping any "-" prefix so onBindView can
	 * hide the swatch. With restoreValue it uses the persisted value. Otherwise it takes the
	 * default from onGetDefaultValue and writes it to storage. Unlike the constructor, it leaves
	 * currentColorInt and hsvFloat untouched.
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		if (restoreValue)
		{
			// The fallback is the string the constructor built from the XML default.
			currentColorString = this.getPersistedString(currentColorString);	
		}
		else
		{
			currentColorString = (String) defaultValue;
			persistString(currentColorString);
		}
		// notifyChanged makes the row rebind, so onBindView paints the loaded value.
		notifyChanged();
		refresh();
	}

	/**
	 * Returns the attribute as an unparsed string, so the XML value, including any prefix, is kept
	 * exactly as written.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index)
	{
		return typedArray.getString(index);
	}

	/**
	 * Only the optional checkbox registers this listener. Ticking it enables the editing controls;
	 * unticking disables them.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		setInUse(isChecked);
	}
	
	/**
	 * Enables or disables the sliders, both list buttons and the hex field together, leaving the
	 * checkbox itself untouched. It dereferences each of these, so it can only run after
	 * onPrepareDialogBuilder.
	 */
	public void setInUse(boolean bInUse)
	{
		mHueBar.setEnabled(bInUse);
		mSaturationBar.setEnabled(bInUse);
		mValueBar.setEnabled(bInUse);
		standardButton.setEnabled(bInUse);
		mHTML.setEnabled(bInUse);
		sceneColorsButton.setEnabled(bInUse);
	}

	/**
	 * Opens one of two nested pickers over the main dialog. Picking an item calls
	 * storeColorIntToHSV, which updates the sliders, the hex field and the sample at once. Back
	 * cancels only the nested picker and leaves the current color as it was.
	 */
	@Override
	public void onClick(View v) 
	{
		if (v == standardButton)
		{
			// The row layout needs a text1 view for the toString label and a color_swatch view
			// whose background getView sets from the entry's ARGB value.
			ArrayAdapter<MaterialColor> adapter = new ArrayAdapter<MaterialColor>(context, R.layout.color_list_item, R.id.text1, colorStrings3)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					View v = super.getView(position, convertView, parent);
					View tv = v.findViewById(R.id.color_swatch);				
					// Looks up the entry by position in the same list the adapter wraps, so each
					// swatch matches its label.
					tv.setBackgroundColor(colorStrings3.get(position).data);
					return v;
				}
			};
			Builder builder = new Builder(context);
			builder.setTitle("Standard Colors");
			builder.setAdapter(adapter, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					// The item index maps straight into the shared palette, because the adapter
					// wraps that list unchanged.
					storeColorIntToHSV(colorStrings3.get(item).data);
				}
			});
	
			builder.setNegativeButton("Back", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Just go back
					dialog.cancel();
				}
			});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
		else if (v == sceneColorsButton)
		{
			// Rebuilds the list on each click so it reflects the values saved at that moment, read
			// from this preference's own SharedPreferences.
			IJokoPref[] prefEnums = this.getPrefEnums();
			sceneColors = new ArrayList<ColorHolder>();
			SharedPreferences sharedPreferences = getSharedPreferences();
			// Skips entries whose getType is not 2, which the inline note marks as color
			// preferences. It also skips entries whose stored string starts with "-".
			for(IJokoPref pref : prefEnums)
			{
				// Only color preferences
				if (pref.getType() != 2)
					continue;
				// Values are read by pref.getName(), so this very preference appears in the list
				// if its enum is among those returned.
				String colorString = sharedPreferences.getString(pref.getName(), "#0FF");
				// Ignore if disabled
				if (TextUtils.isEmpty(colorString) || colorString.charAt(0) != '-')
				{
					ColorHolder ch = new ColorHolder();
					ch.pref = pref;
					ch.data = this.colorStringToInt(colorString);
					sceneColors.add(ch);
				}
			}
			
			ArrayAdapter<ColorHolder> adapter = new ArrayAdapter<ColorHolder>(context, R.layout.color_list_item, R.id.text1, sceneColors)
			{

				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					View v = super.getView(position, convertView, parent);
					View tv = v.findViewById(R.id.color_swatch);				
					// Uses the same position lookup as the standard list, here into sceneColors.
					tv.setBackgroundColor(sceneColors.get(position).data);
					return v;
				}
				
			};
			Builder builder = new Builder(context);
			builder.setTitle("Scene Colors");
			builder.setAdapter(adapter, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					// Picks the color captured when the list was built, not the one stored now.
					storeColorIntToHSV(sceneColors.get(item).data);
				}
			});

			builder.setNegativeButton("Back", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Just go back
					dialog.cancel();
				}
			});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Parses with Color.parseColor and returns magenta for anything it rejects, null included, so
	 * a bad stored value shows as magenta instead of throwing.
	 */
	private int colorStringToInt(String colorString)
	{
		int colorInt = Color.MAGENTA;
		try
		{
			colorInt = Color.parseColor(colorString);
		}
		catch(Exception ex)
		{
			
		}
		return colorInt;
	}

	/**
	 * Subclasses return the preference descriptors to scan for the Scene Colors list; only those
	 * of type 2 are used.
	 */
	protected abstract IJokoPref[] getPrefEnums();

	/**
	 * Picks a uniformly random index in [0, size) with rand.nextInt. Each family's Main entry
	 * repeats its 500 shade, so those colors come up twice as often as the others.
	 */
	public static int getRandomMaterialColor(Random rand)
	{
		int len = colorStrings3.size();
		return colorStrings3.get(rand.nextInt(len)).data;
	}

	/**
	 * Fills the shared palette only while it is still null, so repeated calls add nothing. Entries
	 * are grouped by family in list order. Each label is the family name plus a shade and its hex,
	 * and every value carries an 0xff, fully opaque, alpha byte.
	 */
	protected static void setupMaterial()
	{
		if (colorStrings3 == null)
		{
			colorStrings3 = new ArrayList<MaterialColor>();
			// Each family starts with a Main entry equal to its 500 shade, followed by 50 through
			// 900. Most families then add the A100 to A700 accents.
			String sName = "Red";
			colorStrings3.add(new MaterialColor(sName + " Main (#e51c23)",  0xffe51c23));
			colorStrings3.add(new MaterialColor(sName + " 50 (#fde0dc)",    0xfffde0dc));
			colorStrings3.add(new MaterialColor(sName + " 100 (#f9bdbb)",   0xfff9bdbb));
			colorStrings3.add(new MaterialColor(sName + " 200 (#f69988)",   0xfff69988));
			colorStrings3.add(new MaterialColor(sName + " 300 (#f36c60)",   0xfff36c60));
			colorStrings3.add(new MaterialColor(sName + " 400 (#e84e40)",   0xffe84e40));
			colorStrings3.add(new MaterialColor(sName + " 500 (#e51c23)",   0xffe51c23));
			colorStrings3.add(new MaterialColor(sName + " 600 (#dd191d)",   0xffdd191d));
			colorStrings3.add(new MaterialColor(sName + " 700 (#d01716)",   0xffd01716));
			colorStrings3.add(new MaterialColor(sName + " 800 (#c41411)",   0xffc41411));
			colorStrings3.add(new MaterialColor(sName + " 900 (#b0120a)",   0xffb0120a));
			colorStrings3.add(new MaterialColor(sName + " A100 (#ff7997)",  0xffff7997));
			colorStrings3.add(new MaterialColor(sName + " A200 (#ff5177)",  0xffff5177));
			colorStrings3.add(new MaterialColor(sName + " A400 (#ff2d6f)",  0xffff2d6f));
			colorStrings3.add(new MaterialColor(sName + " A700 (#e00032)",  0xffe00032));
			
			sName = "Pink";
			colorStrings3.add(new MaterialColor(sName + " Main  (#e91e63)", 0xffe91e63));
			colorStrings3.add(new MaterialColor(sName + " 50 (#fce4ec)",    0xfffce4ec));
			colorStrings3.add(new MaterialColor(sName + " 100 (#f8bbd0)",   0xfff8bbd0));
			colorStrings3.add(new MaterialColor(sName + " 200 (#f48fb1)",   0xfff48fb1));
			colorStrings3.add(new MaterialColor(sName + " 300 (#f06292)",   0xfff06292));
			colorStrings3.add(new MaterialColor(sName + " 400 (#ec407a)",   0xffec407a));
			colorStrings3.add(new MaterialColor(sName + " 500 (#e91e63)",   0xffe91e63));
			colorStrings3.add(new MaterialColor(sName + " 600 (#d81b60)",   0xffd81b60));
			colorStrings3.add(new MaterialColor(sName + " 700 (#c2185b)",   0xffc2185b));
			colorStrings3.add(new MaterialColor(sName + " 800 (#ad1457)",   0xffad1457));
			colorStrings3.add(new MaterialColor(sName + " 900 (#880e4f)",   0xff880e4f));
			colorStrings3.add(new MaterialColor(sName + " A100 (#ff80ab)",  0xffff80ab));
			colorStrings3.add(new MaterialColor(sName + " A200 (#ff4081)",  0xffff4081));
			colorStrings3.add(new MaterialColor(sName + " A400 (#f50057)",  0xfff50057));
			colorStrings3.add(new MaterialColor(sName + " A700 (#c51162)",  0xffc51162));
		    
		    sName = "Purple";
			colorStrings3.add(new MaterialColor(sName + " Main  (#9c27b0)", 0xff9c27b0));
			colorStrings3.add(new MaterialColor(sName + " 50 (#f3e5f5)",    0xfff3e5f5));
			colorStrings3.add(new MaterialColor(sName + " 100 (#e1bee7)",   0xffe1bee7));
			colorStrings3.add(new MaterialColor(sName + " 200 (#ce93d8)",   0xffce93d8));
			colorStrings3.add(new MaterialColor(sName + " 300 (#ba68c8)",   0xffba68c8));
			colorStrings3.add(new MaterialColor(sName + " 400 (#ab47bc)",   0xffab47bc));
			colorStrings3.add(new MaterialColor(sName + " 500 (#9c27b0)",   0xff9c27b0));
			colorStrings3.add(new MaterialColor(sName + " 600 (#8e24aa)",   0xff8e24aa));
			colorStrings3.add(new MaterialColor(sName + " 700 (#7b1fa2)",   0xff7b1fa2));
			colorStrings3.add(new MaterialColor(sName + " 800 (#6a1b9a)",   0xff6a1b9a));
			colorStrings3.add(new MaterialColor(sName + " 900 (#4a148c)",   0xff4a148c));
			colorStrings3.add(new MaterialColor(sName + " A100 (#ea80fc)",  0xffea80fc));
			colorStrings3.add(new MaterialColor(sName + " A200 (#e040fb)",  0xffe040fb));
			colorStrings3.add(new MaterialColor(sName + " A400 (#d500f9)",  0xffd500f9));
			colorStrings3.add(new MaterialColor(sName + " A700 (#aa00ff)",  0xffaa00ff));
			
			sName = "Deep Purple";
			colorStrings3.add(new MaterialColor(sName + " Main  (#673ab7)", 0xff673ab7));
			colorStrings3.add(new MaterialColor(sName + " 50 (#ede7f6)",    0xffede7f6));
			colorStrings3.add(new MaterialColor(sName + " 100 (#d1c4e9)",   0xffd1c4e9));
			colorStrings3.add(new MaterialColor(sName + " 200 (#b39ddb)",   0xffb39ddb));
			colorStrings3.add(new MaterialColor(sName + " 300 (#9575cd)",   0xff9575cd));
			colorStrings3.add(new MaterialColor(sName + " 400 (#7e57c2)",   0xff7e57c2));
			colorStrings3.add(new MaterialColor(sName + " 500 (#673ab7)",   0xff673ab7));
			colorStrings3.add(new MaterialColor(sName + " 600 (#5e35b1)",   0xff5e35b1));
			colorStrings3.add(new MaterialColor(sName + " 700 (#512da8)",   0xff512da8));
			colorStrings3.add(new MaterialColor(sName + " 800 (#4527a0)",   0xff4527a0));
			colorStrings3.add(new MaterialColor(sName + " 900 (#311b92)",   0xff311b92));
			colorStrings3.add(new MaterialColor(sName + " A100 (#b388ff)",  0xffb388ff));
			colorStrings3.add(new MaterialColor(sName + " A200 (#7c4dff)",  0xff7c4dff));
			colorStrings3.add(new MaterialColor(sName + " A400 (#651fff)",  0xff651fff));
			colorStrings3.add(new MaterialColor(sName + " A700 (#6200ea)",  0xff6200ea));
			
			sName = "Indigo";
			colorStrings3.add(new MaterialColor(sName + " Main  (#3f51b5)", 0xff3f51b5));
			colorStrings3.add(new MaterialColor(sName + " 50 (#e8eaf6)",    0xffe8eaf6));
			colorStrings3.add(new MaterialColor(sName + " 100 (#c5cae9)",   0xffc5cae9));
			colorStrings3.add(new MaterialColor(sName + " 200 (#9fa8da)",   0xff9fa8da));
			colorStrings3.add(new MaterialColor(sName + " 300 (#7986cb)",   0xff7986cb));
			colorStrings3.add(new MaterialColor(sName + " 400 (#5c6bc0)",   0xff5c6bc0));
			colorStrings3.add(new MaterialColor(sName + " 500 (#3f51b5)",   0xff3f51b5));
			colorStrings3.add(new MaterialColor(sName + " 600 (#3949ab)",   0xff3949ab));
			colorStrings3.add(new MaterialColor(sName + " 700 (#303f9f)",   0xff303f9f));
			colorStrings3.add(new MaterialColor(sName + " 800 (#283593)",   0xff283593));
			colorStrings3.add(new MaterialColor(sName + " 900 (#1a237e)",   0xff1a237e));
			colorStrings3.add(new MaterialColor(sName + " A100 (#8c9eff)",  0xff8c9eff));
			colorStrings3.add(new MaterialColor(sName + " A200 (#536dfe)",  0xff536dfe));
			colorStrings3.add(new MaterialColor(sName + " A400 (#3d5afe)",  0xff3d5afe));
			colorStrings3.add(new MaterialColor(sName + " A700 (#304ffe)",  0xff304ffe));
			
			sName = "Blue";
			colorStrings3.add(new MaterialColor(sName + " Main  (#5677fc)", 0xff5677fc));
			colorStrings3.add(new MaterialColor(sName + " 50 (#e7e9fd)",    0xffe7e9fd));
			colorStrings3.add(new MaterialColor(sName + " 100 (#d0d9ff)",   0xffd0d9ff));
			colorStrings3.add(new MaterialColor(sName + " 200 (#afbfff)",   0xffafbfff));
			colorStrings3.add(new MaterialColor(sName + " 300 (#91a7ff)",   0xff91a7ff));
			colorStrings3.add(new MaterialColor(sName + " 400 (#738ffe)",   0xff738ffe));
			colorStrings3.add(new MaterialColor(sName + " 500 (#5677fc)",   0xff5677fc));
			colorStrings3.add(new MaterialColor(sName + " 600 (#4e6cef)",   0xff4e6cef));
			colorStrings3.add(new MaterialColor(sName + " 700 (#455ede)",   0xff455ede));
			colorStrings3.add(new MaterialColor(sName + " 800 (#3b50ce)",   0xff3b50ce));
			colorStrings3.add(new MaterialColor(sName + " 900 (#2a36b1)",   0xff2a36b1));
			colorStrings3.add(new MaterialColor(sName + " A100 (#a6baff)",  0xffa6baff));
			colorStrings3.add(new MaterialColor(sName + " A200 (#6889ff)",  0xff6889ff));
			colorStrings3.add(new MaterialColor(sName + " A400 (#4d73ff)",  0xff4d73ff));
			colorStrings3.add(new MaterialColor(sName + " A700 (#4d69ff)",  0xff4d69ff));
			
			sName = "Light Blue";
			colorStrings3.add(new MaterialColor(sName + " Main  (#03a9f4)", 0xff03a9f4));
			colorStrings3.add(new MaterialColor(sName + " 50 (#e1f5fe)",    0xffe1f5fe));
			colorStrings3.add(new MaterialColor(sName + " 100 (#b3e5fc)",   0xffb3e5fc));
			colorStrings3.add(new MaterialColor(sName + " 200 (#81d4fa)",   0xff81d4fa));
			colorStrings3.add(new MaterialColor(sName + " 300 (#4fc3f7)",   0xff4fc3f7));
			colorStrings3.add(new MaterialColor(sName + " 400 (#29b6f6)",   0xff29b6f6));
			colorStrings3.add(new MaterialColor(sName + " 500 (#03a9f4)",   0xff03a9f4));
			colorStrings3.add(new MaterialColor(sName + " 600 (#039be5)",   0xff039be5));
			colorStrings3.add(new MaterialColor(sName + " 700 (#0288d1)",   0xff0288d1));
			colorStrings3.add(new MaterialColor(sName + " 800 (#0277bd)",   0xff0277bd));
			colorStrings3.add(new MaterialColor(sName + " 900 (#01579b)",   0xff01579b));
			colorStrings3.add(new MaterialColor(sName + " A100 (#80d8ff)",  0xff80d8ff));
			colorStrings3.add(new MaterialColor(sName + " A200 (#40c4ff)",  0xff40c4ff));
			colorStrings3.add(new MaterialColor(sName + " A400 (#00b0ff)",  0xff00b0ff));
			colorStrings3.add(new MaterialColor(sName + " A700 (#0091ea)",  0xff0091ea));
			
			sName = "Cyan";
			colorStrings3.add(new MaterialColor(sName + " Main  (#00bcd4)", 0xff00bcd4));
			colorStrings3.add(new MaterialColor(sName + " 50 (#e0f7fa)",    0xffe0f7fa));
			colorStrings3.add(new MaterialColor(sName + " 100 (#b2ebf2)",   0xffb2ebf2));
			colorStrings3.add(new MaterialColor(sName + " 200 (#80deea)",   0xff80deea));
			colorStrings3.add(new MaterialColor(sName + " 300 (#4dd0e1)",   0xff4dd0e1));
			colorStrings3.add(new MaterialColor(sName + " 400 (#26c6da)",   0xff26c6da));
			colorStrings3.add(new MaterialColor(sName + " 500 (#00bcd4)",   0xff00bcd4));
			colorStrings3.add(new MaterialColor(sName + " 600 (#00acc1)",   0xff00acc1));
			colorStrings3.add(new MaterialColor(sName + " 700 (#0097a7)",   0xff0097a7));
			colorStrings3.add(new MaterialColor(sName + " 800 (#00838f)",   0xff00838f));
			colorStrings3.add(new MaterialColor(sName + " 900 (#006064)",   0xff006064));
			colorStrings3.add(new MaterialColor(sName + " A100 (#84ffff)",  0xff84ffff));
			colorStrings3.add(new MaterialColor(sName + " A200 (#18ffff)",  0xff18ffff));
			colorStrings3.add(new MaterialColor(sName + " A400 (#00e5ff)",  0xff00e5ff));
			colorStrings3.add(new MaterialColor(sName + " A700 (#00b8d4)",  0xff00b8d4));
			
			sName = "Teal";
			colorStrings3.add(new MaterialColor(sName + " Main  (#009688)", 0xff009688));
			colorStrings3.add(new MaterialColor(sName + " 50 (#e0f2f1)",    0xffe0f2f1));
			colorStrings3.add(new MaterialColor(sName + " 100 (#b2dfdb)",   0xffb2dfdb));
			colorStrings3.add(new MaterialColor(sName + " 200 (#80cbc4)",   0xff80cbc4));
			colorStrings3.add(new MaterialColor(sName + " 300 (#4db6ac)",   0xff4db6ac));
			colorStrings3.add(new MaterialColor(sName + " 400 (#26a69a)",   0xff26a69a));
			colorStrings3.add(new MaterialColor(sName + " 500 (#009688)",   0xff009688));
			colorStrings3.add(new MaterialColor(sName + " 600 (#00897b)",   0xff00897b));
			colorStrings3.add(new MaterialColor(sName + " 700 (#00796b)",   0xff00796b));
			colorStrings3.add(new MaterialColor(sName + " 800 (#00695c)",   0xff00695c));
			colorStrings3.add(new MaterialColor(sName + " 900 (#004d40)",   0xff004d40));
			colorStrings3.add(new MaterialColor(sName + " A100 (#a7ffeb)",  0xffa7ffeb));
			colorStrings3.add(new MaterialColor(sName + " A200 (#64ffda)",  0xff64ffda));
			colorStrings3.add(new MaterialColor(sName + " A400 (#1de9b6)",  0xff1de9b6));
			colorStrings3.add(new MaterialColor(sName + " A700 (#00bfa5)",  0xff00bfa5));
			
			sName = "Green";
			colorStrings3.add(new MaterialColor(sName + " Main  (#259b24)", 0xff259b24));
			colorStrings3.add(new MaterialColor(sName + " 50 (#d0f8ce)",    0xffd0f8ce));
			colorStrings3.add(new MaterialColor(sName + " 100 (#a3e9a4)",   0xffa3e9a4));
			colorStrings3.add(new MaterialColor(sName + " 200 (#72d572)",   0xff72d572));
			colorStrings3.add(new MaterialColor(sName + " 300 (#42bd41)",   0xff42bd41));
			colorStrings3.add(new MaterialColor(sName + " 400 (#2baf2b)",   0xff2baf2b));
			colorStrings3.add(new MaterialColor(sName + " 500 (#259b24)",   0xff259b24));
			colorStrings3.add(new MaterialColor(sName + " 600 (#0a8f08)",   0xff0a8f08));
			colorStrings3.add(new MaterialColor(sName + " 700 (#0a7e07)",   0xff0a7e07));
			colorStrings3.add(new MaterialColor(sName + " 800 (#056f00)",   0xff056f00));
			colorStrings3.add(new MaterialColor(sName + " 900 (#0d5302)",   0xff0d5302));
			colorStrings3.add(new MaterialColor(sName + " A100 (#a2f78d)",  0xffa2f78d));
			colorStrings3.add(new MaterialColor(sName + " A200 (#5af158)",  0xff5af158));
			colorStrings3.add(new MaterialColor(sName + " A400 (#14e715)",  0xff14e715));
			colorStrings3.add(new MaterialColor(sName + " A700 (#12c700)",  0xff12c700));
			
			sName = "Light Green";
			colorStrings3.add(new MaterialColor(sName + " Main  (#8bc34a)", 0xff8bc34a));
			colorStrings3.add(new MaterialColor(sName + " 50 (#f1f8e9)",    0xfff1f8e9));
			colorStrings3.add(new MaterialColor(sName + " 100 (#dcedc8)",   0xffdcedc8));
			colorStrings3.add(new MaterialColor(sName + " 200 (#c5e1a5)",   0xffc5e1a5));
			colorStrings3.add(new MaterialColor(sName + " 300 (#aed581)",   0xffaed581));
			colorStrings3.add(new MaterialColor(sName + " 400 (#9ccc65)",   0xff9ccc65));
			colorStrings3.add(new MaterialColor(sName + " 500 (#8bc34a)",   0xff8bc34a));
			colorStrings3.add(new MaterialColor(sName + " 600 (#7cb342)",   0xff7cb342));
			colorStrings3.add(new MaterialColor(sName + " 700 (#689f38)",   0xff689f38));
			colorStrings3.add(new MaterialColor(sName + " 800 (#558b2f)",   0xff558b2f));
			colorStrings3.add(new MaterialColor(sName + " 900 (#33691e)",   0xff33691e));
			colorStrings3.add(new MaterialColor(sName + " A100 (#ccff90)",  0xffccff90));
			colorStrings3.add(new MaterialColor(sName + " A200 (#b2ff59)",  0xffb2ff59));
			colorStrings3.add(new MaterialColor(sName + " A400 (#76ff03)",  0xff76ff03));
			colorStrings3.add(new MaterialColor(sName + " A700 (#64dd17)",  0xff64dd17));
			
			sName = "Lime";
			colorStrings3.add(new MaterialColor(sName + " Main  (#cddc39)", 0xffcddc39));
			colorStrings3.add(new MaterialColor(sName + " 50 (#f9fbe7)",    0xfff9fbe7));
			colorStrings3.add(new MaterialColor(sName + " 100 (#f0f4c3)",   0xfff0f4c3));
			colorStrings3.add(new MaterialColor(sName + " 200 (#e6ee9c)",   0xffe6ee9c));
			colorStrings3.add(new MaterialColor(sName + " 300 (#dce775)",   0xffdce775));
			colorStrings3.add(new MaterialColor(sName + " 400 (#d4e157)",   0xffd4e157));
			colorStrings3.add(new MaterialColor(sName + " 500 (#cddc39)",   0xffcddc39));
			colorStrings3.add(new MaterialColor(sName + " 600 (#c0ca33)",   0xffc0ca33));
			colorStrings3.add(new MaterialColor(sName + " 700 (#afb42b)",   0xffafb42b));
			colorStrings3.add(new MaterialColor(sName + " 800 (#9e9d24)",   0xff9e9d24));
			colorStrings3.add(new MaterialColor(sName + " 900 (#827717)",   0xff827717));
			colorStrings3.add(new MaterialColor(sName + " A100 (#f4ff81)",  0xfff4ff81));
			colorStrings3.add(new MaterialColor(sName + " A200 (#eeff41)",  0xffeeff41));
			colorStrings3.add(new MaterialColor(sName + " A400 (#c6ff00)",  0xffc6ff00));
			colorStrings3.add(new MaterialColor(sName + " A700 (#aeea00)",  0xffaeea00));

			sName = "Yellow";
			colorStrings3.add(new MaterialColor(sName + " Main  (#ffeb3b)", 0xffffeb3b));
			colorStrings3.add(new MaterialColor(sName + " 50 (#fffde7)",    0xfffffde7));
			colorStrings3.add(new MaterialColor(sName + " 100 (#fff9c4)",   0xfffff9c4));
			colorStrings3.add(new MaterialColor(sName + " 200 (#fff59d)",   0xfffff59d));
			colorStrings3.add(new MaterialColor(sName + " 300 (#fff176)",   0xfffff176));
			colorStrings3.add(new MaterialColor(sName + " 400 (#ffee58)",   0xffffee58));
			colorStrings3.add(new MaterialColor(sName + " 500 (#ffeb3b)",   0xffffeb3b));
			colorStrings3.add(new MaterialColor(sName + " 600 (#fdd835)",   0xfffdd835));
			colorStrings3.add(new MaterialColor(sName + " 700 (#fbc02d)",   0xfffbc02d));
			colorStrings3.add(new MaterialColor(sName + " 800 (#f9a825)",   0xfff9a825));
			colorStrings3.add(new MaterialColor(sName + " 900 (#f57f17)",   0xfff57f17));
			colorStrings3.add(new MaterialColor(sName + " A100 (#ffff8d)",  0xffffff8d));
			colorStrings3.add(new MaterialColor(sName + " A200 (#ffff00)",  0xffffff00));
			colorStrings3.add(new MaterialColor(sName + " A400 (#ffea00)",  0xffffea00));
			colorStrings3.add(new MaterialColor(sName + " A700 (#ffd600)",  0xffffd600));

			sName = "Amber";
			colorStrings3.add(new MaterialColor(sName + " Main  (#ffc107)", 0xffffc107));
			colorStrings3.add(new MaterialColor(sName + " 50 (#fff8e1)",    0xfffff8e1));
			colorStrings3.add(new MaterialColor(sName + " 100 (#ffecb3)",   0xffffecb3));
			colorStrings3.add(new MaterialColor(sName + " 200 (#ffe082)",   0xffffe082));
			colorStrings3.add(new MaterialColor(sName + " 300 (#ffd54f)",   0xffffd54f));
			colorStrings3.add(new MaterialColor(sName + " 400 (#ffca28)",   0xffffca28));
			colorStrings3.add(new MaterialColor(sName + " 500 (#ffc107)",   0xffffc107));
			colorStrings3.add(new MaterialColor(sName + " 600 (#ffb300)",   0xffffb300));
			colorStrings3.add(new MaterialColor(sName + " 700 (#ffa000)",   0xffffa000));
			colorStrings3.add(new MaterialColor(sName + " 800 (#ff8f00)",   0xffff8f00));
			colorStrings3.add(new MaterialColor(sName + " 900 (#ff6f00)",   0xffff6f00));
			colorStrings3.add(new MaterialColor(sName + " A100 (#ffe57f)",  0xffffe57f));
			colorStrings3.add(new MaterialColor(sName + " A200 (#ffd740)",  0xffffd740));
			colorStrings3.add(new MaterialColor(sName + " A400 (#ffc400)",  0xffffc400));
			colorStrings3.add(new MaterialColor(sName + " A700 (#ffab00)",  0xffffab00));

			sName = "Orange";
			colorStrings3.add(new MaterialColor(sName + " Main  (#ff9800)", 0xffff9800));
			colorStrings3.add(new MaterialColor(sName + " 50 (#fff3e0)",    0xfffff3e0));
			colorStrings3.add(new MaterialColor(sName + " 100 (#ffe0b2)",   0xffffe0b2));
			colorStrings3.add(new MaterialColor(sName + " 200 (#ffcc80)",   0xffffcc80));
			colorStrings3.add(new MaterialColor(sName + " 300 (#ffb74d)",   0xffffb74d));
			colorStrings3.add(new MaterialColor(sName + " 400 (#ffa726)",   0xffffa726));
			colorStrings3.add(new MaterialColor(sName + " 500 (#ff9800)",   0xffff9800));
			colorStrings3.add(new MaterialColor(sName + " 600 (#fb8c00)",   0xfffb8c00));
			colorStrings3.add(new MaterialColor(sName + " 700 (#f57c00)",   0xfff57c00));
			colorStrings3.add(new MaterialColor(sName + " 800 (#ef6c00)",   0xffef6c00));
			colorStrings3.add(new MaterialColor(sName + " 900 (#e65100)",   0xffe65100));
			colorStrings3.add(new MaterialColor(sName + " A100 (#ffd180)",  0xffffd180));
			colorStrings3.add(new MaterialColor(sName + " A200 (#ffab40)",  0xffffab40));
			colorStrings3.add(new MaterialColor(sName + " A400 (#ff9100)",  0xffff9100));
			colorStrings3.add(new MaterialColor(sName + " A700 (#ff6d00)",  0xffff6d00));

			sName = "Deep Orange";
			colorStrings3.add(new MaterialColor(sName + " Main  (#ff5722)", 0xffff5722));
			colorStrings3.add(new MaterialColor(sName + " 50 (#fbe9e7)",    0xfffbe9e7));
			colorStrings3.add(new MaterialColor(sName + " 100 (#ffccbc)",   0xffffccbc));
			colorStrings3.add(new MaterialColor(sName + " 200 (#ffab91)",   0xffffab91));
			colorStrings3.add(new MaterialColor(sName + " 300 (#ff8a65)",   0xffff8a65));
			colorStrings3.add(new MaterialColor(sName + " 400 (#ff7043)",   0xffff7043));
			colorStrings3.add(new MaterialColor(sName + " 500 (#ff5722)",   0xffff5722));
			colorStrings3.add(new MaterialColor(sName + " 600 (#f4511e)",   0xfff4511e));
			colorStrings3.add(new MaterialColor(sName + " 700 (#e64a19)",   0xffe64a19));
			colorStrings3.add(new MaterialColor(sName + " 800 (#d84315)",   0xffd84315));
			colorStrings3.add(new MaterialColor(sName + " 900 (#bf360c)",   0xffbf360c));
			colorStrings3.add(new MaterialColor(sName + " A100 (#ff9e80)",  0xffff9e80));
			colorStrings3.add(new MaterialColor(sName + " A200 (#ff6e40)",  0xffff6e40));
			colorStrings3.add(new MaterialColor(sName + " A400 (#ff3d00)",  0xffff3d00));
			colorStrings3.add(new MaterialColor(sName + " A700 (#dd2c00)",  0xffdd2c00));

			sName = "Brown";
			colorStrings3.add(new MaterialColor(sName + " Main  (#795548)", 0xff795548));
			colorStrings3.add(new MaterialColor(sName + " 50 (#efebe9)",    0xffefebe9));
			colorStrings3.add(new MaterialColor(sName + " 100 (#d7ccc8)",   0xffd7ccc8));
			colorStrings3.add(new MaterialColor(sName + " 200 (#bcaaa4)",   0xffbcaaa4));
			colorStrings3.add(new MaterialColor(sName + " 300 (#a1887f)",   0xffa1887f));
			colorStrings3.add(new MaterialColor(sName + " 400 (#8d6e63)",   0xff8d6e63));
			colorStrings3.add(new MaterialColor(sName + " 500 (#795548)",   0xff795548));
			colorStrings3.add(new MaterialColor(sName + " 600 (#6d4c41)",   0xff6d4c41));
			colorStrings3.add(new MaterialColor(sName + " 700 (#5d4037)",   0xff5d4037));
			colorStrings3.add(new MaterialColor(sName + " 800 (#4e342e)",   0xff4e342e));
			colorStrings3.add(new MaterialColor(sName + " 900 (#3e2723)",   0xff3e2723));

			sName = "Grey";
			// Grey has no accents; it ends with black and white instead, both labelled 1000.
			colorStrings3.add(new MaterialColor(sName + " Main  (#9e9e9e)", 0xff9e9e9e));
			colorStrings3.add(new MaterialColor(sName + " 50 (#fafafa)",    0xfffafafa));
			colorStrings3.add(new MaterialColor(sName + " 100 (#f5f5f5)",   0xfff5f5f5));
			colorStrings3.add(new MaterialColor(sName + " 200 (#eeeeee)",   0xffeeeeee));
			colorStrings3.add(new MaterialColor(sName + " 300 (#e0e0e0)",   0xffe0e0e0));
			colorStrings3.add(new MaterialColor(sName + " 400 (#bdbdbd)",   0xffbdbdbd));
			colorStrings3.add(new MaterialColor(sName + " 500 (#9e9e9e)",   0xff9e9e9e));
			colorStrings3.add(new MaterialColor(sName + " 600 (#757575)",   0xff757575));
			colorStrings3.add(new MaterialColor(sName + " 700 (#616161)",   0xff616161));
			colorStrings3.add(new MaterialColor(sName + " 800 (#424242)",   0xff424242));
			colorStrings3.add(new MaterialColor(sName + " 900 (#212121)",   0xff212121));
			colorStrings3.add(new MaterialColor(sName + " 1000 (#000000)",  0xff000000));
			colorStrings3.add(new MaterialColor(sName + " 1000 (#ffffff)",  0xffffffff));
			
			sName = "Blue Grey";
			// Blue Grey, like Brown, stops at 900 with no accent entries.
			colorStrings3.add(new MaterialColor(sName + " Main  (#607d8b)", 0xff607d8b));
			colorStrings3.add(new MaterialColor(sName + " 50 (#eceff1)",    0xffeceff1));
			colorStrings3.add(new MaterialColor(sName + " 100 (#cfd8dc)",   0xffcfd8dc));
			colorStrings3.add(new MaterialColor(sName + " 200 (#b0bec5)",   0xffb0bec5));
			colorStrings3.add(new MaterialColor(sName + " 300 (#90a4ae)",   0xff90a4ae));
			colorStrings3.add(new MaterialColor(sName + " 400 (#78909c)",   0xff78909c));
			colorStrings3.add(new MaterialColor(sName + " 500 (#607d8b)",   0xff607d8b));
			colorStrings3.add(new MaterialColor(sName + " 600 (#546e7a)",   0xff546e7a));
			colorStrings3.add(new MaterialColor(sName + " 700 (#455a64)",   0xff455a64));
			colorStrings3.add(new MaterialColor(sName + " 800 (#37474f)",   0xff37474f));
			colorStrings3.add(new MaterialColor(sName + " 900 (#263238)",   0xff263238));
		}
	}
}
