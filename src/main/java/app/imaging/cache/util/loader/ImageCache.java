package app.imaging.cache.util.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {
    private LruCache<String, Bitmap> memoryCache;

    public ImageCache(CacheParams cacheParams) {
        memoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public void clearCache() {
        memoryCache.evictAll();
    }

    public static class CacheParams {
        public String diskCacheDirectoryName;
        public int memCacheSize = 5 * 1024; // KB

        public CacheParams(Context context, String diskCacheDirectoryName) {
            this.diskCacheDirectoryName = diskCacheDirectoryName;
        }

        // Sets the memory cache size to a share of the VM's maximum memory
        public void setCacheSizePercent(Context context, float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
