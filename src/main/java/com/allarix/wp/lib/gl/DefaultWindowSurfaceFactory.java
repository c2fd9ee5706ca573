package com.allarix.wp.lib.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates window surfaces by retrying for a while until EGL returns one, and destroys them with a
 * plain eglDestroySurface call.
 */
class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

		public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object window) {
			EGLSurface result = null;
			// Retries every 10 ms until a surface is returned, for about a second; after that, or
			// when the thread is interrupted, null is returned.
			for(int tries = 0; result == null && tries < 100; tries++) {
				try {
					result = egl.eglCreateWindowSurface(display, config, window, null);
				} catch (Throwable t) {
				} finally {
		            // The return inside finally also discards any Throwable still in flight, so a
		            // non-null result always wins.
		            if (result != null) {
		                return result;
		            }
		            try {
		            	Thread.sleep(10);
		            } catch (InterruptedException e) {
		            	Thread.currentThread().interrupt();
		            	return null;
		    		}
				}
			}
			return result;
		}

		public void destroySurface(EGL10 egl, EGLDisplay display,
				EGLSurface surface) {
			egl.eglDestroySurface(display, surface);
		}
}
