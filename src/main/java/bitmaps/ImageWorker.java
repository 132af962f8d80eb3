/*
 * Keeps a screen's image-loading settings and an in-memory LruCache of bitmaps keyed by string.
 * addImageCache only stores the cache params, so it must run before init for its memCacheSize to
 * take effect. init builds the cache, flush trims it and close empties it.
 */
package bitmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.fragment.app.FragmentManager;

/**
 * Holds the thumbnail cache and the pause and active flags of a screen's image loading.
 */
public class ImageWorker {
    private final int imageSize;
    private final Context context;
    private Bitmap loadingImage;
    private ImageCache.CacheParams cacheParams;
    private LruCache<String, Bitmap> memoryCache;
    private boolean paused = false;
    private boolean active = true;

    public ImageWorker(int imageSize, Context context) {
        this.imageSize = imageSize;
        this.context = context;
    }

    public void setLoadingImage(Bitmap bitmap) {
        loadingImage = bitmap;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.CacheParams cacheParams) {
        this.cacheParams = cacheParams;
    }

    /**
     * Creates the memory cache, sized in kilobytes by the cache params.
     */
    public void init() {
        // Without params the max falls back to 5 * 1024 KB; Math.max keeps it at least 1, since
        // LruCache rejects a max size of 0 or less.
        int size = cacheParams != null ? cacheParams.memCacheSize : 5 * 1024;
        memoryCache = new LruCache<String, Bitmap>(Math.max(size, 1)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighed in kilobytes to match the max; a bitmap under 1 KB still counts as 1,
                // e.g. 400 bytes / 1024 is 0, raised to 1.
                return Math.max(value.getByteCount() / 1024, 1);
            }
        };
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void flush() {
        if (memoryCache != null) {
            // Evicts least recently used entries until the total is at most half the max, e.g.
            // 2560 KB of a 5120 KB cache.
            memoryCache.trimToSize(memoryCache.maxSize() / 2);
        }
    }

    public void close() {
        if (memoryCache != null) {
            // Once cleared and nulled, flush and close do nothing until init builds a new cache.
            memoryCache.evictAll();
            memoryCache = null;
        }
    }
}
