/*
 * Render settings read from shared preferences. update fills tilt, shift, scrolling, quality and
 * texture fields. It then rebuilds two maps from every pref enum, booleans for type 3 and colours
 * for type 2, sets the clear colour from colour 1 and returns a refresh flag. getColorScale and
 * getBoolean read only what the last update stored. Before the first update they find nothing:
 * getBoolean then unboxes a null Boolean and throws NullPointerException.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.allarix.wp.gl.Sharam;
import com.allarix.wp.lib.gl.ColorScale;
import com.allarix.wp.lib.gl.ColorUtil;
import com.allarix.wp.lib.gl.IParams;
import com.allarix.wp.lib.gl.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class MyParams extends IParams {
	
	public static final int DISPLAY_QUALITY_HIGH = 10;
	public static final int DISPLAY_QUALITY_MED = 8;
	public static final int DISPLAY_QUALITY_LOW = 5;
	
	public int mNumSimScreens;
	public boolean mShiftScreen = false;
	
	public float mShiftOffsetX = 0;
	
	public float mBatteryLevel = 1f;
	
	public double[] mFreqs;

    public ArrayList<Sharam> mSharams;
	
	public int mTouchWaveMaxTime = -1;
	
	public long lastTime = 0;
	public long startTime = 0;
	
	public float mScreenShiftAmountByShape = 0;
	
	public static final String SHARED_PREFS_COLOR_NONE = "None";
	
	public int mCenterScreen;
	
	public boolean mHomescreenScrolling; 
	public boolean mForceSimulatedScrolling;
	
	public boolean mPinTiltToScreen;
	
	public float mTiltAmount;

    public float mTiltDepthRange;
    public float mTiltDepthOffset;

	public float mShiftAmount;
	
	public int mBackColorInt;

    public boolean mShowTextures;

	public ArrayList<ColorScale> mColorList;
	
	/**
	 * Static list shared by all instances, filled once by the static block below.
	 */
	public static ArrayList<ColorScale> mColorListStandard = new ArrayList<ColorScale>();
	
	static {
		mColorListStandard.add(new ColorScale(0,1,0));
		mColorListStandard.add(new ColorScale(1,1,0));
		mColorListStandard.add(new ColorScale(1,.5f,0));
		mColorListStandard.add(new ColorScale(1,0,0));
	}
	
	public ColorScale[] colors;

	private int mDisplayQualityInt;
	
	public boolean mHighQuality;
	
	public boolean hexGrid = false;

    public String mImagePath;

    public float[] mTouchScales = null;
    public float[] mTouchScalesZero = null;
    public float[] mTouchScaleX = null;
    public float[] mTouchScaleY = null;

	HashMap<MyPrefEnums.PrefEnum, ColorScale> colorMap = new HashMap<MyPrefEnums.PrefEnum, ColorScale>();
	
	HashMap<MyPrefEnums.PrefEnum, Boolean> boolMap = new HashMap<MyPrefEnums.PrefEnum, Boolean>();
	
	Random rand = new Random();

	@Override
	public boolean update(Context context, SharedPreferences prefs, String key, boolean standard) {
		mSharams = Sharam.getList(prefs);
		
		// Starts true and is only ever OR-ed with other values, so update returns true on every
		// call.
		boolean isRefreshNeeded = true;
		
		// Percent prefs are scaled to fractions, e.g. 50 becomes 0.5.
		mTiltAmount = Util.getInt(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_TILT_EFFECT_AMOUNT) * .01f;

        boolean useFunkyTilt = Util.getBool(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_TILT_FUNKY_SHIFT);
        // The ordinary tilt uses depth range .35 with offset 1. The funky option uses the full
        // range 1 with offset 0.
        if(!useFunkyTilt) {
            mTiltDepthRange = .35f;
            mTiltDepthOffset = 1f;
        } else{
            //new funky
            mTiltDepthRange = 1f;
            mTiltDepthOffset = 0f;
        }

		mPinTiltToScreen = Util.getBool(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_TILT_PIN_SCREEN);

		mShiftAmount = Util.getInt(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_SHIFT_EFFECT_AMOUNT) * .01f;
		mHomescreenScrolling = Util.getBool(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_HOMESCREEN_SCROLLING);
		mForceSimulatedScrolling = Util.getBool(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_SIMULATED_SCROLLING_2);
		mCenterScreen = Util.getInt(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_CENTER_SCREEN);
		mNumSimScreens = Util.getInt(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_NUM_SIM_SCREENS);

        mDisplayQualityInt = Util.getIntFromString(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_DISPLAY_QUALITY);
		
		// High quality covers MED (8) and HIGH (10), and always applies when standard is false.
		// LOW (5) with standard true gives false.
		if(mDisplayQualityInt >= DISPLAY_QUALITY_MED || !standard){
			mHighQuality = true;
		} else{
			mHighQuality = false;
		}

        // Textures show only above DISPLAY_QUALITY_MED, which here means DISPLAY_QUALITY_HIGH (10).
        if(mDisplayQualityInt > DISPLAY_QUALITY_MED) {
            mShowTextures = true;
        } else{
            mShowTextures = false;
        }
		
		getSlideShowPrefs(prefs);
		
		//all shared prefs
		
		MyPrefEnums.PrefEnum[] prefEnums = MyPrefEnums.PrefEnum.values();
		
		// Both maps are rebuilt on every update, so values come only from the current prefs.
		colorMap.clear();
		boolMap.clear();
		
		// A tweak pref of 50 gives .5, which getColor treats as leaving colours unchanged.
		final float brightTweak = Util.getInt(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_TWEAK_BRIGHTNESS) * .01f;
		final float satTweak = Util.getInt(prefs, MyPrefEnums.PrefEnum.SHARED_PREFS_TWEAK_SATURATION) * .01f;
		
		for(MyPrefEnums.PrefEnum penum : prefEnums){
			// The key that triggered the update is matched by enum name, and only that enum's
			// trigger flag can add to the refresh result.
			boolean updated = penum.name().equals(key);
			
			if(updated){
				isRefreshNeeded |= penum.getTriggerRefresh();
			}
			
			// type 3: boolean pref
			if(penum.type == 3){
				boolean value = Util.getBool(prefs, penum);
				boolMap.put(penum, value);
			}
			// type 2: color pref
			if(penum.type == 2){
				addToColorMap(prefs, penum, brightTweak, satTweak);
			}
		}
		
		// With any colour pref present, the clear colour takes colour 1's RGB at full alpha. With
		// none, it is opaque white.
		if(colorMap.size() >0){
			ColorScale color = colorMap.get(MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_1);
			mClearColor[0] = color.r;
			mClearColor[1] = color.g;
			mClearColor[2] = color.b;
			mClearColor[3] = 1;
		} else{
			mClearColor[0] = 1;
			mClearColor[1] = 1;
			mClearColor[2] = 1;
			mClearColor[3] = 1;
		}
		
		
		
		// Set on every update so the renderer reapplies the clear colour.
		mNeedRefreshClearColor = true;
	
		return isRefreshNeeded;
	}
	
	private void addToColorMap(SharedPreferences prefs, MyPrefEnums.PrefEnum penum, float bright, float sat){
		
		colorMap.put(penum, getColor(prefs, penum, bright, sat));

	}
	
	private ColorScale getColor(SharedPreferences prefs, MyPrefEnums.PrefEnum penum, float bright, float sat){
		// This fallback string is kept when reading the pref throws, for example when the stored
		// value is not a string.
		String colorString = "#FF00FF";
		try{
			colorString = prefs.getString(penum.name(), penum.defString);
		} catch(Exception e){
			e.printStackTrace();
		}
		
        ColorScale newColor = new ColorScale(colorString);
		
        // Only enabled colours are tweaked. Disabled ones are returned as parsed.
        if(newColor.enabled){
			
			// The HSB tweak is skipped only when both tweaks are exactly .5, i.e. both prefs are
			// 50.
			if(bright != .5f || sat != .5f){
	            float[] hsb = new float[3];
	            ColorUtil.colorToHsb(newColor.intColor, hsb);
	            
	            float hue = hsb[0];
	            // Hue is kept. Saturation and brightness are each passed through Util.lerpSpecial
	            // with their tweak, and the result is rebuilt as a new colour.
	            float s = Util.lerpSpecial(hsb[1], sat);
	            float b = Util.lerpSpecial(hsb[2], bright);
	            int tweakedColor = ColorUtil.HSBtoColor(hue, s, b);
	            
	            newColor = new ColorScale(tweakedColor);
			}
			
			
		}
		
		
		return newColor;
		
	}
	
	public ColorScale getColorScale(MyPrefEnums.PrefEnum penum){
		return colorMap.get(penum);
	}
	
	public boolean getBoolean(MyPrefEnums.PrefEnum penum){
		// Throws NullPointerException for an enum that was not a boolean pref in the last update,
		// because the null result is unboxed.
		return boolMap.get(penum);
	}

}
