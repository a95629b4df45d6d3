/*
 * Fits the text by trying sizes from the last requested one downward, one pixel at a time, until
 * the wrapped text fits the height. Fitting runs on every layout pass, just before the normal
 * layout.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/** TextView that, when autoFitEnabled, shrinks its text size until the text fits its box. */
public class AutoResizeTextView extends TextView {

	public boolean autoFitEnabled = false;
	private float requestedSize = 0;

	public AutoResizeTextView(Context context) {
		super(context);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// Remembers the size in pixels, so each fit restarts from it rather than from an already
		// shrunk size.
		requestedSize = getTextSize();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (autoFitEnabled) {
			int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
			float size = requestedSize > 0 ? requestedSize : getTextSize();
			TextPaint paint = new TextPaint(getPaint());
			// The floor is 8 px: at that size the text is kept even if it still overflows. A box
			// of zero width skips the loop.
			while (width > 0 && size > 8) {
				paint.setTextSize(size);
				StaticLayout layout = new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
						getLineSpacingMultiplier(), getLineSpacingExtra(), true);
				if (layout.getHeight() <= height)
					break;
				size--;
			}
			// Calls super directly, so requestedSize keeps the original size. The size is set only
			// when it changed.
			if (size != getTextSize())
				super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		super.onLayout(changed, left, top, right, bottom);
	}
}
