/*
 * Extends ShaderProgram with the lighted vertex and fragment resources. After the base lookups it
 * finds four light uniforms; on each setAttributes call it pulls two light colors and two
 * percentages from the shape through ShaderGetLightColor and uploads them before delegating to the
 * base. Every shape passed in must implement that interface.
 */
package com.allarix.wp.shader;

import android.content.Context;
import android.opengl.GLES20;

import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.lib.gl.R;

public class LightedShader extends ShaderProgram {

	private static final int VERT_SHADER = R.raw.lighted_shader_vert;
	private static final int FRAG_SHADER = R.raw.lighted_shader_frag;
	/**
	 * Names handed to the base constructor along with the two raw shader resource ids.
	 */
	private static final String[] ATTRS = {
		"a_Position",
		"u_Color",
		"a_TexCoordinate"
	};
	
	public int mColorLightHandle;
	public int mColorLightHandle2;
	public int mColorLightPercHandle;
	public int mColorLightPercHandle2;

	public LightedShader(Context context, boolean standard, int shaderUniqueId) {
		super(context, standard, shaderUniqueId, VERT_SHADER, FRAG_SHADER, ATTRS);
	}
	
	@Override
	protected void getLocations() {
		super.getLocations();
		// glGetUniformLocation returns -1 for a name that is not an active uniform, and GL
		// silently ignores glUniform calls made with -1.
		mColorLightHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_ColorLight");
		mColorLightHandle2 = GLES20.glGetUniformLocation(mProgramHandle, "u_ColorLight2");
		mColorLightPercHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_ColorLightPerc");
		mColorLightPercHandle2 = GLES20.glGetUniformLocation(mProgramHandle, "u_ColorLightPerc2");
	}
	
	@Override
	protected void setAttributes(Model shape) {
		// The cast throws ClassCastException for a shape lacking ShaderGetLightColor; glUniform4fv
		// reads four floats from offset 0, so each color array needs at least four entries.
		final float[] curColor = ((ShaderGetLightColor) shape).getLightColor();
		GLES20.glUniform4fv(mColorLightHandle, 1, curColor, 0);
		final float[] curColor2 = ((ShaderGetLightColor) shape).getLightColor2();
		GLES20.glUniform4fv(mColorLightHandle2, 1, curColor2, 0);
		final float curColorPerc = ((ShaderGetLightColor) shape).getLightPercColor();
		// Each percentage is a single float uploaded with glUniform1f.
		GLES20.glUniform1f(mColorLightPercHandle, curColorPerc);
		final float curColorPerc2 = ((ShaderGetLightColor) shape).getLightPercColor2();
		GLES20.glUniform1f(mColorLightPercHandle2, curColorPerc2);
		// The parent draws, so the light uniforms above are set first.
		super.setAttributes(shape);
	}
	
	/**
	 * Supplies per-shape light data: two RGBA colors and one percentage for each.
	 */
	public interface ShaderGetLightColor {
		public float[]  getLightColor();
		public float[]  getLightColor2();
		public float   getLightPercColor();
		public float   getLightPercColor2();
	}

}
