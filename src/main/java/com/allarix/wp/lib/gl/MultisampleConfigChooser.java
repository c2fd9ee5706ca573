/*
 * Chooses the EGL config for an OpenGL ES 2.0 GLSurfaceView. chooseConfig first asks how many
 * configs match a multisample spec, limited to pbuffer surfaces when mPBuffer is set. If none
 * match it retries with a coverage-antialiasing spec and then with a plain spec, and it throws if
 * all three find nothing or any query fails. Whether the coverage spec won is kept in
 * mUsesCoverageAa and passed to Util.setCoverageAA. The configs of the winning spec are then
 * fetched, and pickBestConfig picks one by depth and color-size closeness. mValue is the one-slot
 * output array shared by the EGL queries in chooseConfig and findConfigAttrib.
 */
package com.allarix.wp.lib.gl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import static javax.microedition.khronos.egl.EGL10.EGL_ALPHA_FORMAT;
import static javax.microedition.khronos.egl.EGL10.EGL_ALPHA_MASK_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_ALPHA_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_BLUE_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_DEFAULT_DISPLAY;
import static javax.microedition.khronos.egl.EGL10.EGL_DEPTH_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_GREEN_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_NONE;
import static javax.microedition.khronos.egl.EGL10.EGL_PBUFFER_BIT;
import static javax.microedition.khronos.egl.EGL10.EGL_RED_SIZE;
import static javax.microedition.khronos.egl.EGL10.EGL_RENDERABLE_TYPE;
import static javax.microedition.khronos.egl.EGL10.EGL_SAMPLES;
import static javax.microedition.khronos.egl.EGL10.EGL_SAMPLE_BUFFERS;
import static javax.microedition.khronos.egl.EGL10.EGL_SURFACE_TYPE;
import static javax.microedition.khronos.egl.EGL10.EGL_WINDOW_BIT;

