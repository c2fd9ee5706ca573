/*
 * Holds renderer parameters that subclasses refresh from shared preferences through update, along
 * with a clear colour and a slideshow interval in milliseconds. The interval is stored in the
 * auto-switch preference as a menu index, and the static helpers map that index to a duration. The
 * clear colour carries a one-shot flag that tells the caller when to apply it again.
 */
package com.allarix.wp.lib.gl;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class IParams {

	protected float[] mClearColor = new float[] {0, 0, 0, 0};
	protected boolean mNeedRefreshClearColor = true;
	
	/**
	 * Returns true only on the first call after the flag was raised, then clears it. Because the
	 * flag starts true, the first call always reports a refresh.
	 */
	public boolean needClearColorRefresh() {
		if(mNeedRefreshClearColor) {
			mNeedRefreshClearColor = false;
			return true;
		}
		return false;
	}

	public int mRefreshInterval = 2000;

	public abstract boolean update(Context context, SharedPreferences prefs,
			String key, boolean initializing);

	protected void getSlideShowPrefs(SharedPreferences prefs) {
		mRefreshInterval = getSlideShowRefreshMs(prefs);
	}

	/**
	 * Parses the stored string, using "2000" when the preference is unset, then maps it to
	 * milliseconds. An unset preference therefore yields 0, since 2000 is not one of the mapped
	 * indices.
	 */
	public static int getSlideShowRefreshMs(SharedPreferences prefs) {
		int refreshInterval = Util.getIntFromString(prefs,
				IRandomizeActivity.SHARED_PREFS_AUTO_SWITCH_INTERVAL, "2000");
		return getSlideShowRefreshMs(refreshInterval);
	}

    /**
     * Maps indices 1 to 14 to durations from 10 seconds up to one week. The arithmetic is done in
     * long and cast to int; the largest value, 7 days, is 604,800,000 ms and fits in an int. Any
     * other index, including 0, yields 0.
     */
    public static int getSlideShowRefreshMs(int refreshInterval) {
        int result;
        long s = 1000;
        long minute = s * 60;
        long hour = minute * 60;
        long day = hour * 24;
        switch (refreshInterval) {
            case 1:
                result = (int) (10 * s);
                break;
            case 2:
                result = (int) (30 * s);
                break;
            case 3:
                result = (int) (1 * minute);
                break;
            case 4:
                result = (int) (2 * minute);
                break;
            case 5:
                result = (int) (5 * minute);
                break;
            case 6:
                result = (int) (10 * minute);
                break;
            case 7:
                result = (int) (30 * minute);
                break;
            case 8:
                result = (int) (1 * hour);
                break;
            case 9:
                result = (int) (2 * hour);
                break;
            case 10:
                result = (int) (3 * hour);
                break;
            case 11:
                result = (int) (6 * hour);
                break;
            case 12:
                result = (int) (12 * hour);
                break;
            case 13:
                result = (int) (1 * day);
                break;
            case 14:
                result = (int) (7 * day);
                break;
            default:
                result = 0;
                break;
        }
        return result;
    }
}
