/*
 * Loads bitmaps for display and fits them to a target size. decodeFile reads a file path, or else
 * a resource, which falls back to R.drawable.normal when no id is given. It reads the image size
 * first, picks a power-of-two subsample that keeps both sides at or above the request, decodes,
 * and turns file images upright from their EXIF orientation. cropAndScaleBitmapTo then cuts a
 * region with the target aspect ratio and draws it into a new bitmap of exactly the requested
 * size.
 */
package com.allarix.wp.gl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.allarix.flatlib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtil {
	private static final String TAG = "BitmapUtil";

    /**
     * Returns null when decoding fails or memory runs out; errors are printed, not thrown.
     */
    public static Bitmap decodeFile(String imagePath, int reqw, int reqh, Bitmap.Config config,
    		Resources res, int resId) {
        Bitmap result = null;
        File f = null;
        boolean haveImagePath = !TextUtils.isEmpty(imagePath);
        if (haveImagePath) {
        	f = new File(imagePath);
        }
        else {
        	if (resId == 0) {
        		resId = R.drawable.normal;
        	}
        }
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass only fills outWidth/outHeight and allocates no pixels. The file
            // stream is opened again for the second pass because this one has been read through.
            o.inJustDecodeBounds = true;
            if (f != null) {
            	try (FileInputStream in = new FileInputStream(f)) {
            		BitmapFactory.decodeStream(in, null, o);
            	}
            }
            else {
            	BitmapFactory.decodeResource(res, resId, o);
            }
 
            // Find the correct scale value. It should be a power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Halves while another halving would still leave both sides at or above the request.
            // Example: 4000x3000 with a request of 1000x800 goes to 2000x1500 at scale 2, then
            // stops because 750 < 800.
            while (true) {
                if (width_tmp / 2 < reqw || height_tmp / 2 < reqh)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
 
            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            if (config != null) {
            	o2.inPreferredConfig = config;
            }
            if (f != null) {
            	try (FileInputStream in = new FileInputStream(f)) {
            		result = BitmapFactory.decodeStream(in, null, o2);
            	}
            }
            else {
            	result = BitmapFactory.decodeResource(res, resId, o2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (OutOfMemoryError e) {
        	e.printStackTrace();
        }
        // Only file images are checked for EXIF rotation; resources are returned as decoded.
        if (result != null && f != null) {
	        int orientation = 0;
			try {
				ExifInterface oExif = new ExifInterface(f.getAbsolutePath());
	            int o = oExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	            if (o == ExifInterface.ORIENTATION_ROTATE_90) {
	                orientation = 90;
	            }
	            else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
	                orientation = 180;
	            }
	            else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
	                orientation = 270;
	            }
	            if (orientation > 0) {
	            	Bitmap prerot = result;
	                Matrix matrix = new Matrix();
	                matrix.postRotate(orientation);
	                // Rotating by 90 or 270 swaps width and height in the copy. The unrotated
	                // bitmap is recycled straight away so that only one full-size copy stays
	                // alive.
	                result = Bitmap.createBitmap(prerot, 0, 0,
	                		prerot.getWidth(), prerot.getHeight(), matrix, true);
	                prerot.recycle();
	                System.gc();
	            }
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        return result;
    }

	public static Bitmap cropAndScaleBitmapTo(Bitmap srcBm, int reqW, int reqH) {
		return cropAndScaleBitmapTo(srcBm, reqW, reqH, 1f, 0.5f, 0.5f);
	}

	/**
	 * cropScale below 1 shrinks the cut region and so zooms in. The offsets place the crop centre
	 * as fractions of the source width and height, with 0.5 being the middle.
	 */
	public static Bitmap cropAndScaleBitmapTo(Bitmap srcBm, int reqW, int reqH,
		                                      float cropScale, float cropOffsetX, float cropOffsetY) {
	    Point origDim = new Point(srcBm.getWidth(), srcBm.getHeight());
	    float aspectOrig = (float)origDim.x / (float)origDim.y;
	    float aspectReq = (float)reqW / (float)reqH;
	    Point copyDim = new Point(origDim.x, origDim.y);
	    // Trims whichever side is too long for the target aspect. Example: a 2000x1000 source for
	    // 500x500 has aspect 2 > 1, so the copy width becomes 1000 and gives 1000x1000.
	    if (aspectOrig > aspectReq) {
	        copyDim.x = (int)((float)origDim.y * aspectReq);
	    }
	    else {
	        copyDim.y = (int)((float)origDim.x / aspectReq);
	    }
	    copyDim.x = (int)((float)copyDim.x * cropScale);
	    copyDim.y = (int)((float)copyDim.y * cropScale);
	    
	    Point copyHalf = new Point(copyDim.x / 2, copyDim.y / 2);
	    Point cropCenter = new Point((int)((float)origDim.x*cropOffsetX), (int)((float)origDim.y*cropOffsetY));
	    Rect destRect = new Rect(0, 0, reqW, reqH);
	    Rect srcRect = new Rect(cropCenter.x - copyHalf.x, cropCenter.y - copyHalf.y, cropCenter.x + copyHalf.x, cropCenter.y + copyHalf.y);
	    
	    // check bounds
	    int fixX = 0;
	    int fixY = 0;
	    if (srcRect.left < 0) {
	        fixX = -srcRect.left;
	    }
	    else if (srcRect.right > origDim.x) {
	        fixX = origDim.x - srcRect.right;
	    }
	    if (srcRect.top < 0) {
	        fixY = -srcRect.top;
	    }
	    else if (srcRect.bottom > origDim.y) {
	        fixY = origDim.y - srcRect.bottom;
	    }
	    srcRect.offset(fixX, fixY);
	    
	    // crop it
	    Bitmap result = null;
	    // Tries ARGB_8888 first, then RGB_565 at half the memory per pixel; if both throw, the
	    // method returns null.
	    try {
	        result = Bitmap.createBitmap(
	            destRect.width(),
	            destRect.height(),
	            Bitmap.Config.ARGB_8888);
	    } catch (Error e) {
	        try {
	            result = Bitmap.createBitmap(
	                destRect.width(),
	                destRect.height(),
	                Bitmap.Config.RGB_565);
	        } catch (Error e2) {
	            result = null;
	        }
	    }
	    if (result != null) {
	        Canvas c = new Canvas(result);
	        Paint bitmapPaint = new Paint();
	        // Filtering smooths the scaling from srcRect down or up to destRect.
	        bitmapPaint.setFilterBitmap(true);
	        c.drawBitmap(srcBm, srcRect, destRect, bitmapPaint);
	    }
	    return result;
	}

}
