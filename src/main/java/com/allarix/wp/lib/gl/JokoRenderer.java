/*
 * Abstract GL wallpaper renderer that owns one scene and one parameter object, both made by
 * subclasses, and turns shared preference changes into scene refreshes. Preferences are applied
 * only after onSurfaceChanged marks the surface ready and registers this object as a listener.
 * release clears that state again. Each applied change asks for a shallow or deep refresh. A call
 * made on the main thread only sets flags, which onDrawFrame takes before drawing, while a call
 * from any other thread refreshes the scene at once. renderTo uses the same preference path to
 * draw the scene into an offscreen PixelBuffer and return it as a Bitmap.
 */
package com.allarix.wp.lib.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class JokoRenderer implements GLWallpaperService.Renderer,
        SharedPreferences.OnSharedPreferenceChangeListener, GLSurfaceView.Renderer
{
    public static final String TAG = "JokoRenderer";
    /**
     * Last size given to onSurfaceChanged, compared there so that a repeated call with the same
     * size does no work.
     */
    private int mWidth;
    private int mHeight;
    private IParams mParams = null;
    IScene scene;
    /**
     * Volatile so that onDrawFrame can test it without the lock. It is always written under the
     * lock together with needGlThreadRefreshDeep.
     */
    private volatile boolean needGlThreadRefresh;
    private boolean needGlThreadRefreshDeep;
    private boolean mErrorLogged;
    /**
     * Copies of the "lockdown" and "ignore" preferences, read again on every change that gets past
     * the surface check.
     */
    private boolean mLockdown = false;
    private boolean mIgnore = false;
    public boolean mLoading = false;
    protected Context mContext = null;
    public static final String RANDOM_COLORS = "RANDOM_COLORS";
    private SharedPreferences mPrefs = null;
    private boolean mSurfaceReady = false;
    /**
     * Set after the first change is applied. From then on a standard renderer refreshes deeply
     * only when the params report a change or the key is "lockdown".
     */
    private boolean mPrefsInit = false;
    private boolean mStandardRender = true;
    private PixelBuffer mPixelBuffer = null;
    /**
     * Both factories are called from the JokoRenderer constructor, before the subclass's field
     * initializers and constructor body run, so they must not rely on subclass fields.
     */
    public abstract IParams generateParamsObject();
    public abstract IScene generateScene(Context context, IParams params);

    public JokoRenderer(Context context, boolean standardRenderer, int depthBuffer)
    {
        Logger.w(TAG, "Renderer");
        mContext = context;
        mStandardRender = standardRenderer;
        mDepthBuffer = depthBuffer;
        mParams = generateParamsObject();
        scene = generateScene(context, mParams);
        scene.setStandardRenderer(mStandardRender);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(30);
        textPaint.setAntiAlias(true);
        textPaint.setShadowLayer(3,0,0, Color.BLACK);
        // A standard renderer uses the default preferences; any other renderer uses the private
        // "NON_STANDARD_PREFS" file.
        if(mStandardRender)
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        else
            mPrefs = context.getSharedPreferences("NON_STANDARD_PREFS", Context.MODE_PRIVATE);
        scene.handleLegacyPrefs(mPrefs);
        // These writes leave "lockdown" and "ignore" false, so values left stored earlier cannot
        // block later changes. This object is not registered as a listener yet.
        mPrefs.edit().putBoolean("ignore", true).commit();
        mPrefs.edit().putBoolean("lockdown", false).commit();
        mPrefs.edit().putBoolean("ignore", false).commit();
        if(mStandardRender)
        {
            Logger.i(TAG, " calling onSharedPreferenceChanged from Renderer");
            // mSurfaceReady is still false here, so this call returns at its first check.
            // Preferences are first applied from onSurfaceChanged.
            onSharedPreferenceChanged(mPrefs, null);
        }
    }

    /**
     * Hook run after each applied change, only for a standard renderer. It does nothing by
     * default.
     */
    protected void onStandardRefresh(SharedPreferences prefs)
    {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        Logger.w(TAG, "onSharedPreferenceChanged, key: " + key);
        // Changes made before the surface is ready are dropped, not queued. onSurfaceChanged later
        // applies all preferences with a null key.
        if( !mSurfaceReady)
        {
            Logger.i(TAG, " no surface, returning");
            return;
        }

        // Deep by default. For example, a standard renderer that is already initialised, getting a
        // key for which update returns false, calls refresh(false).
        boolean newTheme = true;
        if( mPrefsInit && mStandardRender)
            newTheme = false;

        // Lockdown is checked before ignore. While it is true, every change is dropped, including
        // changes to "ignore".
        mLockdown = prefs.getBoolean("lockdown", false);
        if(mLockdown)
        {
            Logger.i(TAG, " mLockdown! ignoring key change: " + key);
            return;
        }
        // Reaching this line means lockdown is false, so a change to the "lockdown" key here is
        // its release, and that forces a deep refresh.
        newTheme |= key != null && key.equals("lockdown");

        mIgnore = prefs.getBoolean("ignore", false);
        // A change to the "ignore" key itself is always dropped, so clearing that flag does not
        // trigger a refresh.
        if( mIgnore || (key != null && key.equals("ignore"))  )
        {
            Logger.i(TAG, " ignore! ignoring key change: " + key);
            return;
        }

        boolean paramsChange = mParams.update(mContext, prefs, key, mStandardRender);
        newTheme |= paramsChange;

        // Set before refresh, because refresh does nothing until mPrefsInit is true.
        mPrefsInit = true;
        refresh(newTheme);

        if(mStandardRender)
            onStandardRefresh(prefs);
    }

    /**
     * Thread id 1 is taken to be the main thread. Work from it is only flagged here and carried
     * out in onDrawFrame, and a deep request stays deep until that frame takes it.
     */
    void refresh(boolean deepRefresh)
    {
        // Requests made before the surface is ready or before the first preferences are applied
        // are dropped.
        if(mSurfaceReady && mPrefsInit)
            if (Thread.currentThread().getId() == 1)
            {
                synchronized (this)
                {
                    needGlThreadRefresh = true;
                    needGlThreadRefreshDeep |= deepRefresh;
                }
            }
            else
                scene.refresh(deepRefresh);
    }

    /**
     * Only xStep and xOffset reach the scene. The y values and pixel offsets are not used.
     */
    public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels)
    {
        if(scene != null)
        {
            scene.setXStep(xStep);
            scene.setXOffset( xOffset);
        }
    }

    /**
     * MotionEvent reports input details derived from pen-based and other
     * pointing devices.
     *
     * @param event The motion event object containing the details.
     */
    public void onTouchEvent(MotionEvent event) {
        scene.onTouchEvent(event);
    }

    int surfaceW = -1;
    int surfaceH = -1;
    Paint textPaint = new Paint();
    Object ssLock = new Object();

    /**
     * Clearing the field makes the next renderTo build a new buffer.
     */
    public void destroyPixelBuffer()
    {
        if(mPixelBuffer != null)
        {
            mPixelBuffer.close();
            mPixelBuffer = null;
        }
    }

    public Bitmap renderTo(SharedPreferences prefs, int width, int height, String displayName, boolean allowAlpha)
    {
        Logger.w(TAG, "renderTo");
        // width and height take effect only when the buffer is created. Later calls reuse its size
        // until destroyPixelBuffer is called.
        if(mPixelBuffer == null) {
            mPixelBuffer = new PixelBuffer(width, height, mDepthBuffer);
            mPixelBuffer.setRenderer(this);
        }
        int w = mPixelBuffer.mWidth;
        int h = mPixelBuffer.mHeight;

        Logger.i(TAG, " calling onSharedPreferenceChanged from renderTo" );
        // Applies the given preferences through the normal path before the bitmap is read. That
        // path returns early unless the surface is ready.
        onSharedPreferenceChanged(prefs, null);
        return mPixelBuffer.getBitmap(allowAlpha);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        Logger.w(TAG, "onSurfaceCreated");
        scene.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        Logger.w(TAG, "onSurfaceChanged");
        Logger.i("TAG", " onSurfaceChanged - surfaceW: " + surfaceW);
        Logger.i("TAG", " onSurfaceChanged - width: " + width);
        // Work runs only when the size changes or the surface comes back after release, so
        // registering the listener and applying the preferences happen once per surface and size
        // and not on every call.
        if (width != mWidth || height != mHeight || !mSurfaceReady)
        {
            mWidth = width;
            mHeight = height;
            if(scene != null)
            {
                // Set before onSharedPreferenceChanged below, which would otherwise return at its
                // first check.
                mSurfaceReady = true;
                scene.onSurfaceChanged(gl, width, height);
                if(mPrefs != null)
                {
                    mPrefs.registerOnSharedPreferenceChangeListener(this);
                    Logger.i(TAG, " calling onSharedPreferenceChanged from onSurfaceCreated" );
                    onSharedPreferenceChanged(mPrefs, null);
                }
            }
        }
    }

    public void onDrawFrame(GL10 gl)
    {
        if(scene != null)
        {
            // refreshes requested from the main thread are carried out here, on the GL thread
            try
            {
                if(needGlThreadRefresh)
                {
                    // The flags are taken and cleared before the refresh, so a request made
                    // while it runs is kept for the next frame.
                    boolean deep;
                    synchronized (this)
                    {
                        deep = needGlThreadRefreshDeep;
                        needGlThreadRefresh = false;
                        needGlThreadRefreshDeep = false;
                    }
                    scene.refresh(deep);
                }
                scene.onDrawFrame(gl);
            }
            catch(Exception e)
            {
                // Only the first exception is logged. Later failures silently skip the rest of
                // their frame.
                if(!mErrorLogged)
                {
                    mErrorLogged = true;
                    Log.e(TAG, "onDrawFrame failed!", e);
                }
            }
            if(!mStandardRender)
                Logger.i("backgroundLoad", "drawing all done");
        }
    }

    /**
     * mSurfaceReady is cleared so that later preference changes are dropped until the surface is
     * sized again.
     */
    public void release()
    {
        // Unregistering first stops further callbacks before the scene is released.
        if(mPrefs != null)
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        if(scene != null)
            scene.release();
        mSurfaceReady = false;
    }

    public void onCommand(String action, int x, int y, int z)
    {
        scene.onCommand(action, x, y, z);
    }

    /**
     * Does the same as release, so the surface must be sized again before preferences apply.
     */
    public void onSurfaceDestroyed()
    {
        release();
    }

    /**
     * Depth buffer setting passed to each PixelBuffer that renderTo creates.
     */
    private int mDepthBuffer;

    public void onVisibilityChanged(boolean visible)
    {
        // Forwarded only when a scene exists.
        if(scene != null)
            scene.onVisibilityChanged(visible);
    }
}
