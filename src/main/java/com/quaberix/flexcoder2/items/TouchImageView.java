/*
 * An ImageView that, when touchEnabled is set, pans and pinch-zooms its drawable by editing an
 * image matrix and reports swipes, scale start and scale end to an ImageCallback. onMeasure
 * records the view size and fitImageToView scales and centres the drawable, setting the content
 * size that panning and edge correction use. Each touch goes to the ScaleGestureDetector first;
 * single-finger drags then translate the matrix, and fixTranslation pulls it back inside the
 * allowed range. When a finger lifts at an image edge, setSwipeFlags arms that direction, and a
 * later drag that way past the threshold fires the swipe callback.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView implements View.OnTouchListener {

	// Receives the swipe and zoom callbacks
	com.quaberix.flexcoder2.interfaces.ImageCallback imageInterface;

	Matrix matrix;
	int viewWidth, viewHeight, lastHeight;
	/**
	 * 0 when idle, 1 while one finger drags, 2 once a pinch begins; only mode 1 pans.
	 */
	int touchMode = 0;
	PointF lastTouch = new PointF();
	PointF startTouch = new PointF();

	// For Scale Gesture
	ScaleGestureDetector scaleDetector;
	/**
	 * Zoom is relative to the fitted size; onScale clamps currentZoom into this range.
	 */
	float minZoom = 1f, maxZoom = 5f;
	float currentZoom = 1f;

	private boolean scaling = false;
	/**
	 * defaultSizedMatrix holds the matrix captured at the first pinch since the last reset, so
	 * resetZoom can restore the fitted position.
	 */
	private boolean defaultMatrixSaved = false;
	private Matrix defaultSizedMatrix = new Matrix();
	private static int swipeDistance;
	private int verticalSwipeThreshold;
	public boolean touchEnabled = false;

	// values
	float[] matrixValues;

	/**
	 * Size of the drawable as shown at zoom 1, set by fitImageToView; multiplied by currentZoom to
	 * get the on-screen content size.
	 */
	protected float contentWidth, contentHeight;
	/**
	 * Armed by setSwipeFlags on a finger lift at an edge and cleared only when a pinch begins;
	 * detectSwipe needs the matching flag before it fires a callback.
	 */
	private boolean swipedRight = false;
	private boolean swipedLeft = false;
	private boolean swipedUp = false;
	private boolean swipedDown = false;

	public void setDragable(boolean dragable) {
		// dragging is not supported by this view
	}

	/*
	 * Constructor.
	 */
	public TouchImageView(Context context) {
		super(context);
		initialize(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	/*
	 * Initialize all common assets among the constructors. Set our listeners,
	 * etc.
	 */
	private void initialize(Context context) {
		// The handler on the main looper makes the detector deliver its callbacks on the UI
		// thread.
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleListener(), new android.os.Handler(android.os.Looper.getMainLooper()));
		matrix = new Matrix();
		matrixValues = new float[9];

		setImageMatrix(matrix);
		// MATRIX scale type makes the view draw through the image matrix, which all panning and
		// zooming edit.
		setScaleType(ScaleType.MATRIX);

		setOnTouchListener(this);
	}

	/*
	 * We intercept touch events to allow zooming and scrolling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (!touchEnabled)
			return super.onTouchEvent(event);
		// The detector sees every event first, so onScaleBegin can set touchMode to 2 and stop the
		// drag branch below.
		scaleDetector.onTouchEvent(event);
		PointF curr = new PointF(event.getX(), event.getY());

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouch.set(curr);
			startTouch.set(lastTouch);
			touchMode = 1;
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				float deltaX = (curr.x - lastTouch.x);
				float deltaY = (curr.y - lastTouch.y);
				// An axis whose scaled content fits in the view gets a zero delta; e.g. viewWidth
				// 400, contentWidth 300, zoom 1.2 gives 360, so horizontal drag is ignored.
				float fixTransX = computeDelta(deltaX, viewWidth,
						contentWidth * currentZoom);
				float fixTransY = computeDelta(deltaY, viewHeight,
						contentHeight * currentZoom);

				matrix.postTranslate(fixTransX, fixTransY);
				fixTranslation();

				lastTouch.set(curr.x, curr.y);
			}

			break;

		case MotionEvent.ACTION_UP:
			touchMode = 0;
			setSwipeFlags(curr);
			// Returning here skips the matrix update and detectSwipe, so a lift only arms swipe
			// flags for later move events.
			return false;
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = 0;
			break;
		}

		setImageMatrix(matrix);
		invalidate();

		detectSwipe(curr);

		return true; // indicate event was handled
	}

	private void detectSwipe(PointF curr) {
		if(scaling)
			return;
		
		Matrix iMatrix = getImageMatrix();
		float[] matrixVals = new float[9];
		iMatrix.getValues(matrixVals);

		int xDirection = horizontalDirection(startTouch, curr);
		int yDirection = verticalDirection(startTouch, curr);

		// Matrix scale times intrinsic size gives the drawn width and height, used to locate the
		// image's far edges.
		PointF scH = getScaledPoint(matrixVals[Matrix.MSCALE_X],matrixVals[Matrix.MSCALE_Y]);

		int swipeGap;

		// 3 = right, 2 = left
		if (xDirection == 3) {
			if (atHorizontalBound(xDirection, matrixVals[Matrix.MTRANS_X], scH)) {
					if (imageInterface != null) {
						swipeGap = (int) Math.abs(curr.x - startTouch.x);
						// The flag shows the image was already at this edge when a finger last
						// lifted; the gap check rejects short drags.
						if (swipedRight && swipeGap > swipeDistance) {
							// Calling swipe right
							imageInterface.onSwipeRight(this);
						}
					}
			}
		} else if (xDirection == 2) {
			if (atHorizontalBound(xDirection, matrixVals[Matrix.MTRANS_X], scH)) {
				if (imageInterface != null) {
					swipeGap = (int) Math.abs(curr.x - startTouch.x);
					if (swipedLeft && swipeGap > swipeDistance) {
						// calling swipe left
						imageInterface.onSwipeLeft(this);
					}
				}
			}
		}
		
		// 0 = up, 1 = down
		if(yDirection == 0){
			if(atVerticalBound(yDirection, matrixVals[Matrix.MTRANS_Y], scH)){

				if(imageInterface == null) return;
				
				swipeGap = (int)Math.abs(curr.y-startTouch.y);
				// Vertical swipes use verticalSwipeThreshold, not swipeDistance.
				if(swipedUp && swipeGap > verticalSwipeThreshold)
				{
					//call swipe up
					imageInterface.onSwipeUp(this);
				}
			}
		}
		else if(yDirection == 1)
		{
			if (atVerticalBound(yDirection, matrixVals[Matrix.MTRANS_Y], scH)) {
				if (imageInterface != null) {
					swipeGap = (int) Math.abs(curr.y - startTouch.y);
					if (swipedDown && swipeGap > verticalSwipeThreshold) {
						// calling swipe down
						imageInterface.onSwipeDown(this);
					}
				}
			}
		}
		
	}

	// Returns 3 for right, 2 for left, -1 for no horizontal movement.
	private int horizontalDirection(PointF start, PointF end) {
		int direction = -1;

		float sensibility = 10;
		float difference = 0;

		difference = end.x - start.x;

		// Movement under 10 pixels counts as none: start x 100 and end x 108 give -1, while end x
		// 115 gives 3.
		if (Math.abs(difference) < sensibility || difference == 0) {
			return direction;
		}

		direction = (difference > 0) ? 3 : 2;

		return direction;
	}

	private void setSwipeFlags(PointF curr) {
		if(!scaling)
		{
			Matrix imageMatrix = getImageMatrix();
			
			float[] matrixValues = new float[9];
			imageMatrix.getValues( matrixValues );
			
			
			int xDir = horizontalDirection(startTouch, curr);
			
			int yDir = verticalDirection(startTouch, curr);
			
			PointF scrH = getScaledPoint(matrixValues[Matrix.MSCALE_X],matrixValues[Matrix.MSCALE_Y]);
	
			if( xDir == 3 ) {	
				if (atHorizontalBound(xDir, matrixValues[Matrix.MTRANS_X], scrH)) {
					swipedRight = true;
				}
			} else if (xDir == 2) { // swipe left flag
				if (atHorizontalBound(xDir, matrixValues[Matrix.MTRANS_X], scrH)) {
					swipedLeft = true;
				}
			}	
			
			if(yDir == 0) //swipe up flag
			{
				if(atVerticalBound(yDir, matrixValues[Matrix.MTRANS_Y], scrH))
				{
					swipedUp = true;
				}
			}else if(yDir == 1)
			{
				if (atVerticalBound(yDir, matrixValues[Matrix.MTRANS_Y], scrH)) {
					swipedDown = true;
				}
			}
		}
		Log.i("flag "+TouchImageView.class.getName(), "left : "+swipedLeft + " right : "+swipedRight);
	}

	protected PointF getScaledPoint(float x, float y) {
		PointF scrH = new PointF();
		// Needs a drawable set; the result is in view pixels at the current matrix scale.
		scrH.set(x * getDrawable().getIntrinsicWidth(), y
				* getDrawable().getIntrinsicHeight());
		return scrH;
	}



	/*
	 * ScaleListener detects user two finger scaling and scales image.
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			scaling = true;
			float scaleFactor = detector.getScaleFactor();
			float origScale = currentZoom;
			currentZoom *= scaleFactor;

			// E.g. currentZoom 4.5 and factor 1.2 give 5.4, so zoom is clamped to 5 and factor
			// becomes 5/4.5, about 1.11, scaling only up to the limit.
			if (currentZoom > maxZoom) {
				currentZoom = maxZoom;
				scaleFactor = maxZoom / origScale;
			} else if (currentZoom < minZoom) {
				currentZoom = minZoom;
				scaleFactor = minZoom / origScale;
			}
			
			// While scaled content is no larger than the view on either axis, scaling pivots on
			// the view centre instead of the fingers, keeping the image centred.
			if(contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight)
				matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
			else
				matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
			
			fixTranslation();

			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			swipedRight=false;
			swipedLeft=false;
			swipedDown=false;
			swipedUp=false;
			touchMode=2;
			if (imageInterface != null) {
				imageInterface.onScaleStart(TouchImageView.this);
			}
			if (!defaultMatrixSaved) {
				float[] matrixValues = new float[9];
				TouchImageView.this.getImageMatrix()
						.getValues(matrixValues);
				defaultSizedMatrix.setValues(matrixValues);
				defaultMatrixSaved = true;
			}
			previousValues = null;
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			// Clearing scaling lets detectSwipe and the edge shortcuts in the bound checks run
			// again.
			scaling = false;
			if (imageInterface != null)
				imageInterface.onScaleEnd(TouchImageView.this);
		}
	}

	float[] previousValues;

	/*
	 * Set the max zoom value. The current zoom value is relative to the image
	 * width of 1.00.
	 */
	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	float computeDelta(float delta, float deviceSize, float contentSize) {

		if (contentSize <= deviceSize)
			return 0;
		else
			return delta;
	}

	/*
	 * Performs boundary checking and fixes the image matrix if it is out of
	 * bounds.
	 */
	float computeEdgeCorrection(float trans, float deviceSize,
			float contentSize) {

		float minTrans, maxTrans;
		// Smaller content may sit anywhere inside the view; larger content must cover it. E.g.
		// view 400, content 600 gives range -200 to 0, and trans -250 returns 50, moving it back
		// to -200.
		if (contentSize <= deviceSize) {
			minTrans = 0;
			maxTrans = deviceSize - contentSize;
		} else {
			minTrans = deviceSize - contentSize;
			maxTrans = 0;
		}

		if (trans < minTrans)
			return -trans + minTrans;
		if (trans > maxTrans)
			return -trans + maxTrans;
		return 0;
	}

	void fixTranslation() {

		// Get the current values of the image matrix and translate it on 2D.

		matrix.getValues(matrixValues);

		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];

		float fixTransX = computeEdgeCorrection(transX, viewWidth, contentWidth
				* currentZoom);

		float fixTransY = computeEdgeCorrection(
				transY, viewHeight,
				contentHeight * currentZoom);

		if (fixTransX != 0 || fixTransY != 0)
			matrix.postTranslate(fixTransX, fixTransY);

	}

	// Whether the image edge in the given horizontal direction has been reached.
	protected boolean atHorizontalBound(int direction, float tx,
			PointF endCorner) {

		// Content no wider than the view counts as at both edges unless a pinch is in progress.
		if(endCorner.x<=this.getMeasuredWidth() && !scaling){
			return true;
		}
		
		if (direction == 2) {
			// Left swipe needs the right image edge on the view edge: translation equals view
			// width minus drawn width, e.g. -200 for 600 drawn in 400; both sides are truncated to
			// int so fractional offsets still match.
			if((int)(-1*(endCorner.x-this.getMeasuredWidth()))==(int)tx)
			return true;
		}
		
		if (direction == 3){
			// Right swipe needs the left image edge at the view edge, which holds only for an
			// exact zero translation.
			if(tx==0)
				return true;		
		}
		return false;
	}
	
	// Whether the image edge in the given vertical direction has been reached.
	protected boolean atVerticalBound(int direction,float ty,PointF endCorner)
	{
		if(endCorner.y<=getMeasuredHeight() && !scaling){
			return true;
		}
		
		if(direction==0)
		{
			// Up swipe needs the bottom image edge on the view's bottom, compared the same
			// truncated way as the horizontal case.
			if ((int)(-1 * (endCorner.y - this.getMeasuredHeight())) == (int)ty)
				return true;
		}
		
		if (direction == 1) {
			if (ty == 0)
				return true;
		}
		return false;
		
	}

	// Returns 1 for down, 0 for up, -1 for no vertical movement.
	protected int verticalDirection(PointF start, PointF end) {
		int direction = -1;

		float sensibility = 10;

		float difference = 0;

		difference = end.y - start.y;

		if (Math.abs(difference) < sensibility || difference == 0) {
			return direction;
		}

		direction = (difference > 0) ? 1 : 0;

		return direction;
	}

	public void setImageInterface(com.quaberix.flexcoder2.interfaces.ImageCallback iinterface) {
		imageInterface = iinterface;
	}

	/*
	 * Resets the zoom factor and corrects the image translation.
	 */
	public void resetZoom() {
		currentZoom = 1.0f;
		// Clears the flag so the next pinch captures a fresh default matrix.
		if (defaultMatrixSaved) {
			matrix.set(defaultSizedMatrix);
			defaultMatrixSaved = false;
		}
		fixTranslation();
		setImageMatrix(matrix);
	}

	public Matrix getDefaultSizedMatrix() {
		return defaultSizedMatrix;
	}

	public void fitImageToView() {

		// Returns while either dimension is still zero, or when the view is square and that height
		// was already fitted.
		if (lastHeight == viewWidth && lastHeight == viewHeight
				|| viewWidth == 0 || viewHeight == 0)
			return;
		lastHeight = viewHeight;

		// Refitting only at zoom 1 stops a remeasure from discarding the user's zoom.
		if (currentZoom == 1f) {

			// Fit the content width or height to fit the device screen.

			Drawable d = getDrawable();
			if (d == null || d.getIntrinsicWidth() == 0
					|| d.getIntrinsicHeight() == 0)
				return; // nothing to measure yet

			int drawableWidth = d.getIntrinsicWidth();
			int drawableHeight = d.getIntrinsicHeight();

			float scaleX = (float) viewWidth / (float) drawableWidth;
			float scaleY = (float) viewHeight / (float) drawableHeight;
			// E.g. view 400x800 and drawable 200x200 give scales 2 and 4; min 2 draws 400x400,
			// leaving 400 spare height, so it translates by (0, 200) and content becomes 400x400.
			float scale = Math.min(scaleX, scaleY);

			matrix.setScale(scale, scale);

			// Center the image in the device screen
			float redundantYSpace = (float) viewHeight
					- (scale * (float) drawableHeight);
			float redundantXSpace = (float) viewWidth
					- (scale * (float) drawableWidth);
			redundantYSpace /= (float) 2;
			redundantXSpace /= (float) 2;

			matrix.postTranslate(redundantXSpace, redundantYSpace);

			contentWidth = viewWidth - (2 * redundantXSpace);
			contentHeight = viewHeight - (2 * redundantYSpace);

			setImageMatrix(matrix);
		}

		fixTranslation();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Refits on every measure pass so content size follows the latest view size.
		this.fitImageToView();
	}

}
