// Stands in for the ad service banner (ADMOB): no ad service is asked, so the item loads like any other
// and shows as an empty area of its size on the page.
package com.quaberix.flexcoder2.items;

import android.content.Context;

public class AdBannerItem extends FlexItem {

	public AdBannerItem(Context context, Page page, int id) {
		super(context, page, id);
		type = keyAdmobType;
	}
}
