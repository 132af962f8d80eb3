package video;

import android.content.SharedPreferences;
import android.hardware.Camera;

import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;

/**
 * Whether this device can make video calls: it needs a camera and the video codec.
 * DialerService sets supported from isSupported when it starts.
 */
public final class VideoSupport {
	public static boolean supported = false;

	public static boolean isSupported() {
		return Camera.getNumberOfCameras() > 0 && FFMPEGInterface.isAvailable();
	}

	/**
	 * Stores the default video bitrate choice (index 2) when none is set yet.
	 */
	public static void init(SharedPreferences prefs) {
		if (!prefs.contains("video_bitrate"))
			prefs.edit().putInt("video_bitrate", 2).apply();
	}
}
