package com.quaberix.flexcoder2.interfaces;

import android.view.View;

/**
 * Callbacks for gestures on a view: four swipe directions plus scaling start and end.
 */
public interface ImageCallback {
    void onSwipeRight(View v);

    void onSwipeLeft(View v);

    void onScaleEnd(View v);

    void onScaleStart(View v);

    void onSwipeUp(View v);

    void onSwipeDown(View v);
}
