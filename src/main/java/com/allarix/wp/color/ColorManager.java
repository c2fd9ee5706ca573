/*
 * Keeps pools of colours grouped by ColorSet, each entry holding a day colour, a derived night
 * colour and a blended final colour. Entries are added by int, colour string or ColorScale, and
 * all three paths end in the int overload. Callers take an entry at random, by index, or as a
 * neighbour of an index. Each update() call rewrites every entry's finalColor in place for the
 * current day/night mix.
 */
package com.allarix.wp.color;

import com.allarix.wp.lib.gl.ColorScale;
import com.allarix.wp.lib.gl.ColorUtil;
import com.allarix.wp.lib.gl.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

public class ColorManager {
	static Random rand = new Random();
	
	public enum ColorSet {
		White,
		Roof,
		Bird,
		Basket,
		Egg,
		FlowerLight,
		FlowerDark,
		FlowerLight2,
		FlowerDark2,
		PoliceCar,
		FireEngine
	}
	
	/**
	 * Callers keep a reference to this object, so the finalColor that update() rewrites in place
	 * reaches them without another lookup.
	 */
	public static class ColorObj {
		public float[] dayColor;
		public float[] nightColor;
		public float[] finalColor = new float[4];
		public boolean inUse;
	}
	
	/**
	 * Keyed by ColorSet ordinal; getList creates each list the first time it is needed.
	 */
	HashMap<Integer,ArrayList<ColorObj>> map = new HashMap<Integer,ArrayList<ColorObj>>();

	public void clear() {
		map.clear();
	}
	
	public void update(float timeScaler) {
		Collection<ArrayList<ColorObj>> collection = map.values();
		for (ArrayList<ColorObj> list : collection) {
			for (ColorObj c : list) {
				// The two ends copy a stored colour whole, fourth component included; any value in
				// between interpolates only the first three components and forces the fourth to 1.
				if (timeScaler == 0f) {
					fillColor(c.finalColor, c.nightColor);
					continue;
				}
				if (timeScaler == 1f) {
					fillColor(c.finalColor, c.dayColor);
					continue;
				}
				for (int i = 0; i < 3; ++i) {
					c.finalColor[i] = Util.lerp(c.nightColor[i], c.dayColor[i], timeScaler);
				}
				c.finalColor[3] = 1f;
			}
		}
	}
	
	public void addToColorSet(ColorSet set, int dayColorInt) {
		ColorObj colorObj = new ColorObj();
		float[] hsb = new float[3];
		float[] hsbn = new float[3];
		ColorUtil.colorToHsb(dayColorInt, hsb);

		hsbn[0] = hsb[0];
		// The night colour keeps the hue and halves saturation and brightness, so a brightness of
		// 0.8 becomes 0.4.
		hsbn[1] = hsb[1] * 0.5f;
		hsbn[2] = hsb[2] * 0.5f;
		colorObj.dayColor = ColorUtil.HSBtoColorAsArray(hsb);
		colorObj.nightColor = ColorUtil.HSBtoColorAsArray(hsbn);

		ArrayList<ColorObj> list = getList(set);
		list.add(colorObj);
	}

	/**
	 * Even a read-only lookup stores an empty list for a set that was never filled.
	 */
	private ArrayList<ColorObj> getList(ColorSet set) {
		int key = set.ordinal();
		ArrayList<ColorObj> result = map.get(key);
		if (result == null) {
			result = new ArrayList<ColorObj>();
			map.put(key, result);
		}
		return result;
	}

	public void addToColorSet(ColorSet set, String dayColorString) {
		ColorScale dayColorScale = new ColorScale(dayColorString);
		addToColorSet(set, dayColorScale.intColor);
	}

	public void addToColorSet(ColorSet set, ColorScale dayColorScale) {
		addToColorSet(set, dayColorScale.intColor);
	}

	public ColorObj getFromSet(ColorSet set) {
		ArrayList<ColorObj> list = getList(set);
		// Random.nextInt throws IllegalArgumentException for a bound of 0, so the set must have at
		// least one entry.
		return list.get(rand.nextInt(list.size()));
	}
	
	public int getRandomIndex(ColorSet set) {
		ArrayList<ColorObj> list = getList(set);
		return rand.nextInt(list.size());
	}
	
	public ColorObj getFromSet(ColorSet set, int index) {
		ArrayList<ColorObj> list = getList(set);
		return list.get(index);
	}
	
	/**
	 * Steps one place up or down at random and wraps at both ends: from 0 a step down gives
	 * size-1, and from size-1 a step up gives 0. With one entry both steps return that same entry.
	 */
	public ColorObj getFromSetNot(ColorSet set, int index) {
		ArrayList<ColorObj> list = getList(set);
		int newIndex = index + (rand.nextBoolean() ? 1 : -1);
		if (newIndex < 0) {
			newIndex = list.size() - 1;
		}
		if (newIndex == list.size()) {
			newIndex = 0;
		}
		return list.get(newIndex);
	}
	
	private void fillColor(float[] dst, float[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
		dst[2] = src[2];
		dst[3] = src[3];
	}	
}
