/*
 * Abstract base for an OpenGL ES 2.0 scene: it owns the scene's models, groups them into sprite
 * batches by BatchId, sorts those batches by pass and depth, and draws them in list order each
 * frame. Surface callbacks set GL state and an orthographic projection fitted to the canvas ratio,
 * then call refresh, which rebuilds or resizes the scene under the models lock. onDrawFrame holds
 * the same lock while it eases the horizontal offset toward its target, advances physics and
 * overlay fades, clears the buffers and draws every batch. Taps and touch events are mapped to
 * world coordinates for hit tests on touch models, with double-tap randomizing and optional
 * simulated home-screen dragging. Subclasses supply the shader manager, the refresh interval and
 * the randomize runnable, and override the empty hooks.
 */
package com.allarix.wp.lib.gl;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import com.allarix.wp.color.ColorManager;
import com.allarix.wp.shader.BatchId;
import com.allarix.wp.shader.ShaderManagerBase;
import com.allarix.wp.shader.SpriteBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class SceneBase implements IScene {
    protected static final String TAG = "SceneBase";
    public static final boolean DEBUG_MODE = false;
    private long frameTimeSumNano;
    /**
     * Fade progress from 0 to 1. Overlay models are drawn with alpha 1 - mFadeAmount and are
     * hidden once that alpha reaches 0.
     */
    private float mFadeAmount;
    /**
     * Simulated scroll position in the range 0..1. Touch drags update it, and setXOffsetImpl
     * copies each new target into it.
     */
    private float screen_x;

    public int mCanvasWidth;
    public int mCanvasHeight;
    float mCameraZoom = 1f;
    protected ArrayList<Model> models = new ArrayList<Model>();
    protected ArrayList<Model> touchModels = new ArrayList<Model>();
    protected float mPpu;
    protected float mCanvasRatio;
    
    public float mWidth;
    public float mHeight;
    public float mHalfWidth;
    public float mHalfHeight;
    protected boolean mScreenshotMode = false;
    public Context context = null;
    public IParams mParamsObj = null;
    public Random rand = new Random();

    public float maxOffset = 0.1f;
    /**
     * Orders batches by pass ascending. Within a pass, the larger depth comes first, except in
     * pass 1, where the order is reversed. For example, two pass-0 batches at depths 0.1 and 0.4
     * sort as 0.4 then 0.1. Remaining ties fall back to hashCode.
     */
    private Comparator<SpriteBatch> mBatchComparator = new Comparator<SpriteBatch>() {
        @Override
        public int compare(SpriteBatch lhs, SpriteBatch rhs) {
            int pass = lhs.getBatchId().pass;
            int result = Integer.valueOf(pass).compareTo(rhs.getBatchId().pass);
            if (result == 0) {
                // closer to far
                result = -(Float.valueOf(lhs.getDepth()).compareTo(rhs.getDepth()));
            
                if (pass == 1) {
                    // reverse for backward pass
                    result = -result;
                }
            }
            if (result == 0) {
                result = Integer.valueOf(lhs.hashCode()).compareTo(rhs.hashCode());
            }
            return result;
        }
    };
    /**
     * Batches in draw order. Clear, add and sort lock on this list, while drawing happens under
     * the models lock.
     */
    ArrayList<SpriteBatch> mBatchList = new ArrayList<SpriteBatch>();
    private ColorManager mColorManager = new ColorManager();
    public TextureManagerBase mTextureManager;
    /**
     * Set by onNewScene and consumed at the start of the next onDrawFrame, so the texture manager
     * is cleared on the rendering thread.
     */
    private boolean needTextureClear;
    public ShaderManagerBase mShaderManager;
    /**
     * Wall-clock time in milliseconds of the next automatic randomize. While it is 0, the first
     * due check only schedules a time and does not randomize.
     */
    public long mNextRefreshTime = 0L;
    protected ArrayList<Model> mOverlay = new ArrayList<Model>();
    /**
     * Fade step direction: 1 while the overlay fades out, 0 when idle.
     */
    private float mFadeDir = 0f;
    /**
     * Batch the previous model joined. initAndAdd keeps using it while each new model's BatchId
     * still matches.
     */
    SpriteBatch mCurrentBatch = null;
    private boolean mReuseBatches = true;
    protected boolean shadersNeedRefresh = false;

    /**
     * Fraction of the remaining offset distance covered each frame. It is 0.05 by default and 0.1
     * during a simulated drag. mOriginalPanFactor keeps the value that setXOffset restores.
     */
    private float mPanFactor = 0.05f;
    private float mOriginalPanFactor;
    private SharedPreferences mPrefs;
    protected boolean mShouldFadeIn;
    private boolean mTwoPass;

    public SceneBase(Context context, IParams paramObj) {
        this.context = context;
        mParamsObj = paramObj;
        // The texture and shader managers below come from overridable methods called from the
        // constructor, so subclass overrides run before the subclass's own field initializers.
        mOriginalPanFactor = mPanFactor;
        Logger.setDebugMode(DEBUG_MODE);
        mTextureManager = getTextureManager(context);
        mShaderManager = getShaderManager(context);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
    }
    
    protected TextureManagerBase getTextureManager(Context context) {
        return new TextureManagerBase(context);
    }


    final float eyeX = 0.0f;
    final float eyeY = 0.0f;
    /**
     * The camera sits at z = 5 looking down the negative z axis, with +Y as up.
     */
    final float eyeZ = 5.f;

    // We are looking toward the distance
    final float lookX = 0.0f;
    final float lookY = 0.0f;
    final float lookZ = -5.0f;

    // Set our up vector. This is where our head would be pointing were we holding the camera.
    final float upX = 0.0f;
    final float upY = 1.0f;
    final float upZ = 0.0f;
    /**
     * Side length of the logical scene square in world units. mSizeH is the vertical size variant
     * set in setupScreenSizes.
     */
    public float mSize = 100;
    public float mSizeH = mSize;
    private int mNumSimScreens;

    /**
     * Hook run at the start of every refresh, inside the models lock.
     */
    protected void setupSceneParams() {};
    
    @Override
    public void refresh(boolean deepRefresh) {
        // While this is false, onDrawFrame skips all scene work, so a half-built model or batch
        // list is not drawn.
        initialized = false;
        mNumSimScreens = getSimulatedHomeScreens();
        mTwoPass = useTwoPassRendering();
        // Resets the move-event count, so simulated scrolling needs more than 10 new move events
        // before it drives the offset again.
        fakeScrollCount = 0;
        // Models and the batch list are rebuilt and sorted under the models lock. onDrawFrame holds
        // the same lock for the whole frame.
        synchronized(models) {
            setupSceneParams();
            
            // A deep refresh rebuilds everything through onNewScene and then starts the fade. A
            // shallow refresh only recomputes model sizes and the horizontal shift.
            if (deepRefresh) {
                onNewScene();
                postNewScene();
                shadersNeedRefresh  = true;
            }

            resetHeights();
            refreshTotalShift();
            
            onPostRefresh();
            // Sorting also takes the batch-list lock.
            sortBatches();
        }
        initialized = true;
    }

    private void postNewScene() {
        // With fade-in, overlays start fully shown (alpha 1 - 0 = 1) and fade out by 0.02 per
        // physics update, about 50 updates. Otherwise the fade is left finished and the overlays
        // are not touched.
        if (mShouldFadeIn) {
            for (Model m : mOverlay) {
                m.setManualShow(true);
            }
            mFadeAmount = 0f;
            mFadeDir = 1f;
        } else {
            mFadeAmount = 1f;
            mFadeDir = 0f;
        }
        
    }

    private void sortBatches() {
        if (allowBatchSort()) {
            synchronized (mBatchList) {
                if (Logger.DEBUG_MODE) {
                    Log.i(TAG, "QQQ *** pre sort");
                    for (SpriteBatch bb : mBatchList) {
                        Log.i(TAG, "QQQ  batch: " + bb.id);
                        Log.i(TAG, "QQQ   mCurrentBatch.size: "
                                + bb.modelList.size());
                        Log.i(TAG,
                                "QQQ   mCurrentBatch.pass: "
                                        + bb.getBatchId().pass);
                        Log.i(TAG, "QQQ   mCurrentBatch.getDepth: "
                                + bb.getDepth());
                        Log.i(TAG,
                                "QQQ   mCurrentBatch.textureResId: "
                                        + bb.getBatchId().textureResId);
                    }
                }
                // Runs only inside the batch-list lock, so a concurrent initAndAdd cannot add to
                // the list during the sort.
                Collections.sort(mBatchList, mBatchComparator);

                if (Logger.DEBUG_MODE) {
                    Log.i(TAG, "QQQ *** post sort");
                    for (SpriteBatch bb : mBatchList) {
                        Log.i(TAG, "QQQ  batch: " + bb.id);
                        Log.i(TAG, "QQQ   mCurrentBatch.size: "
                                + bb.modelList.size());
                        Log.i(TAG,
                                "QQQ   mCurrentBatch.pass: "
                                        + bb.getBatchId().pass);
                        Log.i(TAG, "QQQ   mCurrentBatch.getDepth: "
                                + bb.getDepth());
                        Log.i(TAG,
                                "QQQ   mCurrentBatch.textureResId: "
                                        + bb.getBatchId().textureResId);
                    }
                }
            }
        }
    }

    /**
     * Whether batches get sorted by pass and depth after a refresh
     */
    protected boolean allowBatchSort() {
        return true;
    }

    /**
     * Read once per refresh into mTwoPass. Changing its result takes effect only at the next
     * refresh.
     */
    protected boolean useTwoPassRendering() {
        return false;
    }

    /**
     * Called during refresh after models/heights set up
     */
    protected void onPostRefresh() {
        
    }

    protected void requestRefresh() {
        try {
            // Flips the stored boolean, so each call commits a value that differs from the
            // previous one. commit writes synchronously, and any exception is swallowed.
            boolean curTickle = mPrefs.getBoolean("TICKLE", false);
            mPrefs.edit().putBoolean("TICKLE", !curTickle).commit();
        } catch (Exception ex) {
            // ignore...
        }
    }
    
    protected SharedPreferences getPrefs() {
        return mPrefs;
    }

    protected void onNewScene() {
        // The texture clear is deferred to the rendering thread through this flag instead of being
        // done here.
        needTextureClear = true;
        models.clear();
        touchModels.clear();
        getColorManager().clear();
        // Dropping the current batch makes the first model of the new scene search for a batch or
        // create one.
        mCurrentBatch = null;
        synchronized (mBatchList) {
            mOverlay.clear();
            mBatchList.clear();
        }
        mNextRefreshTime = IRandomizeActivity.getNextRefreshTime(context);
        // The next refresh time and the fade-in choice are re-read on every deep rebuild.
        mShouldFadeIn = IRandomizeActivity.shouldFadeIn(context);
    }

    protected void resetHeights() {
        for (Model m : models) {
            m.onSceneSizeChanged();
        }
    }
    
    protected void initAndAdd(Model m) {
        initAndAdd(m, 0);
    }
    
    protected void setReuseBatches(boolean b) {
        mReuseBatches = b;
    }
    
    protected void initAndAdd(Model m, float extraZ) {
        // Depth comes from the layer's ordinal, not its parallax, plus extraZ. For example, Clouds
        // (ordinal 3) gives 0.3, and an extraZ of 0.05 makes it 0.35.
        m.z = m.layer.getDepth();
        m.z += extraZ;
        m.initialize();
        models.add(m);

        BatchId batchId = m.getBatchId();
        // A new batch is chosen when there is no current batch, when the BatchId differs, or when
        // the model asks for a unique batch. In that case the existing batches are searched if
        // reuse is enabled, and a new one is created only if none matches.
        if (mCurrentBatch == null || !mCurrentBatch.isBatchMatch(batchId) || m.needsUniqueBatch()) {
            mCurrentBatch = null;
            if (mReuseBatches && mBatchList.size() != 0) {
                // try to find a match
                for (SpriteBatch bb : mBatchList) {
                    if (bb.isBatchMatch(batchId)) {
                        mCurrentBatch = bb;
                        break;
                    }
                }
            }
            if (mCurrentBatch == null) {
                mCurrentBatch = mShaderManager.getBatch(this, batchId);
                // The id equals the list index at creation time, so the third batch created gets
                // id 2. Sorting later moves batches but keeps their ids.
                mCurrentBatch.id = mBatchList.size();
                Logger.w(TAG, "QQQ batch count: " + mCurrentBatch.id + " for " + m.getClass().getSimpleName());
                synchronized (mBatchList) {
                    mBatchList.add(mCurrentBatch);
                }
            }

            Logger.i(TAG, "QQQ   model type: " + m.getClass().getSimpleName());
            Logger.i(TAG, "QQQ   mCurrentBatch.pass: " + mCurrentBatch.getBatchId().pass);
            Logger.i(TAG, "QQQ   mCurrentBatch.textureResId: " + mCurrentBatch.getBatchId().textureResId);
        }
        mCurrentBatch.add(m);
        // Links the model and the batch in both directions: the batch holds the model, and the
        // model records its batch.
        m.setBatch(mCurrentBatch);

        Logger.w(TAG, "QQQ initAndAdd");
        Logger.i(TAG, "QQQ   model type: " + m.getClass().getSimpleName());
        Logger.i(TAG, "QQQ   mCurrentBatch id: " + mCurrentBatch.id);
        Logger.i(TAG, "QQQ   mCurrentBatch size: " + mCurrentBatch.modelList.size());
    }
    
    void refreshShaders() {
        if (shadersNeedRefresh) {
            shadersNeedRefresh = false;
        }
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
        // Face culling and depth testing are opt-in through subclass hooks. Blending is always
        // enabled.
        if (doFaceCull()) {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }
        if (doDepthTest()) {
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glEnable(GLES20.GL_BLEND);
        setBlendMode();

        // Set the view matrix. This matrix can be said to represent the camera position.
        // NOTE: In OpenGL 1, a ModelView matrix is used, which is a combination of a model and
        // view matrix. In OpenGL 2, we can keep track of these matrices separately if we choose.
        Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
        // The view matrix is also rebuilt in every frame from the same constants.
        shadersNeedRefresh = true;
    }

    protected boolean doFaceCull() {
        return false;
    }

    protected boolean doDepthTest() {
        return false;
    }

    @Override
    public void handleLegacyPrefs(SharedPreferences prefs) {
        
    }

    private void setBlendMode() {
        // Disabling and then re-enabling blending before glBlendFunc leaves blending on no matter
        // what state it was in before.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_BLEND);
        if (getPreMultipliedBlendMode()) {
            // With premultiplied colors, the source is already scaled by alpha, so it is added at
            // full weight (GL_ONE).
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }
    
    protected boolean getPreMultipliedBlendMode() {
        return true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        mCanvasWidth = width;
        mCanvasHeight = height;
        // Set the OpenGL viewport to the same size as the surface.
        GLES20.glViewport(0, 0, width, height);

        // Integer division is avoided by casting first. For example, 1080 / 1920 gives 0.5625.
        mCanvasRatio = (float) width / height;
        setupScreenSizes();
        onSurfaceChangedCustom();
        // The surface size feeds setupScreenSizes before the projection is built, and the scene is
        // refreshed afterward so models pick up the new sizes.
        refresh(false);
        
    }

    /**
     * When false, the projection swaps top and bottom, which flips the Y axis. setupScreenSizes
     * also uses this flag for very wide screens.
     */
    public boolean mStandard = true;
    /**
     * Horizontal shift for subclasses, computed as mXShiftEven plus getCenterScreenOffset() *
     * mCurrentXStep.
     */
    protected float mTotalShift = 0;
    protected void onSurfaceChangedCustom() {
        onSurfaceChangedOrtho();
    }

    protected void onSurfaceChangedOrtho() {
        mHalfWidth = mWidth * 0.5f;
        mHalfHeight = mHeight * 0.5f;

        final float left = -mHalfWidth;
        final float right = mHalfWidth;
        final float top = mHalfHeight;
        final float bottom = -mHalfHeight;

        // this projection matrix is applied to object coordinates
        // in the onDrawFrame() method
        final float far = 10.0f;
        // With the eye at z = 5, near 1 and far 10 keep world z from 4 down to -5 visible.
        final float near = 1f;

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        if (mStandard) {
            Matrix.orthoM(mProjectionMatrix, 0, mCameraZoom * left, mCameraZoom
                    * right, mCameraZoom * bottom, mCameraZoom * top, near, far);
        } else {
            Matrix.orthoM(mProjectionMatrix, 0, mCameraZoom * left, mCameraZoom
                    * right, mCameraZoom * top, mCameraZoom * bottom, near, far);
        }
        setupSingleTimeMatrix();
        // On the first surface change the scene is not yet initialized, so only onSurfaceChanged's
        // own refresh runs.
        if (initialized) {
            refresh(false);
        }
    }

    protected void setupSingleTimeMatrix() {
        
    }

    /**
     * Fits a 100-unit square to the canvas. A portrait screen of 1080x1920 (ratio 0.5625) gives
     * 56.25 wide by 100 high. A landscape screen of 1920x1080 gives 100 by 56.25.
     */
    protected void setupScreenSizes() {
        mSize = 100f;
        mSizeH = mSize;
        if (mCanvasRatio < 1f) {
            mWidth = mSize * mCanvasRatio;
            mHeight = mSize;
        } else {
            mWidth = mSize;
            mHeight = mSize / mCanvasRatio;
            // Only for non-standard rendering wider than 2:1. For example, a ratio of 2.5 gives
            // mSizeH = 2.5 * 100 / 2.5 = 100.
            if (mCanvasRatio > 2f && !mStandard) {
                mSizeH = 2.5f * mSize / mCanvasRatio;
            }
        }
        // One of mWidth and mHeight is always 100 here, so this always evaluates to 1.
        mPpu = Math.max(mWidth, mHeight) / mSize;
    }

    boolean initialized = false;

    final boolean fps = false;
    long frameStartTime = System.nanoTime();
    int frameCount = 0;
    int frameCountMax = 60;
    double timeDiffSumNano = 0;

    public long mLastTime = 0L;
    public float[] mModelMatrix = new float[16];
    public float[] mViewMatrix = new float[16];
    public float[] mProjectionMatrix = new float[16];

    public float[] mMVPMatrix = new float[16];
    public final float[] mLightPosInModelSpace = new float[]{0.0f, 0.0f, 5f, 1.0f};
    public final float[] mLightPosInWorldSpace = new float[4];
    public final float[] mLightPosInEyeSpace = new float[4];
    /**
     * Uptime of the previous physics update. Starting at 0 makes the first diff huge, but the 100
     * ms clamp limits it.
     */
    long lastTime = 0;
    int week = 0;
    public long mCurrentTime = System.currentTimeMillis();

    @Override
    public void onDrawFrame(GL10 gl) {
        frameStartTime = System.nanoTime();

        // Runs before the initialized check and outside the models lock, so a pending clear
        // happens even while a refresh is rebuilding.
        if (needTextureClear) {
            mTextureManager.clear();
            needTextureClear = false;
        }

        if (initialized) {
            synchronized (models) {
            refreshShaders();

            // Eases toward the target. With cur 0.5, target 1.0 and pan 0.05, the next frame gives
            // 0.525. The easing stops once the gap is 0.005 or less.
            if (scrollSwipe && Math.abs(mCurXOffset - mTargetXOffset) > 0.005) {
                mCurXOffset = mCurXOffset + mPanFactor
                        * (mTargetXOffset - mCurXOffset);
                onOffsetsChanged(mCurXOffset);
            }

            // In screenshot mode, models keep their state because no physics update runs.
            if (!mScreenshotMode) {
                updatePhysics();
            }
            glClear();
            Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
            onFrameStart();

            // The comparator places pass 0 first. Those batches draw with blending off, and all
            // later passes draw with blending on.
            if (mTwoPass) {
                for (int j = 0; j < mBatchList.size(); j++) {
                    SpriteBatch batch = mBatchList.get(j);
                    if (batch.getBatchId().pass == 0) {
                        // first pass draws without blending
                        GLES20.glDisable(GLES20.GL_BLEND);
                    } else {
                        GLES20.glEnable(GLES20.GL_BLEND);
                    }
                    batch.draw();
                }
            } else {
                for (int j = 0; j < mBatchList.size(); j++) {
                    SpriteBatch batch = mBatchList.get(j);
                        batch.draw();
                }
            }
            }
        }
    }

    protected void onFrameStart() {
        
    }

    public void glClear() {
        // The clear color is set only when the params object reports a change. Otherwise the
        // previous GL clear color stays.
        if (mParamsObj.needClearColorRefresh())  {
            GLES20.glClearColor(mParamsObj.mClearColor[0], 
                    mParamsObj.mClearColor[1], mParamsObj.mClearColor[2], mParamsObj.mClearColor[3]);            
        }
        int clearMask = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
        if (Util.getCoverageAA()) {
            // GL_COVERAGE_BUFFER_BIT_NV
            clearMask = clearMask | 0x8000;
        }
        GLES20.glClear(clearMask);
    }

    public void updatePhysics() {
        mCurrentTime = System.currentTimeMillis();
        long time = SystemClock.uptimeMillis();
        long diff = time - lastTime;
        lastTime = time;
        // Clamps long gaps, such as after a pause, to 100 ms. A 5000 ms gap therefore advances the
        // scene as if 100 ms had passed.
        if (diff > 100) {
            diff = 100;
        }
        // With the default conversion, a 16 ms frame gives a delta of 16 * 0.016 = 0.256.
        float delta = onPhysicsUpdate(diff);
        onUpdate(delta);
        int len = models.size(); 
        for (int i = 0; i < len; i++) {
            Model m = models.get(i);
            m.doUpdate(delta);
        }
        
        // A refresh interval of 0 disables automatic randomizing.
        if (getRefreshInterval() != 0 && mNextRefreshTime - mCurrentTime < 0L) {
            if (mNextRefreshTime != 0L) {
                // Randomizing runs on a new thread so the frame is not held up. It then rebuilds
                // through IRandomizeActivity outside this draw call.
                new Thread(new Runnable() {
                    public void run() {
                        randomize();
                    };
                }).start();
            }

            mNextRefreshTime = mCurrentTime + getRefreshInterval();
            // The next due time is stored in preferences, so the schedule survives the scene being
            // recreated.
            IRandomizeActivity.setNextRefreshTime(context, mNextRefreshTime);
        }
        if (mFadeDir != 0f) {
            mFadeAmount += mFadeDir * 0.02;
            if (mFadeAmount > 1f) {
                mFadeAmount = 1f;
                mFadeDir = 0f;
            } else if (mFadeAmount < 0f) {
                mFadeAmount = 0f;
                mFadeDir = 0f;
            }
            
            // Runs in the same update that clamps the fade, so the final step always hides the
            // overlays at alpha 0.
            for(Model s : mOverlay) {
                float alpha = 1.0f - mFadeAmount;
                if (alpha != 0) {
                    s.setManualShow(true);
                    s.setFade(alpha);
                } else {
                    s.setManualShow(false);
                }
            }
        }
    }

    protected void onUpdate(float delta) {
    }

    /**
     * Converts elapsed milliseconds into the delta passed to onUpdate and to each model.
     * Subclasses can rescale it.
     */
    protected float onPhysicsUpdate(long diff) {
        return diff * 0.016f;
    }

    @Override
    public void onCommand(String action, int x, int y, int z) {
        detectModelTouchFromCommand(action, x, y);
    }

    int fakeScrollCount = 0;
    public float mCurXOffset = 0.5f;
    public float mTargetXOffset = 0.5f;
    private boolean scrollSwipe = true;

    private float mCurrentXStep = -1f;
    protected float mXShiftEven;

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Simulated home screens let the user drag the view when no real offsets arrive. Each step
        // is 1/mNumSimScreens, which is 0.333 by default.
        if (mUserSimScrolling && allowFakeScrolling()) {
            if (me.getPointerCount() >= 1) {
                float x = 0;
                int action = me.getAction();
                float xstep = 1f / mNumSimScreens;
                float touchX = me.getX(0);
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mDragStartX = touchX;
                    mLastDragX = mDragStartX;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moves against the drag direction. Dragging right by 540 px on a 1080 px
                    // canvas gives xinc 0.5, so x = screen_x - 0.5 * 0.333 = screen_x - 0.167.
                    float xinc = ((touchX - mLastDragX) / mCanvasWidth);
                    x = screen_x
                            - (xinc * xstep);
                    float perc2 = (touchX - mDragStartX) / mCanvasWidth;
                    mLastDragX = touchX;
                    fakeScrollCount++;
                    break;
                case MotionEvent.ACTION_UP:
                    float perc = (touchX - mDragStartX) / mCanvasWidth;
                    mDragSign = Math.signum(touchX - mDragStartX);
                    // Drags under 10% of the width snap to the nearest step. Longer drags snap
                    // backward or forward. For example, with screen_x 0.45 and step 0.333, a short
                    // drag gives 0.333, a long right drag gives floor, 0.333, and a long left drag
                    // gives ceil, 0.667.
                    if (Math.abs(perc) - 0.1 < 0) {
                        x = Math.round(screen_x / xstep) * xstep;
                        
                    } else if (mDragSign > 0) {
                        x = (float) (Math.floor(screen_x / xstep) * xstep);
                    } else {
                        x = (float) (Math.ceil(screen_x / xstep) * xstep);
                    }
                    break;
                default:
                    return true;
                }

                x = Util.clamp(x, 0f, 1f);
                screen_x = x;
                // The offset only moves after more than 10 move events since the last refresh, and
                // then eases with the faster pan factor 0.1.
                if (fakeScrollCount > 10) {
                    mPanFactor = 0.1f;
                    setXStep(xstep);
                    setXOffsetImpl(x);
                }
            }
        }
        return true;
    }
    private float mDragStartX;
    private float mLastDragX;
    private float mDragSign;

    protected int getSimulatedHomeScreens() {
        return 3;
    }

    protected boolean allowFakeScrolling() {
        return true;
    }

    protected boolean allowTouch() {
        return true;
    }

    private void detectModelTouchFromCommand(String action, int x, int y) {
        if (allowTouch() && WallpaperManager.COMMAND_TAP.equals(action)) {
            // mCurrentTime only advances in updatePhysics, so tap intervals are measured at frame
            // resolution.
            long tapTime = mCurrentTime;
            long tapDiff = tapTime - mLastTapTime;
            mLastTapTime = tapTime;
            Log.i("TEST", "tapDiff " + tapDiff);
            // Taps more than 300 ms apart are hit-tested. Closer taps within 20 px of the previous
            // tap trigger onDoubleTap, but only if the double-tap setting is on.
            if (tapDiff > 300) {
                detectTouch(x, y);
            } else if (sameSpot(x, y) && IRandomizeActivity.getDoubleTapRandomize(context)) {
                onDoubleTap(x, y);
            }
            // Records this tap so the next one can be compared against it.
            mTouchDown.set(x, y);
        }
    }

    private long mLastTapTime;
    protected void onDoubleTap(int x, int y) {
        randomize();
    }

    float lastX = -1000f;
    float lastY = -1000f;
    float startX = -1000f;
    float startY = -1000f;
    boolean isTouching = false;
    boolean allowTouch = false;
    PointF mTouchDown = new PointF();
    private boolean mUserSimScrolling;
    /**
     * Both axes must be within 20 px, inclusive. For example, a move of (20, 5) counts as the same
     * spot and (21, 0) does not.
     */
    private boolean sameSpot(float x, float y) {
        int range = 20;
        if (Math.abs(x- mTouchDown.x) > range) {
            return false;
        }
        if (Math.abs(y- mTouchDown.y) > range) {
            return false;
        };
        return true;
    }
    
    public void detectModelTouchFromEvent(int action, float x, float y) {
        // Does nothing unless there is at least one touch model. The down position is kept, and
        // the up event hit-tests only when it lands within 20 px of it.
        if (allowTouch() && touchModels.size() > 0) {
            if (action == MotionEvent.ACTION_DOWN) {
                mTouchDown.set(x, y);
            } else if (action == MotionEvent.ACTION_UP) {
                if (sameSpot(x, y)) {
                    detectTouch(x, y);
                }
            }
        }
    }

    public void detectTouch(float x, float y) {
        // Maps pixels to world units centered at the origin with Y pointing up. On a 1080x1920
        // canvas (56.25 by 100 units), a tap at (810, 480) gives (14.06, 25).
        float touchX = (x / mCanvasWidth - 0.5f) * mWidth;
        float touchY = -(y / mCanvasHeight - 0.5f) * mHeight;


        Logger.i("TOUCH", touchX + " " + touchY);
        Logger.i("TOUCH", mTouchDown.x + " " + mTouchDown.y);
        for (Model m : touchModels) {
            
            Logger.i("TOUCH", " " + m.mCurX + " " + m.y);
            float xdiff = Math.abs(touchX-m.mCurX)-Math.abs(m.sx * .5f);
            float ydiff = Math.abs(touchY-m.y)-Math.abs(m.sy * .5f);
            Logger.i("TOUCH", " " + xdiff + " " + ydiff);
            // A hit must lie strictly inside half of each model size. Only the first match in
            // touchModels order is reported.
            if (xdiff < 0 && ydiff < 0) {
                // Resetting the last tap time makes the next tap count as a single tap instead of
                // a double tap.
                mLastTapTime = 0L;
                hitDetected(m);
                break;
            }
        }
        
    }

    protected void hitDetected(Model m) {
        // The scene hook runs only when the model's own handler returns false.
        if (!m.onHitDetected()) {
            onHitDetected(m);
        }
    }

    protected void onHitDetected(Model m) {
    }

    @Override
    public void release() {
        onRelease();
    }

    protected void onRelease() {
    }
    
    public void setScrollSwipe(boolean scrollSwipe) {
        this.scrollSwipe = scrollSwipe;
    }

    protected void setPanFactor(float panFactor) {
        // Sets both values so that later setXOffset calls keep this rate instead of reverting to
        // 0.05.
        mOriginalPanFactor = panFactor;
        mPanFactor = panFactor;
    }

    @Override
    public void setXOffset(float xOffset) {
        // Ignores outside offsets while simulated scrolling drives the view, and restores the
        // normal pan factor after a drag.
        if (!mUserSimScrolling) {
            mPanFactor = mOriginalPanFactor;
            setXOffsetImpl(xOffset);
        }
    }

    private void setXOffsetImpl(float xOffset) {
        if (scrollSwipe) {
            mTargetXOffset = xOffset;
            screen_x = mTargetXOffset;
            // A target within 0.005 of the current offset is applied at once, because the easing
            // in onDrawFrame stops at that distance.
            if (Math.abs(mCurXOffset - mTargetXOffset) <= 0.005) {
                mCurXOffset = mTargetXOffset;
                onOffsetsChanged(mCurXOffset);
            }
        } else {
            // With swipe scrolling off, the view stays centered at 0.5.
            mTargetXOffset = 0.5f;
            mCurXOffset = 0.5f;
            onOffsetsChanged(mCurXOffset);
        }
    }

    protected void setSimulatedScrolling(boolean b) {
        mUserSimScrolling = b;
        if (mUserSimScrolling) {
            // Starts the simulated scroll at the middle position.
            screen_x = 0.5f;
            mTargetXOffset = 0.5f;
            mCurXOffset = 0.5f;
        }
    }

    public void onOffsetsChanged(float xOffset) {
        
    }

    
    @Override
    public void setStandardRenderer(boolean standard) {
        mStandard = standard;
        mShaderManager.setStandardRenderer(standard);
    }

    public ColorManager getColorManager() {
        return mColorManager;
    }
    
    @Override
    public void onVisibilityChanged(boolean visible) {
        
    }

    @Override
    public void setXStep(float xStep) {
        // Ignores repeated values and steps outside 0..1. The field starts at -1, so the first
        // valid step is always applied.
        if (xStep != mCurrentXStep && !(xStep < 0) && !(xStep > 1)) {
            mCurrentXStep = xStep;
            int numScreens = 1;
            if (xStep != 0) {
                // Counts offset positions. For example, a step of 0.25 gives round(4) + 1 = 5
                // screens, which is odd, so there is no shift. A step of 1/3 gives 4 screens,
                // which is even, so the shift is -1/6.
                numScreens = Math.round(1f / xStep) + 1;
            }
            if (numScreens % 2 == 0) {
                mXShiftEven = -0.5f * xStep;
            } else {
                mXShiftEven = 0f;
            }
            refreshTotalShift();
        }
    }
    
    protected float getCenterScreenOffset() {
        return 0;
    }

    protected void refreshTotalShift() {
        // Until setXStep runs, mCurrentXStep is -1, so the center offset counts negatively.
        mTotalShift = mXShiftEven + (getCenterScreenOffset() * mCurrentXStep);
    }

    private void randomize() {
        // Called from the tap thread on double tap, or from a new background thread in
        // updatePhysics.
        IRandomizeActivity.doRandomize(getRandomThemeRunnable());
    }

    protected abstract RandomThemeRunnable getRandomThemeRunnable();

    protected abstract JokoEnum.IJokoPref[] getPrefEnums();

    /**
     * Model depth comes from the ordinal times 0.1, not from the constructor value. For example,
     * Water is ordinal 6 and gets depth 0.6, and Debug is ordinal 8 and gets depth 0.8.
     */
    enum Layer {
        Back(0)
        ,Stars(1)
        ,Moon(2)
        ,Clouds(3)
        ,Mountain1(4)
        ,Mountain2(5)
        ,Water(7)
        ,Hills(10)
        ,Debug(0)
        ;

        float parallax = 0;
        Layer(float parallax) {
            this.parallax = parallax;
        }
        
        float getDepth() {
            return ordinal() * 0.1f;
        }
    }

    protected abstract int getRefreshInterval();

    protected abstract ShaderManagerBase getShaderManager(Context context);
}
