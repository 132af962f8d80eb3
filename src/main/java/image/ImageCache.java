package image;

import android.content.Context;

/**
 * Settings of the picture cache an ImageLoader keeps.
 */
public class ImageCache {

    public static class ImageCacheParams {
        public final String diskCacheDir;
        /** Number of pictures kept in memory. */
        public int memCacheSize = 50;

        public ImageCacheParams(Context context, String diskCacheDir) {
            this.diskCacheDir = diskCacheDir;
        }
    }
}
