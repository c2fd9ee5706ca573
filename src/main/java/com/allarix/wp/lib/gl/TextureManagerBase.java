/*
 * Caches GL textures at two levels: textureMap maps a resource to its loaded handle so each
 * resource is loaded once, and map holds per-id Texture records with that handle, a source blend
 * factor and coordinates for one rectangle of a 1024x1024 sheet. getTexture fills records through
 * getTextureHandle. Subclasses override getSpecialTexture and wrapCoords to choose one resource
 * that loads through loadTexture2 and blends with GL_SRC_ALPHA, and the wrap mode. clear deletes
 * every cached handle and empties both caches.
 */
package com.allarix.wp.lib.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.SparseArray;

import com.allarix.wp.shader.ShaderManagerBase;

import java.util.HashMap;

public class TextureManagerBase {
	/**
	 * Pixel rectangles are divided by these sizes to get texture coordinates in 0..1.
	 */
	public static final float SpriteSheeth = 1024f;
	public static final float SpriteSheetw = 1024f;



	public class Texture {
		public int textureHandle;
		public int blendModeSrc;
		public float texCoords[];
	}

	HashMap<Integer, Texture> map = new HashMap<Integer, Texture>();
	SparseArray<Integer> textureMap = new SparseArray<Integer>();

	protected static final int INVALID_TEXTURE_ID = -1;

	/** Application context */
	private Context mContext;

	public TextureManagerBase(Context context) {
		mContext = context;
	}

	private float[] createTexCoordsAtlasData(float x, float y, float w, float h) {
		// Each edge moves inward by 0.001 so sampling stays inside the rectangle, e.g. x 0 and w
		// 512 give 0.001 to 0.499.
		final float fudge = 0.001f;
		float x1 = ((x / SpriteSheetw)+fudge);
		float x2 = (((x+w) / SpriteSheetw)-fudge);
		float y1 = ((y / SpriteSheeth)+fudge);
		float y2 = (((y+h) / SpriteSheeth)-fudge);

		// Six (u, v) pairs for two triangles covering the rectangle: (x1,y1),(x1,y2),(x2,y1) and
		// (x1,y2),(x2,y2),(x2,y1).
		float texCoordData[] =
			{
				x1, y1,
				x1, y2,
				x2, y1,
				x1, y2,
				x2, y2,
				x2, y1
			};
		return texCoordData;
	}

	/**
	 * Loads a texture from the specified resource (once) and returns its texture handle.
	 */
	public synchronized int getTextureHandle(int resourceId, boolean wrapCoords) {
		Integer handleI = textureMap.get(resourceId);
		if (handleI == null) {
			Logger.i("Scene", "QQQRRR     MISSED " + resourceId);
			
			// With the default of -1, no resource matches unless a subclass overrides
			// getSpecialTexture.
			if (resourceId == getSpecialTexture()) {
				handleI = TextureHelper.loadTexture2(mContext, resourceId, wrapCoords);
			} else {
				handleI = TextureHelper.loadTexture(mContext, resourceId, wrapCoords);
			}
			
			Logger.i("Scene", "QQQRRR    handle " + handleI);
			textureMap.put(resourceId, handleI);
		}

		return handleI;
	}

	public Texture getTexture(int id, int resourceId, float x, float y, float w, float h, ShaderManagerBase.ShaderType st) {
		// Cached by id alone, so a later call with the same id returns the first record whatever
		// its other arguments.
		Texture t = map.get(id);
		if (t == null) {
			t = new Texture();
			// Handles are cached per resource only, so the first request for a resource fixes its
			// wrap mode.
			t.textureHandle = getTextureHandle(resourceId, wrapCoords());
			if (resourceId == getSpecialTexture()) {
				t.blendModeSrc = GLES20.GL_SRC_ALPHA;
			} else {
				t.blendModeSrc = GLES20.GL_ONE;
			}
			t.texCoords = createTexCoordsAtlasData(x,y,w,h);
			map.put(id, t);
		}
		return t;
	}

	protected int getSpecialTexture() {
		return INVALID_TEXTURE_ID;
	}

	protected boolean wrapCoords() {
		return false;
	}

	public synchronized void clear() {
		int size = textureMap.size();
		Logger.i("Scene", "QQQRRR  clear " + size);
		if (size != 0) {
			for (int i=0; i<size; i++) {
				int key = textureMap.keyAt(i);
				int handle = textureMap.get(key);
				Logger.i("Scene", "QQQRRR    delete key " + key + " handle " + handle);
				// Only handles from textureMap are deleted; the Texture records hold the same
				// handles, so map is just dropped afterwards.
				TextureHelper.deleteTexture(handle);
			}
		}
		map.clear();
		textureMap = new SparseArray<Integer>();
	}

}
