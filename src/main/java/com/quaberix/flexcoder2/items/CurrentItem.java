/*
 * Creates a FlexItem typed as a system beacon and exposes the newest one through a static field.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;

public class CurrentItem extends FlexItem{


    public static CurrentItem current;

    public CurrentItem(Context context, Page page, int id) {
        super(context, page, id);
        type = FlexItem.keySystemBeaconType;
        // Each construction overwrites current, so it always refers to the most recently created
        // instance.
        current=this;
    }

}
