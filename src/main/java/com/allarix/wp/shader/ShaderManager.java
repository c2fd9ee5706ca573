/*
 * Caches one compiled FractureShader per ShaderId unique id, creating, initializing and storing it
 * on first request.
 */
package com.allarix.wp.shader;

import android.content.Context;

import com.allarix.wp.lib.gl.SceneBase;

public class ShaderManager extends ShaderManagerBase {
	
	public ShaderManager(SceneBase scene, Context context) {
		super(context);
	}

	public enum FractureShaderType implements ShaderType {
		Fracture
	}
	protected ShaderProgramBase getOrCreateProgram(ShaderId shaderId){
		int id = shaderId.getUniqueId();
		ShaderProgramBase program = map.get(id);
		if (program == null) {

			// Uses the current standard flag; later flag changes don't reach cached programs.
			program = new FractureShader(mContext, mStandard, shaderId);

			program.initialize();

			map.put(id, program);
		}

		return program;
	}
}
