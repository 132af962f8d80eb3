package app.video.ui;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.encoding.Encoder;
import com.elvalio.itelmobiledialer.video.encoding.FFmpegEncoder;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

/**
 * Runs the camera of a video call: shows its preview on the local surface and hands each YV12
 * preview frame to the encoder, whose worker sends the encoded video.
 */
public final class CameraSettings {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;

	volatile boolean running = false;
	Encoder encoder;
	private Camera camera;
	private final Context context;

	public CameraSettings(Context context) {
		this.context = context;
	}

	/**
	 * The camera chosen last, 1 (front) by default.
	 */
	public static int getCameraId(Context context) {
		return context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getInt("video_camera_id", 1);
	}

	public static void setCameraId(Context context, int cameraId) {
		context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putInt("video_camera_id", cameraId).apply();
	}

	/**
	 * Opens the camera, starts its preview on the holder and the encoder; false when the camera or
	 * the video socket cannot be had.
	 */
	public boolean start(int cameraId, SurfaceHolder holder) {
		try {
			camera = Camera.open(cameraId);
			Camera.Parameters params = camera.getParameters();
			params.setPreviewFormat(ImageFormat.YV12);
			params.setPreviewSize(WIDTH, HEIGHT);
			camera.setParameters(params);
			ColorFormatAndRotationHandler.setFrameSize(WIDTH, HEIGHT);
			encoder = new FFmpegEncoder(WIDTH, HEIGHT, context);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(new CameraPreviewCallback(this));
			camera.startPreview();
			encoder.startWorker();
			running = true;
			return true;
		} catch (Exception e) {
			Log.e("CameraSettings", "could not start the camera", e);
			stop();
			return false;
		}
	}

	public void stop() {
		running = false;
		if (encoder != null) {
			encoder.stopWorker();
			encoder.close();
			encoder = null;
		}
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
