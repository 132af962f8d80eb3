package bitmaps;

import android.graphics.BitmapFactory;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Reads only the image header, so no pixels are decoded. An unreadable file gives 0 x 0.
     */
    public static ImageSize readImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new ImageSize(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }
}
