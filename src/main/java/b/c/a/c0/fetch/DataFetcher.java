/*
 * Loads data for a cache key at a priority into a callback, and reports content type and length.
 */
package b.c.a.c0.fetch;

import app.net.io.DataCallback;
import app.net.io.loader.CacheKey;
import app.net.io.priority.Priority;

public interface DataFetcher<T> {
    void load(CacheKey cacheKey, DataCallback dataCallback, Priority priority);

    String getContentType();
    int length();
}
