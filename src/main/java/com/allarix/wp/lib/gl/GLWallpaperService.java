/*
 * Runs one GL thread per wallpaper engine. Engine callbacks on the main thread set flags under one
 * lock and wake the thread, and the thread copies them out before each frame. The thread draws
 * only while it has a surface, is not paused and has a positive size. It sets up EGL on the first
 * frame it can draw and a window surface whenever it has none. surfaceDestroyed and
 * requestExitAndWait block the caller until the thread has let go of the surface or has ended, and
 * setRenderer must run before the surface callbacks because they use the thread it starts.
 */
package com.allarix.wp.lib.gl;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base live wallpaper. Each GLEngine runs a GL thread that drives its Renderer, and hands the
 * engine's offsets, touches, commands, visibility and surface loss to the renderer.
 */
public abstract class GLWallpaperService extends WallpaperService {
	private static final String TAG = "GLWallpaperService";

	/**
	 * The GL calls come on the GL thread; the engine calls come on the main thread.
	 */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
		void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels);
		void onTouchEvent(MotionEvent event);
		void onCommand(String action, int x, int y, int z);
		void onVisibilityChanged(boolean visible);
		void onSurfaceDestroyed();
		void release();
	}

	/**
	 * Every override except onCreate uses mGLThread or mRenderer, so setRenderer has to be called
	 * before the system delivers surface, visibility or input callbacks.
	 */
	public class GLEngine extends Engine {
		private Renderer mRenderer;
		private GLThread mGLThread;

		/** Starts the GL thread; it draws once the engine has a sized surface and is visible. */
		public void setRenderer(Renderer renderer, GLSurfaceView.EGLConfigChooser chooser) {
			mRenderer = renderer;
			mGLThread = new GLThread(renderer, chooser, new DefaultWindowSurfaceFactory());
			mGLThread.start();
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this the engine receives no MotionEvents, so onTouchEvent would never be
			// called.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			// Waits for the thread to end first; its finally tears down the surface and context,
			// so release normally comes after the last onDrawFrame.
			mGLThread.requestExitAndWait();
			mRenderer.release();
			super.onDestroy();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mGLThread.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mGLThread.onWindowResize(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// Blocks until the GL thread has dropped its EGL surface, so nothing draws into the
			// window after super returns.
			mGLThread.surfaceDestroyed();
			mRenderer.onSurfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mRenderer.onVisibilityChanged(visible);
			// An invisible engine keeps the loop parked in mLock.wait instead of drawing.
			mGLThread.setPaused(!visible);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			mRenderer.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			mRenderer.onTouchEvent(event);
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			mRenderer.onCommand(action, x, y, z);
			// No result bundle is returned, even when resultRequested is true.
			return null;
		}
	}

	/**
	 * Owns the EGL context and window surface. If EGL cannot be set up (or is missing) the failure
	 * is logged and the renderer is driven all the same (its GL calls then draw nothing). Frames are paced to
	 * about 60 a second.
	 */
	static class GLThread extends Thread {
		/**
		 * Paired with the value 2 in the context attribute list to ask for an OpenGL ES 2 context.
		 */
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		/**
		 * 1000 / 16 gives 62.5 frames a second at most; a frame that took 5 ms then waits 11 ms.
		 */
		private static final long FRAME_MS = 16;

		private final Object mLock = new Object();
		private final Renderer mRenderer;
		private final GLSurfaceView.EGLConfigChooser mChooser;
		private final EGLWindowSurfaceFactory mFactory;

		// guarded by mLock
		private SurfaceHolder mHolder;
		private boolean mHasSurface;
		/**
		 * Starts true because no surface is held yet, so a surfaceDestroyed before any
		 * surfaceCreated returns at once.
		 */
		private boolean mSurfaceGone = true;
		private boolean mPaused;
		private boolean mDone;
		private boolean mExited;
		/**
		 * Set by every resize and cleared when the GL thread takes its snapshot, so
		 * onSurfaceChanged runs once per change.
		 */
		private boolean mSizeChanged;
		private int mWidth;
		private int mHeight;

		// used on the GL thread only
		private EGL10 mEgl;
		private EGLDisplay mEglDisplay;
		private EGLConfig mEglConfig;
		private EGLContext mEglContext;
		private EGLSurface mEglSurface;
		private GL10 mGl;

		GLThread(Renderer renderer, GLSurfaceView.EGLConfigChooser chooser, EGLWindowSurfaceFactory factory) {
			mRenderer = renderer;
			mChooser = chooser;
			mFactory = factory;
			setName("GLThread " + getId());
		}

		@Override
		public void run() {
			try {
				// An interrupt just ends the loop. The finally always frees EGL and sets mExited,
				// which releases any caller waiting in surfaceDestroyed or requestExitAndWait.
				guardedRun();
			} catch (InterruptedException e) {
			} finally {
				destroySurface();
				finishEgl();
				synchronized (mLock) {
					mExited = true;
					mLock.notifyAll();
				}
			}
		}

		private void guardedRun() throws InterruptedException {
			// Both are local to the GL thread: created tracks the EGL context and haveSurface
			// tracks the window surface.
			boolean created = false;
			boolean haveSurface = false;
			while (true) {
				boolean sizeChanged;
				int width, height;
				SurfaceHolder holder;
				synchronized (mLock) {
					while (true) {
						if (mDone) {
							return;
						}
						// With no surface the thread frees its own, marks it gone and notifies,
						// and surfaceDestroyed is waiting for exactly that before it returns.
						if (!mHasSurface) {
							// the engine's surface is going: let go of ours before it returns
							if (haveSurface) {
								destroySurface();
								haveSurface = false;
							}
							mSurfaceGone = true;
							mLock.notifyAll();
						} else if (!mPaused && mWidth > 0 && mHeight > 0) {
							break;
						}
						mLock.wait();
					}
					// Copies the shared state under the lock, so the frame runs without holding it
					// and engine callbacks are never held up by drawing.
					sizeChanged = mSizeChanged;
					mSizeChanged = false;
					width = mWidth;
					height = mHeight;
					holder = mHolder;
				}

				if (!created) {
					// If EGL setup failed, onSurfaceCreated is still called, with a null mGl.
					startEgl();
					mRenderer.onSurfaceCreated(mGl, mEglConfig);
					created = true;
				}
				if (!haveSurface) {
					createSurface(holder);
					haveSurface = true;
					// A new window surface always gets an onSurfaceChanged, even when the size did
					// not change.
					sizeChanged = true;
				}
				if (sizeChanged) {
					mRenderer.onSurfaceChanged(mGl, width, height);
				}

				long start = SystemClock.uptimeMillis();
				mRenderer.onDrawFrame(mGl);
				// Only a lost context resets. Clearing both flags makes the next pass rebuild EGL
				// and call onSurfaceCreated again, while other swap failures are ignored.
				if (mEglSurface != null && !mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)
						&& mEgl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
					// start over with a new context, telling the renderer again
					destroySurface();
					finishEgl();
					created = false;
					haveSurface = false;
				}

				synchronized (mLock) {
					// Waits on mLock rather than sleeping, so a pause, resize, surface loss or
					// exit cuts the wait short. Once exit has been requested it skips the wait and
					// returns at the top of the loop.
					long wait = FRAME_MS - (SystemClock.uptimeMillis() - start);
					if (wait > 0 && !mDone) {
						mLock.wait(wait);
					}
				}
			}
		}

		private void startEgl() {
			try {
				mEgl = (EGL10) EGLContext.getEGL();
				mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				// The array only receives the EGL major and minor version, which are not read.
				mEgl.eglInitialize(mEglDisplay, new int[2]);
				mEglConfig = mChooser.chooseConfig(mEgl, mEglDisplay);
				mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT,
						new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
				mGl = (GL10) mEglContext.getGL();
			} catch (RuntimeException | LinkageError e) {
				// LinkageError: a host without EGL10's natives (e.g. Robolectric)
				Logger.e(TAG, "EGL setup failed", e);
			}
		}

		/** Without a config no window surface can be made (as in GLSurfaceView). */
		private void createSurface(SurfaceHolder holder) {
			if (mEglConfig == null) {
				Logger.e(TAG, "no EGL config, no window surface");
				return;
			}
			mEglSurface = mFactory.createWindowSurface(mEgl, mEglDisplay, mEglConfig, holder);
			if (mEglSurface == null) {
				Logger.e(TAG, "no window surface");
				return;
			}
			// A failed make-current is logged but the surface is kept, so the renderer still draws
			// that frame.
			if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
				Logger.e(TAG, "eglMakeCurrent failed: " + mEgl.eglGetError());
			}
		}

		private void destroySurface() {
			if (mEglSurface != null) {
				// Unbinds the context before destroying the surface it was current on.
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mFactory.destroySurface(mEgl, mEglDisplay, mEglSurface);
				mEglSurface = null;
			}
		}

		/**
		 * The null checks let this run after a partial or failed startEgl, and a second time from
		 * run's finally after a context loss.
		 */
		private void finishEgl() {
			if (mEglContext != null) {
				mEgl.eglDestroyContext(mEglDisplay, mEglContext);
				mEglContext = null;
			}
			if (mEglDisplay != null) {
				mEgl.eglTerminate(mEglDisplay);
				mEglDisplay = null;
			}
			mEglConfig = null;
			mGl = null;
		}

		void surfaceCreated(SurfaceHolder holder) {
			synchronized (mLock) {
				mHolder = holder;
				mHasSurface = true;
				// Cleared here so that a later surfaceDestroyed waits for the GL thread to let go.
				mSurfaceGone = false;
				mLock.notifyAll();
			}
		}

		void onWindowResize(int width, int height) {
			synchronized (mLock) {
				mWidth = width;
				mHeight = height;
				mSizeChanged = true;
				mLock.notifyAll();
			}
		}

		/** Returns once the GL thread has let go of the surface (or has ended). */
		void surfaceDestroyed() {
			synchronized (mLock) {
				mHasSurface = false;
				mLock.notifyAll();
				// Also stops waiting on mExited, so it cannot hang once the thread has ended.
				while (!mSurfaceGone && !mExited) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
						// Restores the interrupt flag and returns without knowing whether the
						// surface was released.
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}

		void setPaused(boolean paused) {
			synchronized (mLock) {
				mPaused = paused;
				mLock.notifyAll();
			}
		}

		void requestExitAndWait() {
			synchronized (mLock) {
				// The loop checks mDone at the top of its wait loop, and notifyAll wakes it from
				// either wait.
				mDone = true;
				mLock.notifyAll();
				while (!mExited) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		}
	}
}
