package com.elvalio.itelmobiledialer.util;

/**
 * The video quality choices, indexed by the "video_bitrate" preference; index 2 is the default.
 */
public final class VideoBitrateOptions {

    public static String[] options = {
            "320 kbps, 20 fps",
            "160 kbps, 15 fps",
            "128 kbps, 15 fps",
            "80 kbps, 10 fps"
    };
}
