/*
 * Draws a spinner: one bitmap resource rotated about the view's centre. A Timer thread adds 30
 * degrees every 80 ms and posts an invalidate, so the image turns a full circle in 12 ticks, about
 * 960 ms. dispatchDraw reads that angle and the size captured in onLayout.
 */
package com.quaberix.flexcoder2.tree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.elrorix.ouno.vbuyback.R;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressBarC extends View{
	private Bitmap bitmap;
	/**
	 * Volatile because the timer thread writes it while the UI thread reads it when drawing. It
	 * only grows, and Canvas.rotate accepts any angle.
	 */
	private volatile int rotation = 0;
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	
	Timer timer = new Timer();
	
	TimerTask rotateTask = new TimerTask() {
		
		@Override
		public void run() {
			rotation += 30;	
			// postInvalidate, unlike invalidate, may be called off the UI thread.
			postInvalidate();
			
		}
	};
	
	public ProgressBarC(Context context) {
		  super(context);
		  init();	  
	}
	
	private void init() {
		setBackgroundColor(Color.TRANSPARENT);
		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progressbar);
		if (bitmap!=null) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
			// setBackgroundColor has just installed a background drawable, so getBackground is
			// non-null here.
			getBackground().setBounds(0, 0, bitmapWidth, bitmapHeight);
			setMeasuredDimension(bitmapWidth, bitmapHeight);
		}			
		timer.schedule(rotateTask, 80, 80);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (bitmap!=null){
			canvas.save();
			// Integer halves, so a view 41 pixels wide pivots at 20. Drawing at minus half the
			// bitmap size then puts the bitmap's centre on that pivot.
			canvas.translate(viewWidth/2, viewHeight/2);
			canvas.rotate(rotation);			
			canvas.drawBitmap(bitmap, -bitmapWidth/2, -bitmapHeight/2, null);
			canvas.restore();
		} 		
		super.dispatchDraw(canvas);		
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		viewWidth = right-left;
		viewHeight = bottom-top;
		super.onLayout(changed, left, top, right, bottom);		
	}

	@Override
	protected void onDetachedFromWindow() {
		// A cancelled Timer accepts no new tasks, so once detached this spinner stops turning for
		// the rest of its life.
		timer.cancel();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
