/*
 * ViewPager adapter that keeps Page views in a list ordered by each page's viewPagerIndex. Each
 * page is wrapped in its own RelativeLayout, held in a parallel list so that page i sits in
 * wrapper i. addItem places or replaces pages and creates wrappers as needed. instantiateItem
 * moves a page into its wrapper and attaches that wrapper to the pager. Wrappers are reused for
 * the adapter's lifetime rather than recreated per page.
 */
package com.quaberix.flexcoder2.interfaces;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quaberix.flexcoder2.items.Page;

import java.util.ArrayList;

public class PageAdapter extends PagerAdapter {
    Context context;
    ArrayList<Page> items = new ArrayList<>();
    ArrayList<RelativeLayout> layouts = new ArrayList<>();

    public PageAdapter(Context context) {
        this.context = context;
        LayoutInflater.from(context);

    }

    @Override
    public int getCount() {

        return items != null ? items.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Page item = getItem(position);
        RelativeLayout layout = getLayout(position);
        // If no page or wrapper exists at this position, nothing is attached and null is returned.
        if (layout != null && item != null) {
            // Clears the wrapper before adding, since a view can have only one parent.
            layout.removeAllViews();
            layout.addView(item);
            container.addView(layout);
        }
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaches the wrapper only; the page stays inside it and is re-added later by
        // instantiateItem.
        container.removeView((View) object);
    }

    public void addItem(Page item) {
        // contains relies on equals, so adding the same Page instance twice does nothing.
        if (!items.contains(item)) {
            // A non-numeric viewPagerIndex throws NumberFormatException. With 2 items, index 5 is
            // appended at position 2, not 5. Index 1 replaces item 1 and swaps the content of
            // wrapper 1. A negative index makes the layout lookup throw.
            int index = Integer.parseInt(item.viewPagerIndex);
            if (index >= items.size())
                items.add(item);
            else {
                RelativeLayout layout = getLayout(index);
                if (layout != null) {
                    layout.removeAllViews();
                    layout.addView(item);
                }
                items.set(index, item);
            }
            // Grows the wrapper list in step with the page list, so a newly appended page always
            // gets its own wrapper.
            if (index >= layouts.size()) {
                RelativeLayout layout = new RelativeLayout(context);
                layouts.add(layout);
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The key object returned by instantiateItem is the wrapper view itself, so identity
        // comparison suffices.
        return view == o;
    }

    public int indexOfItem(Page item) {
        if (items != null && items.contains(item))
            return items.indexOf(item);
        return -1;
    }

    public Page getItem(int position) {
        if (items != null && position < items.size()) {

            return items.get(position);
        }
        return null;
    }

    public RelativeLayout getLayout(int position) {
        if (layouts != null && position < layouts.size()) {

            return layouts.get(position);
        }
        return null;
    }
}
