// Stands in for the barcode scanner item (BARCODE): no scanner is available, so the item loads like any other
// and shows as an empty area of its size on the page.
package com.quaberix.flexcoder2.items;

import android.content.Context;

public class DialogItem extends FlexItem {

	public DialogItem(Context context, Page page, int id) {
		super(context, page, id);
		type = keyBarcodeType;
	}
}
