/*
 * An edit text that resizes its font with a two-finger pinch, clamped between 12 and 60 sp, while
 * other touches go to normal editing.
 */
package com.garvirio.hindinotes.model;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.EditText;

public class ZoomEditTextView extends EditText {

	// 1 while the keyboard key has opened the soft keyboard, 0 once it is closed.
	public int keyboardActive = 0;

	// Pinch limits of the text size, in sp.
	private static final float MIN_SIZE = 12f;
	private static final float MAX_SIZE = 60f;

	private ScaleGestureDetector scaleDetector;

	public ZoomEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scaled = getResources().getDisplayMetrics().scaledDensity;
						// Works in pixels: a scale factor of 1.5 on 20 px gives 30 px, which is
						// then clamped to the sp limits converted by scaledDensity.
						float size = getTextSize() * detector.getScaleFactor();
						setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(MIN_SIZE * scaled,
								Math.min(size, MAX_SIZE * scaled)));
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// While a pinch runs, the event is consumed so the base EditText does not also handle it.
		if (scaleDetector.isInProgress()) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
