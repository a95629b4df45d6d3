/*
 * Callback contract for tracking an image load: start, loaded bitmap, completion, cancellation and
 * failure.
 */
package com.quaberix.flexcoder2.interfaces;

import android.graphics.Bitmap;

public interface ImageItemListener {

    void onBitmapLoaded(Bitmap bitmap);

    void onLoadCancelled();

    void onLoadComplete();

    void onStart();

    void onLoadFailed();
}