/**
 * Picks an ES 2.0 EGL config, falling back from the multisample spec to coverage antialiasing and
 * then to the simple spec.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
    private static final String TAG = "MultisampleConfigChooser";
    private static final int EGL_OPENGL_ES2_BIT = 0x0004;
    private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
    private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
    /**
     * The multisample specs ask for twice this value, so 2 requests 4 samples and 0 requests 0.
     */
    int mNumSamplesRequested = 0;
    /**
     * Created at the start of chooseConfig and reused by every later count query and by
     * findConfigAttrib.
     */
    private int[] mValue;
    boolean mPBuffer = false;

    /**
     * Set only when the coverage spec is the one that matched; read through usesCoverageAa.
     */
    private boolean mUsesCoverageAa;
    protected int mRedSize = 8;
    protected int mGreenSize = 8;
    protected int mBlueSize = 8;
    protected int mDepthSize = 0;
    boolean DEBUG = false;

    public MultisampleConfigChooser(int numSamplesRequested, boolean pBuffer, int depthSize){
        mNumSamplesRequested = numSamplesRequested;
        mPBuffer = pBuffer;
        mDepthSize = depthSize;

        if(DEBUG){
            printConfigs();
        }

        // Clears the global coverage flag so that it reflects only what a later chooseConfig
        // decides.
        Util.setCoverageAA(false);
    }

    public MultisampleConfigChooser(int numSamplesRequested, int depthSize){
        this(numSamplesRequested, false, depthSize);
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Cleared again on every call, so a coverage choice from an earlier call does not carry
        // over unless this call makes it again.
        Util.setCoverageAA(false);

        this.mValue = new int[1];

        // EGL treats these sizes as minimums, so alpha 0 accepts any alpha and depth 0 accepts any
        // depth. The closeness to the requested color sizes is judged later by pickBestConfig.
        int[] configSpecArray = {
                EGL_RED_SIZE, mRedSize,
                EGL_GREEN_SIZE, mGreenSize,
                EGL_BLUE_SIZE, mBlueSize,
                EGL_DEPTH_SIZE, mDepthSize,
                EGL_ALPHA_SIZE, 0,
                EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL_SAMPLE_BUFFERS, 1,
                EGL_SAMPLES, mNumSamplesRequested * 2,
                EGL_NONE
        };

        // Window-surface fallback with no antialiasing request.
        int[] configSpecSimpleStandard =  {
                EGL_RED_SIZE, mRedSize,
                EGL_GREEN_SIZE, mGreenSize,
                EGL_BLUE_SIZE, mBlueSize,
                EGL_DEPTH_SIZE, mDepthSize,
                EGL_ALPHA_SIZE, 0,
                EGL_SURFACE_TYPE, EGL_WINDOW_BIT,
                EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL_NONE
        };

        // Same multisample request as configSpecArray, but only pbuffer-capable configs match.
        int[] configSpecPBufferArray = {
                EGL_SURFACE_TYPE, EGL_PBUFFER_BIT,
                EGL_RED_SIZE, mRedSize,
                EGL_GREEN_SIZE, mGreenSize,
                EGL_BLUE_SIZE, mBlueSize,
                EGL_DEPTH_SIZE, mDepthSize,
                EGL_ALPHA_SIZE, 0,
                EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL_SAMPLE_BUFFERS, 1,
                EGL_SAMPLES, mNumSamplesRequested * 2,
                EGL_NONE
        };

        int[] configSpecSimplePBuffer =
                new int[]{
                EGL_SURFACE_TYPE, EGL_PBUFFER_BIT,
                EGL_RED_SIZE, mRedSize,
                EGL_GREEN_SIZE, mGreenSize,
                EGL_BLUE_SIZE, mBlueSize,
                EGL_DEPTH_SIZE, mDepthSize,
                EGL_ALPHA_SIZE, 0,
                EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL_NONE
        };

        int[] configSpecSimple;
        int[] configSpec;

        // The last fallback asks for the same surface kind as the first query.
        if(mPBuffer){
            configSpecSimple = configSpecSimplePBuffer;
        } else {
            configSpecSimple = configSpecSimpleStandard;
        }

        // The first query asks for multisampling, on a pbuffer when mPBuffer is set; the fallbacks
        // below drop it.
        configSpec = mPBuffer ? configSpecPBufferArray : configSpecArray;

        // Get the number of minimally matching EGL configurations
        if(!egl.eglChooseConfig(display, configSpec, null, 0, this.mValue)){
            throw new IllegalArgumentException("eglChooseConfig failed");
        }

        // The query above passed no config array, so EGL wrote only the match count into
        // mValue[0].
        int numConfigs = this.mValue[0];

        // Coverage AA is tried only when the multisample spec matches nothing.
        if (numConfigs <= 0) {
            // No matching configuration found, try again with coverage antialiasing.
            if(mPBuffer) {
                // The coverage spec drops the alpha size and the multisample buffers and asks for
                // one coverage buffer with 2 samples.
                configSpec = new int[] {
                        EGL_SURFACE_TYPE, EGL_PBUFFER_BIT,
                        EGL_RED_SIZE, mRedSize,
                        EGL_GREEN_SIZE, mGreenSize,
                        EGL_BLUE_SIZE, mBlueSize,
                        EGL_DEPTH_SIZE, mDepthSize,
                        EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL_COVERAGE_BUFFERS_NV, 1,
                        EGL_COVERAGE_SAMPLES_NV, 2,
                        EGL_NONE
                };
            } else {
                configSpec = new int[]{
                        EGL10.EGL_RED_SIZE, mRedSize,
                        EGL10.EGL_GREEN_SIZE, mGreenSize,
                        EGL10.EGL_BLUE_SIZE, mBlueSize,
                        EGL10.EGL_DEPTH_SIZE, mDepthSize,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL_COVERAGE_BUFFERS_NV, 1,
                        EGL_COVERAGE_SAMPLES_NV, 2,
                        EGL10.EGL_NONE
                };
            }

            // Get the number of minimally matching EGL configurations
            if (!egl.eglChooseConfig(display, configSpec, null, 0, this.mValue)) {
                throw new IllegalArgumentException("2nd eglChooseConfig failed");
            }

            numConfigs = this.mValue[0];

            // The coverage spec matched nothing, so the no-antialiasing spec is the last attempt.
            if (numConfigs <= 0) {
                // Try yet again
                configSpec = configSpecSimple;

                // Get the number of minimally matching EGL configurations
                if(!egl.eglChooseConfig(display, configSpec, null, 0, this.mValue)){
                    throw new IllegalArgumentException("3rd eglChooseConfig failed");
                }

                numConfigs = this.mValue[0];

                // Reaching this point means none of the three specs matched any config.
                if (numConfigs <= 0) {
                    throw new IllegalArgumentException("No configs match configSpec");
                }
            } else {
                // Only the coverage spec sets the flag, so the plain fallback leaves it false.
                mUsesCoverageAa = true;
                Util.setCoverageAA(true);
            }
        }

        // Repeats the query for the winning spec, now with an array sized to the count found, so
        // EGL fills in the actual configs.
        EGLConfig[] configs = new EGLConfig[numConfigs];
        if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, this.mValue)) {
            throw new IllegalArgumentException("data eglChooseConfig failed");
        }

        EGLConfig config = pickBestConfig(egl, display, configs);

        if(DEBUG) Logger.i(TAG, "Picked config: " + config);

        printSingleconfig(egl, display, config);

        return config;
    }

    /**
     * Among configs with at least mDepthSize depth bits, finds the one whose red, green and blue
     * sizes are closest to the requested ones. Ties keep the earlier config, and an exact match
     * ends the scan. If no config has enough depth, the first one is returned; an empty array
     * throws.
     */
    public EGLConfig pickBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {

        if(DEBUG) Logger.w(TAG, "pickBestConfig");
        if(DEBUG) Logger.i(TAG, "  mRedSize " + mRedSize);
        if(DEBUG) Logger.i(TAG, "  mGreenSize " + mGreenSize);
        if(DEBUG) Logger.i(TAG, "  mBlueSize " + mBlueSize);
        if(DEBUG) Logger.i(TAG, "  mDepthSize " + mDepthSize);

        EGLConfig closestConfig = null;
        // Starts far above the distance of normal channel sizes, so the first config that passes
        // the depth test becomes the initial best.
        int closestDistance = 1000;
        EGLConfig conf;
        int r, g, b, a, st, d;
        for(int i=0; i<configs.length; i++) {
            conf = configs[i];

            if(DEBUG) Logger.i(TAG, String.format("  conf[%d] = %s", i, conf.toString()));

            // A failed attribute query gives 0, which fails the depth test whenever mDepthSize is
            // above 0.
            d = findConfigAttrib(egl, display, conf, EGL_DEPTH_SIZE, 0);

            if(DEBUG) Logger.i(TAG, "    d " + d);

            // Only consider configs with at least the requested depth size.
            if (d >= mDepthSize) {
                r = findConfigAttrib(egl, display, conf, EGL_RED_SIZE, 0);
                g = findConfigAttrib(egl, display, conf, EGL_GREEN_SIZE, 0);
                b = findConfigAttrib(egl, display, conf, EGL_BLUE_SIZE, 0);
                // Alpha and surface type are read only for the debug log and do not enter the
                // distance.
                a = findConfigAttrib(egl, display, conf, EGL_ALPHA_SIZE, 0);
                st = findConfigAttrib(egl, display, conf, EGL_SURFACE_TYPE, 0);

                if(DEBUG) Logger.i(TAG, "    r " + r);
                if(DEBUG) Logger.i(TAG, "    g " + g);
                if(DEBUG) Logger.i(TAG, "    b " + b);
                if(DEBUG) Logger.i(TAG, "    a " + a);
                if(DEBUG) Logger.i(TAG, "    st " + st + "::" + EGL_WINDOW_BIT);

                // Example with 8, 8, 8 requested: a 5-6-5 config scores 3 + 2 + 3 = 8, and an
                // 8-8-8 config scores 0.
                int distance = Math.abs(r - mRedSize) + Math.abs(g - mGreenSize) + Math.abs(b - mBlueSize);
                if(DEBUG) Logger.i(TAG, "    distance " + distance);
                if(DEBUG) Logger.i(TAG, "    closestDistance " + closestDistance);
                if(distance < closestDistance) {
                    if(DEBUG) Logger.i(TAG, "    found closest " + i);
                    closestDistance = distance;
                    closestConfig = conf;
                    // A distance of 0 cannot be beaten, so the scan stops here.
                    if(distance == 0)
                        break;
                }
            }
        }

        if(DEBUG) Logger.i(TAG, "  closestConfig " + closestConfig);
        if (closestConfig == null) {
            if(DEBUG) Logger.i(TAG, "  configs.length " + configs.length);
            // Used when every config failed the depth test.
            if(configs.length>0) {
                // Just return the first config
                closestConfig = configs[0];
            } else {
                throw new IllegalArgumentException("No config chosen");
            }
        }
        if(DEBUG) Logger.i(TAG, "  closestConfig " + closestConfig);
        return closestConfig;
    }

    /**
     * Reads one attribute into the shared mValue. When EGL reports failure, or the call throws,
     * the default value is returned, and exceptions are printed rather than rethrown.
     */
    private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attributeName, int defaultValue) {
        int attribVal = defaultValue;
        try {
            if(egl.eglGetConfigAttrib(display, config, attributeName, this.mValue)){
                attribVal = this.mValue[0];
            }
        } catch(Exception e){
            e.printStackTrace();
            if(DEBUG) Logger.i(TAG, "glError: " + egl.eglGetError());
        }

        return attribVal;
    }

    public boolean usesCoverageAa(){
        return mUsesCoverageAa;
    }

    /**
     * Debug listing: initializes the default display itself, fetches up to 100 configs and stops
     * at the first empty slot.
     */
    private void printConfigs(){
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(dpy, version);
        EGLConfig[] conf = new EGLConfig[100];
        int[] num_conf = new int[100];
        egl.eglGetConfigs(dpy, conf, 100, num_conf);

        for (int i=0;i < 100;i++) {
            EGLConfig config = conf[i];
            if(config != null) {
                if(DEBUG) Logger.i(TAG, String.format("conf[%d] = %s", i, config.toString()));
                printSingleconfig(egl, dpy, config);
            } else {
                break;
            }
        }
    }

    /**
     * Queries nine attributes of one config into a local array. The queries always run, but each
     * value is logged only when DEBUG is set.
     */
    private void printSingleconfig(EGL10 egl, EGLDisplay dpy, EGLConfig config){
        int[] value = new int[1];
        egl.eglGetConfigAttrib(dpy, config, EGL_RED_SIZE, value);
        if(DEBUG) Logger.i(TAG, String.format("EGL_RED_SIZE  = %d", value[0]));
        egl.eglGetConfigAttrib(dpy, config, EGL_GREEN_SIZE, value);
        if(DEBUG) Logger.i(TAG, String.format("EGL_GREEN_SIZE  = %d", value[0]));
        egl.eglGetConfigAttrib(dpy, config, EGL_BLUE_SIZE, value);
        if(DEBUG) Logger.i(TAG, String.format("EGL_BLUE_SIZE  = %d", value[0]));
        egl.eglGetConfigAttrib(dpy, config, EGL_ALPHA_SIZE, value);
        if(DEBUG) Logger.i(TAG, String.format("EGL_ALPHA_SIZE  = %d", value[0]));
        egl.eglGetConfigAttrib(dpy, config, EGL_DEPTH_SIZE, value);
        if(DEBUG) Logger.i(TAG, String.format("EGL_DEPTH_SIZE  = %d", value[0]));
        egl.eglGetConfigAttrib(dpy, config, EGL_RENDERABLE_TYPE, value);
        if(DEBUG) Logger.i(TAG, String.format("EGL_RENDERABLE_TYPE  = %d", value[0]));
        egl.eglGetConfigAttrib(dpy, config, EGL_ALPHA_FORMAT, value);
        if(DEBUG) Logger.i(TAG, String.format("EGL_ALPHA_FORMAT  = %d", value[0]));
        egl.eglGetConfigAttrib(dpy, config, EGL_ALPHA_MASK_SIZE, value);
        if(DEBUG) Logger.i(TAG, String.format("EGL_ALPHA_MASK_SIZE  = %d", value[0]));
        egl.eglGetConfigAttrib(dpy, config, EGL_SURFACE_TYPE, value);
        if(DEBUG) Logger.i(TAG, String.format("EGL_SURFACE_TYPE  = %d", value[0]));
    }
}
