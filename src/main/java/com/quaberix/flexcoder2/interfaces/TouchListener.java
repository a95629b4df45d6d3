/*
 * Callback contract told which FlexItem received a touch.
 */
package com.quaberix.flexcoder2.interfaces;

import com.quaberix.flexcoder2.items.FlexItem;

public interface TouchListener {
    void onTouch(FlexItem item);
}
