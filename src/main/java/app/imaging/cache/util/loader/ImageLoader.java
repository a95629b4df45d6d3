package app.imaging.cache.util.loader;

import android.content.Context;
import android.support.v4.app.FragmentManager;

public class ImageLoader {
    private Context context;
    private int imageSize;
    private ImageCache imageCache;
    private boolean paused = false;

    public ImageLoader(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.CacheParams cacheParams) {
        imageCache = new ImageCache(cacheParams);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    // Only a memory cache is kept, so there is nothing to write out
    public void flush() {
    }

    public void close() {
        if (imageCache != null) {
            imageCache.clearCache();
            imageCache = null;
        }
    }
}
