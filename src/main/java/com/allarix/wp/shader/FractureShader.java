/*
 * Draws a batch of fracture pieces with one GL program whose fragment source can be prefixed with
 * #define lines for ShaderDef values. drawBatch packs the shown models' positions and two
 * texture-coordinate sets into float buffers owned by the batch. It points vertex attributes at
 * those buffers, then sets light, matrix, barycentric and colour uniforms from the scene and from
 * one parent model before a single triangle draw. useProgram should run before drawing, since it
 * selects the texture unit that drawBatch binds the batch texture to. drawModel instead draws one
 * model straight from its own buffers.
 */
package com.allarix.wp.shader;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.allarix.wp.gl.Scene;
import com.allarix.wp.gl.Triangle;
import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.lib.gl.R;
import com.allarix.wp.lib.gl.SceneBase;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.settings.MyParams;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class FractureShader extends ShaderProgramBase {

	static final int BYTES_PER_FLOAT = 4;
	static final int TEXTURE_COORDINATE_DATA_SIZE = 2;

	public static final int mBaryDataSize = 4;
	/**
	 * Floats per vertex in the second coordinate set, fed to a_TexCoord2.
	 */
	public static final int mTexSize2 = 2;

	public static final int mTypeDataSize = 4;

	private static final int VERT_SHADER = R.raw.standard_shader_vert;
	private static final int FRAG_SHADER = R.raw.standard_shader_frag;
	/**
	 * Attribute names handed to program linking.
	 */
	private static final String[] ATTRS = { "a_Position", "a_TexCoordinate" };
	/**
	 * Light transform scratch arrays, overwritten on every drawBatch.
	 */
	public float[] mLightModelMatrix = new float[16];
	public final float[] mLightPosInWorldSpace = new float[4];
	public final float[] mLightPosInEyeSpace = new float[4];
	public int mLightPosHandle;
	public int mMVMatrixHandle;
	public int mTypeHandle;
	public int mBaryHandle;
	public int mBaryHandle2;
	float[] scratchData = new float[3];

	/**
	 * Leaves mShaderId null, so initialize prepends no #define lines.
	 */
	public FractureShader(Context context, boolean standard,
			int shaderUniqueId, int vertShaderResId, int fragShaderResId) {
		super(context, standard, shaderUniqueId, vertShaderResId,
				fragShaderResId, ATTRS);
	}

	/**
	 * The ShaderId's bit-sum becomes the switching id; mShaderId is read later by initialize.
	 */
	public FractureShader(Context context, boolean standard,
			ShaderId shaderId) {
		super(context, standard, shaderId.getUniqueId(), VERT_SHADER,
				FRAG_SHADER, ATTRS);
		mShaderId = shaderId;
	}

	/**
	 * Ordinals are the bit indexes that pushDef sums, and names become #defines; shape_square (1)
	 * with use_textures (4) gives 2 + 16 = 18.
	 */
	public enum ShaderDef implements ShaderId.IShaderDef {
		shape_circle, shape_square, quality_high, quality_low, use_textures;

		@Override
		public int getDefId() {
			return ordinal();
		}

		@Override
		public String getDefName() {
			return name();
		}
	}
	
	@Override
	protected void getLocations() {
		super.getLocations();
		mLightPosHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_LightPos");
		mMVMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVMatrix");
		// u_Color is a uniform here, set once per batch from the parent's full colour.
		mColorHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Color");
		
		mBaryHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Bary");
		mBaryHandle2 = GLES20.glGetUniformLocation(mProgramHandle, "u_Bary2");
		
		mTextureUniformHandleAtlas = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture1");
		mTextureCoordsAtlasHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");
		
		mTextureCoord2Handle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoord2");
	}

	/**
	 * The model list must be non-empty, because the transform and uniforms come from the parent of
	 * its last entry, cast to Triangle, whether that entry is shown or not.
	 */
	public boolean drawBatch(SceneBase scene, SpriteBatch batch) {
		Scene mScene = (Scene) scene;
		int vertexCount = batch.getVertexCount();

		// Allocated only while null, so capacities are fixed by the vertex count of the first
		// draw.
		if (batch.mPosBuffer == null) {
			batch.mPosBuffer = SpriteBatch.allocateBuffer(vertexCount * mPositionDataSize);
		}

		if (batch.mTexBuffer == null) {
			batch.mTexBuffer = SpriteBatch.allocateBuffer(vertexCount * TEXTURE_COORDINATE_DATA_SIZE);
		}

		if (batch.mTexBuffer2 == null) {
			batch.mTexBuffer2 = SpriteBatch.allocateBuffer(vertexCount * mTexSize2);
		}

		FloatBuffer posData = batch.mPosBuffer;

		// TEXTURE
		FloatBuffer texData = batch.mTexBuffer;
		FloatBuffer texData2 = batch.mTexBuffer2;

		posData.position(0);
		texData.position(0);
		texData2.position(0);
		int thisVertexCount = 0;
		
		Model m = null;
		int size = batch.modelList.size();
		// Hidden models add nothing. Each data set is rewritten only when its change flag is set;
		// otherwise the buffer keeps what an earlier draw wrote. Two shown 3-vertex models give
		// thisVertexCount 6.
		for (int i = 0; i < size; i++) {
			m = batch.modelList.get(i);
			if (m.isShown()) {
				thisVertexCount += m.getVertexCount();

				if (batch.getPositionDataChanged()) {
					float[] positionData = m.getPositionData();
					posData.put(positionData);
				}

				// TEXTURE
				if (batch.getTextureDataChanged()) {
					// Models must implement ITextureProvider when a texture flag is set.
					texData.put(((ITextureProvider) m).getTextureData());
				}

				if (batch.getTextureDataChanged2()) {
					texData2.put(((ITextureProvider) m).getTextureData2());
				}
			}
		}
		
		fillData(posData, mPositionHandle, mPositionDataSize);

		// TEXTURE
		fillData(texData, mTextureCoordsAtlasHandle, TEXTURE_COORDINATE_DATA_SIZE);
		fillData(texData2, mTextureCoord2Handle, mTexSize2);

		// Unbind the buffer
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// Calculate position of the light in eye space.
		Matrix.setIdentityM(mLightModelMatrix, 0);
		Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mScene.mLightPosInModelSpace, 0);
		Matrix.multiplyMV(mLightPosInEyeSpace, 0, mScene.mViewMatrix, 0, mLightPosInWorldSpace, 0);

		// The w slot carries the tilt depth offset from the scene parameters.
		GLES20.glUniform4f(mLightPosHandle, mLightPosInEyeSpace[0],
				mLightPosInEyeSpace[1], mLightPosInEyeSpace[2], ((MyParams)mScene.mParamsObj).mTiltDepthOffset);

		Model parent = ((Triangle)m).parent;
		Matrix.setIdentityM(mScene.mModelMatrix, 0);
		// Vertices are scaled, rotated about Z, then translated, all at a factor of 0.1: parent x
		// 5 places the piece at 0.5.
		Matrix.translateM(mScene.mModelMatrix, 0, 0.1f
				* parent.x, 0.1f * parent.y, 0.0f);
		Util.rotateM(mScene.mModelMatrix, 0, parent.getAngle(), 0.0f, 0.0f, 1.0f);
		Matrix.scaleM(mScene.mModelMatrix, 0, 0.1f * parent.sx,
				0.1f * parent.sy, 0.1f);

		// This multiplies the view matrix by the model matrix, and stores the
		// result in the MVP matrix
		// (which currently contains model * view).
		Matrix.multiplyMM(mScene.mMVPMatrix, 0, mScene.mViewMatrix, 0, mScene.mModelMatrix,
				0);

		// u_MVMatrix gets view times model before mMVPMatrix is overwritten with the projection
		// product, so the two uploads cannot swap.
		GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mScene.mMVPMatrix, 0);

		Matrix.multiplyMM(mScene.mMVPMatrix, 0, mScene.mProjectionMatrix, 0,
				mScene.mMVPMatrix, 0);

		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mScene.mMVPMatrix, 0);

		// Bind the texture to this unit.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, batch.getTextureHandle());

		// The parent must implement IBaryProvider and IFullModelColorProvider; each array gives
		// one vec4 from offset 0.
		float[] baryData = ((IBaryProvider) parent).getBaryData();
		GLES20.glUniform4fv(mBaryHandle, 1, baryData, 0);
		
		float[] baryData2 = ((IBaryProvider) parent).getBary2Data();
		GLES20.glUniform4fv(mBaryHandle2, 1, baryData2, 0);
		
		
		float[] colorData = ((IFullModelColorProvider) parent)
				.getFullModelColorData();
		GLES20.glUniform4fv(mColorHandle, 1, colorData, 0);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, thisVertexCount);

		return true;
	}

	/**
	 * Rewinds the buffer and binds it as a tightly packed float attribute of size components.
	 */
	protected void fillData(FloatBuffer data, int id, int size) {
		data.position(0);
		GLES20.glEnableVertexAttribArray(id);
		GLES20.glVertexAttribPointer(id, size, GLES20.GL_FLOAT, false, 0, data);
	}

	/**
	 * Hidden models return false untouched; shown ones are drawn at once.
	 */
	public boolean drawModel(Model m) {
		if (!m.isShown()) {
			return false;
		} else {
			setAttributes(m);
		}

		return true;
	}

	/**
	 * Draws one model from its own position and atlas buffers. Exceptions are printed and
	 * swallowed, so a failing model is skipped.
	 */
	protected void setAttributes(Model m) {
		super.setAttributes(m);

		try {

			Buffer positions = m.getPositionBuffer();
			positions.position(0);

			GLES20.glEnableVertexAttribArray(mPositionHandle);
			GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT,
					false, 0, positions);

			Buffer texCoordsAtlas = m.getTexCoordsAtlas();
			texCoordsAtlas.position(0);

			GLES20.glEnableVertexAttribArray(mTextureCoordsAtlasHandle);
			GLES20.glVertexAttribPointer(mTextureCoordsAtlasHandle, TEXTURE_COORDINATE_DATA_SIZE,
					GLES20.GL_FLOAT, false, 0, texCoordsAtlas);

			// Unbind the buffer
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

			float[] curColor = m.getCurrentColor();
			GLES20.glUniform4fv(mMyColorHandle, 1, curColor, 0);
			// Draw
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, m.getVertexCount());


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    
	/**
	 * Selects texture unit 0 and points u_Texture1 at it, so drawBatch's glBindTexture targets
	 * that sampler.
	 */
	@Override
	public void useProgram() {
		GLES20.glUseProgram(mProgramHandle);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(mTextureUniformHandleAtlas, 0);
	}

	/**
	 * Per-vertex coordinate sets, read by drawBatch when the matching change flag is set.
	 */
	public static interface ITextureProvider {
		public float[] getTextureData();
		public float[] getTextureData2();
	}
	
	public static interface IBaryProvider {
		public float[] getBaryData();
		public float[] getBary2Data();
	}
	
	public static interface IFullModelColorProvider {
		public float[] getFullModelColorData();
	}
}
