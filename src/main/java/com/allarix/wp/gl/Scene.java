/*
 * Builds and drives an OpenGL wallpaper scene made of Shape objects: one for each Sharam entry in
 * MyParams, plus an overlay shape when the scene fades in. onNewScene rebuilds the shape list
 * under the models lock. Frame callbacks (onFrameStart, onUpdate) and input callbacks (scroll
 * offsets, touch press, tilt from GravityManager, editor commands) each walk that list under the
 * same lock and push their state into every shape. The tilt listener is attached only on the first
 * drawn frame or later visibility, and only when tilt is enabled. updatePhysics also schedules
 * periodic theme randomization.
 */
package com.allarix.wp.gl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.Matrix;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.allarix.wp.lib.gl.IParams;
import com.allarix.wp.lib.gl.IRandomizeActivity;
import com.allarix.wp.lib.gl.JokoEnum;
import com.allarix.wp.lib.gl.Logger;
import com.allarix.wp.lib.gl.RandomThemeRunnable;
import com.allarix.wp.lib.gl.SceneBase;
import com.allarix.wp.lib.gl.TextureManagerBase;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.settings.MyParams;
import com.allarix.wp.settings.MyPrefEnums;
import com.allarix.wp.settings.RandomThemer;
import com.allarix.wp.shader.ShaderManager;
import com.allarix.wp.shader.ShaderManagerBase;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

public class Scene extends SceneBase implements GravityManager.GravityListener
{
	Shape[] ss;

	public final static double COS60 = 0.5;
	public final static double SIN60 = 0.866025404;
	public double hdy = 0;
	public double distx = 0;
	public double disty = 0;

	float surfaceW = 480;
	float surfaceH = 850;

	int numX = 10;
	int numY = 16;
	int numSquares = numX*numY;

	private ArrayList<Shape> mShapes = new ArrayList<Shape>();

	public static final int MAX_COLORS = 3;

	public static final int SHAPE_TYPE_0_TRIANGLE = 0;
	public static final int SHAPE_TYPE_1_SQUARE = 1;
	public static final int SHAPE_TYPE_2_HEXAGON = 2;
	public static final int SHAPE_TYPE_3_CIRCGRID = 3;
	public static final int SHAPE_TYPE_4_CIRCHEX = 4;
	public static final int SHAPE_TYPE_5_VBARS = 5;
	public static final int SHAPE_TYPE_6_HBARS = 6;

	float offsetX;
	float offsetY;

	/**
	 * Column and row steps to the four neighbours, in the order up, right, down, left.
	 */
	final int[] partnerOffsetX = new int[] { 0, 1, 0, -1 };
	final int[] partnerOffsetY = new int[] { 1, 0, -1, 0 };

	/**
	 * Concurrent queue, so touch events can be added from another thread while processEvents
	 * drains them.
	 */
	protected ConcurrentLinkedQueue<TouchEvent> mEventQueue = new ConcurrentLinkedQueue<TouchEvent>();

	boolean moving = false;

	private GravityManager mGravityManager;
	public BitmapManager mBitmapManager;

	float mTouchOffsetX;
	float mTouchOffsetY;
	float mTouchDivisorX;
	float mTouchDivisorY;

	private float mShiftOffsetX = 0;

	BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	    }
	  };

	  private IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

	public float[] mLightPosInModelSpace;

	private float mLightX;
	private float mLightY;

	private boolean mFirstShown;

	/**
	 * Index of the shape being edited; -1 means no selection and therefore no edit mode.
	 */
	private int mIndex = -1;
	private boolean editMode;

	private boolean mTapFlattens;
	private boolean mPressed = false;

	private boolean mUseGravity;

	/**
	 * Last tilt, normalized to -1..1, kept so that shapes created later in addShape start with the
	 * current tilt.
	 */
	private float mRoll;
	private float mPitch;

	public MyParams mParams;

	public Scene(Context context, IParams params)
	{
		super(context, params);
		mParams = (MyParams)params;
		mGravityManager = new GravityManager(context);
		mBitmapManager = new BitmapManager(context);
	}

	@Override
	protected void onSurfaceChangedCustom()
	{
		// Shrinks the near-plane extents, which narrows the field of view; e.g. projRatio 0.5
		// gives l,r,b,t = -0.5,0.5,-1,1, scaled to -0.225,0.225,-0.45,0.45.
		float scale = 0.45f;
		float projRatio = mCanvasRatio;
		float l, r, b, t;
		// The larger of the two extents is always 1 and the other is divided down, so the frustum
		// keeps the canvas aspect ratio.
		if(projRatio < 1.0f)
		{
			l = -1.0f * projRatio;
			r = 1.0f * projRatio;
			b = -1.0f;
			t = 1.0f;
		}
		else
		{
			l = -1.0f;
			r = 1.0f;
			b = -1.0f / projRatio;
			t = 1.0f / projRatio;
		}
		if(scale != 1)
		{
			l *= scale;
			t *= scale;
			r *= scale;
			b *= scale;
		}
		Matrix.frustumM(mProjectionMatrix, 0, l, r, b, t, 1, 200);
		if(!mStandard)
		{
			// Swaps bottom and top, flipping the image vertically, and overwrites the matrix built
			// just above.
			Matrix.frustumM(mProjectionMatrix, 0, l, r, t, b, 1, 200);
		}

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();

		synchronized(models)
		{
			for(int i = 0; i < mShapes.size(); i++)
			{
				// Each shape is told whether the canvas ratio is below 1.
				mShapes.get(i).onOrientationChanged(projRatio < 1);
			}
		}

		mGravityManager.setOrientation(rotation);
	}

	@Override
	protected TextureManagerBase getTextureManager(Context context)
	{
		return new TextureManager(context);
	}

	@Override
	protected void onNewScene()
	{
		super.onNewScene();

		setPanFactor(0.5f);
		setSimulatedScrolling(mParams.mForceSimulatedScrolling);

		// The whole rebuild is done under the models lock, so frame and input callbacks never
		// iterate a half-built list.
		synchronized(models)
		{
			mNextRefreshTime = IRandomizeActivity.getNextRefreshTime(context);
			mFirstShown = false;

			mShapes.clear();

			// Tilt is stopped here and resumed through onVisibilityChanged on the first frame,
			// since mFirstShown was reset above.
			mGravityManager.stop();
			mGravityManager.setListener(null);

			mEventQueue.clear();
			mBitmapManager.clear();

			surfaceW = mWidth;
			surfaceH = mHeight;

			// Light position as a homogeneous point at z = 1, with w = 1.
			mLightPosInModelSpace = new float[] { mLightX, mLightY, 1f, 1f };

			// Tilt is used only when the tilt amount is positive and the scene is in standard
			// mode.
			mUseGravity = mParams.mTiltAmount > 0 && mStandard;
			Logger.e("TEST", "  surfaceW " + surfaceW);
			Logger.e("TEST", "  surfaceH " + surfaceH);
			Logger.e("TEST", "  numX " + numX);
			Logger.e("TEST", "  numY " + numY);
			Logger.e("TEST", "  offsetX " + offsetX);
			Logger.e("TEST", "  offsetY " + offsetY);
			Logger.e("TEST", "  mTouchDivisorX " + mTouchDivisorX);
			Logger.e("TEST", "  mTouchDivisorY " + mTouchDivisorY);

			mTapFlattens = mParams.getBoolean(MyPrefEnums.PrefEnum.SHARED_PREFS_TAP_FLATTENS);

			final ArrayList<Sharam> sharams = mParams.mSharams;
			int counter = 0;
			// The list index becomes the shape id, which setSelection and the -2 command in
			// onCommand compare with mIndex.
			for(Sharam sharam : sharams)
			{
				addShape(counter, sharam);
				counter++;
			}

			// Selection is applied before the overlay is added, so the overlay is not given
			// setSelected here.
			setSelection();

			if(mShouldFadeIn)
			{
				// The overlay takes the next id after the last Sharam.
				addShape(counter, null);
			}
		}
	}

	@Override
	protected boolean getPreMultipliedBlendMode()
	{
		return false;
	}

	protected void addShape(int id, Sharam sharam)
	{
		float yOff = Util.getRand(1f);
		float xOff = Util.getRand(1f);
		float rotateOff = Util.getRand(1f);
		// The overlay has no Sharam of its own; it gets a generated one and zero random offsets.
		boolean isOverlay = sharam == null;

		if(isOverlay)
		{
			sharam = Sharam.makeOverlay();

			xOff = yOff = rotateOff = 0;
		}

		Shape.OffsetInfo oi = new Shape.OffsetInfo();
		oi.xOff = xOff;
		oi.yOff = yOff;
		oi.rotateOff = rotateOff;

		// A shape is built as editable when the scene is in edit mode or the shape is the overlay.
		Shape shape = new Shape(this, sharam, id, editMode || isOverlay, oi);

		// Current scroll shift and tilt are applied at once, so a new shape matches the existing
		// ones without waiting for the next callback.
		setShiftForShape(shape);
		setGravityForShape(shape);

		ArrayList<Triangle> trs = shape.getTris();
		// Each triangle is registered with initAndAdd; the shape keeps the batch of the last
		// triangle.
		for(int i = 0; i < trs.size(); i++)
		{
			Triangle tri = trs.get(i);
			initAndAdd(tri);
			shape.mBatch = tri.mBatch;
		}

		if(isOverlay)
		{
			mOverlay.add(shape);
		}

		mShapes.add(shape);
	}

	@Override
	protected void onUpdate(float unitsSinceLastFrame)
	{
		synchronized(models)
		{
			for(int i = 0; i < mShapes.size(); i++)
			{
				mShapes.get(i).onUpdate(unitsSinceLastFrame);
			}
		}
	}

	public void updatePhysics()
	{
		super.updatePhysics();
		mCurrentTime = System.currentTimeMillis();

		// An interval of 0 disables timed randomization.
		if(mParams.mRefreshInterval != 0)
		{
			long timeDiff = mNextRefreshTime - mCurrentTime;
			if(timeDiff < 0)
			{
				// A zero next-refresh time only schedules the first deadline; e.g. with an
				// interval of 3600000 ms it sets next = now + 3600000 without randomizing.
				if(mNextRefreshTime != 0) // if normal random refresh
				{
					// Randomization runs on its own thread rather than on the caller's.
					new Thread(new Runnable()
					{
						public void run()
						{
							IRandomizeActivity.doRandomize(getRandomThemeRunnable());
						}
					}).start();
				}

				// The next deadline counts from now, not from the missed one, so a long pause
				// triggers one refresh rather than several.
				mNextRefreshTime = mCurrentTime + mParams.mRefreshInterval;
				IRandomizeActivity.setNextRefreshTime(context, mNextRefreshTime);
			}
		}
	}

	@Override
	public void onDrawFrame(GL10 glUnused)
	{
		// The first frame after a new scene reports the scene as visible, which is what starts
		// tilt tracking.
		if(!mFirstShown)
		{
			onVisibilityChanged(true);
			mFirstShown = true;
		}

		super.onDrawFrame(glUnused);
	}

	protected void processEvents()
	{
		TouchEvent event;
		while((event = mEventQueue.poll()) != null)
		{
			processTouchEvent(event);
		}
	}

	protected void processTouchEvent(TouchEvent event)
	{
		Logger.e("TEST", "x: " + event.x + ", y: " + event.y);
		Logger.e("TEST", "  numX: " + numX);
		Logger.e("TEST", "  numY: " + numY);
		Logger.e("TEST", "  mPpu: " + mPpu);

		float ux = event.x / mPpu;
		// Pixels are converted to units through mPpu, the touch and scroll offsets are removed,
		// and the result is divided by the cell width; the int cast truncates toward zero.
		int sx = (int)((ux - mTouchOffsetX - mShiftOffsetX) / mTouchDivisorX);

		Logger.e("TEST", "  ux: " + ux);
		Logger.e("TEST", "  offsetX: " + offsetX);
		Logger.e("TEST", "  mShiftOffsetX: " + mShiftOffsetX);
		Logger.e("TEST", "  mTouchOffsetX: " + mTouchOffsetX);
		Logger.e("TEST", "  mTouchDivisorX: " + mTouchDivisorX);

		float ySub = 0;
		int yDown = 1;
		// On a hex grid, odd columns sit half a cell lower, so y is shifted by -hdy and one more
		// row is subtracted.
		if(mParams.hexGrid)
		{
			if(sx % 2 == 1)
			{
				ySub = (float)-hdy;
				yDown = 2;
			}
		}

		float uy = (event.y / mPpu) + ySub;
		// Rows count from the bottom; e.g. numY 16, yDown 1 and a scaled value of 3.5 give 16 - 1
		// - 3 = 12.
		int sy = numY - yDown - (int)((uy - mTouchOffsetY) / mTouchDivisorY);

		Logger.e("TEST", "  uy: " + uy);
		Logger.e("TEST", "  mTouchOffsetY: " + mTouchOffsetY);
		Logger.e("TEST", "  mTouchDivisorY: " + mTouchDivisorY);

		// Row-major cell index.
		int index = sx + (numX * sy);

		Logger.e("TEST", "sx: " + sx + ", sy: " + sy + ", index: " + index);
	}

	@Override
	public void onOffsetsChanged(float xOffset)
	{
		super.onOffsetsChanged(xOffset);

		synchronized(models)
		{
			for(int i = 0; i < mShapes.size(); i++)
			{
				setShiftForShape(mShapes.get(i));
			}
		}
	}

	protected void setShiftForShape(Shape s)
	{
		if(mParams.mHomescreenScrolling)
		{
			// offset is centred on the middle scroll position and offsetPad is not; e.g.
			// mCurXOffset 0.75 and mTotalShift 0 give 0.25 and 0.75.
			float offset = mCurXOffset - 0.5f - mTotalShift;
			float offsetPad = mCurXOffset - mTotalShift;
			s.setShift(offset, offsetPad);
		}
		else
		{
			// Without homescreen scrolling, the values match a centred scroll position with no
			// shift.
			s.setShift(0, 0.5f);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);

		// mPressed makes sure that only the first down and the first release change the shapes'
		// pressed state.
		if(mTapFlattens && !editMode)
		{
			final int action = event.getAction();

			if(!mPressed && action == MotionEvent.ACTION_DOWN)
			{
				mPressed = true;
				setShapesPressed();
			}
			else if(mPressed && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
					|| action == MotionEvent.ACTION_OUTSIDE))
			{
				mPressed = false;
				setShapesPressed();
			}
		}

		// Always consumes the event.
		return true;
	}

	private void setShapesPressed()
	{
		synchronized(models)
		{
			for(int i = 0; i < mShapes.size(); i++)
			{
				mShapes.get(i).setPressed(mPressed);
			}
		}
	}

	private void listenToBattery(boolean shouldListen)
	{
		try
		{
			if(shouldListen)
			{
				context.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
			}
			else
			{
				context.unregisterReceiver(batteryLevelReceiver);
			}
		}
		catch(Exception e)
		{

		}
	}

	@Override
	protected void onRelease()
	{
		super.onRelease();

		listenToBattery(false);

		mGravityManager.stop();
		mGravityManager.setListener(null);
	}

	@Override
	protected ShaderManagerBase getShaderManager(Context context)
	{
		return new ShaderManager(this, context);
	}

	@Override
	protected boolean doFaceCull()
	{
		return false;
	}

	@Override
	protected boolean doDepthTest()
	{
		return true;
	}

	@Override
	protected boolean useTwoPassRendering()
	{
		return true;
	}

	public void onVisibilityChanged(boolean visible)
	{
		super.onVisibilityChanged(visible);

		synchronized(models)
		{
			// When showing, the listener is set before starting so the first reading reaches this
			// scene; when hiding, tracking stops before the listener is cleared.
			if(mUseGravity)
			{
				if(visible)
				{
					mGravityManager.setListener(this);
					mGravityManager.start();
				}
				else
				{
					mGravityManager.stop();
					mGravityManager.setListener(null);
				}
			}
		}
	}

	@Override
	public void onGravityChanged(float roll, float pitch)
	{
		float maxRollAndPitch = 45;
		// Roll and pitch are clamped to ±45 degrees and scaled to -1..1; e.g. roll 30 gives 0.667,
		// and pitch 90 becomes 45 after the shift and gives 1.
		mRoll = Util.clamp(roll, -maxRollAndPitch, maxRollAndPitch) / maxRollAndPitch;
		pitch -= 45; // so that holding the device at a 45 degree angle is basically flat.
		mPitch = Util.clamp(pitch, -maxRollAndPitch, maxRollAndPitch) / maxRollAndPitch;

		synchronized(models)
		{
			for(int i = 0; i < mShapes.size(); i++)
			{
				setGravityForShape(mShapes.get(i));
			}
		}
	}

	protected void setGravityForShape(Shape s)
	{
		s.onGravityChanged(mRoll, mPitch);
	}

	@Override
	public void onCommand(String action, int x, int y, int z)
	{
		super.onCommand(action, x, y, z);

		// Non-positive x values are scene commands: -1 selects shape y (y = -1 clears it), and -2
		// sets parameter y of the selected shape to z/10000, e.g. z 5000 gives 0.5.
		if(x <= 0)
		{
			if(x == -1)
			{
				synchronized(models)
				{
					mIndex = y;
					setSelection();
				}
			}
			else if(x == -2)
			{
				// The range check works because list shapes have ids equal to their indices; it is
				// done before taking the lock.
				if(mIndex >= 0 && mIndex < mShapes.size())
				{
					synchronized(models)
					{
						for(int i = 0; i < mShapes.size(); i++)
						{
							Shape s = mShapes.get(i);
							if(s.getId() == mIndex)
							{
								s.setParam(y, z / 10000f);
							}
						}
					}
				}
			}
		}
	}

	protected void setSelection()
	{
		boolean wasEditMode = editMode;
		// addShape builds editMode into each Shape, so a change of mode calls requestRefresh;
		// otherwise each shape is told whether it is the selected one.
		editMode = mIndex != -1;
		if(editMode != wasEditMode)
		{
			requestRefresh();
		}
		else
		{
			for(int i = 0; i < mShapes.size(); i++)
			{
				Shape s = mShapes.get(i);
				s.setSelected(editMode, s.getId() == mIndex);
			}
		}

		if(editMode)
		{
		}
	}

	@Override
	protected void onFrameStart()
	{
		super.onFrameStart();
		synchronized(models)
		{
			for(int i = 0; i < mShapes.size(); i++)
			{
				mShapes.get(i).onFrameStart();
			}
		}
	}

	@Override
	protected boolean allowFakeScrolling()
	{
		// Simulated scrolling is turned off while editing.
		return !editMode;
	}

	@Override
	protected float getCenterScreenOffset()
	{
		return mParams.mCenterScreen;
	}

	@Override
	protected int getSimulatedHomeScreens()
	{
		return mParams.mNumSimScreens;
	}

	@Override
	protected int getRefreshInterval()
	{
		return mParams.mRefreshInterval;
	}

	@Override
	protected JokoEnum.IJokoPref[] getPrefEnums()
	{
		return MyPrefEnums.PrefEnum.values();
	}

	@Override
	protected RandomThemeRunnable getRandomThemeRunnable()
	{
		return new RandomThemer(context);
	}
}
