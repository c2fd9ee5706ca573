package com.allarix.wp.lib.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders offscreen into an EGL pbuffer of a fixed size and reads the frame into a Bitmap. The
 * context is made current again on every call, so any one thread at a time may use it.
 */
public class PixelBuffer {
	private static final String TAG = "PixelBuffer";
	/**
	 * Key for the client API version; 2 follows it in the attribute list, asking for OpenGL ES 2.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	/**
	 * Fixed at construction; the pbuffer, the read and every returned bitmap have this size.
	 */
	public final int mWidth;
	public final int mHeight;
	private GLSurfaceView.Renderer mRenderer;
	private EGL10 mEgl;
	private EGLDisplay mEglDisplay;
	private EGLConfig mEglConfig;
	private EGLContext mEglContext;
	private EGLSurface mEglSurface;
	private GL10 mGl;

	public PixelBuffer(int width, int height, int depthBits) {
		mWidth = width;
		mHeight = height;
		try {
			mEgl = (EGL10) EGLContext.getEGL();
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			mEgl.eglInitialize(mEglDisplay, new int[2]);
			mEglConfig = new MultisampleConfigChooser(2, true, depthBits).chooseConfig(mEgl, mEglDisplay);
			mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT,
					new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
			// The pbuffer is offscreen, so nothing drawn here is ever shown.
			mEglSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, mEglConfig,
					new int[] { EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE });
			// On failure the fields from the failing step on stay null; makeCurrent then does
			// nothing and the renderer gets a null gl.
			mGl = (GL10) mEglContext.getGL();
		} catch (RuntimeException | LinkageError e) {
			// No usable EGL (LinkageError: a host without EGL10's natives, e.g. Robolectric): the
			// renderer still runs, its GL calls just draw nothing.
			Logger.e(TAG, "EGL setup failed", e);
		}
	}

	/** Tells the renderer its surface exists and has this buffer's size. */
	public void setRenderer(GLSurfaceView.Renderer renderer) {
		// Must be called before getBitmap, which calls mRenderer without a null check.
		mRenderer = renderer;
		makeCurrent();
		mRenderer.onSurfaceCreated(mGl, mEglConfig);
		mRenderer.onSurfaceChanged(mGl, mWidth, mHeight);
	}

	/**
	 * Draws one frame and reads it. GL rows come bottom first; the non-standard renderer's
	 * projection is flipped for that, so rows are copied in order. Without allowAlpha every pixel
	 * is made opaque.
	 */
	public Bitmap getBitmap(boolean allowAlpha) {
		makeCurrent();
		mRenderer.onDrawFrame(mGl);
		// One int per pixel, e.g. 4x2 gives 8; a heap buffer, so array() below returns its backing
		// array.
		IntBuffer buffer = IntBuffer.allocate(mWidth * mHeight);
		GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		int[] pixels = buffer.array();
		for (int i = 0; i < pixels.length; i++) {
			// RGBA bytes read as a little-endian int are ABGR; swap red and blue for ARGB.
			int c = pixels[i];
			// Example: red read as 0xFF0000FF becomes 0xFFFF0000. The sign bits from c >> 16 are
			// masked off.
			c = (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
			// allowAlpha false forces alpha to 0xFF whatever was drawn.
			pixels[i] = allowAlpha ? c : c | 0xFF000000;
		}
		return Bitmap.createBitmap(pixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
	}

	public void close() {
		// A null display means setup failed or close already ran, so a second close does nothing.
		if (mEglDisplay == null) {
			return;
		}
		mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		if (mEglSurface != null) {
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		}
		if (mEglContext != null) {
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
		}
		mEgl.eglTerminate(mEglDisplay);
		mEglSurface = null;
		mEglContext = null;
		mEglDisplay = null;
	}

	private void makeCurrent() {
		// With no surface, GL calls go to whatever context the thread has current.
		if (mEglSurface != null) {
			mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
		}
	}
}
