/*
 * Draws a sprite batch with the standard shader, passing position, per-vertex colour, atlas
 * texture coordinates and a per-vertex type vector as attributes. drawBatch uploads a
 * projection-times-view MVP and lazily allocates the batch's four float buffers. It refills all
 * four from the shown models, runs the gatherData hook, then points attributes at the buffers and
 * draws once. drawModel instead draws a single model from its own buffers, and useProgram should
 * precede drawing so the batch texture lands on unit 0.
 */
package com.allarix.wp.shader;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.lib.gl.R;
import com.allarix.wp.lib.gl.SceneBase;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class ShaderProgram extends ShaderProgramBase {

	static final int BYTES_PER_FLOAT = 4;

	static final int TEXTURE_COORDINATE_DATA_SIZE = 2;

	static final int NORMAL_DATA_SIZE = 3;

	public static final int mTypeDataSize = 4;

	private static final int VERT_SHADER = R.raw.standard_shader_vert;
	private static final int FRAG_SHADER = R.raw.standard_shader_frag;
	/**
	 * Attribute names handed to program linking.
	 */
	private static final String[] ATTRS = { "a_Position", "a_Color", "a_TexCoordinate", "a_Type" };

	public int mTypeHandle;

	public ShaderProgram(Context context, boolean standard,
			int shaderUniqueId) {
		super(context, standard, shaderUniqueId, VERT_SHADER, FRAG_SHADER,
				ATTRS);
	}

	public ShaderProgram(Context context, boolean standard,
			int shaderUniqueId, int vertShaderResId, int fragShaderResId,
			String[] attrs) {
		super(context, standard, shaderUniqueId, vertShaderResId,
				fragShaderResId, attrs);
	}

	@Override
	protected void getLocations() {
		super.getLocations();
		mTextureUniformHandleAtlas = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture1");
		// Atlas coordinates use a_TexCoordinateAtlas here, colour comes per vertex through
		// a_Color, and u_Color goes to mMyColorHandle for drawModel.
		mTextureCoordsAtlasHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinateAtlas");
		mColorHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Color");
		mMyColorHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Color");
		mTypeHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Type");

	}

	float[] scratchData = new float[3];

	public boolean drawBatch(SceneBase scene, SpriteBatch batch) {
		// With an identity model matrix the MVP is projection times view, uploaded once per batch.
		Matrix.setIdentityM(scene.mModelMatrix, 0);
        Matrix.multiplyMM(scene.mMVPMatrix, 0, scene.mViewMatrix, 0, scene.mModelMatrix, 0);
        Matrix.multiplyMM(scene.mMVPMatrix, 0, scene.mProjectionMatrix, 0, scene.mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, scene.mMVPMatrix, 0);

		int vertexCount = batch.getVertexCount();

		// Buffers are allocated only while null, so their size is set by the first draw's vertex
		// count.
		initBuffers(batch, vertexCount);

		FloatBuffer posData = batch.mPosBuffer;
		// TEXTURE
		FloatBuffer texData = batch.mTexBuffer;
		FloatBuffer colData = batch.mColBuffer;
		FloatBuffer typeData = batch.mTypeBuffer;

		posData.position(0);
		texData.position(0);
		colData.position(0);
		typeData.position(0);

		// Collect data for all models (but only if the model isShown.)
		int thisVertexCount = 0;
		Model m;
		// Every buffer is rewritten on each draw. Each 3-float position record goes through getXY
		// into scratchData, and the model's colour and typeData are repeated once per record. An
		// 18-float position array thus adds 18 position floats and 6 copies of each.
		for (int i = 0; i < batch.modelList.size(); i++) {
			m = batch.modelList.get(i);
			if (m.isShown()) {
				thisVertexCount += m.getVertexCount();
				float[] positionData = m.getPositionData();
				float[] texCoords = m.getTexCoordsAtlasData();
				float[] colorData = m.getCurrentColor();
				for (int j = 0; j < positionData.length; j += 3) {
					m.getXY(positionData[j + POSITION_PACKED_OFFSET], positionData[j + POSITION_PACKED_OFFSET+1], scratchData);
					posData.put(scratchData);

					colData.put(colorData);
					typeData.put(m.typeData);
				}

				// Atlas coordinates are copied whole, once per model.
				texData.put(texCoords);
			}
		}

		// Empty overridable hook, run after the buffers are filled and before they are bound.
		gatherData(batch);
		handleFillData(batch);

		// Unbind the buffer
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		int sheetTextureDataHandle = batch.getTextureHandle();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sheetTextureDataHandle);

		// Draw the triangle facets
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, thisVertexCount);

		return true;
	}

	/**
	 * Allocates each missing buffer as vertexCount times its per-vertex float count: 6 vertices
	 * give 18, 12, 24 and 24 floats.
	 */
	protected void initBuffers(SpriteBatch batch, int vertexCount) {
		if (batch.mPosBuffer == null) {
			batch.mPosBuffer = SpriteBatch.allocateBuffer(vertexCount * mPositionDataSize);
		}

		if (batch.mTexBuffer == null) {
			batch.mTexBuffer = SpriteBatch.allocateBuffer(vertexCount * TEXTURE_COORDINATE_DATA_SIZE);
		}

		if (batch.mColBuffer == null) {
			batch.mColBuffer = SpriteBatch.allocateBuffer(vertexCount * mColorDataSize);
		}

		if (batch.mTypeBuffer == null) {
			batch.mTypeBuffer = SpriteBatch.allocateBuffer(vertexCount * mTypeDataSize);
		}
	}

	protected void gatherData(SpriteBatch batch) {
	}

	/**
	 * Points the position, atlas, colour and type attributes at their buffers.
	 */
	protected void handleFillData(SpriteBatch batch) {
		fillData(batch.mPosBuffer, mPositionHandle, mPositionDataSize);
		fillData(batch.mTexBuffer, mTextureCoordsAtlasHandle, TEXTURE_COORDINATE_DATA_SIZE);
		fillData(batch.mColBuffer, mColorHandle, mColorDataSize);
		fillData(batch.mTypeBuffer, mTypeHandle, mTypeDataSize);
	}

	/**
	 * Rewinds and binds a buffer as a tightly packed float attribute of size components.
	 */
	protected void fillData(FloatBuffer data, int id, int size) {
		data.position(0);
		GLES20.glEnableVertexAttribArray(id);
		GLES20.glVertexAttribPointer(id, size, GLES20.GL_FLOAT, false, 0, data);
	}

	/**
	 * Hidden models return false untouched; shown ones are drawn immediately.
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
	 * Draws one model from its own buffers with u_Color set to its current colour. Exceptions are
	 * printed and swallowed, so the draw is skipped on failure.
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

	@Override
	public void useProgram() {
		// Activates unit 0 and points u_Texture1 at it, matching the glBindTexture in drawBatch.
		GLES20.glUseProgram(mProgramHandle);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glUniform1i(mTextureUniformHandleAtlas, 0);
	}

}
