/*
 * Holds one color as normalized float components together with an enabled flag, an integer ARGB
 * form and a hex string. The int and string constructors keep all three forms in step. The float
 * constructors and lerp set only the floats, leaving intColor at 0 and hexColor null.
 */
package com.allarix.wp.lib.gl;

import android.graphics.Color;

public class ColorScale {

	public float a;
	public float r;
	public float g;
	public float b;
	public boolean enabled = true;
	public String hexColor;
	public int intColor = 0;

	public ColorScale() {
	}
	
	public ColorScale(float a, float r, float g, float b) {
		this.a = a;
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public ColorScale(int colorInt) {
		init(colorInt, true);
	}
	
	public ColorScale(int colorInt, boolean enabled) {
		init(colorInt, enabled);
	}
	
	// A leading "-" marks the color as disabled
	public ColorScale(String color) {
		if (color.substring(0,1).equals("-")) {
			color = color.substring(1);
			enabled = false;
		}
		hexColor = color;
		// If parsing throws, intColor becomes magenta while hexColor keeps the unparsed text.
		try {
			intColor = Color.parseColor(color);
		} catch (Exception e) {
			e.printStackTrace();
			intColor = Color.MAGENTA;
		}
		refreshColorsFromInt();
	}
	
	public ColorScale(float r, float g, float b) {
		this(1f, r, g, b);	
	}

	public void init(int colorInt, boolean enabled) {
		intColor = colorInt;
		this.enabled = enabled;
		// Gives # plus eight uppercase hex digits in AARRGGBB order, e.g. 0xFF336699 becomes
		// "#FF336699"; a disabled color gets the same leading "-" the string constructor reads.
		hexColor = String.format("#%08X", (0xFFFFFFFF & intColor));
		if (!enabled) {
			hexColor = "-" + hexColor;
		}
		refreshColorsFromInt();
	}
	
	private void refreshColorsFromInt() {
		r = ((float) Color.red(intColor))/255f;
		g = ((float) Color.green(intColor))/255f;
		b = ((float) Color.blue(intColor))/255f;
		a = ((float) Color.alpha(intColor))/255f;
	}
	
	public float[] toFloats() {
		// Order is r, g, b, a, unlike the constructor's a, r, g, b.
		return new float[] { r, g, b, a };
	}
	
	/**
	 * @param perc A percentage value between 0 and 1
	 */
	public static ColorScale lerp(ColorScale c1, ColorScale c2, float perc) {
		return new ColorScale(
				Util.lerp(c1.a, c2.a, perc),
				Util.lerp(c1.r, c2.r, perc),
				Util.lerp(c1.g, c2.g, perc),
				Util.lerp(c1.b, c2.b, perc));
	}
}
