/*
 * Sets a drawable resource on a view at once, on the calling thread. The package-private
 * constructor makes Builder the way to create one, and apply changes nothing.
 */
package imagerequest;

import android.widget.ImageView;

import imageoptions.LoadOptions;

/**
 * Shows a drawable resource in a view.
 */
public class ResourceRequest {
    private final int resId;

    ResourceRequest(int resId) {
        this.resId = resId;
    }

    public ResourceRequest apply(LoadOptions<?> options) {
        return this;
    }

    public void into(ImageView imageView) {
        imageView.setImageResource(resId);
    }

    public static final class Builder {
        private final int resId;

        public Builder(int resId) {
            this.resId = resId;
        }

        public ResourceRequest build() {
            return new ResourceRequest(resId);
        }
    }
}
