package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class SketchView extends View {
	
	private Paint paint = new Paint();
	private Path path = new Path();
	private CanvasItem item;
	/**
	 * Construct the drawing component.
	 * @param context The context.
	 */
	public SketchView(Context context,CanvasItem item) {
		super(context);
		this.item=item;
		this.setDrawingCacheEnabled(true);
		setBackgroundColor(item.getBgColor());
		// Set the paint to anti alias so that drawing is clean.
		paint.setAntiAlias(true);
		// Set the paint drawing style.
		paint.setStyle(Paint.Style.STROKE);
		// Set the joint style.
		paint.setStrokeJoin(Paint.Join.ROUND);
		// Set pen width.
		refreshPaint();
	}

	public void clear() {
		path = new Path();
		invalidate();
	}

	public void refreshPaint() {
		setBackgroundColor(item.getBgColor());
		paint.setColor(item.getPenTextColor());
		paint.setStrokeWidth(item.getPensize());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float currentX = event.getX();
		float currentY = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(currentX, currentY);

			return true;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(currentX, currentY);
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}
}
