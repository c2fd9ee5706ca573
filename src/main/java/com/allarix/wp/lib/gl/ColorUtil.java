/*
 * Converts between packed RGB integers and three-float hue, saturation and lightness triples, with
 * each component in 0 to 1. HSBtoColorAsArray does the math, and HSBtoColor packs its result into
 * an opaque int. colorToHsb is the inverse and writes into a caller-supplied array of at least
 * three elements.
 */
package com.allarix.wp.lib.gl;

public class ColorUtil {

	public static float[] HSBtoColorAsArray(float[] hsb) {
		return HSBtoColorAsArray(hsb[0], hsb[1], hsb[2]);
	}
	
	public static int HSBtoColor(float[] hsb) {
		return HSBtoColor(hsb[0], hsb[1], hsb[2]);
	}
	
	/**
	 * Input between 0 and 1
	 */
	public static float[] HSBtoColorAsArray(float h, float sl, float l) {
		// h: color numbers: red = 0 , green = 1/3 , blue = 2/3
		// sl: 0 = gray, 1 = highly colored
		// l: 0 = black, 0,5 = maximum color, 1 = completely washed out (white)
		//
		// rgb = 0...1
		if (h == 1) {
			// Wrapping hue 1 to 0 keeps the sextant computed below within 0 to 5.
			h = 0;
		}

		float r = l, g = l, b = l;
		// v becomes the largest channel and m the smallest; e.g. h 0, sl 1, l 0.5 gives v 1, m 0,
		// sextant 0 and fract 0, so the result is pure red 1, 0, 0. When v is not positive the
		// color stays gray at l.
		float v = (l <= 0.5f) ? (l * (1f + sl)) : ((l + sl) - (l * sl));
		if (v > 0) {
			float m;
			float sv;
			int sextant;
			float fract, vsf, mid1, mid2;

			m = l + l - v;
			sv = (v - m) / v;
			h *= 6.0;
			sextant = (int) h;
			fract = h - sextant;
			vsf = v * sv * fract;
			mid1 = m + vsf;
			mid2 = v - vsf;

			switch (sextant) {
				case 0:
					r = v;
					g = mid1;
					b = m;
					break;
	
				case 1:
					r = mid2;
					g = v;
					b = m;
					break;
	
				case 2:
					r = m;
					g = v;
					b = mid1;
					break;
	
				case 3:
					r = m;
					g = mid2;
					b = v;
					break;
	
				case 4:
					r = mid1;
					g = m;
					b = v;
					break;
	
				case 5:
					r = v;
					g = m;
					b = mid2;
					break;
			}
		}
		
		return new float[] {r, g, b, 1f};
	}
	
	public static int HSBtoColor(float h, float sl, float l) {
		float[] f = HSBtoColorAsArray(h, sl, l);
		// Channels are truncated rather than rounded, so 0.5 becomes 127, and alpha is always
		// 0xFF.
		return 0xFF000000 | ((((int) (f[0] * 255)) << 16) | (((int) (f[1] * 255)) << 8) | (((int) (f[2] * 255))));
	}
	
	public static void colorToHsb(int color, float[] hsb) {
		// Alpha bits are ignored.
		float r = ((float)((color >> 16) & 0xff)) / 255f;
		float g = ((float)((color >> 8) & 0xff)) / 255f;
		float b = ((float)(color & 0xff)) / 255f;

		float max = Math.max(r, g);
		max = Math.max(max, b);

		float min = Math.min(r, g);
		min = Math.min(min, b);

		float sum = max + min;
		float l = sum / 2f;

		// Black, and any gray where max equals min, return hue 0 and saturation 0.
		if (l <= 0) {
			hsb[0] = 0f;
			hsb[1] = 0f;
			hsb[2] = l;
			return;
		}

		float s = max - min;
		if (s <= 0) {
			hsb[0] = 0f;
			hsb[1] = 0f;
			hsb[2] = l;
			return;
		}

		sum = (l <= 0.5) ? (max + min) : (2 - max - min);
		s /= sum;

		float q = max - r;
		float rc = q / (max - min);
		q = max - g;
		float gc = q / (max - min);
		q = max - b;
		float bc = q / (max - min);

		float h = 0;
		// For pure red 0xFFFF0000: l is 0.5, s is 1 and bc is 1, so h = 5 + 1 = 6, which becomes 1
		// after dividing by 6 and then wraps to 0.
		if (r == max) {
			if (g == min) {
				h = 5 + bc;
			} else {
				h = 1 - gc;
			}
		} else if (g == max) {
			if (b == min) {
				h = 1 + rc;
			} else {
				h = 3 - bc;
			}
		} else if (r == min) {
			h = 3 + gc;
		} else {
			h = 5 - rc;
		}

		h /= 6f;

		if (h == 1) {
			h = 0;
		}

		hsb[0] = h;
		hsb[1] = s;
		hsb[2] = l;
	}
}
