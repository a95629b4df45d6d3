/*
 * Feeds a pager one zoomable image view per URL and keeps those views in a list indexed by page
 * position. setUrls creates any missing views and resets each one. It loads only the first URL,
 * with host as the listener, and clears the rest. instantiateItem later loads each page's URL as
 * the page is built and reports to loadListener. Scale type, zoom and indicator settings come from
 * host, and clicks go to host.onImageClick. setUrls must run before instantiateItem, because only
 * setUrls creates views.
 */
package com.quaberix.flexcoder2.interfaces;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quaberix.flexcoder2.items.ImageItem;
import com.quaberix.flexcoder2.items.TouchImageView;
import com.quaberix.flexcoder2.managers.ImageManager;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter {
    /**
     * Position i maps to views.get(i); views are reused across setUrls calls and never removed.
     */
    public ArrayList<TouchImageView> views = new ArrayList<>();
    public Context context;
    public ImageItem host;
    public String[] urls;
    public ImageItemListener loadListener;

    public ImagePagerAdapter(Context context, ImageItem host) {
        this.context = context;
        this.host = host;
    }

    @Override
    public int getCount() {
        // The page count follows urls, not views, so a null urls array gives zero pages.
        return urls != null ? urls.length : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This relies on setUrls having created a view for this position, since getView returns
        // null otherwise.
        TouchImageView view = getView(position);
        view.setBackgroundColor(Color.TRANSPARENT);
        if (urls != null)
            if (urls.length > position)
                ImageManager.getInstance().load(view, urls[position], null, 100, 100, true, loadListener);
        // The listener is bound each time the page is built, which also covers views created by
        // setUrls.
        bindClickListener(view);
        // The view itself is the page key, matching the identity check in isViewFromObject.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // This only detaches the view; it stays in views for later reuse.
        container.removeView((View) object);
    }

    public void registerView(TouchImageView view) {
        // Skipping duplicates keeps list indexes aligned with page positions.
        if (!views.contains(view))
            views.add(view);
    }

    public void setUrls(String[] urls) {


        this.urls = urls;
        if (urls != null) {

            for (int i = 0; i < urls.length; i++) {
                // Existing views are reused by index, and a shorter urls array leaves extra views
                // listed but hidden by getCount.
                TouchImageView view = getView(i);
                if (view == null) {
                    view = new TouchImageView(context);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    view.setLayoutParams(params);
                    // Scale type is applied only when a view is created, so reused views keep the
                    // scale type they started with.
                    host.applyScaleType(host.scaleType, view);
                    registerView(view);
                }
                // The zoom flag is refreshed on every call, for reused views too.
                view.touchEnabled = host.zoomingEnable;
                view.resetZoom();
                view.setBackgroundColor(Color.TRANSPARENT);
                // Only page zero loads eagerly; other pages are cleared so an earlier bitmap
                // doesn't show until instantiateItem loads their URL.
                if (i == 0) {
                    ImageManager.getInstance().load(view, urls[i], null, 100, 100, host.indicatorEnable, host);
                } else {

                    view.setImageBitmap(null);

                }
            }

        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

        return view == o;
    }

    public TouchImageView getView(int position) {
        // A position past the list end yields null rather than throwing.
        if (views != null && position < views.size()) {

            return views.get(position);
        }
        return null;
    }

    public void bindClickListener(TouchImageView img) {
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onImageClick();
            }
        });
    }

    public void reloadImage(int position) {
        TouchImageView view = getView(position);
        if (view != null) {
            view.resetZoom();
            view.setBackgroundColor(Color.TRANSPARENT);
            // This assumes urls still covers the position, and it reports to host instead of
            // loadListener.
            ImageManager.getInstance().load(view, urls[position], null, 100, 100, host.indicatorEnable, host);
        }
    }


}
