package cache;

import android.util.LruCache;

/**
 * Keeps at most maxEntries values; the least recently used entry is dropped first.
 */
public class MemoryCache<K, V> extends LruCache<K, V> {

    public MemoryCache(int maxEntries) {
        super(maxEntries);
    }
}
