package bitmaps;

import android.content.Context;

/**
 * Settings of the image cache an ImageWorker keeps.
 */
public class ImageCache {

    public static class CacheParams {
        public final String diskCacheDir;
        /** Memory cache size in kilobytes. */
        public int memCacheSize = 5 * 1024;

        public CacheParams(Context context, String diskCacheDir) {
            this.diskCacheDir = diskCacheDir;
        }
    }
}
