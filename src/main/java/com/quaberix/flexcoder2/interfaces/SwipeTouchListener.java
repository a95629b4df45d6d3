/*
 * Turns raw touch events into four-direction swipe callbacks. onTouch passes every event to a
 * GestureDetector, whose inner listener classifies each fling by its dominant axis and sign. The
 * base callbacks throw, and onFling catches and prints that, so a direction that isn't overridden
 * only logs.
 */
package com.quaberix.flexcoder2.interfaces;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    // subclasses override the swipe callbacks
    public void onSwipeDown() {
        // throw null raises a NullPointerException, which onFling's catch prints instead of
        // propagating.
        throw null;
    }

    public void onSwipeLeft() {
        throw null;
    }

    public void onSwipeRight() {
        throw null;
    }

    public void onSwipeUp() {
        throw null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Whether the touch is consumed is decided entirely by the detector's result.
        return gestureDetector.onTouchEvent(event);
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Movement is measured in pixels and velocity in pixels per second; a fling must exceed
         * both limits on its dominant axis.
         */
        private static final int SWIPE_THRESHOLD = 20;
        private static final int SWIPE_VELOCITY_THRESHOLD = 20;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Example: diffX -50, diffY 10 is horizontal; 50 > 20, so with |velocityX| above
                // 20 this calls onSwipeLeft. Equal distances count as vertical.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            SwipeTouchListener.this.onSwipeRight();
                        } else {
                            SwipeTouchListener.this.onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            SwipeTouchListener.this.onSwipeDown();
                        } else {
                            SwipeTouchListener.this.onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The superclass result is returned whether or not a swipe fired.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
