package app.imaging.cache.util.loader;

import android.content.Context;

// only the parameters: nothing asks the loader for an image (getMediaManager() has no callers), so nothing is cached
public class ImageCache {

    public static class CacheParams {

        public CacheParams(Context context, String diskCacheDirectoryName) {
        }

        public void setCacheSizePercent(Context context, float percent) {
        }
    }
}
