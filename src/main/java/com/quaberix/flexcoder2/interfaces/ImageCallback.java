package com.quaberix.flexcoder2.interfaces;

import android.view.View;

public interface ImageCallback {
    void onItemClick(View v);

    void onItemLongClick(View v);

    void onItemTouch(View v);

    void onItemFocus(View v);

    void onItemRelease(View v);

    void onItemHover(View v);
}
