/*
 * Shows a file as a bitmap. into tags the view with the path, decodes on a pool of two threads
 * shared by all requests, and sets the bitmap on the activity's UI thread only if the tag is still
 * that path. sizeMultiplier is the only setting that changes the result; apply, prepare and
 * optimize return the request as it is.
 */
package imagerequest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import imageoptions.LoadOptions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes an image file, or the first frame of a video file, on a background thread and shows
 * it in a view. sizeMultiplier scales the decoded size (0.4 decodes at about 40%).
 */
public class PathRequest<T> {
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Activity activity;
    private final T path;
    private float sizeMultiplier = 1.0f;

    public PathRequest(Activity activity, T path) {
        this.activity = activity;
        this.path = path;
    }

    public PathRequest<T> apply(LoadOptions<?> options) {
        return this;
    }

    public PathRequest<T> prepare() {
        return this;
    }

    public PathRequest<T> sizeMultiplier(float multiplier) {
        this.sizeMultiplier = multiplier;
        return this;
    }

    public PathRequest<T> optimize() {
        return this;
    }

    public void into(final ImageView imageView) {
        // String.valueOf lets any path type serve as both the file name and the tag.
        final String file = String.valueOf(path);
        // The view remembers its latest request, so a recycled row never shows an older result.
        imageView.setTag(file);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(file);
                if (bitmap == null) {
                    // A file that can't be decoded leaves the view as it was.
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (file.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap decode(String file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension == null ? "" : extension.toLowerCase());
        Bitmap bitmap;
        // The type comes from the file name's extension only; an unknown extension is decoded as
        // an image.
        if (mimeType != null && mimeType.startsWith("video")) {
            bitmap = ThumbnailUtils.createVideoThumbnail(file, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap != null && sizeMultiplier < 1.0f) {
                // Scaled after the thumbnail is made: a 512x384 thumbnail at 0.4 becomes 204x153,
                // and never less than 1x1.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max((int) (bitmap.getWidth() * sizeMultiplier), 1),
                        Math.max((int) (bitmap.getHeight() * sizeMultiplier), 1), true);
            }
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        // Picks the largest power of two not above 1/multiplier: 0.4 gives 2.5, so 2 (half size);
        // 0.2 gives 4; a multiplier of 1 or more, or of 0 or less, gives 1.
        while (sizeMultiplier > 0 && sampleSize * 2 <= 1.0f / sizeMultiplier) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file, options);
    }
}
