package com.allarix.wp.lib.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Loads drawables into GL textures. Needs a current GL context.
 */
public class TextureHelper {

	/**
	 * Uploads the bitmap as Android holds it, colour premultiplied by alpha (blended with GL_ONE).
	 */
	public static int loadTexture(Context context, int resourceId, boolean wrapCoords) {
		Bitmap bitmap = decode(context, resourceId, wrapCoords);
		int handle = bind(wrapCoords);
		// The pixels are copied into GL during this call, so the bitmap can be recycled straight
		// after.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		// The new texture is left bound to GL_TEXTURE_2D.
		return handle;
	}

	/**
	 * For the special texture, blended with GL_SRC_ALPHA: its colour is uploaded without the
	 * alpha premultiplied in.
	 */
	public static int loadTexture2(Context context, int resourceId, boolean wrapCoords) {
		Bitmap bitmap = decode(context, resourceId, wrapCoords);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		bitmap.recycle();
		// Direct, since GL reads native memory; 4 bytes a pixel, e.g. 64x64 takes 16384 bytes.
		ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
		for (int c : pixels) {
			// Bytes go R, G, B, A as GL_RGBA expects; 0x80FF0000, half-transparent red, gives FF
			// 00 00 80.
			rgba.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
		}
		// Rewound so the upload reads from the first pixel, not from the end of what was written.
		rgba.position(0);
		int handle = bind(wrapCoords);
		// ES 2 needs internal format and format to match, so GL_RGBA appears twice.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, rgba);
		return handle;
	}

	public static void deleteTexture(int handle) {
		// GL ignores handle 0, so deleting a failed or unset texture has no effect.
		GLES20.glDeleteTextures(1, new int[] { handle }, 0);
	}

	/**
	 * Decodes unscaled. GL ES 2.0 repeats only power-of-two textures, so a wrapped one of another
	 * size (e.g. 200x200) is scaled up to the next power of two.
	 */
	private static Bitmap decode(Context context, int resourceId, boolean wrapCoords) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the file's pixel size whatever the density folder and screen.
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
		if (wrapCoords) {
			int w = nextPowerOfTwo(bitmap.getWidth());
			int h = nextPowerOfTwo(bitmap.getHeight());
			// A bitmap that is already a power of two in both sides is not copied.
			if (w != bitmap.getWidth() || h != bitmap.getHeight()) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
				bitmap.recycle();
				bitmap = scaled;
			}
		}
		return bitmap;
	}

	/**
	 * Examples: 200 gives 256, 256 stays 256, 1 gives 1, and 0 or a negative n gives 1.
	 */
	private static int nextPowerOfTwo(int n) {
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	/** Makes a texture, binds it and sets linear filtering and repeat or clamp wrapping. */
	private static int bind(boolean wrapCoords) {
		final int[] handle = new int[1];
		GLES20.glGenTextures(1, handle, 0);
		// Left bound so the upload that follows goes into this texture.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		int wrap = wrapCoords ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
		return handle[0];
	}
}
