/*
 * Contract for reacting to a chosen menu item, returning a boolean result.
 */
package com.quaberix.flexcoder2.interfaces;

import android.view.MenuItem;

public interface MenuItemHandler {
    boolean onMenuItemSelected(MenuItem item);
}
