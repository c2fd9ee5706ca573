/*
 * Square of side size centred on the origin in the z=0 plane, built as two triangles with six xyz
 * vertices.
 */
package com.allarix.wp.gl;

import com.allarix.wp.lib.gl.SceneBase;

abstract class Plane extends FractureModel {
    protected float[] mPosData = null;

    float size;
    float halfSize;
	public Plane(SceneBase scene, float newSize) {
		super(scene);
        this.size = newSize;
        this.halfSize = newSize * 0.5f;
	}

    /**
     * mPosData must exist before the superclass initialises; until then getPositionData returns
     * null.
     */
    @Override
    protected void initialize() {
        genPositionData();
        super.initialize();
    }

    @Override
    public float[] getPositionData() {
        return mPosData;
    }

    /**
     * Vertex order per triangle: top-left, bottom-left, top-right, then bottom-left, bottom-right,
     * top-right.
     */
    protected void genPositionData() {
        mPosData = new float[] {
                -halfSize, halfSize, 0f,
                -halfSize, -halfSize, 0f,
                halfSize, halfSize, 0f,
                -halfSize, -halfSize, 0f,
                halfSize, -halfSize, 0f,
                halfSize, halfSize, 0f};

    }
}
