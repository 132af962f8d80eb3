package network;

import android.content.Context;

/**
 * Holds whether the service may use the network for its own checks; stop() turns that off.
 */
public final class NetworkHelper {

    private volatile boolean enabled = true;

    public NetworkHelper(Context context) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void stop() {
        enabled = false;
    }
}
