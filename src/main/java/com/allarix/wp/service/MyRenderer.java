/*
 * Plugs this app's parameters and scene into JokoRenderer by overriding its two factory methods.
 * generate is only a static shortcut for the constructor, and the base class then calls
 * generateParamsObject and generateScene to build what it draws.
 */
package com.allarix.wp.service;

import android.content.Context;

import com.allarix.wp.gl.Scene;
import com.allarix.wp.lib.gl.IParams;
import com.allarix.wp.lib.gl.IScene;
import com.allarix.wp.lib.gl.JokoRenderer;
import com.allarix.wp.settings.MyParams;

/**
 * This app's renderer: MyParams drive the shapes Scene.
 */
public class MyRenderer extends JokoRenderer {

	public MyRenderer(Context context, boolean standardRenderer, int depthBuffer) {
		super(context, standardRenderer, depthBuffer);
	}

	public static MyRenderer generate(Context context, boolean standardRenderer, int depthBuffer) {
		return new MyRenderer(context, standardRenderer, depthBuffer);
	}

	@Override
	public IParams generateParamsObject() {
		// A new MyParams each time this is called.
		return new MyParams();
	}

	@Override
	public IScene generateScene(Context context, IParams params) {
		// The Scene is built from the params object passed in.
		return new Scene(context, params);
	}
}
