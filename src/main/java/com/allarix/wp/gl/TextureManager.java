/*
 * Texture manager for this package that answers true to the base class's wrapCoords query.
 */
package com.allarix.wp.gl;

import android.content.Context;

import com.allarix.wp.lib.gl.TextureManagerBase;

public class TextureManager extends TextureManagerBase {

	public TextureManager(Context context) {
		super(context);
	}

	
	@Override
	protected boolean wrapCoords() {
		return true;
	}

	
	
	
}
