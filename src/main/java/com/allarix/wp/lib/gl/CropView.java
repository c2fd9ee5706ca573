package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view that lets the user drag and zoom a crop rectangle sized to the screen aspect ratio.
 * The rectangle is clamped inside the image as displayed.
 */
public class CropView extends ImageView {

	private static final String TAG = "CropView";
	
	/**
	 * The minimum crop scale allowed. 1 is the maximum.
	 */
	private static final float CROP_MIN = 0.20f;
	
	/**
	 * The maximum crop scale allowed.
	 */
	private static final float CROP_MAX = 1.0f;
	
	/**
	 * Amount to add or remove from the crop area when zooming in or out
	 */
	private static final float CROP_DELTA = 0.1f;

	/**
	 * The outer crop rectangle.
	 */
	RectF mCropRect = null;

	/**
	 * The outer crop rectangle, inset horizontally by the extra width.
	 */
	private RectF mInnerRect;
	
	/**
	 * This variable is set to whatever the outer rectangle is right after it is
	 * created.
	 */
	RectF mInitialCropRect = null;

	/**
	 * The center of the drawing area.
	 */
	PointF mCenter = new PointF();
	
	/**
	 * keeps the actual size of the image on the screen.
	 */
	PointF mScreenImageDim = new PointF();

	/**
	 * Keeps the dimensions of the bitmap.
	 */
	private Point mImageDimension = null;
	
	/**
	 * Keeps the dimensions of the window within which the image is drawn
	 */
	private Point mViewDimension = null;
	
	/**
	 * Keeps the dimensions of the target device
	 */
	private Point mScreenDimension = null;
	
	/**
	 * Owner activity for this view, used to calculate screen size
	 */
	private Activity mActivity = null;

	/**
	 * The touch offset you apply to the intial crop area.
	 */
	private PointF mTouchOffset = new PointF(0f, 0f);

	/**
	 * Intermediate variable used to compute the total crop offset.
	 */
	private PointF mIntTouch = new PointF(0f, 0f);

	/**
	 * The current crop scale.
	 */
	private float mCropScale = CROP_MAX;

	/**
	 * Paint to draw the outer rectangle.
	 */
	Paint outerRectPaint = new Paint();
	Paint innerRectPaint = new Paint();

	private float mInitialHeightHalf;
	private float mInitialWidthHalf;

	/**
	 * Extra width percent based on screen width, provided by host activity
	 */
	float mExtraWidthPerc = 0;

	public CropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CropView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		outerRectPaint.setStyle(Paint.Style.STROKE);
		outerRectPaint.setColor(Color.RED);
		outerRectPaint.setStrokeWidth(2f);
		outerRectPaint.setShadowLayer(2.f, 0.f, 1.f, Color.BLACK);
		
