/*
 * Hands out one shared ImageLoader whose Requests tie an activity to the requests they create:
 * loadPath passes the activity to a PathRequest, while loadResource builds a
 * ResourceRequest.Builder without it.
 */
package imageloader;

import android.app.Activity;

import imagerequest.PathRequest;
import imagerequest.ResourceRequest;

/**
 * Entry point for loading images into views: ImageLoader.getInstance().forActivity(a).loadPath(p).
 */
public final class ImageLoader {
    private static ImageLoader instance;

    private ImageLoader() {
    }

    /**
     * Synchronized so two threads calling it first at the same time still share a single instance.
     */
    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public Requests forActivity(Activity activity) {
        return new Requests(activity);
    }

    /**
     * Builds requests whose results are delivered on the activity's UI thread.
     */
    public static final class Requests {
        private final Activity activity;

        Requests(Activity activity) {
            this.activity = activity;
        }

        public PathRequest<String> loadPath(String path) {
            return new PathRequest<String>(activity, path);
        }

        /**
         * The activity is not needed here, since a resource request sets its image directly on the
         * calling thread.
         */
        public ResourceRequest.Builder loadResource(int resId) {
            return new ResourceRequest.Builder(resId);
        }
    }
}
