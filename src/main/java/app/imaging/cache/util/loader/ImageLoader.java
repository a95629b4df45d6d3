package app.imaging.cache.util.loader;

import android.content.Context;
import android.support.v4.app.FragmentManager;

// the activity's lifecycle calls only: no image is loaded through it, so there is nothing to hold, pause or write out
public class ImageLoader {

    public ImageLoader(Context context, int imageSize) {
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.CacheParams cacheParams) {
    }

    public void setPaused(boolean paused) {
    }

    public void flush() {
    }

    public void close() {
    }
}
