package com.elvalio.itelmobiledialer.util;

/**
 * The installed version, "major.minor.patch"; the same text as android:versionName in the
 * manifest.
 */
public final class AppInfo {

    public static String versionName = "4.3.31";
}
