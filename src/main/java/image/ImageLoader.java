/*
 * Shows a contact's picture in an ImageView. loadImage serves it from an LRU memory cache, or
 * queues a load on one background thread shared by all loaders and posts the result to the main
 * thread. Call addImageCache, then start, which builds the cache; before start or after closeCache
 * nothing is cached. setPauseWork holds queued loads back and setExitTasksEarly drops them. The
 * view's tag, set to the number, keeps a late result off a view reused for another contact.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import app.groupmembers.ProfileImageManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a contact's profile picture by number off the UI thread and keeps the pictures in a
 * memory cache. A view keeps the loading image until its picture arrives.
 */
public class ImageLoader {
    /**
     * Static, so loads from every loader run one at a time, in the order they were queued.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int imageSize;
    private Bitmap loadingImage;
    private ImageCache.ImageCacheParams cacheParams;
    private LruCache<String, Bitmap> memoryCache;
    private final Object pauseLock = new Object();
    private boolean pauseWork = false;
    private boolean exitTasksEarly = false;

    public ImageLoader(Context context) {
        // Only the application context is kept, which lives as long as the app rather than the
        // caller.
        this.context = context.getApplicationContext();
        // Avatars are 60dp squares.
        this.imageSize = (int) Math.ceil(60 * context.getResources().getDisplayMetrics().density);
    }

    public void setLoadingImage(Bitmap bitmap) {
        loadingImage = bitmap;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        this.cacheParams = cacheParams;
    }

    public void start() {
        // LruCache counts entries by default, so the size is a number of pictures: 50 unless
        // cacheParams says otherwise.
        memoryCache = new LruCache<String, Bitmap>(cacheParams != null ? cacheParams.memCacheSize : 50);
    }

    /**
     * Shows the cached picture of the number at once. Otherwise, or when forceReload is set,
     * the picture is read in the background and set on the view if the view still shows that
     * number.
     */
    public void loadImage(final String number, final ImageView imageView, boolean forceReload) {
        Bitmap cached = memoryCache != null ? memoryCache.get(number) : null;
        if (cached != null && !forceReload) {
            imageView.setTag(number);
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setTag(number);
        imageView.setImageBitmap(loadingImage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Waits while paused; setPauseWork(false) and setExitTasksEarly both notify this
                // lock, and an interrupt ends the task without loading.
                synchronized (pauseLock) {
                    while (pauseWork && !exitTasksEarly) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                if (exitTasksEarly) {
                    return;
                }
                final Bitmap bitmap = ProfileImageManager.loadProfileBitmap(imageSize, imageSize, context, number);
                if (bitmap == null) {
                    return;
                }
                // Checked because closeCache may have nulled the cache while the picture was
                // loading.
                if (memoryCache != null) {
                    memoryCache.put(number, bitmap);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The tag test drops the picture if the view has since been given another
                        // number.
                        if (!exitTasksEarly && number.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                pauseLock.notifyAll();
            }
        }
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        // Wakes paused tasks so they see the flag and return.
        setPauseWork(false);
    }

    public void flushCache() {
        if (memoryCache != null) {
            // Keeps at most half the maximum, dropping the least recently used first: with a
            // maximum of 50, at most 25 stay.
            memoryCache.trimToSize(memoryCache.maxSize() / 2);
        }
    }

    public void closeCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
            memoryCache = null;
        }
    }
}
