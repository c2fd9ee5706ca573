/*
 * Base type for the sprites of a layered, horizontally scrolling scene. A subclass supplies vertex
 * positions, atlas texture coordinates and a batch id. initialize turns the positions into a
 * direct float buffer, counts the vertices and converts getMyColor into the RGBA floats of mColor.
 * Each frame doUpdate runs onUpdate and then places the model. Its x is shifted by the scene's
 * scroll offset and scaled by its layer's parallax into mCurX, and it is hidden when that span is
 * wholly off screen. Color, visibility and getXY read what that update leaves behind.
 */
package com.allarix.wp.lib.gl;

import android.graphics.Color;
import android.opengl.GLES20;

import com.allarix.wp.shader.BatchId;
import com.allarix.wp.shader.ShaderManagerBase;
import com.allarix.wp.shader.SpriteBatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

public abstract class Model {
    private static final String TAG = "Model";

    static final int BYTES_PER_FLOAT = 4;
    static final int NORMAL_DATA_SIZE = 3;
    static final int TEXTURE_COORDINATE_DATA_SIZE = 2;
    public static final int INVALID_TEXTURE_ID = -1;
    /**
     * Static counter: each constructor copies the current value into id and then advances it, so
     * ids follow construction order.
     */
    public static int GLOBAL_ID = 0;
    /**
     * getNewX turns each layer's parallax value into a scale factor of 1 + parallax × 0.1, so
     * Hills (10) scales positions by 2 and Back (0) by 1.
     */
    public enum Layer {
        Back(0.0f),
        Stars(1.0f),
        Moon(2.0f),
        Clouds(3.0f),
        Mountain1(4.0f),
        Mountain2(5.0f),
        Water(7.0f),
        Hills(10.0f),
        Debug(0.0f),;

        public float parallax = 0.0f;

        Layer(float parallax){
            this.parallax = parallax;
        }

        /**
         * Depth comes from declaration order, not from parallax: Water, the seventh constant, gets
         * 0.6 and Debug gets 0.8.
         */
        public float getDepth(){
            return this.ordinal() * 0.1f;
        }
    }

    final float percSize = .1f;
    final float percSizeAlt = 0.9f;
    final float percDegs = 10f;

    /**
     * Size
     */
    public float scale = 1.0f;
    public float sx = 1.0f;
    public float sy = 1.0f;
    public float sz = 1.0f;
    public float x;
    public float y;
    public float z;

    boolean mUseBuffers = false;
    boolean mNeedBuffers = true;

    public int mCubePositionsBufferHandle = INVALID_BUFFER_HANDLE;
    public int mCrinkleTextureCoordsBufferHandle = INVALID_BUFFER_HANDLE;
    public int mAtlasTextureCoordsBufferHandle = INVALID_BUFFER_HANDLE;

    public static final int INVALID_BUFFER_HANDLE = -1;
    public int id = 0;
    float[] badColor = new float[]{0, 1, 1, 0.5f};
    private int mVertexCount;

    public int shapeId;
    public ShaderManagerBase.ShaderType mShaderType = null;
    public SpriteBatch mBatch;

    float[] mCurColor;
    protected float[] scratch = new float[4];

    private boolean mIsShown = true;

    /**
     * When fading, the fade value is put here. If it's not 1.0 it replaces the alpha
     * of the current color.
     */
    protected float mAlphaOverride = 1f;
    protected Random rand;
    private boolean show = true;
    private int textureResId;

    /**
     * Per-type orientation data, selected with setType.
     */
    float[][] typeDatas = new float[][]{
            { 1, 0, 0, 0 },
            { 0, 1, 0, 0 },
            { 0,-1, 1, 0 },
            {-1, 0, 1, 0 },
            { 1, 0, 0, 0 },
            { 0, 1, 0, 0 },
            { 0,-1, 0, 1 },
            {-1, 0, 0, 1 },
    };

    public float[] typeData = typeDatas[0];

    private float mAngle = 0;
    public float[]  mColor = new float[]{ 1, 1, 1, 1 };
    public Layer    layer = Layer.Back;
    public float    mCurX;
    public int      mBlendModeSrc;
    public boolean  mScrolls = false;
    protected Object mParamsObj;
    public SceneBase mSceneObj;

    protected FloatBuffer mPositions;
    /**
     * The scene's mParamsObj and rand must already be set, because both are copied here; every
     * model of a scene therefore shares one Random.
     */
    public Model(SceneBase scene){
        mSceneObj = scene;
        mParamsObj = mSceneObj.mParamsObj;
        rand = mSceneObj.rand;
        setType(0);
        id = GLOBAL_ID++;
    }

