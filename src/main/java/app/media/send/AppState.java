package app.media.send;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * App-wide flags set by the screens.
 */
public final class AppState {

    /** Set when the user leaves the app from a screen (Home, another app), not on finish. */
    public static boolean userLeftApp = false;

    /** Set when the settings screen goes to the background. */
    public static boolean activityPaused = false;

    /**
     * The dialer is ready once the service's SIP provider runs, so signup can talk to the switch.
     */
    public static boolean isDialerReady() {
        return SIPProvider.sipRunning;
    }
}
