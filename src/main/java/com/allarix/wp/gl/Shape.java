/*
 * Builds and animates one shape as a mesh of flat triangles for FractureShader, and supplies that
 * shader with the shape's colour, per-shape data arrays and texture data. The constructor applies
 * each initial Sharam field through setParam, maps the shape's depth to a shifted depth and z,
 * fixes the parallax end points in OffsetInfo, and then calls genPositionData. genPositionData
 * lays out a 20-point grid and cuts it into triangles from one of three index tables. Gravity and
 * shift input only set needCalc, and onFrameStart then recomputes the screen offset once.
 * Parameter and tap changes set needBaryUpdate, which onUpdate turns into new scales, shadow
 * values and secondary texture coordinates. mColData, mBaryData and mBary2Data are reused arrays
 * that are flagged on the batch after each rewrite, and every colour write locks mTris.
 */
package com.allarix.wp.gl;

import android.graphics.Bitmap;

import com.allarix.wp.lib.gl.ColorScale;
import com.allarix.wp.lib.gl.Logger;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.settings.MyPrefEnums;
import com.allarix.wp.shader.BatchId;
import com.allarix.wp.shader.FractureShader;
import com.allarix.wp.shader.ShaderId;

import java.util.ArrayList;
import java.util.HashMap;

public class Shape extends Plane implements FractureShader.IFullModelColorProvider, BitmapManager.BitmapLoadListener,
		FractureShader.IBaryProvider, FractureShader.ITextureProvider
{
	int mNumVerts = 0;
	int mNumPosFloats = 0;
	
	/**
	 * The tap animation runs from TAP_MIN to TAP_MAX in TAP_INC steps, one per onUpdate call, and
	 * pauses at TAP_MID while pressed. NO_TAP means no animation is running, and TAP_MAX_VAL is
	 * the tap value held during that pause.
	 */
	private static final float TAP_MIN = 0.0f;
private static final float TAP_MID = 0.33f;
private static final float TAP_MAX = 1.0f;
private static final float TAP_INC = 0.03f;
private static final int NO_TAP = -1;
private static final float TAP_MAX_VAL = 0.97f;
/**
 * Holds relative offset factors when passed in; the constructor overwrites the caller's object in
 * place with absolute start and end values for x, y and angle.
 */
private OffsetInfo mOffsetInfo;
private int mId;
private float xOffLerp;
private float yOffLerp;
private float rotateOffLerp;
private float mRoll;
private float mPitch;
private boolean mEditMode;
private boolean mSelected;
private float mSelectedColorOffset;
float sinTime = 0f;
private boolean needBaryUpdate;
private float mDepthShifted;
private float scaleInternal = 100f;
private ArrayList<Triangle> mTris = new ArrayList<Triangle>();
float mColorPerc = 0f;
private float mAlpha;
private ColorScale mColor2;
private float mParallaxShiftAmount;
private float mShift2;
private float mShapeType, mShadowStrength;
private float minScale, maxScale;
private float mTexCoordOffsetX, mTexCoordOffsetY;
private float mTexCoordScaleX, mTexCoordScaleY;
private float mObjectLenX, mObjectLenY;
private float mScaleInvertedX, mScaleInvertedY;
private float mTiltAmount;
Sharam mSharam = null;

float mTexScaleX = 1f;
float mTexScaleY = 1f;

float maxAo = 0.15f;
boolean mHasColors = false;
ColorSet mColorSet = null;
ColorSet mTargetColorSet = null;

/**
 * When true, colours sampled in onBitmapLoad go straight into each triangle's currentColor;
 * otherwise they go into nextColor.
 */
boolean immediate = true;

private float mMaxRoll = 1.0f;

/**
 * Single RGBA colour for the whole model, rewritten in place by refreshColors and returned as is
 * by getFullModelColorData.
 */
private float[] mColData = new float[4];

float mXOffsetCalculated = 0f;
float mYOffsetCalculated = 0f;


public Shape(Scene scene, Sharam sharam, int id, boolean editMode, OffsetInfo oi) {
	super(scene, 1f);
	mId = id;
	
	mEditMode = editMode;
	mOffsetInfo = oi;

	shapeId = id;

	mSharam = sharam;
	
	minScale = 1.0f;
	maxScale = 60.0f;

	
	mTexCoordOffsetX = 0;
	mTexCoordOffsetY = 0;
	
	// Runs before the field loop because setParam for the color field reads mColorSet.
	generateColors();
	
	for (Sharam.Field f: Sharam.Field.values()) {
		if (f.init) {
			refreshParam(f);
		}
	}

	
	// Squeezes the range from 0..1 into 0.1..1 and scales the offset by what is left, so for
	// depth, range and offset in 0..1 the shifted depth stays in 0..1. Example: range 0.5 gives
	// 0.55, offset 1 gives 0.45, and depth 0.5 maps to 0.5*0.55+0.45 = 0.725.
	float depthRange = mParams.mTiltDepthRange;
	depthRange = (0.9f*depthRange) + (0.1f); 
	
	float depthOffset = mParams.mTiltDepthOffset;
	depthOffset = depthOffset * (1f - depthRange);
	
	
	mTapStrength = mParams.mHighQuality ? 0.2f:0.5f;
	
	// A tilt pinned to the screen inverts the depth before shifting it and takes z as 1 minus the
	// shifted value.
	if (!mParams.mPinTiltToScreen) {
		mDepthShifted = mSharam.depth * depthRange + depthOffset;
		mPosZ = mDepthShifted; 
	} else {
		mDepthShifted =(1f-mSharam.depth) * depthRange + depthOffset;
		mPosZ = 1f - mDepthShifted; 
	}
	
	int textureId = (int) mSharam.getFloat(Sharam.Field.tex);
	SpriteSheet.Sprite sprite = SpriteSheet.Sprite.fromId(textureId);
	
		setSprite(sprite);
		
		// 1024 divided by the sprite size, e.g. width 256 gives 4; refreshScales uses it in the
		// secondary texture scale.
		mTexScaleX = 1024f / sprite.width;
		mTexScaleY = 1024f / sprite.height;
	
	scaleInternal=3;
	
	mIsCircle = sharam.isCircle();
	mNumSegsPerSide = 3;
	mNumPointsPerSide = mNumSegsPerSide+1;
	mNumTriangles = 1;
	mNumVerts = (mNumTriangles * 3);
	mNumPosFloats = (mNumVerts * 3);
	mNumColFloats = 4;
	
	immediate = !mScene.mStandard;

	
	// Scales the occlusion from getAo between 0.25 (offset 0) and 1 (offset 1).
	mAoRealLightingScaler = 0.25f+0.75f*mParams.mTiltDepthOffset;
	
	float offScale = mParams.mShiftAmount;
	
	// Turns the OffsetInfo factors into absolute ranges centred on the current position and angle.
	// Example: with shift amount 0.5, xOff 1 and shapex 3, x1 is 2 and x runs from 1 to 5, while
	// the angle spreads by 15 degrees per unit of rotateOff.
	float offsetScale = 4f*offScale;
	float rotScale = 30f*offScale;
	float x1 = offsetScale * mOffsetInfo.xOff;
	float y1 = offsetScale * mOffsetInfo.yOff;
	float r1 = rotScale * mOffsetInfo.rotateOff;
			
	mOffsetInfo.xOff = shapex - x1;
	mOffsetInfo.yOff = shapey - y1;
	mOffsetInfo.xOff2 = shapex + x1;
	mOffsetInfo.yOff2 = shapey + y1;
	mOffsetInfo.rotateOff = shapeAngle - r1;
	mOffsetInfo.rotateOff2 = shapeAngle + r1;
	
	
	// Runs last because it reads mIsCircle, scaleInternal, mPosZ, the sprite and mObjectLenX/Y, so
	// all of these must be set first.
	genPositionData();
}

/**
 * Maps perc 0..1 linearly onto -n..n, e.g. perc 0.75 with n 30 gives 15.
 */
public float getRange(float perc, float n) {
	return (n*(2f*perc-1f));
}

/**
 * The angle field 0..1 becomes 0..360 degrees.
 */
protected void setThisAngle(float f) {
	this.shapeAngle = 360f * f;
}

protected float getPosition(float f) {
	return getRange(f, 30f);
}

/**
 * With a linear lerp, perc 0.5 lands a quarter of the way from SCALE_NEW_MIN to SCALE_NEW_MAX, at
 * about 15.
 */
protected float getScale(float f) {
	f = (f*f); //attempt to spread out the small amts so they arent so large
	return Util.lerp(SCALE_NEW_MIN, SCALE_NEW_MAX, f);
}


private float shapex, shapey, shapesx, shapesy, shapeAngle;
float userScaleX = 1.0f;
float userScaleY = 1.0f;
float userShadowLength = 1f;

private int mNumSegsPerSide;
private int mNumPointsPerSide;
private int mNumTriangles;

private boolean needCalc;
private int mNumColFloats;
private boolean mIsCircle;
private float mAoRealLightingScaler;
public static final float SCALE_NEW_MIN = 0.05f;
public static final float SCALE_NEW_MAX = 60f;

private boolean mContinueTapAtMid;
private float mTapCurrent = NO_TAP;
private float mTapVal;
private float mTapStrength;

/**
 * Builds 20 grid points in 0..1 percent space and turns them into centred, y-flipped model
 * positions. It then creates one Triangle per triple in the active index table. Each triangle gets
 * its corner positions, the corner percents as texture coordinates, and a centroid percent that is
 * later normalised for colour sampling in onBitmapLoad.
 */
@Override
protected void genPositionData() {
	float z = (mSharam.depth * 1);
	
	ArrayList<Vec> points = new ArrayList<Vec>();
	
	double percsx[] = new double[mNumPointsPerSide];
	double percsy[] = new double[mNumPointsPerSide];
	
	for (int i2=0; i2<mNumPointsPerSide; i2++) {
		percsx[i2] = (i2 /(mNumPointsPerSide-1.0f));
		percsy[i2] = percsx[i2];
	}
	
	float xp1, xp2, yp1, yp2;
	// For circles the inner points sit on an ellipse with radii 0.49 times the object lengths, at
	// 22.5 degrees from each axis. With mObjectLenX 1, xp1 is about 0.047 and xp2 about 0.312.
	if (mIsCircle) {
		double ang1;
		
		double theta = Math.PI/8.0f;
		ang1 = theta;
		float cosTheta = (float) Math.cos(ang1);
		float sinTheta = (float) Math.sin(ang1);
		float rx = 0.5f * mObjectLenX;
		rx = 0.98f * rx;
		xp1 = 0.5f - cosTheta * rx;
		xp2 = 0.5f - sinTheta * rx;
		
		float ry = 0.5f * mObjectLenY;
		ry = 0.98f * ry;
		yp1 = 0.5f - cosTheta * ry;
		yp2 = 0.5f - sinTheta * ry;
	} else {
		// For squares xp1 marks the object edge, with the gap widened by 5 percent, and xp2 is
		// pulled toward the centre by tan(22.5°) (about 0.414) of that gap. With mObjectLenX 0.8,
		// xp1 is 0.105 and xp2 is about 0.336.
		float tanPiOver8 = (float) Math.tan(Math.PI/8.0f);
		xp1 = (1f-mObjectLenX) * 0.5f * 1.05f;
		xp2 = (float) (0.5 - tanPiOver8*(0.5-xp1));
		
		yp1 = (1f-mObjectLenY) * 0.5f * 1.05f;
		yp2 = (float) (0.5 - tanPiOver8*(0.5-yp1));
	}
	
	// The points mirror about 0.5, so the grid is symmetric on both axes.
	float xp3 = (1f-xp2);
	float yp3 = (1f-yp2);
	
	float xp4 = (1f-xp1);
	float yp4 = (1f-yp1);
	float xp5 = 1f;
	float yp5 = 1f;
	
	float xp0 = 0f;
	float yp0 = 0f;


	// Point ids follow this order: 0-3 on row 0, 4-7 on yp1, 8-9 on yp2, 10-11 on yp3, 12-15 on
	// yp4 and 16-19 on row 1. The tridefs tables index into these ids.
	float[] verts = new float[]{
			//top third, left to right
			xp0, yp0, xp1+0, yp0, xp4+0, yp0, xp5, yp0,
			//middle third, left to right
			xp1, yp1, xp2, yp1, xp3, yp1, xp4, yp1,
			//middle third, left to right
			xp1, yp2+0, xp4, yp2,
			//right third, left to right
			xp1, yp3, xp4, yp3,
			//bottom third, left to right
			xp1, yp4, xp2, yp4, xp3, yp4, xp4, yp4,
			xp0, yp5, xp1, yp5, xp4, yp5, xp5, yp5,
	};
	float sc = scaleInternal*1;
	
	for (int i=0, i2=0; i<verts.length; i+=2, i2++) {
		float xperc = verts[i+0];
		float yperc = verts[i+1];

		// Negating y makes yperc grow downward while model y grows upward.
		float xPos = xperc-halfSize;
		float yPos = -1f * (yperc-halfSize);

		Vec p = new Vec(xPos * sc, yPos * sc, z * sc, i2);
		p.xperc = xperc;
		p.yperc = yperc;
		points.add(p);
	}
	
	
	float xperc;
	float yperc;
	
	// bounds of the triangles' centres, taken in the loop below
	float minxp = 1000000f;
	float maxxp = -1000000f;
	float minyp = 1000000;
	float maxyp = -1000000;
	
	
	int[] triDefs = getTriDefs();


	Triangle tri;
	
	// triIndex walks the triples of triDefs; i and i2 are reset for each triangle as write
	// positions into posData and mTexCoords.
	for (int triIndex=0, i=0,i2=0,numLoops = triDefs.length/3; triIndex<numLoops; triIndex++) {
		
		Vec[] points2 = new Vec[]{points.get(triDefs[triIndex*3+0]), points.get(triDefs[triIndex*3+1]), points.get(triDefs[triIndex*3+2])};
		tri = new Triangle(mScene, this, points2);
		
		tri.setSprite(getSprite());
		
		// Opaque triangles go to pass 0 and the rest to pass 1; getShapeBatchId picks the shader
		// quality from the pass.
		boolean opaque = getOpaque(triIndex);
		tri.pass = opaque ? 0 : 1;
		tri.opaque = opaque ? 1f : 0f;
		tri.mDepth = mSharam.depth;
		mTris.add(tri);
		
		i=0;
		i2=0;
		int texIndex2 = 0;
		for (int i3=0; i3<tri.points.length; i3++) {
			Vec p = tri.points[i3];
			tri.posData[i++] = p.x;
			tri.posData[i++] = p.y;
			// Every vertex takes mPosZ instead of the point's own z, so the whole shape lies in
			// one plane.
			tri.posData[i++] = mPosZ;
			
			
			xperc = p.xperc;
			yperc = p.yperc;
			
			tri.mTexCoords[i2++] = xperc;
			tri.mTexCoords[i2++] = yperc;
			// Each of the three corners adds a third of its percent, giving the centroid.
			tri.xperc += xperc / tri.points.length;
			tri.yperc += yperc / tri.points.length;
			
			// These coordinates are provisional; onUpdate rewrites them whenever needBaryUpdate is
			// set.
			tri.mTexCoords2[texIndex2++] = (userScaleX*(mTexScaleX*(xperc-0.5f)))/8f;
			tri.mTexCoords2[texIndex2++] = (userScaleY*(mTexScaleY*(yperc-0.5f)))/8f;
		}
		minxp = Math.min(minxp, tri.xperc);
		maxxp = Math.max(maxxp, tri.xperc);
		minyp = Math.min(minyp, tri.yperc);
		maxyp = Math.max(maxyp, tri.yperc);
	}
	
	float xPercToPlot;
	float yPercToPlot;
	float percScaleX = maxxp - minxp;
	float percScaleY = maxyp - minyp;
	
	for (int triIndex=0, len=mTris.size(); triIndex<len; triIndex++) {
		tri = mTris.get(triIndex);
		xPercToPlot = (tri.xperc - minxp) / percScaleX;
		yPercToPlot = (tri.yperc - minyp) / percScaleY;
		tri.xperc = xPercToPlot;
		tri.yperc = yPercToPlot;

		
		// Expands the centroids about the centre by 1.8 and clamps them, so the outer ones
		// saturate at the image edge. A normalised 0.9 gives 0.72, clamped to 0.5, so 1.0; 0.6
		// gives 0.68.
		float satScale = 1.8f;
		xPercToPlot = (xPercToPlot-0.5f) * satScale;
		yPercToPlot = (yPercToPlot-0.5f) * satScale;
		xPercToPlot = Util.clamp(xPercToPlot, -0.5f, 0.5f) + 0.5f;
		yPercToPlot = Util.clamp(yPercToPlot, -0.5f, 0.5f) + 0.5f;
		
		if (!mScene.mStandard) xPercToPlot = 1f - xPercToPlot;
		
		tri.xperc = xPercToPlot;
		tri.yperc = yPercToPlot;
	}
	
	// Reads mColor2, which setParam sets for the color field.
	refreshColors(true);
}

/**
 * Angles strictly between 0 and 180 degrees give 1 - ang/180; the result is then scaled by maxAo
 * and mAoRealLightingScaler, and flip negates the angle first. Example: 90 degrees with scaler 1
 * gives 0.5*0.15 = 0.075. An edge with no entry gives 0.
 */
protected float getAo(HashMap<String, SideThing> sideMap, Vec pa, Vec pb, boolean flip) {
	float ao = 0f;
	SideThing st = getSideThing(sideMap, pa, pb);
	if (st != null) {
		float ang = st.ang;
		if (flip) ang = -ang;
		if (ang > 0f && ang < 180f) {
			ao = (1f-(ang/180f));
		}
		ao = (ao * maxAo);
		ao = ao * mAoRealLightingScaler;
	}
	return ao;
}

protected Vec sub(Vec va, Vec vb) {
	return new Vec(va.x - vb.x, va.y - vb.y, va.z - vb.z);
}

/**
 * Orders the ids so both directions of an edge reach one entry. The first call stores the edge
 * direction and the direction to that triangle's third point. The second call stores the other
 * third point and computes the signed angle between the two. A further call replaces vb and the
 * angle.
 */
protected void putSideThing(HashMap<String, SideThing> sideMap, Vec pa, Vec pb, Vec pc) {
	Vec v;
	if (pa.id > pb.id) {
		v = pb;
		pb = pa;
		pa = v;
	}
	
	SideThing st = getSideThing(sideMap, pa, pb);
	if (st == null) {
		st = new SideThing();
		st.vn = Vec.normalize(sub(pb, pa));
		st.va = Vec.normalize(sub(pc, pa));
		st.ang = 0f;
		String key = getSideKey(pa, pb);
		sideMap.put(key, st);
	} else {
		st.vb = Vec.normalize(sub(pc, pa));
		st.ang = getSideAngle(st.vn, st.va, st.vb);
	}
}

/**
 * The key is the lower id, a dash, then the higher id, e.g. ids 7 and 3 give 3-7.
 */
protected String getSideKey(Vec pa, Vec pb) {
	Vec v;
	if (pa.id > pb.id) {
		v = pb;
		pb = pa;
		pa = v;
	}
	return pa.id + "-" + pb.id;
}

/**
 * Removes the part of each third-point direction that runs along the edge, then uses atan2 of
 * cross length and dot product for an unsigned angle. The angle is negated when the cross product
 * points along the edge, giving degrees in -180..180.
 */
private float getSideAngle(Vec vn, Vec vai, Vec vbi) {
	Vec va = Vec.normalize(tripleCross(vai, vn));
	Vec vb = Vec.normalize(tripleCross(vbi, vn));
	float s = Vec.cross(va, vb).magnitude();
	float c = Vec.dot(va, vb);
	double angle = Math.atan2(s, c);
	if (vn.dot(Vec.cross(va, vb)) > 0f) {
		angle = -angle;
	}
	angle = 180.0 * angle / Math.PI;
	return (float) angle;
}

/**
 * For a unit n this equals v minus its component along n.
 */
private Vec tripleCross(Vec v, Vec n) 
{
	return n.cross(v.cross(n));
}

protected SideThing getSideThing(HashMap<String, SideThing> sideMap, Vec pa, Vec pb) {
	String key = getSideKey(pa, pb);
	return sideMap.get(key);
}




/**
 * Collects colour prefs 1 to 7 that are non-null and enabled, keeping their order.
 */
private void generateColors() {
	ArrayList<ColorScale> colors = new ArrayList<ColorScale>();
	MyPrefEnums.PrefEnum[] colorPrefs = new MyPrefEnums.PrefEnum[] {
		MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_1,
		MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_2,
		MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_3,
		MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_4,
		MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_5,
		MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_6,
		MyPrefEnums.PrefEnum.SHARED_PREFS_COLOR_7,

	};
	
	for (MyPrefEnums.PrefEnum pref : colorPrefs) {
		ColorScale colorScale = mParams.getColorScale(pref);
		if (colorScale != null && colorScale.enabled) colors.add(colorScale);
		
	}
	
	mColorSet = new ColorSet(colors);
}








/**
 * Finds the two neighbouring colours around perc and blends them. With 4 colours (span 1/3) and
 * perc 0.5, n0 is 1, n1 is 2 and the blend is 0.5. Perc 1 gives n0 3, n1 clamped to 3 and blend 0,
 * which is the last colour.
 */
private ColorScale getColorFromPerc(ColorSet colorSet, float perc) {
	int n0 = (int) ((colorSet.numColors-1)*perc);
	if (n0 < 0) n0 = 0;
	if (n0 >= colorSet.numColors) n0 = colorSet.numColors-1;
	int n1 = n0 + 1;

	if (n1 < 0) n1 = 0;
	if (n1 >= colorSet.numColors) n1 = colorSet.numColors-1;
	
	float lerpAmt0 = n0*colorSet.span;
	float lerpAmt = (perc - lerpAmt0)/colorSet.span;
	
	ColorScale colorScale0 = colorSet.colors.get(n0);
	ColorScale colorScale1 = colorSet.colors.get(n1);

	return ColorScale.lerp(colorScale0, colorScale1, lerpAmt);
}

class ColorSet {
	public ArrayList<ColorScale> colors = null;
	int numColors = 0;
	float span = 1f;
	
	public ColorSet(ArrayList<ColorScale> colors) {
		this.colors = colors;
		numColors = colors.size();
		span = 1f;
		// span is the perc distance between adjacent colours; a single colour keeps span 1 instead
		// of dividing by zero.
		if (numColors != 1) span = 1f / (numColors-1);
	}
}

/**
 * Rounds to two decimals, e.g. 0.456 gives 0.46.
 */
protected double round(float perc) {
	double rnd = Math.round(perc*100);
	return rnd*(1.0/100.0);
}


/**
 * Mutable 3D vector that also carries a grid id and 0..1 grid percents; the three-argument
 * constructor leaves id at 0.
 */
static class Vec {
  public float x;
  public float y;
  public float z;
  public float xperc;
  public float yperc;
  public int id;
  
  public Vec(float x, float y, float z, int id) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.id = id;
  }
  
  public Vec(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  
	public Vec() {
	}

	public static Vec cross(Vec u, Vec v)
  {
      return new Vec(u.y * v.z - v.y * u.z,
                     -u.x * v.z + v.x * u.z,
                     u.x * v.y - v.x * u.y);
  }

	/**
	 * A zero-length input returns the zero vector instead of dividing by zero.
	 */
	public static Vec normalize(Vec u) {
		float len = magnitude(u);
		if (len == 0) {
			return new Vec();
		} else return new Vec(u.x/len, u.y/len, u.z/len);
	}
	
	public static float magnitude(Vec u) {
		return (float) (Math.sqrt(Math.pow(u.x, 2) + Math.pow(u.y, 2) + Math.pow(u.z, 2)));
	}
	
	public static float dot(Vec u, Vec v) {
		return (u.x*v.x) + (u.y*v.y) + (u.z*v.z);
	}
	
	@Override
	public String toString() {
		return "<" + this.x + "," + this.y + "," + this.z + ">";
	}
	
	public float magnitude() {
		return Vec.magnitude(this);
	}
	
	public Vec cross(Vec v) {
		return Vec.cross(this, v);
	}
	
	public float dot(Vec v) {
		return Vec.dot(this, v);
	}
}

/**
 * Per-edge record: vn is the edge direction, va and vb point to each adjacent triangle's third
 * point, and ang is their signed angle in degrees.
 */
class SideThing {
	public Vec vn, va, vb;
	public float ang;
	
}


/**
 * Samples one colour per triangle at its centroid percent plus a small random jitter, clamped to
 * 0..1. Scaling by width-1 and height-1 keeps the pixel index inside the bitmap. A null bitmap
 * changes nothing.
 */
@Override
public void onBitmapLoad(int id, Bitmap bitmap) {

	if (bitmap != null) {
		int w = bitmap.getWidth()-1;
		int h = bitmap.getHeight()-1;
		// Shares the mTris lock with refreshColors, so these writes do not interleave with it.
		synchronized (mTris) {
			int xp; 
			int yp;
			ColorScale colorScale;
			for (Triangle tri : mTris) {
				xp = (int) (w * Util.clamp(tri.xperc + Util.getRand(0.01f), 0f, 1f)); 	
				yp = (int) (h * Util.clamp(tri.yperc + Util.getRand(0.01f), 0f, 1f));		
				
				colorScale = new ColorScale(bitmap.getPixel(xp, yp));
				if (!immediate) {				
					tri.nextColor = colorScale;
				 } else {
					tri.currentColor = colorScale; 
				 }
			}
		}
		
		if (!immediate) {
			refreshColors(true);
		}
	}
}



/**
 * Sets the top byte to full, which in an Android ARGB int means fully opaque.
 */
protected ColorScale randomColor() {
	return new ColorScale(0xFF000000 | rand.nextInt());
}

public void refreshColors() {
	refreshColors(false);
}

/**
 * Writes mColor2's RGB and fade times alpha into mColData, e.g. fade 0.5 and alpha 0.8 give 0.4.
 * It then flags the batch, if present, to reload colour data.
 */
public void refreshColors(boolean force) {
	synchronized(mTris) {
		
		float alpha = mFadeAmount * mAlpha;
		
		float[] colData = this.mColData;

		float r = mColor2.r;
		float g = mColor2.g;
		float b = mColor2.b;

		int colIndex = 0;
		colData[colIndex++] = r;
		colData[colIndex++] = g;
		colData[colIndex++] = b;
		colData[colIndex++] = alpha;
		
		if (mBatch != null) {
			mBatch.setColorDataChanged();		
		}
	}
}

@Override
public void onSceneSizeChanged() {
	super.onSceneSizeChanged();
}

@Override
public float[] getFullModelColorData() {
	return mColData;
}

@Override
public void preDraw() {
}

/**
 * Landscape damps the tilt response to 75 percent.
 */
public void onOrientationChanged(boolean portrait) {
	if (portrait) {
		mMaxRoll = 1.0f;
	} else {
		mMaxRoll = 0.75f;
	}
}

/**
 * Example: roll 0.5 becomes 1.0 in portrait and 0.75 in landscape; the offset is recomputed on the
 * next onFrameStart.
 */
public void onGravityChanged(float roll, float pitch) {
	
	mRoll = mMaxRoll * roll * 2f;
	mPitch = mMaxRoll * pitch * 2f;

	needCalc = true;
}

/**
 * Per-shape arrays that onUpdate refills in place and the shader reads through the getters below.
 */
private float[] mBaryData = new float[4];
private float[] mBary2Data = new float[4];

private float mFadeAmount = 1;

@Override
public float[] getBaryData() {
	return mBaryData;
}

@Override
public float[] getBary2Data() {
	return mBary2Data;
}

/**
 * grabTexture runs first so that mTexture is set before its handle is read.
 */
@Override
public int getTextureHandle() {
	grabTexture();
	return mTexture.textureHandle;
}

@Override
public float[] getTextureData() {
	grabTexture();
	return mTexture.texCoords;
}


@Override
public float[] getTexCoordsAtlasData() {
	return null;
}



/**
 * In edit mode the secondary shift is fixed at 0.5, the midpoint of the offset ranges.
 */
public void setShift(float parallaxShiftAmount, float shift2) {
	mParallaxShiftAmount = parallaxShiftAmount;
	mShift2 = mEditMode ? 0.5f : shift2;
	needCalc = true;
}

@Override
public void getXY(float x, float y, float[] glXY) {
}

/**
 * Sets the angle, and sets x and y to the interpolated base position plus a depth-dependent tilt
 * and parallax offset, then flags every triangle's batch to reload positions. Through getRange,
 * shapes with a shifted depth above 0.5 move with the roll and shallower ones move against it.
 * Example: depth 0.75, mRoll 0.5 and tilt 1 give rollAmount 4 and an x offset of 2.
 */
private void calculateOffsets() {
		
		if (!mEditMode) {
			xOffLerp = Util.lerp(mOffsetInfo.xOff, mOffsetInfo.xOff2, mShift2);
			yOffLerp = Util.lerp(mOffsetInfo.yOff, mOffsetInfo.yOff2, mShift2);
			rotateOffLerp =  Util.lerp(mOffsetInfo.rotateOff, mOffsetInfo.rotateOff2, mShift2);
		} else {
			xOffLerp = shapex;
			yOffLerp = shapey;
			rotateOffLerp =  shapeAngle;
		}

		
		setAngle(rotateOffLerp);
		
		
		float rollPerc = 8f;
		// mTiltAmount is 0 in edit mode and stays 0 until setSelected sets it, so the tilt terms
		// vanish there.
		float rollAmount = mRoll * rollPerc  * mTiltAmount;
		
		mXOffsetCalculated = getRange(mDepthShifted, rollAmount);
		float parallaxXOff = -5f * mParallaxShiftAmount * mTiltAmount;
		mXOffsetCalculated += getRange(mDepthShifted, parallaxXOff);
		// This part moves every shape alike, e.g. a shift of 0.1 adds -1.
		mXOffsetCalculated += (-10f * mParallaxShiftAmount);
		
		
		
		mYOffsetCalculated = getRange(mDepthShifted, 5f * mPitch * mTiltAmount);
	
		x = mXOffsetCalculated + xOffLerp; 
		y =  mYOffsetCalculated + yOffLerp;
		
		for (int triIndex=0; triIndex<mTris.size(); triIndex++) {
			Triangle tri = mTris.get(triIndex);
			if (tri.mBatch != null) {		
				tri.mBatch.setPositionDataChanged();
			}
		}
}

private float mPosZ;

/**
 * Both flags force an offset refresh on the next frame and a shader-data refresh on the next
 * update.
 */
public void setSelected(boolean editMode, boolean selected) {
	mSelected = selected;
	mTiltAmount = editMode ? 0f : mParams.mTiltAmount;
	mEditMode = editMode;
	needCalc = true;
	needBaryUpdate = true;
}

@Override
public void onUpdate(float epsSec) {
		super.onUpdate(epsSec);
		
		// The tap advances 0.03 per call, not per second; sitting exactly at TAP_MID freezes it
		// until setPressed moves it on.
		if (mTapCurrent != NO_TAP && mTapCurrent != TAP_MID) {
			float tapNew = mTapCurrent + TAP_INC;
			// While the shape is pressed, a tap crossing 0.33 snaps to TAP_MID so the equality
			// check above holds; after an early release, mContinueTapAtMid lets it pass through.
			if (!mContinueTapAtMid && mTapCurrent < TAP_MID && tapNew > TAP_MID) {
				tapNew=TAP_MID;
			}
			mTapCurrent = tapNew;
			
			if (mTapCurrent >= TAP_MAX) {
				mTapCurrent = NO_TAP;
				mTapVal = TAP_MIN;
			} else if (mTapCurrent == TAP_MID) {
				mTapVal = TAP_MAX_VAL;
			} else {			
				mTapVal = calcTapVal(mTapCurrent);
			}
			
			needBaryUpdate = true;
		}
		 
		mSelectedColorOffset = 0;
		if (mSelected) {
			// The colour offset oscillates with amplitude 0.2 at 0.4 radians per unit of
			// accumulated epsSec.
			sinTime += epsSec;
			mSelectedColorOffset = 0.2f * (float)Math.sin(0.4*sinTime);
			needBaryUpdate = true;
		}
		

	if (needBaryUpdate) {
		
		needBaryUpdate = false;
		
		refreshScales();
		
		float[] baryData = mBaryData;
		
		int baryDataIndex=0;
		// Layout: shape type, selection colour offset, shadow value, constant 1.
		baryData[baryDataIndex++] = mShapeType;
		
		baryData[baryDataIndex++] = mSelectedColorOffset;
		// Tapping raises the shadow value: strength 0.5 gives 0.5 at rest and about 0.62 at tap
		// value 0.97.
		if (mShadowStrength != 0f) {
			baryData[baryDataIndex++] = 1f - (1f - 0.25f * mTapVal) * (1f-mShadowStrength);
		} else {
			baryData[baryDataIndex++] = 0f;
		}
	
		baryData[baryDataIndex++] = 1f;
		
		float[] bary2Data = mBary2Data;
		
		baryDataIndex=0;
		// Layout: object fraction and inverted scale for x, then for y, both from refreshScales.
		bary2Data[baryDataIndex++] = mObjectLenX;
		bary2Data[baryDataIndex++] = mObjectLenY;
		bary2Data[baryDataIndex++] = mScaleInvertedX;
		bary2Data[baryDataIndex++] = mScaleInvertedY;

		
		int texIndex = 0;
		

		for (Triangle tri : mTris) {
			texIndex=0;

			for (int pointIndex=0; pointIndex<tri.points.length; pointIndex++) {
				Vec p = tri.points[pointIndex];

				// Centres on the shape, then scales and offsets each axis, so the texture size
				// follows the user scale.
				tri.mTexCoords2[texIndex++] = ((p.xperc-0.5f)*mTexCoordScaleX) + mTexCoordOffsetX;
				tri.mTexCoords2[texIndex++] = ((p.yperc-0.5f)*mTexCoordScaleY) + mTexCoordOffsetY;
			}
		}
		
		if (mBatch != null) {
			mBatch.setBaryChanged();		
		}
	}
}

public void setParam(int field, float perc) {
	Sharam.Field f = Sharam.Field.fromInt(field);
	setParam(f, perc);
}

public void refreshParam(Sharam.Field f) {
	setParam(f, mSharam.getFloat(f));
}

/**
 * Scale and shadow-length fields resize at once, and position and angle recompute offsets
 * immediately. Type, shadow strength and alpha wait for the next onUpdate through needBaryUpdate.
 * Fields with no branch here are ignored.
 */
public void setParam(Sharam.Field f, float perc) {
		if (f == Sharam.Field.sx) {
			userScaleX = getScale(perc);
			refreshScales();
		} else if (f == Sharam.Field.sy) {
			userScaleY = getScale(perc);
			refreshScales();
		} else if (f == Sharam.Field.scale) {
			userScaleX = getScale(perc);
			userScaleY = getScale(perc);
			refreshScales();
		} else if (f == Sharam.Field.x) {
			shapex = getPosition(perc);
			calculateOffsets();
		} else if (f == Sharam.Field.y) {
			shapey = getPosition(perc);
			calculateOffsets();
		} else if (f == Sharam.Field.ang) {
			setThisAngle(perc);
			calculateOffsets();
		} else if (f == Sharam.Field.type) {
			mShapeType = perc;
			needBaryUpdate = true;
		} else if (f == Sharam.Field.shadowlength) {
			// Outside high quality the shadow length is fixed at 5, whatever the field holds.
			userShadowLength = !mParams.mHighQuality ? 5f : perc;
			refreshScales();
		} else if (f == Sharam.Field.shadowstrength) {
			mShadowStrength = perc;
			needBaryUpdate = true;
		} else if (f == Sharam.Field.color) {
			mColor2 = getColorFromPerc(mColorSet, perc);
			refreshColors();
		} else if (f == Sharam.Field.alpha) {
			mAlpha = perc;
			needBaryUpdate = true;
			refreshColors();
		}
}

/**
 * The drawn size is the tap-shrunk user scale plus a shadow margin. Example with no tap, user
 * scale 10 and shadow length 1: the shadow is 1*60/15 = 4, the size 14, the object fraction 10/14
 * ≈ 0.714 and the inverted scale 60/14 ≈ 4.29.
 */
protected void refreshScales() {
	float shadowLen = userShadowLength*(maxScale/15.0f);
	shadowLen = shadowLen * (1f-mTapVal);
	// The margin never exceeds either user scale; at low quality, length 5 gives 20, which is
	// capped at 10 for scale 10, so the object fills half the size.
	if (shadowLen > userScaleX) {
		shadowLen = userScaleX;
	}
	if (shadowLen > userScaleY) {
		shadowLen = userScaleY;
	}
	// A tap shrinks the object by mTapStrength times the tap value, e.g. 0.5*0.97 at low quality.
	float nusx = (userScaleX - (mTapStrength * mTapVal));
	float nusy = (userScaleY - (mTapStrength * mTapVal));
	shapesx = nusx + shadowLen;
	shapesy = nusy + shadowLen;
	
	sx = shapesx;
	sy = shapesy;
	
	mObjectLenX = nusx / shapesx;
	mObjectLenY = nusy / shapesy;
	
	mScaleInvertedX = maxScale / shapesx;
	mScaleInvertedY = maxScale / shapesy;
	
	float texScaleBasis = 0.0625f;
	// Dividing by the object fraction spreads the texture over the shadowed size as well; with
	// texture scale 4, user scale 10 and fraction 0.714 this gives about 3.5.
	mTexCoordScaleX = texScaleBasis * mTexScaleX * userScaleX / mObjectLenX;
	mTexCoordScaleY = texScaleBasis * mTexScaleY * userScaleY / mObjectLenY;
	
	if (mBatch != null) {
		mBatch.setBaryChanged();		
	}
}

@Override
public void doUpdate(float epsSec) {
	onUpdate(epsSec);
}

/**
 * Batch key for one shape and pass. Defines are pushed in a fixed order: quality, shape type, then
 * textures if used. The high-quality define is chosen only for the non-opaque pass in high-quality
 * mode.
 */
public class ShapeBatchId extends BatchId {

	public float depth;
	public int shapeId;

	public ShapeBatchId(FractureShader.ShaderDef shapeType, boolean isOpaque, boolean useTextures) {

		
		FractureShader.ShaderDef def = (mScene.mParams.mHighQuality && !isOpaque) ? FractureShader.ShaderDef.quality_high : FractureShader.ShaderDef.quality_low;
		
		shaderId = new ShaderId();
		shaderId.pushDef(def);
		
		
		shaderId.pushDef(shapeType);
		

		if (useTextures) {
			shaderId.pushDef(FractureShader.ShaderDef.use_textures);
		}
	}
	
	/**
	 * Equal only when the base comparison matches and the other key is a ShapeBatchId with the
	 * same shapeId; any other BatchId fails the cast, which is logged and yields false.
	 */
	@Override
	public boolean equals(BatchId o) {
		boolean superResult = super.equals(o);
		boolean matches = false;
		try {
			ShapeBatchId sbi2 = (ShapeBatchId)o;
			matches = superResult && (sbi2.shapeId == this.shapeId);
			
		} catch (Exception e) {
			Logger.e("Shape", "ShapeBatchId equals exception", e);
		}
		
		
		return matches;
	}
	
}


	public int getId() {
		return mId;
	}

	/**
	 * Equals 6.5·x·(1-x)², which is 0 at x 0 and x 1 and peaks at x 1/3, at about 0.963. For
	 * example x 0.03 gives about 0.18 and x 0.66 about 0.50.
	 */
	private float calcTapVal(float x) {
		float b = 1f - x;
		float a = -6.5f;
		return a*(b*b*(b-1f));
	}

	/**
	 * Only inner triangles are opaque, and only outside edit mode with alpha exactly 1. For
	 * circles these are indices 6-11, the fan around point 5; for squares they are 4-5, the quad
	 * on points 4, 7, 12 and 15.
	 */
	private boolean getOpaque(int triIndex) {
		return !mEditMode &&
				mAlpha == 1f &&
				((mIsCircle && triIndex >= 6 && triIndex <= 11) ||
				(!mIsCircle && triIndex >= 4&& triIndex <= 5));
	}
	
	protected int[] getTriDefs() {
		return getTriDefs(mEditMode, mIsCircle);
	}

	/**
	 * Triples of grid point ids: 10 triangles for squares, 18 for circles, and 2 covering the
	 * whole square in edit mode.
	 */
	public static int[] tridefsSquare = new int[]{0,16,4,12,4,16,0,4,3,7,3,4,4,12,7,15,7,12,12,16,15,19,15,16,3,7,15,19,3,15};
	public static int[] tridefsCirc = new int[]{0,16,8,10,8,16,0,5,3,6,3,5,0,8,5,6,9,3,5,8,10,5,10,13,5,13,14,5,14,11,5,11,9,5,9,6,10,16,13,19,11,14,13,16,14,19,14,16,3,9,11,19,3,11};
	public static int[] tridefsEdit = new int[]{0,16,3,19,3,16};
	public static int[] getTriDefs(boolean editMode, boolean isCircle) {
		return editMode ? tridefsEdit : (isCircle ? tridefsCirc : tridefsSquare);
	}

	@Override
	public void setFade(float fade) {
		mFadeAmount = fade;
		refreshColors();
	}
	
	@Override
	public void onFrameStart() {
		super.onFrameStart();
		
		// Recomputes offsets at most once per frame, however many gravity or shift updates
		// arrived.
		if (needCalc) {
			needCalc = false;
			calculateOffsets();
		}
	}

	public ArrayList<Triangle> getTris() {
		return mTris;
	}

	@Override
	public BatchId getBatchId() {
		return null;
	}
	
	public BatchId getShapeBatchId(int pass) {
		
		FractureShader.ShaderDef shapeType = mIsCircle ? FractureShader.ShaderDef.shape_circle : FractureShader.ShaderDef.shape_square;

		// Uses textures only when they are shown and the sprite is not Sprite.normal.
		boolean useTextures = mParams.mShowTextures && (getSprite() != SpriteSheet.Sprite.normal);
		
		ShapeBatchId sbi = new ShapeBatchId(shapeType, pass == 0, useTextures);		
		sbi.shaderType = mShaderType;
		
		sbi.depth = this.mDepthShifted;
		sbi.shapeId = this.shapeId;
		sbi.textureResId = this.getTextureResId();
		sbi.pass = this.getPass();

		return sbi;
	}
	

	/**
	 * A press starts a tap from 0 if none is running and makes it stop at the midpoint. A release
	 * while held there jumps to 0.36, just past the midpoint, so onUpdate resumes. A release
	 * before the midpoint lets the tap run straight through.
	 */
	public void setPressed(boolean pressed) {
        if (pressed) {
        	mContinueTapAtMid = false;
        	if (mTapCurrent == NO_TAP) {
        		mTapCurrent = TAP_MIN;
        	}
        } else if (mTapCurrent == TAP_MID) {
        	mTapCurrent = 0.36f;
        } else if (mTapCurrent < TAP_MID) {
        	mContinueTapAtMid = true;
        }
		
	}

@Override
public float[] getTextureData2() {
	grabTexture();
	return mTexture.texCoords;
}

/**
 * After construction each pair holds the absolute start and end that mShift2 interpolates between.
 */
public static class OffsetInfo {
	public float rotateOff;
	public float rotateOff2;
	public float xOff;
	public float xOff2;
	public float yOff;
	public float yOff2;
}
}
