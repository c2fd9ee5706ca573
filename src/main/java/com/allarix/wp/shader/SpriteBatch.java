/*
 * Groups models that share one BatchId so they can be drawn together with one shader program and
 * one texture. Models join through add, which also points each model back at this batch. draw
 * looks up the shader program once, makes it current, hands the batch to it and then clears the
 * change flags. Callers set those flags between draws, and they start true, so the first draw
 * treats all data as changed. The vertex count, colour, GL position buffer and texture handle are
 * each computed once and cached, and the first model stands for the whole batch.
 */
package com.allarix.wp.shader;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.lib.gl.SceneBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class SpriteBatch {

	/**
	 * Kept in add order; the getters that read index 0 throw IndexOutOfBoundsException while the
	 * list is empty.
	 */
	public ArrayList<Model> modelList = new ArrayList<Model>();
	public int id;
	
	public FloatBuffer mPosBuffer;
	public FloatBuffer mTexBuffer;
	public FloatBuffer mTypeBuffer;
	public FloatBuffer mTexBuffer2;
	public FloatBuffer mBary2Buffer;
	public FloatBuffer mColBuffer;
	
	PointF xy = new PointF();
	
	float[] mCurColor;
	
	/**
	 * -1 means not yet computed; once summed, models added later are not counted.
	 */
	private int mVertexCount = -1;
	private BatchId mBatchId;
	
	ShaderProgramBase mShaderProgram = null;
	int mCubePositionsBufferIdx = -1;
	int mCubeTexCoordsBufferIdx = -1;
	int mVertextCount = -1;
	
	public int textureHandle = -1;
	
	public boolean mTextureDataChanged = true;
	public boolean mTextureDataChanged2 = true;
	public boolean mBaryDataChanged=true;
	public boolean mBaryData2Changed=true;
	public boolean mFullModelColorDataChanged = true;
	public boolean mPositionDataChanged = true;
	
	FloatBuffer mPackedBuffer;
	
	public SceneBase mScene;
	
	
	public SpriteBatch(SceneBase scene, BatchId batchId){
		mScene = scene;
		mBatchId = batchId;
	}
	
	public void add(Model model){
		modelList.add(model);
		model.setBatch(this);
	}
	
	
	/**
	 * Direct, native-order storage as GL expects, at 4 bytes per float, so a length of 6 gives 24
	 * bytes; a length of 0 returns null.
	 */
	public static FloatBuffer allocateBuffer(int len){
		FloatBuffer buffer = null;
		if (len != 0) {
	        buffer = ByteBuffer.allocateDirect(len*4) // (number of coordinate values * 4 bytes per float)
	                .order(ByteOrder.nativeOrder())
	                .asFloatBuffer();
	        buffer.position(0);
		}
		return buffer;
	}
	
	protected void put(FloatBuffer fb, int index, float val){
		fb.put(index, val);
	}
	
	/**
	 * Holds the first model's colour array by reference, so later edits to that array show
	 * through.
	 */
	public float[] getCurrentColor(){
		
		if (mCurColor==null){
			Model m = modelList.get(0);
			mCurColor = m.mColor;
		}
		return mCurColor;
	}
	
	protected int getVertexCount()
	{
		int vt = this.mVertexCount;
		
		if (vt != -1) {
			return vt;
		}
		
		this.mVertexCount = 0;
		
		for(int i=0; i<modelList.size();i++){
			this.mVertexCount += modelList.get(i).getVertexCount();
		}
		return this.mVertexCount;
	}
	
	
	public void draw() {
		if (mShaderProgram==null){
			// Looked up only on the first draw and reused afterwards.
			mShaderProgram = mScene.mShaderManager.getOrCreateProgram(getBatchId().shaderId);
		}
		
		mScene.mShaderManager.useProgram(mShaderProgram);
		mShaderProgram.drawBatch(mScene, this);
		
		clearChanged();
	}
	
	public BatchId getBatchId(){
		return mBatchId;
	}
	
	/**
	 * Uploads the first model's positions into a GL buffer object once, sized in bytes as 4 times
	 * the float capacity, so a capacity of 18 gives 72 bytes; this needs a current GL context.
	 */
	public int getPositionIndex(){
		if (mCubePositionsBufferIdx==-1){
			Model m = modelList.get(0);
			FloatBuffer posBuffer = m.getPositionBuffer();
			int[] buffers = new int[1];
	        GLES20.glGenBuffers(1, buffers, 0);
	        mCubePositionsBufferIdx = buffers[0];
	        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCubePositionsBufferIdx);
	        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * posBuffer.capacity(), posBuffer, GLES20.GL_STATIC_DRAW);
	        // Unbinding keeps later array-buffer calls from writing into this buffer.
	        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		}
		return mCubePositionsBufferIdx;
	}
	
	public int getTextureHandle(){
		if(textureHandle==-1){
			// -1 means not fetched; the texture resource comes from the BatchId.
			textureHandle = mScene.mTextureManager.getTextureHandle(getBatchId().textureResId, false);
		}
		return textureHandle;
	}
	
	public void setTextureHandle(int handle){
		textureHandle = handle;
	}

	public void release() {
		mPosBuffer = null;
		mTexBuffer = null;
		mTypeBuffer = null;
	}

	public boolean getTextureDataChanged() {
		return mTextureDataChanged;
	}
	public boolean getTextureDataChanged2() {
		return mTextureDataChanged2;
	}
	public boolean getBaryDataChanged() {
		return mBaryDataChanged;
	}

	public boolean getBaryData2Changed() {
		return mBaryData2Changed;
	}

	public boolean getFullModelColorDataChanged() {
		return mFullModelColorDataChanged;
	}

	public void clearChanged() {
		// clear data change
		mTextureDataChanged=false;
		mBaryDataChanged=false;
		mBaryData2Changed=false;
		mFullModelColorDataChanged=false;
		mPositionDataChanged=false;
	}

	public void setBaryChanged() {
		mBaryDataChanged=true;
	}

	public boolean getPositionDataChanged() {
		return mPositionDataChanged;
	}
	
	public void setPositionDataChanged(){
		mPositionDataChanged=true;
	}
	
	public void setColorDataChanged(){
		mFullModelColorDataChanged=true;
	}

	/**
	 * The batch's depth is the first model's depth.
	 */
	public float getDepth() {
		Model m = modelList.get(0);
		return m.getDepth();
	}

	public boolean isBatchMatch(BatchId batchId) {
		// Matching depends entirely on BatchId.equals.
		return getBatchId().equals(batchId);
	}


}
