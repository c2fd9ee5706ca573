/*
 * Defines what a renderable scene must handle: the GL surface lifecycle and frame drawing, touch
 * and visibility input, horizontal offset updates, and string commands with three integers. A
 * scene can also be refreshed, switched between renderers, or released.
 */
package com.allarix.wp.lib.gl;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface IScene {

	
	void handleLegacyPrefs(SharedPreferences prefs);

	boolean onTouchEvent(MotionEvent event);

	void onSurfaceCreated(GL10 gl, EGLConfig config);

	void onDrawFrame(GL10 gl);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void setXStep(float xStep);

	void setXOffset(float xOffset);
	
	public abstract void release();
	
	/**
	 * deepRefresh starts a new scene; without it the current scene is only refreshed.
	 */
	public abstract void refresh(boolean deepRefresh);	
	
	public abstract void setStandardRenderer(boolean standard);
	
	public abstract void onVisibilityChanged(boolean isVisible);
	
	public abstract void onCommand(String action, int x, int y, int z);
}
