package com.elvalio.itelmobiledialer.util;

/**
 * Whether network logs are shared with the operator. There is no sharing switch in the app, so
 * sharing stays off.
 */
public final class NetworkLogSharingManager {

    public static boolean isEnabled() {
        return false;
    }
}
