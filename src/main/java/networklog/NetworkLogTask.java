package networklog;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.DialerUtil;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Takes a snapshot of the device's network state after a failed start-up. There is no upload
 * address anywhere, so the snapshot goes to the log.
 */
public final class NetworkLogTask implements Runnable {

    private static final String TAG = "NetworkLog";

    public NetworkLogTask() {
    }

    @Override
    public void run() {
        Log.i(TAG, "local address: " + DialerUtil.getLocalIpAddress());
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                Log.i(TAG, networkInterface.getName() + " up=" + networkInterface.isUp()
                        + " addresses=" + Collections.list(networkInterface.getInetAddresses()));
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
