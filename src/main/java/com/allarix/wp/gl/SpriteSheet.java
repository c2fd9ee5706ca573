/*
 * Catalogues the selectable surface textures as enum constants. Each constant carries a source
 * rectangle, a drawable resource, a display label, a stored numeric id and an in-use flag. The
 * static accessors build an array from those constants on their first call, then return that same
 * cached array on every later call, so all callers share it. The name and value lists walk the
 * constants in declaration order with the same in-use filter, so the label at an index pairs with
 * the id at that index. fromId maps a stored id back to its constant.
 */
package com.allarix.wp.gl;

import com.allarix.flatlib.R;

import java.util.ArrayList;

public class SpriteSheet {
	
	/**
	 * Texture image width in pixels.
	 */
	public final static float w = 1024.f;

	/**
	 * Texture image height in pixels.
	 */
	public final static float h = 1024.f;
	
	// id MUST BE UNIQUE
	public enum Sprite {
		/**
		 * Ids are neither in declaration order nor contiguous (7, 9 and 22 are absent), so look
		 * constants up with fromId rather than by ordinal; normal must stay first because
		 * getNameListNoBlank and getTextures skip index 0.
		 */
		normal(0, 0, 32, 32, R.drawable.normal, "None", 0, true),
		fabric(0, 0, 512, 512, R.drawable.fabric, "Fabric", 1, true),
		tweed(0, 0, 512, 512, R.drawable.tweed, "Tweed", 3, true),
		paper(0, 0, 200, 200, R.drawable.paper, "Paper", 15, true),
		sand(0, 0, 256, 256, R.drawable.sand, "Sand", 19, true),
		leather(0, 0, 256, 256, R.drawable.leather, "Leather", 2, true),
		grip(0, 0, 64, 64, R.drawable.rubber, "Grip", 4, true),
		carbon(0, 0, 16, 16, R.drawable.carbon, "Carbon", 5, true),
		metal(0, 0, 8, 8, R.drawable.metal, "Metal", 6, true),
		concrete(0, 0, 512, 512, R.drawable.concrete, "Concrete", 8, true),
		marble(0, 0, 512, 512, R.drawable.marble, "Marble", 11, true),
		stone1(0, 0, 512, 512, R.drawable.stone1, "Stone", 12, true),
		grunge(0, 0, 512, 512, R.drawable.grunge, "Grunge", 18, true),
		stripes(0, 0, 512, 512, R.drawable.stripes, "Stripes", 13, true),
		swirl(0, 0, 400, 400, R.drawable.swirl, "Swirl", 14, true),
		circles(0, 0, 400, 400, R.drawable.circles, "Circles", 10, true),
		rib(0, 0, 256, 256, R.drawable.rib, "Corrugated", 16, true),
		lunar(0, 0, 512, 512, R.drawable.lunar, "Lunar", 17, true),
		fracture(0, 0, 512, 512, R.drawable.fracture, "Fracture", 20, true),
		textured_paper(0, 0, 512, 512, R.drawable.textured_paper, "Paper 2", 21, true),
		crisp_paper_ruffles(0, 0, 256, 256, R.drawable.crisp_paper_ruffles, "Ridges", 23, true),
		dark_fish_skin(0, 0, 256, 256, R.drawable.dark_fish_skin, "Scales", 24, true),
		bright_squares(0, 0, 256, 256, R.drawable.bright_squares, "Squares", 25, true),
		morocco(0, 0, 256, 256, R.drawable.morocco, "Morocco", 26, true),
		light_honeycomb(0, 0, 256, 256, R.drawable.light_honeycomb, "Honeycomb", 27, true),
		hexabump(0, 0, 256, 256, R.drawable.hexabump, "Bump", 28, true)
		;
		
		/**
		 * Each cache stays null until its getter first runs and is never rebuilt afterwards.
		 */
		private static String[] sNameLists;
		private static String[] sNameListNoBlank;
		private static Sprite[] sTextureList;
		private static Integer[] sValueLists;
		public static String[] getNameList() {
			if (sNameLists == null) {
				Sprite[] values = Sprite.values();
				ArrayList<String> list = new ArrayList<String>();
				for (int i = 0; i < values.length; i++) {
					// Every constant currently passes true for inUse, so this keeps all 26 labels,
					// starting with "None".
					if (values[i].inUse) {
						list.add(values[i].display);
					}
				}
				sNameLists = list.toArray(new String[list.size()]);
			}
			
			return sNameLists;
		}
		
		// starts at 1, skipping "normal" (which is no texture)
		public static String[] getNameListNoBlank() {
			if (sNameListNoBlank == null) {
				Sprite[] values = Sprite.values();
				ArrayList<String> list = new ArrayList<String>();
				// Index 1 is fabric, so the result holds the 25 in-use labels that follow "None".
				for (int i = 1; i < values.length; i++) {
					if (values[i].inUse) {
						list.add(values[i].display);
					}
				}
				sNameListNoBlank = list.toArray(new String[list.size()]);
			}
			
			return sNameListNoBlank;
		}
		
		// starts at 1, skipping "normal" (which is no texture)
		public static Sprite[] getTextures() {
			if (sTextureList == null) {
				Sprite[] values = Sprite.values();
				ArrayList<Sprite> list = new ArrayList<Sprite>();
				// Unlike the name lists, this loop applies no inUse filter, so an entry marked
				// unused would still be returned here.
				for (int i = 1; i < values.length; i++) {
					list.add(values[i]);
				}			
				sTextureList = list.toArray(new Sprite[list.size()]);
			}
			
			return sTextureList;
		}
		
		public static Integer[] getValueList() {
			if (sValueLists == null) {
				Sprite[] values = Sprite.values();
				ArrayList<Integer> list = new ArrayList<Integer>();
				// Same start index and filter as getNameList keep ids aligned with labels: index 1
				// holds 1 for "Fabric", index 2 holds 3 for "Tweed".
				for (int i = 0; i < values.length; i++) {
					if (values[i].inUse) {
						list.add(values[i].id);
					}
				}			
				sValueLists = list.toArray(new Integer[list.size()]);
			}
			return sValueLists;
		}
		
		/**
		 * Linear scan over all constants, in use or not; returns null when no constant carries the
		 * id, for example 7.
		 */
		public static Sprite fromId(int id) {
			Sprite[] values = Sprite.values();
			for (int i = 0; i < values.length; i++) {
				if (values[i].id == id)
					return values[i];
			}
			return null;
		}
		
		
		
		/**
		 * Every entry starts at 0,0 and spans its own tile size, e.g. 512 by 512 for fabric.
		 */
		int x;
		int y;
		int width;
		int height;
		int res;
		String display;
		public int id;
		boolean inUse;

		Sprite(int x, int y, int width, int height, int res, String display, int id, boolean inUse) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.res = res;
			this.display = display;
			this.id = id;
			this.inUse = inUse;
		}

	}

}
