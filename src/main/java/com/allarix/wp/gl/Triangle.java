/*
 * Represents one triangle of a fractured shape for the fracture shader. It owns its vertex
 * positions and two sets of texture coordinates. Barycentric, atlas and full-model color data are
 * passed through from the shape it came from. The shape also supplies the batch id, into which the
 * triangle writes its own pass before returning it.
 */
package com.allarix.wp.gl;

import com.allarix.wp.lib.gl.ColorScale;
import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.shader.BatchId;
import com.allarix.wp.shader.FractureShader;
import com.allarix.wp.shader.ShaderManager;

public class Triangle extends FractureModel implements FractureShader.ITextureProvider,
		FractureShader.IFullModelColorProvider, FractureShader.IBaryProvider {

	/**
	 * Three vertices of x, y, z, filled by outside code through this public array and returned as
	 * is by getPositionData.
	 */
	public float[] posData = new float[3*3];
	// 2 texture coordinates per vertex.
	public float[] mTexCoords = new float[2*3];
	public float[] mTexCoords2 = new float[2*3];

	private Shape mShape;
	public Model parent;
	public int pass;
	Shape.Vec[] points;	
	public int mCurSeg;

	public float mDepth;
	public float opaque;
	public ColorScale currentColor;
	public ColorScale nextColor;
	public float xperc, yperc;
	
	public Triangle(Scene scene, Shape shape, Shape.Vec[] points) {
		super(scene);
		parent = shape;
		shapeId = shape.shapeId;
		mShaderType = ShaderManager.FractureShaderType.Fracture;
		mShape = shape;
		this.points = points;
	}

	@Override
	public float[] getPositionData() {
		return posData;
	}

	@Override
	public float[] getTexCoordsAtlasData() {
		grabTexture();
		return mShape.getTexCoordsAtlasData();
	}

	@Override
	public float[] getBaryData() {
		return mShape.getBaryData();
	}
	
	@Override
	public float[] getBary2Data() {
		return mShape.getBary2Data();
	}

	@Override
	public float[] getTextureData() {
		grabTexture();
		return mTexCoords;
	}

	@Override
	public float[] getTextureData2() {
		grabTexture();
		return mTexCoords2;
	}
	
	@Override
	public float[] getFullModelColorData() {
		return mShape.getFullModelColorData();
	}

	@Override
	public int getPass() {
		return pass;
	}

	@Override
	public float getDepth() {
		return mDepth;
	}
	
	@Override
	public BatchId getBatchId() {
		// The object the shape returns for this pass is cast to ShapeBatchId, and its pass field
		// is overwritten with this triangle's pass before it is returned.
		Shape.ShapeBatchId b = (Shape.ShapeBatchId)mShape.getShapeBatchId(pass);
		b.pass = pass;
		return b;
	}
}
