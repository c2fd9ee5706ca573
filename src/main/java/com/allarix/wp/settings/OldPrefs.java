/*
 * Describes legacy settings, giving each its new key name, its min, max and default values, and
 * whether it is inverted; sqr is true only for the gap entry.
 */
package com.allarix.wp.settings;

public enum OldPrefs {
	/**
	 * Arguments run (newName, min, max, def, invert), so this entry has min 4, max 200 and default
	 * 40.
	 */
	SHARED_PREFS_SQUARE_WIDTH("SHARED_PREFS_SHAPE_SIZE",4,200,40,false),
	SHARED_PREFS_SQUARE_SPACE("SHARED_PREFS_GAP_SIZE",0,200,5,false),
	SHARED_PREFS_FPC_BASE("SHARED_PREFS_FADE_SPEED",1,180,10,true),
	SHARED_PREFS_FPC_RANGE("SHARED_PREFS_FADE_RANGE",0,180,90,true),
	SHARED_PREFS_SLIDE_TIME("SHARED_PREFS_SLIDE_SPEED",2,100,70,true);
	
	public float min;
	public float def;
	public float max;
	public String newName;
	public boolean invert;
	public boolean sqr;

	static {
		// Runs after every constant is constructed, overriding the false the constructor assigned.
		SHARED_PREFS_SQUARE_SPACE.sqr = true;
	}

	OldPrefs(String newName, float min, float max, float def, boolean invert){
		this.newName = newName;
		this.min = min;
		this.max = max;
		this.def = def;
		this.invert = invert;
		this.sqr = false;
	}
}
