/*
 * Supplies IColorPreference with the PrefEnum values as its preference list, and answers true when
 * asked whether to show the enabled checkbox.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.util.AttributeSet;

import com.allarix.wp.lib.gl.IColorPreference;
import com.allarix.wp.lib.gl.JokoEnum;

public class ColorPreference extends IColorPreference {

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected JokoEnum.IJokoPref[] getPrefEnums() {
		return MyPrefEnums.PrefEnum.values();
	}
	
	@Override
	protected boolean showEnabledCheckbox() {
		return true;
	}

}
