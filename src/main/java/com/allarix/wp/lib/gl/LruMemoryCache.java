/*
 * Bitmap LruCache keyed by strings and measured in bytes. Its limit is an eighth of the app's
 * memory class, and every bitmap that leaves the cache is recycled.
 */
package com.allarix.wp.lib.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

public class LruMemoryCache extends LruCache<String, Bitmap>

{
    final private static String TAG = "LruMemoryCache";
    public static int getDecentCacheSizeInBytes(Context c)
    {
        ActivityManager activityManager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);

        int memoryClass = activityManager.getMemoryClass();
        // Integer division truncates. A memory class of 64 gives 8 MB, which is 8388608 bytes, and
        // 20 gives 2 MB.
        int bytes = memoryClass /8;     //  1/8 heap to caching
        bytes *= 1024*1024;
        Log.i(TAG, "memoryClass " + Integer.toString(memoryClass) + " bytes " + Integer.toString(bytes));
        return bytes;
    }

    public LruMemoryCache(Context context)
    {
        super(getDecentCacheSizeInBytes(context));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }

    protected Bitmap create(String key)
    {
        Logger.i(TAG, "****** create");
        Logger.i(TAG, "       size " + size());
        Logger.i(TAG, "       key " + key);
        // LruCache's default create returns null, so a miss in get returns null instead of
        // building a bitmap.
        Bitmap bm = super.create(key);
        Logger.i(TAG, "IMG2 LruMemoryCache create " + (bm != null ? bm.hashCode() : "null"));
        return bm;
    }

    /**
     * Also runs when put replaces a key or an entry is removed. The old bitmap is recycled, so no
     * holder may draw it after that.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        Logger.i(TAG, "****** entryRemoved");
        Logger.i(TAG, "       size " + size());
        Logger.i(TAG, "IMG2 LruMemoryCache entryRemoved " + oldValue.hashCode());
        if(oldValue!=null)
        {
            Logger.i(TAG, "IMG2       recycle " + oldValue.hashCode());
            oldValue.recycle();
        }
    }
}