		innerRectPaint.set(outerRectPaint);
		innerRectPaint.setColor(Color.GREEN);
	}
	
	// This method is called every time a new bitmap is set to the image view.
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// bm must be non-null. Its size is read right away.
		if (mImageDimension == null) {
			mImageDimension = new Point();
		}
		mImageDimension.set(bm.getWidth(), bm.getHeight());
		
		refresh();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (mViewDimension == null) {
			mViewDimension = new Point();
		}
		mViewDimension.set(w, h);
		mCenter.set(w/2, h/2);
				
		refresh();
	}
	
	public float getCropScale() {
		return mCropScale;
	}
	
	/**
	 * @return value between 0 and 1, representing the screen percentage in which the center
	 * of the crop window is located. 
	 */
	public float getCropOffsetX() {
		// Half the displayed image width plus the drag offset, divided by the width. For example,
		// with width 400 and offset +100, this gives (200+100)/400 = 0.75.
		return ((mScreenImageDim.x / 2f) + mTouchOffset.x) / mScreenImageDim.x;
	}

	/**
	 * @return value between 0 and 1, representing the screen percentage in which the center
	 * of the crop window is located. 
	 */
	public float getCropOffsetY() {
		return ((mScreenImageDim.y / 2f) + mTouchOffset.y) / mScreenImageDim.y;
	}
	
	private void refresh() {
		
		// The three sizes arrive from separate callbacks in any order. Nothing is computed until
		// all of them are known.
		if (mImageDimension == null || mViewDimension == null || mScreenDimension == null) {
			return;
		}
		
		if (mInitialCropRect == null) {
			mInitialCropRect = new RectF();
		}
		
		float xratio = (float)mImageDimension.x / (float)mViewDimension.x;
		float yratio = (float)mImageDimension.y / (float)mViewDimension.y;
		mScreenImageDim.set(mViewDimension.x, mViewDimension.y);

		// Fit-inside scaling: the larger ratio limits the image. For example, a 2000x1000 image in
		// a 500x500 view gives ratios 4 and 2, so the displayed size is 500x250.
		if (xratio < yratio) {
			mScreenImageDim.x = (float)mImageDimension.x/yratio;
		} else {
			mScreenImageDim.y = (float)mImageDimension.y/xratio;
		}
		
		
		
		// Largest screen-shaped rectangle that fits in the displayed image. With 500x250 displayed
		// and an 1000x1000 screen, aspect is 0.25 and the rectangle is 250x250.
		float aspect = Math.min(
				mScreenImageDim.x/mScreenDimension.x, 
				mScreenImageDim.y/mScreenDimension.y);
		mInitialWidthHalf = 
				(((float)mScreenDimension.x) * aspect)/2f;
		mInitialHeightHalf = 
				(((float)mScreenDimension.y) * aspect)/2f;
		
		// start out as big as possible
		mInitialCropRect.set(
				mCenter.x - mInitialWidthHalf,
				mCenter.y - mInitialHeightHalf,
				mCenter.x + mInitialWidthHalf,
				mCenter.y + mInitialHeightHalf);

		// A new image, view size or screen size resets the drag and zoom.
		mTouchOffset.set(0, 0);
		mIntTouch.set(0, 0);
		mCropScale = CROP_MAX;
			
		refreshCropRect();
	}
		
	private void refreshCropRect() {
		if (mInitialCropRect != null) {
			if (mCropRect == null) {
				mCropRect = new RectF();
			}
			
			float scaledWidthHalf = mInitialWidthHalf * mCropScale;
			float scaledHeightHalf = mInitialHeightHalf * mCropScale;
			
			mCropRect.set(
					mCenter.x - scaledWidthHalf,
					mCenter.y - scaledHeightHalf,
					mCenter.x + scaledWidthHalf,
					mCenter.y + scaledHeightHalf);
			
			// Limit the offset to the size of the crop 
			float touchX = mTouchOffset.x;
			float touchY = mTouchOffset.y;
			// The offset is clamped so the crop rectangle never leaves the displayed image. At
			// full scale the rectangle may already fill one axis, which leaves no room to move on
			// it.
			float ymin = mCropRect.height()/2f - mScreenImageDim.y/2f;
			if (touchY < ymin) touchY = ymin;
			float ymax = mScreenImageDim.y/2f - mCropRect.height()/2f;
			if (touchY > ymax) touchY = ymax;
			float xmin = mCropRect.width()/2f - mScreenImageDim.x/2f;
			if (touchX < xmin) touchX = xmin;
			float xmax = mScreenImageDim.x/2f - mCropRect.width()/2f;
			if (touchX > xmax) touchX = xmax;
			
			mTouchOffset.x = touchX;
			mTouchOffset.y = touchY;
			mCropRect.offset(touchX, touchY);
						
			
			mInnerRect = new RectF(mCropRect);
			// The inner rectangle shows the part without the extra width. The inset is
			// mExtraWidthPerc times the half width, on each side.
			mInnerRect.inset(mExtraWidthPerc * scaledWidthHalf, 0f);
			invalidate();
		}
	}


	public void zoomIn() {
		// Each step changes the scale by 0.1, within the range 0.2 to 1.
		mCropScale -= CROP_DELTA;
		if (mCropScale < CROP_MIN) mCropScale = CROP_MIN;
		refreshCropRect();
	}
	
	public void zoomOut() {
		mCropScale += CROP_DELTA;
		if (mCropScale > CROP_MAX) mCropScale = CROP_MAX;
		refreshCropRect();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		PointF touchPoint = new PointF(
				event.getX() - mCenter.x, 
				event.getY() - mCenter.y);

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The grab point is stored relative to the current offset, so the rectangle moves with
			// the finger instead of jumping to it.
			mIntTouch.set(
					touchPoint.x	- mTouchOffset.x, 
					touchPoint.y	- mTouchOffset.y);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			mTouchOffset.set(
					touchPoint.x - mIntTouch.x, 
					touchPoint.y - mIntTouch.y);
			refreshCropRect();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mCropRect != null) {
			canvas.drawRect(mCropRect, outerRectPaint);
			canvas.drawRect(mInnerRect, innerRectPaint);
		}
	}

	public void setActivity(Activity activity, int extraWidth) {
		mActivity = activity;
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		// The target width includes the extra width, so the crop has a wider aspect ratio than the
		// display itself.
		int width = display.getWidth() + extraWidth;
		int height = display.getHeight();

		mScreenDimension = new Point(width, height);
		mExtraWidthPerc = (float)extraWidth / (float)mScreenDimension.x;
		
		refresh();
	}
	
	public boolean isZoomInEnabled() {
		// Exact float comparison works here only because the limits are assigned exactly when
		// clamped. Repeated steps of 0.1 may stop just short of a limit without being clamped,
		// which leaves the button enabled.
		return mCropScale != CROP_MIN;
	}
	
	public boolean isZoomOutEnabled() {
		return mCropScale != CROP_MAX;
	}
}
