package com.quaberix.flexcoder2.interfaces;

import android.view.View;

public interface ImageCallback {
    void onTouchRelease(View v);

    void onTouchCancel(View v);

    void onScaleEnd(View v);

    void onScaleStart(View v);

    void onDragEnd(View v);

    void onDragCancel(View v);
}
