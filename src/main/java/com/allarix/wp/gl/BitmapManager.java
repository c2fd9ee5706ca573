package com.allarix.wp.gl;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds the bitmaps shapes sample their colours from and tells listeners when one has loaded.
 * Nothing in this tree loads or registers one, so there is nothing held yet.
 */
public class BitmapManager {

	/**
	 * Implemented by whoever waits for a bitmap; id tells which one has loaded.
	 */
	public interface BitmapLoadListener {
		void onBitmapLoad(int id, Bitmap bitmap);
	}

	/**
	 * Only stored by the constructor; nothing in this class reads it yet.
	 */
	private Context mContext;

	public BitmapManager(Context context) {
		mContext = context;
	}

	/**
	 * Called for every new scene; drops what the last scene loaded, which here is nothing.
	 */
	public void clear() {
	}
}
