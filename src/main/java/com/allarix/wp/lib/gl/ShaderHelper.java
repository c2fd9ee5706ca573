package com.allarix.wp.lib.gl;

import android.opengl.GLES20;

/**
 * Compiles shaders and links programs. Needs a current GL context; a failure is logged and gives
 * handle 0.
 */
public class ShaderHelper {
	private static final String TAG = "ShaderHelper";

	public static int compileShader(int shaderType, String source) {
		// Needs a current context on this thread; without one this and the calls below act on
		// handle 0.
		int handle = GLES20.glCreateShader(shaderType);
		GLES20.glShaderSource(handle, source);
		GLES20.glCompileShader(handle);
		final int[] status = new int[1];
		GLES20.glGetShaderiv(handle, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Logger.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(handle));
			// A failed shader is deleted here, so a caller only checks for 0 and never deletes it.
			GLES20.glDeleteShader(handle);
			handle = 0;
		}
		return handle;
	}

	/**
	 * Binds attributes[i] to location i before linking. The last argument is 0 at every call and
	 * has no use here.
	 */
	public static int createAndLinkProgram(int vertexShaderHandle, int fragmentShaderHandle,
			String[] attributes, int unused) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShaderHandle);
		GLES20.glAttachShader(program, fragmentShaderHandle);
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				// Order sets location, e.g. {"a_Position","a_Color"} gives 0 and 1; bindings count
				// only when made before linking.
				GLES20.glBindAttribLocation(program, i, attributes[i]);
			}
		}
		GLES20.glLinkProgram(program);
		final int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			Logger.e(TAG, "Error linking program: " + GLES20.glGetProgramInfoLog(program));
			// The shaders stay owned by the caller, whether linking fails or succeeds.
			GLES20.glDeleteProgram(program);
			program = 0;
		}
		return program;
	}
}
