/*
 * A dialog preference that edits an integer in [min, max] with a seek bar, reading its bounds, a
 * value suffix and up to five labels from XML attributes. The seek bar runs from 0 to max-min, and
 * the value is shifted by min in both directions. currentValue is shared by the row summary, the
 * dialog text and persistence: it is reloaded from the default shared preferences when the dialog
 * is built, follows the slider live and is stored only when the dialog is confirmed. When labels
 * exist, the value is shown as the label whose slice of the range it falls in.
 */
package com.allarix.wp.lib.gl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private SeekBar mSeekBar;
	TextView tvCur = null;
	/**
	 * Held in real units (min..max), not as seek bar progress.
	 */
	int currentValue = -1;
	private Context context;

	int min;
	int max;
	int defVal;
	private String labelSuffix = "";
	public String originalTitle = "";
	boolean mUseLabels = false;
	public ArrayList<String> labels = new ArrayList<String>();

	public SliderPreference(Context context, AttributeSet attrs) { 
		super(context, attrs); 
		this.context = context;

		String packageName = context.getPackageName();
		// Custom attributes are looked up in the app's own resource namespace, so the XML must
		// declare them there.
		String appNs = "http://schemas.android.com/apk/res/" + packageName;

		String val = attrs.getAttributeValue(appNs, "labelSuffix");
		if (val != null)
			labelSuffix = val;
		setWidgetLayoutResource(R.layout.slider_preference_widget);
		// Falls back to 1 and 100 when absent; defaultValue comes from the android namespace, with
		// 50 as its fallback.
		min = attrs.getAttributeIntValue(appNs, "minimum", 1);
		max = attrs.getAttributeIntValue(appNs, "maximum", 100);
		defVal = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 50);
		currentValue = defVal;
		
		// scan for labels.
		for (int i=0; i<5; i++) {
			val = attrs.getAttributeValue(appNs, "label" + i);
			if (val != null && !val.equals("")) {
				labels.add(val);
				mUseLabels = true;
			}
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView myTextView = (TextView) view.findViewById(R.id.slider_preference_widget);
		if (myTextView != null) {
			if (mUseLabels)
				myTextView.setText(getCurrentLabel());
			else 
				myTextView.setText(currentValue + labelSuffix);
		}
	}

	protected String getCurrentLabel() {
	    // Splits the range into equal slices, one per label; with min 1, max 100 and 3 labels, 50
	    // gives p = 49/99 ≈ 0.49 and index 1, while 100 gives index 3, clamped to 2.
	    double p = (double)(currentValue-min) / (double)(max-min);
	    int idx = (int)(p * (double)labels.size());
	    if (idx >= labels.size())
	    	idx = labels.size()-1;
	    return labels.get(idx);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) { 
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);         
        View layout = inflater.inflate(R.layout.slider_preference, null);

		mSeekBar = (SeekBar)layout.findViewById(R.id.slider_bar);
		mSeekBar.setMax(max - min);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored value is reread every time the dialog is built, using defVal when the key is
		// absent.
		currentValue = prefs.getInt(getKey(), defVal);

		// Progress is the offset from min, matching the bar's 0..max-min range.
		mSeekBar.setProgress(currentValue - min);
		
		mSeekBar.setKeyProgressIncrement(1);
        mSeekBar.setOnSeekBarChangeListener(this);
		
        TextView tv = (TextView)layout.findViewById(R.id.slider_min);
        if (mUseLabels)
        	tv.setText(labels.get(0));
        else
        	tv.setText(""+min);

        tvCur = (TextView)layout.findViewById(R.id.slider_cur);
        showCurrentValue();
        
        tv = (TextView)layout.findViewById(R.id.slider_max);
        if (mUseLabels)
        	tv.setText(labels.get(labels.size()-1));
        else
        	tv.setText(""+max);
         
        builder.setView(layout);
		super.onPrepareDialogBuilder(builder);
	}

	private void showCurrentValue() {
		if (tvCur != null) {
        	if (mUseLabels)
        		tvCur.setText(getCurrentLabel() + " (" + currentValue + labelSuffix + ")");
        	else
        		tvCur.setText(currentValue + labelSuffix);
		}
	}

	@Override    
	protected void onDialogClosed(boolean positiveResult) { 
		// Only a confirmed dialog persists; a cancel leaves the stored value alone and takes
		// currentValue back to it.
		if (positiveResult) {
			persistInt(currentValue);
			notifyChanged();
		} else {
			currentValue = getPersistedInt(defVal);
		}
	}

	// SeekBar.OnSeekBarChangeListener methods
	@Override    
	public void onProgressChanged(SeekBar seek, int newVal, boolean fromUser) { 
		// Inverse of the offset above, e.g. with min 1 a progress of 0 means 1.
		currentValue = newVal + min;
		showCurrentValue();
	}

	@Override public void onStartTrackingTouch(SeekBar seek) {}

	@Override public void onStopTrackingTouch(SeekBar seek) {}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) { 
		if (restoreValue) { 
			// The fallback is currentValue, which the constructor set to the XML defaultValue.
			currentValue = getPersistedInt(currentValue); 
		} else { 
			// defaultValue comes from onGetDefaultValue and is stored at once, so the key exists
			// afterwards.
			int val = (Integer)defaultValue;
			currentValue = val;
			persistInt(val); 
			notifyChanged();
		} 
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) { 
		// This fallback of 13 is separate from the constructor's 50, which is used for defVal.
		return ta.getInt(index, 13);
	}

	public int getIntValue() { 
		// While the dialog is open this may be an unconfirmed slider position.
		return currentValue; 
	}
}
