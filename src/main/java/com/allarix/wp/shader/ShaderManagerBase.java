/*
 * Holds compiled programs by id and avoids redundant program switches by remembering the last
 * bound shader id.
 */
package com.allarix.wp.shader;

import android.content.Context;

import com.allarix.wp.lib.gl.SceneBase;

import java.util.HashMap;

public abstract class ShaderManagerBase {
	private static final String TAG = "ShaderManager";

	public interface ShaderType {}

	protected Context mContext;
	protected HashMap<Integer, ShaderProgramBase> map = new HashMap<Integer, ShaderProgramBase>();

	/**
	 * Starts at -1 so the first useProgram call binds, unless a program's id is -1.
	 */
	int mShaderUniqueId = -1;
	protected boolean mStandard = true;

	public ShaderManagerBase(Context context) {

		mContext = context;
	}

	public void useProgram(ShaderProgramBase program) {

		// Binding is skipped when this id is already current; the id is recorded either way.
		if (program.mShaderUniqueId != mShaderUniqueId) {

			program.useProgram();
		}

		mShaderUniqueId = program.mShaderUniqueId;
	}

	public void setStandardRenderer(boolean bStandard) {
		mStandard = bStandard;
	}
	
	protected abstract ShaderProgramBase getOrCreateProgram(ShaderId shaderId);

	/**
	 * Returns a fresh batch on each call; nothing is cached.
	 */
	public SpriteBatch getBatch(SceneBase scene, BatchId batchId) {
		return new SpriteBatch(scene, batchId);
	}
	protected ShaderProgramBase getSkyShader(ShaderType shaderType) {
		return null;
	}

}
