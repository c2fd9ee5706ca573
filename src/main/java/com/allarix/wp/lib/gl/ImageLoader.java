/*
 * Shows theme preview thumbnails in list or grid views and produces them on demand. DisplayImage
 * fills the caption views and uses an in-memory bitmap only when it matches the view's exact size;
 * otherwise it tags the view with the theme, queues a request and shows a placeholder. One
 * background PhotosLoader thread takes requests in order and calls getBitmap, which tries the
 * memory cache, then a JPEG file in cacheDir, then a render through JokoRenderer that is saved
 * back to file. Results are posted to the UI thread with a cross-fade. The queue's list is both
 * the lock and the wait monitor that the UI thread and the loader share.
 */
package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allarix.wp.settings.JokoApplication;
import com.allarix.wp.settings.Theme;
import com.allarix.wp.settings.ThemeHelper;
import com.allarix.wp.settings.ThemeManagerBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class ImageLoader {

	private static final String TAG = "ImageLoader";

	/**
	 * Only the existence of this older directory is checked; thumbnails are always written under
	 * the dot-prefixed name.
	 */
	private static final String THEME_CACHE_DIR_OLD = "ThemeCache";
	private static final String THEME_CACHE_DIR = ".ThemeCache";
	/**
	 * Keyed by theme file name; each entry is sized for the view it was made for, so readers
	 * compare dimensions before use.
	 */
	LruMemoryCache cache = null; 
	private File cacheDir;
	private String storageDir = null;
	private Context context;

	private static final String IMAGE_LOADER_PREF_NAME = "IMAGE_LOADER_PREF_NAME";
	private static final String IMAGE_LOADER_VERSION_STRING = "IMAGE_LOADER_VERSION_STRING";
	/**
	 * The constructor compares this against the stored value, so raising it wipes the memory cache
	 * and every file in cacheDir once on the next start.
	 */
	private static final int IMAGE_LOADER_VERSION = 3;

	
	/**
	 * Filled on the UI thread and drained by the loader thread.
	 */
	PhotosQueue photosQueue = new PhotosQueue();

	/**
	 * Started only from the NEW state in queuePhoto; after shutdown interrupts it, it is never
	 * started again.
	 */
	PhotosLoader photoLoaderThread = new PhotosLoader();

	private ThemeHelper mSh;
	private boolean mIsPro;
	private JokoRenderer renderer;
	
	public static final String CURRENT = "Current";

	/**
	 * The order matters: storageDir must be set before createCacheDir builds its path, and
	 * cacheDir must exist before clearEverything lists its files.
	 */
	public ImageLoader(Context appContext, JokoRenderer renderer, ThemeHelper sh) {

		context = appContext;
		mSh = sh;
		cache = new LruMemoryCache(appContext);
		mIsPro = Util.isPro(appContext);
		storageDir = Util.getStorageDir(context);
		this.renderer = renderer;
		
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		createCacheDir();

		SharedPreferences imageLoaderPrefs = appContext.getSharedPreferences(IMAGE_LOADER_PREF_NAME, Context.MODE_PRIVATE);
		int prevVer = imageLoaderPrefs.getInt(IMAGE_LOADER_VERSION_STRING, 0);
		Logger.i(TAG, "Versions: prevVer " + prevVer + ", IMAGE_LOADER_VERSION " + IMAGE_LOADER_VERSION);
		if (prevVer < IMAGE_LOADER_VERSION) {
			Logger.i(TAG, "Versions: old version, clearing");
			// The new version is stored before clearing, so the wipe happens once per version
			// bump.
			imageLoaderPrefs.edit().putInt(IMAGE_LOADER_VERSION_STRING, IMAGE_LOADER_VERSION).commit();
			clearEverything();
		}
	}
	
	public void destroyPixelBuffer(){
		if (renderer != null){
			renderer.destroyPixelBuffer();
		}
	}

	/**
	 * Builds external storage / storageDir / .ThemeCache. If storage is not mounted, creation
	 * fails or anything throws, it falls back to the app's private cache directory.
	 */
	private void createCacheDir() {

		try {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)){
				
				String cacheDirString = android.os.Environment
						.getExternalStorageDirectory() + File.separator
						+ storageDir + File.separator + THEME_CACHE_DIR;
				String cacheDirOldString = android.os.Environment
						.getExternalStorageDirectory() + File.separator
						+ storageDir + File.separator + THEME_CACHE_DIR_OLD;
				
				Logger.i(TAG, "cacheDirString " + cacheDirString);
				Logger.i(TAG, "cacheDirOldString " + cacheDirOldString);
				
				cacheDir = new File(
						cacheDirString);
				File oldCacheDir = new File(
						cacheDirOldString);
				
				Logger.i(TAG, "cacheDir " + cacheDir.exists());
				Logger.i(TAG, "oldCacheDir " + oldCacheDir.exists());
				
				if (!oldCacheDir.exists()){
					cacheDir.mkdirs();
				}
				
				if (!cacheDir.exists()){
					cacheDir.mkdirs();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (cacheDir == null || !cacheDir.exists()) {
			cacheDir = context.getCacheDir();
		}
	}

	/**
	 * Formats a millisecond timestamp as month/day/two-digit year; it returns "xx" if formatting
	 * throws.
	 */
	private String getDate(long timeStamp) {

		String s = "xx";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
			Date netDate = (new Date(timeStamp));
			s = sdf.format(netDate);

		} catch (Exception ex) {
		}
		return s;

	}

	/**
	 * Touches views, so it runs on the UI thread. text2 is used without a null check, while
	 * textView may be null. A null theme is treated like "Current".
	 */
	public void DisplayImage(Theme theme,
			Activity activity, ImageView imageView,
			TextView textView, TextView text2) {

		Logger.i(TAG, "IMG DisplayImage");

		if (theme == null || "Current".equals(theme.title)) {
			theme = JokoApplication.getThemeLibrary().createTheme("Current", CURRENT);
			text2.setVisibility(View.VISIBLE);
			
			if (!mIsPro){
				text2.setText("Tap to save (PRO)");
			} 
			else
				text2.setText("Tap to save");
		} else {
			// Shows the user name followed by " - " and the formatted modified date when one
			// exists; with no user name the second line is hidden.
			if (!TextUtils.isEmpty(theme.userName)) {
				text2.setVisibility(View.VISIBLE);
				
				String msg = theme.userName;
				Long timestampLong = theme.getModifiedLong();
				if (timestampLong != null)
					msg += " - " + getDate(timestampLong);
				text2.setText(msg);
			} else {
				text2.setVisibility(View.GONE);
			}
		}
	
		String displayName = theme.title;
		String prefName = theme.file;
		

		if (textView != null) {
			// The PRO label is added only for users without the pro version.
			if (!mIsPro){
				boolean isProTheme = mSh.isProTheme(theme.file);
				if (isProTheme)
					displayName += " (PRO)";
			}
			textView.setText(displayName);
		}

		boolean success = false;

		Bitmap bm = cache.get(prefName);
		
		// Both are 0 before layout; then the cache is skipped and the loader's retry loop waits
		// for a size.
		int w = imageView.getWidth();
		int h = imageView.getHeight();
		
		Logger.i(TAG, "IMG   iv w : " + w);
		Logger.i(TAG, "IMG   iv h : " + h);
		Logger.i(TAG, "IMG2 DisplayImage cache.get " + (bm != null ? bm.hashCode() : "null") );
		
		if (bm != null && w != 0 && h != 0){
			
			Logger.i(TAG, "IMG   cache bm w : " + bm.getWidth());
			Logger.i(TAG, "IMG   cache bm h : " + bm.getHeight());
			
			// A cached bitmap of another size is left in place here and a new request is queued;
			// getBitmap then removes it. A recycled bitmap is dropped from memory and disk.
			if (bm.getWidth() == w && bm.getHeight() == h){
				
				if (!bm.isRecycled()){
					imageView.setImageBitmap(bm);
					success = true;
				} else {
					clearCache(prefName);
				}
				
			}
		}

		if (!success) {

			// The tag is set before the request is queued, and the placeholder while it is
			// pending. The loader compares against this tag before it displays its result.
			imageView.setTag(theme);
			queuePhoto(theme, activity, imageView, textView);
			imageView.setImageResource(R.drawable.no_image);
		}
	}

	/**
	 * Clean drops any earlier pending request for the same view first, so a reused view loads only
	 * its latest theme. timesAdded becomes 1 on this first add.
	 */
	private void queuePhoto(Theme theme,
			Activity activity,
			ImageView imageView, TextView textView) {
		photosQueue.Clean(imageView);
		
		PhotoToLoad p = new PhotoToLoad(theme, imageView, textView);
		
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.add(p);
			p.timesAdded++;
			photosQueue.photosToLoad.notifyAll();
		}
		
		if (photoLoaderThread.getState() == Thread.State.NEW) {
			photoLoaderThread.start();
		}
	}

	/**
	 * For example, theme file "Blue" maps to cacheDir/Blue.jpg.
	 */
	private File getFileFromPrefName(String prefName) {
		return new File(cacheDir, prefName + ".jpg");
	}
	
	/**
	 * Called only from the loader thread. It returns null only when a dimension is 0, which the
	 * loader treats as "retry later". Any size mismatch deletes the stale memory entry and file so
	 * they are rebuilt.
	 */
	private Bitmap getBitmap(Theme theme, int w, int h) {
		
		Logger.i("TEST", "IMG getBitmap");
		Logger.i("TEST", "IMG   iv w : " + w);
		Logger.i("TEST", "IMG   iv h : " + h);
		Logger.i("TEST", "IMG   iv prefName : " + theme.file);
		Logger.i("TEST", "IMG   iv name : " + theme.title);
		
		
		Bitmap bm = null;
		
		if (w != 0 && h != 0){

			String prefName = theme.file;
			
			Bitmap bitmap = cache.get(prefName);
			
			if (bitmap != null){
				
				Logger.i(TAG, "IMG   cache bm w : " + bitmap.getWidth());
				Logger.i(TAG, "IMG   cache bm h : " + bitmap.getHeight());
				
				if (bitmap.getWidth() == w && bitmap.getHeight() == h){
					Logger.i(TAG, "IMG   using bitmap from cache");
					return bitmap;
				} else {
					// clearCache also deletes the file, so after a memory mismatch the decode step
					// finds nothing and the theme is rendered again.
					clearCache(prefName);
				}
			}

			Logger.i(TAG, "IMG    couldn't get file from cache, checking dir... ");
			File f = getFileFromPrefName(prefName);
			Logger.i(TAG, "IMG     f " + f.getName());
			// decodeFile only halves by powers of two, so it can return a larger bitmap than
			// wanted. A 400x300 file for a 200x150 view decodes to exactly 200x150, but for a
			// 180x150 view it also gives 200x150, which fails the check and is deleted.
			bitmap = decodeFile(f, w, h);
			
			if (bitmap != null){

				Logger.i(TAG, "IMG   decodeFile bm w : " + bitmap.getWidth());
				Logger.i(TAG, "IMG   decodeFile bm h : " + bitmap.getHeight());

				if (bitmap.getWidth() == w && bitmap.getHeight() == h){
					Logger.i(TAG, "IMG   using bitmap from file");
					return bitmap;
				} else {
					clearCache(prefName);
					clearFile(prefName);
				}
			}

			Logger.i(TAG, "IMG    couldn't decode file, generating... ");
			Logger.i(TAG, "IMG       " + f.getAbsolutePath());

			SharedPreferences previewPrefs = null;

			// "Current" renders from the live default preferences and is never written to file.
			boolean isCurrent = CURRENT.equals(prefName);
			
			if (isCurrent){
				previewPrefs = PreferenceManager
						.getDefaultSharedPreferences(context);
			} else {
				// Encoded themes are expanded into the "scratch" preferences, cleared first so
				// keys from the previous theme do not leak into this render. Only the loader
				// thread reaches this code, so the scratch file is not written concurrently.
				if (TextUtils.isEmpty(theme.encode)){
					previewPrefs = context
							.getSharedPreferences(prefName, Context.MODE_PRIVATE);
				} else {
					
					previewPrefs = context.getSharedPreferences("scratch", Context.MODE_PRIVATE);
					SharedPreferences.Editor sped = previewPrefs.edit();
					sped.clear();
					sped.commit();
					ThemeManagerBase.applyFromEncode(mSh, theme.encode, sped);
					sped.commit();
				}
			}

			Logger.d("PixelBuffer", "IMG   ImageLoader->renderTo");
			Logger.d("PixelBuffer", "IMG     w " + w);
			Logger.d("PixelBuffer", "IMG     h " + h);
			
			// Rendered at exactly w by h, so it matches the size checks on later lookups.
			bitmap = renderer.renderTo(previewPrefs, w, h, theme.title, false);
			Logger.i(TAG, "IMG   gen bm w : " + bitmap.getWidth());
			Logger.i(TAG, "IMG   gen bm h : " + bitmap.getHeight());
			
			if (!isCurrent){
				try {
					// A failed save is only logged; the rendered bitmap is still returned and
					// shown.
					OutputStream os = new FileOutputStream(f);
					boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
					os.close();
					Logger.i(TAG, "IMG   saved gen to file? " + saved);
					Logger.i(TAG, "IMG    f exists? " + f.exists());
				} catch (Exception e) {
					Logger.e(TAG, "IMG   Couldn't save gen to file", e);
				}
			}
			
			bm = bitmap;
			Logger.i(TAG, "IMG   using bitmap from gen");
		} else {
			Logger.w(TAG, "IMG   imageview dimen == 0, returning!");
		}

		return bm;
	}

	/**
	 * Makes two passes: first only the bounds are read, then the image is decoded with the largest
	 * power-of-two sample size that keeps both sides at or above the target. A missing file raises
	 * FileNotFoundException, an IOException, so it yields null.
	 */
	private Bitmap decodeFile(File f, int w, int h) {
		Bitmap bitmap = null;

		try {

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;

			while (true) {
				if (width_tmp / 2 < w || height_tmp / 2 < h) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(in, null,
					o2);
			in.close();

		} catch (IOException e) {

		}

		return bitmap;
	}

	/**
	 * If the loader is waiting, the interrupt ends run through its outer catch; otherwise the flag
	 * is seen at the end of the current pass. Files on disk are kept.
	 */
	public void shutdown() {

		photoLoaderThread.interrupt();

		Logger.i(TAG, "IMG2 shutdown");
		cache.evictAll();
	}

	private class PhotoToLoad {
		public Theme theme;
		public ImageView imageView;
		public TextView textView;
		/**
		 * Counts how many times the request has been put on the queue; it limits retries.
		 */
		public int timesAdded = 0;

		public PhotoToLoad(Theme theme,
				ImageView iv, TextView tv) {
			imageView = iv;
			textView = tv;
			this.theme = theme;
		}
	}
	

	class PhotosQueue {
		private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();

		/**
		 * Compares views by identity. j advances only when nothing was removed, because a removal
		 * shifts the next element into index j.
		 */
		public void Clean(ImageView image) {
			synchronized (photosQueue.photosToLoad) {
				try {
					for (int j = 0; j < photosToLoad.size();) {
						if (photosToLoad.get(j).imageView == image) {
							photosToLoad.remove(j);
						} else {
							++j;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logger.e(TAG, "Clean error.");
				}
			}
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			// Any exception that reaches the outer catch, including InterruptedException from
			// wait, ends the loop and the thread silently.
			try {
				while (true) {

					Logger.w(TAG, "IMG   a photosQueue.photosToLoad.size() " + photosQueue.photosToLoad.size());

					// The thread blocks only while the queue is empty. queuePhoto calls notifyAll
					// after each add; the check is made under the lock so no add slips in before
					// the wait.
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0) {
							photosQueue.photosToLoad.wait();
						}
					}
					
					Logger.w(TAG, "IMG   b photosQueue.photosToLoad.size() " + photosQueue.photosToLoad.size());

					// The size is read outside the lock as a quick check and read again under it
					// before removeFirst.
					if (photosQueue.photosToLoad.size() != 0) {

						PhotoToLoad photoToLoad;

						synchronized (photosQueue.photosToLoad) {
							if (photosQueue.photosToLoad.size() == 0) {
								continue;
							}
							
							photoToLoad = photosQueue.photosToLoad
									.removeFirst();
							
							Logger.w(TAG, "IMG   c photosQueue.photosToLoad.size() " + photosQueue.photosToLoad.size());
						}

						Bitmap bmp;
						// A render that fails drops this request only; the loader goes on with the
						// next one.
						try {
							bmp = getBitmap(photoToLoad.theme,
									photoToLoad.imageView.getWidth(),
									photoToLoad.imageView.getHeight());
						} catch (RuntimeException e) {
							Logger.e(TAG, "IMG   couldn't render " + photoToLoad.theme.file, e);
							continue;
						}

						String prefName = photoToLoad.theme.file;
						
						if (bmp == null) {
							
							Logger.w(TAG, "IMG   getBitmap returned null! " + prefName + " " +
								"timesAdded " + photoToLoad.timesAdded);
							// A null bitmap means the view had no size yet. The first pass runs
							// with timesAdded at 1, and re-adds continue while it is below 20, so
							// there are at most 20 passes with 19 sleeps of 100 ms. Retries go to
							// the tail, so other requests are served in between.
							if (photoToLoad.timesAdded < 20){
								Logger.w(TAG, "IMG   sleeping for 100 ms...");
								SystemClock.sleep(100);
								Logger.w(TAG, "IMG     i have awoken");
								synchronized (photosQueue.photosToLoad) {
									photosQueue.photosToLoad.add(photoToLoad);
								}
								Logger.w(TAG, "IMG   d photosQueue.photosToLoad.size() " + photosQueue.photosToLoad.size());
								photoToLoad.timesAdded++;
								continue;
							} else {
								Logger.e(TAG, "IMG   couldn't get image, too many times tried.");
								continue;
							}
							
						}

						Logger.i(TAG, "IMG2 PhotosLoader prefName " + prefName);
						// "Current" is never cached, and an entry that is already present is kept,
						// not replaced.
						if (!CURRENT.equals(prefName) && prefName != null){
							boolean isInCache = cache.get(prefName) != null;
							if (!isInCache){
								Logger.i(TAG, "IMG2 PhotosLoader   cache.put " + (bmp != null ? bmp.hashCode() : "null") );
								cache.put(prefName, bmp);
							}  else {
								Logger.i(TAG, "IMG2 PhotosLoader   skipping add, already in cache");
							}
						}
						
						Logger.i(TAG, "PhotosLoader");
						Logger.i(TAG, "  prefName " + prefName);
						Logger.i(TAG, "  bmp " + bmp);
						
						Object tag = photoToLoad.imageView.getTag();
						Logger.i(TAG, "  tag " + tag);

						// Views get reused for other themes. The result is shown only if the
						// view's tag still names this theme's file, so a late render never
						// overwrites a newer one. The grid tags "Current" with a theme that has
						// no file, so the file is compared from this side.
						if (tag != null && prefName.equals(((Theme)tag).file)) {
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView,
									photoToLoad.textView);
							// The view's context is cast to Activity to reach runOnUiThread.
							Activity a = (Activity) photoToLoad.imageView
									.getContext();
							a.runOnUiThread(bd);
						}
					}

					// Checking the flag also clears it, and this runs after every pass.
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs on the UI thread through runOnUiThread.
	 */
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		TextView textView;

		public BitmapDisplayer(Bitmap bm, ImageView iv,
				TextView tv) {
			bitmap = bm;
			imageView = iv;
			textView = tv;
		}

		public void run() {
			if (bitmap != null){
				Logger.i(TAG, "IMG2 BitmapDisplayer bitmap " + bitmap.hashCode() );
				setImageBitmapWithFade(imageView, bitmap);
			}

		}
	}

	/**
	 * Cross-fades from the view's current drawable to the new bitmap over 250 ms. If the current
	 * drawable is already a TransitionDrawable, its second layer is used as the start, so
	 * transitions do not nest. Recycled bitmaps are ignored.
	 */
	public static void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap){
		
		if (bitmap.isRecycled())
			return;

		Resources resources = imageView.getResources();
		BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
		Drawable currentDrawable = imageView.getDrawable();
		
		Logger.i(TAG, "currentDrawable " + currentDrawable);
		if (currentDrawable == null){
			imageView.setImageDrawable(bitmapDrawable);
		} else {
			Drawable oldDrawable = currentDrawable;

			if (oldDrawable instanceof TransitionDrawable){
				TransitionDrawable oldTransitionDrawable = (TransitionDrawable) oldDrawable;
				oldDrawable = oldTransitionDrawable.getDrawable(1);
			}

			Drawable[] arrayDrawable = new Drawable[] { oldDrawable,
					bitmapDrawable };

			TransitionDrawable transitionDrawable = new TransitionDrawable(
					arrayDrawable);
			
			transitionDrawable.setCrossFadeEnabled(true);

			imageView.setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(250);
		}
	}


	/**
	 * Deletes every file in cacheDir, not only the .jpg thumbnails.
	 */
	public void clearEverything() {
		Logger.i(TAG, "IMG2 clearEverything");
		cache.evictAll();

		File[] files = cacheDir.listFiles();
		for (File f : files) {
			f.delete();
		}
	}

	/**
	 * Removes both the disk file and the memory entry for one theme; a missing entry is harmless.
	 */
	public void clearCache(String prefName){

		Logger.i(TAG, "****** " + prefName);
		Logger.i(TAG, "cache.containsKey: " + (cache.get(prefName) != null));
		
		clearFile(prefName);
		
		Logger.i(TAG, "IMG2 clearCache");
		cache.remove(prefName);
		Logger.i(TAG, "cache.containsKey: " + (cache.get(prefName) != null));
	}

	public void clearFile(String prefName){
		Logger.i(TAG, "****** " + prefName);
		File f = getFileFromPrefName(prefName);
		Logger.i(TAG, "f.exists(): " + f.exists());
		// The result of delete is ignored, so a file that is absent or cannot be deleted causes no
		// error.
		f.delete();
		Logger.i(TAG, "f.exists(): " + f.exists());
	}
}
