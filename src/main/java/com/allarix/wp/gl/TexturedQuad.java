package com.allarix.wp.gl;

import android.graphics.Color;

import com.allarix.wp.lib.gl.SceneBase;
import com.allarix.wp.lib.gl.TextureManagerBase;

/**
 * Provides functionality needed for textured quads.
 */
abstract class TexturedQuad extends Plane {

	/**
	 * Size of each quad.
	 */
	private static final float PLANE_SIZE = 1.0f;

	/**
	 * Static color of this object.
	 */
	private int mStaticColor;
	TextureManagerBase.Texture mTexture = null;

	/**
	 * Constructor
	 * 
	 * @param scene
	 *            the belonging scene.
	 */
	public TexturedQuad(SceneBase scene) {
		super(scene, PLANE_SIZE);		
		// Magenta is used when no color is given, so an untextured or uncolored quad stands out on
		// screen.
		setColor(Color.MAGENTA);
	}

	/**
	 * Constructor
	 * 
	 * @param scene
	 *            the belonging scene.
	 * @param color
	 *            the base color of this quad, if the color buffer is not being
	 *            touched.
	 */
	public TexturedQuad(SceneBase scene, int color) {
		super(scene, PLANE_SIZE);
		setColor(color);
	}


	/**
	 * Stores the color and applies its alpha to the quad.
	 * 
	 * @param color
	 */
	private void setColor(int color) {
		mStaticColor = color;
		// The alpha channel from 0 to 255 is mapped to 0 to 1. For example, 0x80 gives 128/255,
		// about 0.502.
		setAlpha(Color.alpha(color) / 255f);
	}

	@Override
	public int getMyColor() {
		return mStaticColor;
	}

	@Override
	public float[] getTexCoordsAtlasData() {
		// grabTexture must run before mTexture is read, or mTexture may still be null.
		grabTexture();
		return mTexture.texCoords;
	}

	@Override
	public int getTextureHandle() {
		grabTexture();
		return mTexture.textureHandle;
	}
	
	@Override
	public int getBlendModeSrc() {
		grabTexture();
		return mTexture.blendModeSrc;
	}
}