    protected void setTextureResId(int textureResId){
        this.textureResId = textureResId;
    }

    public int getTextureResId(){
        return this.textureResId;
    }

    public abstract float[] getPositionData();

    protected float[] getColorData(){
        return null;
    }

    public abstract float[] getTexCoordsAtlasData();

    protected void initialize(){
        float[] cubePositionData = getPositionData();
        // Positions hold three floats per vertex, so 18 floats give 6 vertices.
        mVertexCount = cubePositionData.length / 3;

        // Splits the packed ARGB int into 0–1 floats; the default white gives 1, 1, 1, 1.
        int myColor = getMyColor();
        mColor[0] = Color.red(myColor) / 255f;
        mColor[1] = Color.green(myColor) / 255f;
        mColor[2] = Color.blue(myColor) / 255f;
        mColor[3] = Color.alpha(myColor) / 255f;

        mPositions = allocateBuffer(cubePositionData);

        onPostInitialize();
    }

    protected void onPostInitialize(){

    }

    protected void genTexCoordsAtlasData(){

    }

    /**
     * Copies the array into a direct buffer in native byte order, four bytes per float, which is
     * the layout GL vertex attribute calls read. put advances the position, so it is reset to 0 so
     * that reads start at the first float.
     */
    protected FloatBuffer allocateBuffer(float[] cubePositionData){
        if (cubePositionData == null) throw new RuntimeException("Couldn't allocate buffer for null data.");
        // Initialize the position buffer.
        FloatBuffer positions = ByteBuffer.allocateDirect(cubePositionData.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        positions.put(cubePositionData).position(0);

        return positions;
    }

    public abstract BatchId getBatchId();

    public void setDim(float sx, float sy, float x, float y){
        this.sx = sx;
        this.sy = sy;
        this.x = x;
        this.y = y;
    }

    /**
     * Can be overriden to get a different shade of color
     */
    public int getMyColor() {
        return Color.WHITE;
    }

    /**
     * The subclass moves x first, so parallaxTransform places and culls the updated position in
     * the same frame.
     */
    public void doUpdate(float dt){
        onUpdate(dt);
        parallaxTransform();
    }

    public void onUpdate(float dt){

    }

    protected void onLeftSideReset(float outOffScreen){
        // Moves the model two scene widths to the right, so a model that has scrolled past the
        // left edge comes back in from the right.
        x += mSceneObj.mSize * 2;
    }

    public void onSceneSizeChanged(){

    }

    protected void refreshMaxWidth(){
        sx = 1f * Model.getMaxWidth(mSceneObj.mHalfWidth, mSceneObj.mSize, layer, mSceneObj.maxOffset);
    }

    public void setFade(float fade){

    }

    public void preDraw(){

    }

    public void release(){
        // Buffers are deleted only when this model uses them. All three handles go out in one
        // call, which needs the GL context current on this thread.
        if(mUseBuffers){
            final int[] buffersToDelete = new int []{
                    mCubePositionsBufferHandle,
                    mCrinkleTextureCoordsBufferHandle,
                    mAtlasTextureCoordsBufferHandle,
            };
            GLES20.glDeleteBuffers(buffersToDelete.length, buffersToDelete, 0);
        }
    }

    public void onFrameStart(){

    }

    /**
     * xoff runs from 0 to 1 and xOffMult from 1 to -1. The shift is therefore +maxOffset×sceneSize
     * at one end, zero at 0.5 and negative at the other, and the shifted x is then scaled by the
     * layer's factor.
     */
    public static float getNewX(float curX, float sceneSize, Layer layer, float xoff, float maxOffset){
        // Moves opposite to the scroll direction
        float xOffMult = -(2f * xoff - 1f);
        float valX = maxOffset * sceneSize * xOffMult;
        float parallaxDiff = 1f;
        // Example: curX 1, sceneSize 2, xoff 0, maxOffset 0.5 on Hills gives valX = 0.5×2×1 = 1
        // and parallax = 1, so the result is (1 + 1)×2 = 4.
        float parallax = layer.parallax * parallaxDiff *  0.1f;
        return (curX + valX) * (1f + parallax);
    }

    /**
     * @param sceneHalfWidth Half of the width of the screen
     * @param sceneSize How wide the screen is
     * @param layer Which layer is getting moved
     * @param maxOffset Max offset currently
     * @return Width covering the layer's shifted right edge on both sides
     */
    public static float getMaxWidth(float sceneHalfWidth, float sceneSize, Layer layer, float maxOffset){
        // Right screen edge at an end offset, so both the scroll shift and the layer's parallax
        // factor widen it.
        float rightX = Model.getNewX(0.5f * sceneSize, sceneSize, layer, 0f, maxOffset);
        // Example: sceneSize 2, maxOffset 0.5 on Back gives rightX = (1 + 1)×1 = 2, which is
        // doubled to a width of 4 to cover both sides of centre.
        return Math.abs(rightX) * 2f;
    }

    private void parallaxTransform(){
        mCurX = getNewX(x, mSceneObj.mSize, layer, mSceneObj.mCurXOffset, mSceneObj.maxOffset);

        float myHalfWidth = Math.abs(sx) * 0.5f;
        // Culls against half the scene size on each side, and abs(sx) keeps the test valid for a
        // negative sx. Example: size 2, sx 1, mCurX 1.6 puts the left edge at 1.1, which is above
        // 1, so the model is hidden.
        if(mCurX + myHalfWidth < -(mSceneObj.mSize * 0.5f) || mCurX - myHalfWidth > (mSceneObj.mSize * 0.5f)){
            //outside screen
            show = false;
        } else {
            show = true;
            // mCurColor is assigned only here, on a visible frame. It is null before the first
            // visible update and keeps its last value while the model is hidden.
            this.mCurColor = mColor;
        }
    }

    public FloatBuffer getPositionBuffer(){
        return mPositions;
    }

    public FloatBuffer getTexCoordsAtlas(){
        return null;
    }

    /**
     * With an alpha override, the RGB of mCurColor and the override alpha go into the scratch
     * array, which the next call overwrites, so a caller must copy it to keep it. Otherwise
     * mCurColor itself is returned, and both paths need it set by a visible update.
     */
    public float[] getCurrentColor(){
        float[] color;
        if(mAlphaOverride != 1f){
            for (int i = 0; i < 3; i++) {
                scratch[i] = mCurColor[i];
            }

            scratch[3] = mAlphaOverride;
            color = scratch;
        } else {
            color = mCurColor;
        }

        return color;
    }

    public int getVertexCount(){
        return mVertexCount;
    }

    public int getBlendModeSrc(){
        return mBlendModeSrc;
    }

    public void setManualShow(boolean shown){
        mIsShown = shown;
    }

    public boolean isShown(){
        return show && mIsShown;
    }

    public float getDepth(){
        return 0f;
    }

    public boolean getManualShown(){
        return mIsShown;
    }

    public float getAngle(){
        return mAngle;
    }

    public void setAngle(float ang){
        mAngle = ang;
    }

    public void setAlpha(float alpha){
        this.mAlphaOverride = alpha;
    }

    public boolean forceColorUpdate(){
        return false;
    }

    public boolean needsUniqueBatch(){
        return false;
    }

    protected void getBlendModeFromTexture() {
        mBlendModeSrc = GLES20.GL_ONE;
    }

    public int getTextureHandle(){
        return INVALID_TEXTURE_ID;
    }

    public boolean onHitDetected(){
        return false;
    }

    /**
     * Scales a local point by sx and sy, rotates it by mAngle degrees, then offsets it by mCurX
     * and the unshifted y. Example at 90°: point (0.5, 0) with sx 2 lands at about (mCurX, y + 1).
     */
    public void getXY(float xf, float yf, float[] resultData){
        if(mAngle != 0f){
            float cosVal = (float)Math.cos((mAngle * Math.PI) / 180f);
            float sinVal = (float)Math.sin((mAngle * Math.PI) / 180f);
            resultData[0] = (xf * sx * cosVal) - (yf * sy * sinVal) + mCurX;
            resultData[1] = (xf * sx * sinVal) + (yf * sy * cosVal) + y;
        } else {
            resultData[0] = (xf * sx) + mCurX;
            resultData[1] = (yf * sy) + y;
        }
        resultData[2] = 0f;
    }

    public void setType(int type){
        // type must be 0 to 7, one row of typeDatas; any other value throws
        // ArrayIndexOutOfBoundsException.
        typeData = typeDatas[type];
    }

    public int getPass(){
        return textureResId;
    }

    protected void setBatchTextureHandle(int textureHandle){
        if (mBatch != null)
            mBatch.setTextureHandle(textureHandle);
    }

    public void setBatch(SpriteBatch batch){
        this.mBatch = batch;
    }
}
