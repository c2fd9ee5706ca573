/*
 * Gives each wallpaper engine its own MyRenderer and a multisample config chooser, both using the
 * same depth size.
 */
package com.allarix.wp.service;

import com.allarix.wp.lib.gl.GLWallpaperService;
import com.allarix.wp.lib.gl.MultisampleConfigChooser;

/**
 * The live wallpaper: each engine draws its own MyRenderer.
 */
public class MyWallpaperService extends GLWallpaperService {

	/**
	 * Passed to both the renderer and the config chooser, so the two agree on depth bits.
	 */
	private static final int DEPTH_BITS = 16;

	@Override
	public Engine onCreateEngine() {
		GLEngine engine = new GLEngine();
		engine.setRenderer(MyRenderer.generate(this, true, DEPTH_BITS),
				new MultisampleConfigChooser(2, DEPTH_BITS));
		return engine;
	}
}
