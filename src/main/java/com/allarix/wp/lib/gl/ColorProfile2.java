/*
 * Holds one named color profile: five color strings plus two background flags. It can be loaded
 * from SharedPreferences keys, parsed from a pipe-separated string, serialized back into that same
 * string form, or written back to preferences. The static comparator orders a list of profiles for
 * display.
 */
package com.allarix.wp.lib.gl;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;

public class ColorProfile2 {
	public String prefName;
	public String name;
	public static final String SUFFIX_BACK = "BACK";
	public static final String PREFIX_COLOR = "SHARED_PREFS_COLOR_";
	
	/**
	 * A profile named "Current" sorts ahead of the other; any other pair is ordered by the default
	 * locale's Collator, so case and accents follow locale rules rather than raw char codes.
	 */
	public static final Comparator<ColorProfile2> sColorProfileComparator = new Comparator<ColorProfile2>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(ColorProfile2 map1, ColorProfile2 map2) {
            return "Current".equals(map1.name) ? -1
                    : "Current".equals(map2.name) ? 1
                            : collator.compare(map1.name, map2.name);
        }
    };
	
	public String[] colors = new String[5];
	public boolean mUseBackground = true;
	public boolean mForceBackground = true;
	/**
	 * Each missing key falls back to opaque black "#ff000000"; if a read throws, the exception is
	 * logged and slots not yet reached stay null.
	 */
	public ColorProfile2(SharedPreferences prefs){
		try{
			// Slot 0 is read from the BACK key, as applyToPreferences writes it; keys 1..4 follow.
			colors[0] = prefs.getString(PREFIX_COLOR+SUFFIX_BACK, "#ff000000");
			for(int x=1;x<=4;x++){
				colors[x] = prefs.getString(PREFIX_COLOR+x, "#ff000000");
				
			}
			for(int i=0;i<4;i++) {
				
			}
		}catch(Exception e){
			Logger.e("ColorProfile2", "Couldn't get color data", e);
		}
	}
	public ColorProfile2(String prefName, String prefString){
		setString(prefName, prefString);
	}
	/**
	 * Fields map by position: 0 is name, 1–5 fill colors[0..4], 6 and 7 are the two flags, and any
	 * later fields are ignored. Fields not present keep their previous values, so "Foo|#a|#b" sets
	 * only name, colors[0] and colors[1]. Boolean.parseBoolean yields false for anything but
	 * "true" in any case.
	 */
	public void setString(String prefName, String prefString){
		this.prefName = prefName;
		TextUtils.SimpleStringSplitter sp = new TextUtils.SimpleStringSplitter('|');
		sp.setString(prefString);
		int index = 0;
		String cur;
		while (sp.hasNext()){
			cur = sp.next();
			if(index==0)
				name = cur;
			else if(index<6)
				colors[index-1] = cur;
			else if(index < 7)
				mUseBackground = Boolean.parseBoolean(cur);
			else if(index < 8)
				mForceBackground = Boolean.parseBoolean(cur);
			index++;
		}
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Skipping null leaves an existing preference untouched instead of storing null.
	 */
	private void put(SharedPreferences.Editor ed, String name, String value){
		if(value != null)
			ed.putString(name, value);
	}
	
	public void applyToPreferences(SharedPreferences prefs){
		SharedPreferences.Editor ed = prefs.edit();
		
		put(ed, PREFIX_COLOR + SUFFIX_BACK, colors[0]);
		for(int x=1;x<=4;x++){
			put(ed, PREFIX_COLOR+x, colors[x]);		
		}
		// commit writes synchronously and returns only after the values are saved.
		ed.commit();
	}
	
	/**
	 * Output round-trips through setString; a null field becomes the text "null", and a '|' inside
	 * name would shift every later field.
	 */
	public String getPrefString(){
		return name + "|" + colors[0] + "|" + colors[1] + "|" +
				colors[2]+ "|" + colors[3]+ "|" +
				colors[4] + "|" + mUseBackground + "|" + mForceBackground;
	}
}
