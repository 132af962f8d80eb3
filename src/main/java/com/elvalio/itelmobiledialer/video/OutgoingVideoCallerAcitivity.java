/*
 * Screen shown while an outgoing video call rings: it shows a "Calling …" label, opens a camera
 * into a preview surface, and waits for local broadcasts from the dialer. The SurfaceHolder
 * callback opens the camera when the preview surface is created and releases it when the surface
 * is destroyed. An accept broadcast releases the camera and starts VideoCallFrameActivity with the
 * number and codec. A finish or stop broadcast closes the screen. The end-call button and a failed
 * camera open both send a reject broadcast to the dialer. While the screen is resumed, proximity
 * sensor readings hide or show the content.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;
import app.video.ui.CameraSettings;

import java.io.IOException;

public class OutgoingVideoCallerAcitivity extends Activity implements SensorEventListener {
	private RelativeLayout mainLayout;

	private SurfaceView previewView; // initial camera preview to avoid black screen
	/**
	 * The open camera, or null; openCamera sets it and releaseCamera clears it.
	 */
	Camera camera = null;

	/**
	 * Ties the camera to the preview surface: surfaceCreated picks a camera and starts the
	 * preview, and surfaceDestroyed releases it.
	 */
	SurfaceHolder.Callback previewCallback = new SurfaceHolder.Callback() {

		public void surfaceDestroyed(SurfaceHolder holder) {
			releaseCamera();
		}

		public void surfaceCreated(SurfaceHolder holder) {
			Log.d("VideoCallerAcitivity", "initialCameraPreview surface created");
			// Kept so releaseCamera can detach previewCallback from this holder.
			surfaceHolder=holder;
			// Picks the first front-facing camera, else index 0. This overrides the cameraId that
			// onCreate loaded from CameraSettings.
			boolean frontCam = false;
			int frontIndex = 0;
			CameraInfo cInfo = new CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, cInfo);
				if (cInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					frontCam = true;
					frontIndex = i;
					break;
				}
			}
			if (frontCam) {
				cameraId = frontIndex;
			} else {
				cameraId = 0;
			}
			// If the camera can't be opened, the dialer is told to reject the call and the screen
			// closes.
			boolean success = openCamera(cameraId);
			if (! success) {
				Log.e("cameraLog", "Could not open Camera!!");
				Toast.makeText(OutgoingVideoCallerAcitivity.this, "Failed camera open!!", Toast.LENGTH_SHORT).show();
				sendRejectIntent(OutgoingVideoCallerAcitivity.this);
				finish();
			} else {
				try {
					camera.setPreviewDisplay(holder);
					camera.startPreview();
				} catch (Exception e) {
					Log.e("cameraLog",
							"error while setting null in setPreviewDisplay of camera");
					e.printStackTrace();
				}
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
	};

	/**
	 * Makes releaseCamera act only once, whichever of surfaceDestroyed or the accept broadcast
	 * calls it first.
	 */
	private boolean cameraReleased = false;

	SurfaceHolder surfaceHolder;
	/**
	 * Static, so the chosen index is shared by every instance of this screen and survives it.
	 */
	public static int cameraId = 1; // 1 = front and 0 = back

	// Releases any open camera, opens the given one and sets its rotation; false on failure
	private boolean openCamera(int cameraId) {
		try {
			Log.w("CameraLOG", "releaseCamera Function called");
			// A camera that is already held is released first, so this screen holds at most one
			// Camera object.
			if (camera != null) {
				camera.lock();
				camera.release();
				camera = null;
			}
			// Fails unless a camera has the index cameraId.
			boolean presence = false;
			CameraInfo info = new CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (i == cameraId) {
					presence = true;
					break;
				}
			}

			if (!presence) {
				Log.e("MySurfaceView", "no camera Present!!");
				return false;
			}

			camera = Camera.open(cameraId);

			Camera.Parameters cParams = camera.getParameters();
			cParams.set("orientation", "landscape");
			int rotation = getWindowManager().getDefaultDisplay().getRotation();

			CameraInfo info2 = new CameraInfo();
			Camera.getCameraInfo(cameraId, info2);

			// rotation is a Surface.ROTATION_ constant from 0 to 3, so (3 + 45) / 90 * 90 = 0. As
			// a result, rot below equals the camera's mounting orientation for front and back
			// cameras alike.
			int degrees = ((rotation + 45) / 90) * 90;

			int rot = 0;
			if (info2.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				rot = (info2.orientation - degrees + 360) % 360;
			else
				rot = (info2.orientation + degrees) % 360;

			// setRotation applies to captured pictures; setDisplayOrientation below turns the
			// on-screen preview.
			cParams.setRotation(rot);
			camera.setParameters(cParams);
			int result;
			Camera.CameraInfo displayInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, displayInfo);
			rotation = getWindowManager().getDefaultDisplay().getRotation();
			// Maps the ROTATION_ constant to degrees for the preview orientation.
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
				break;
			}

			// Example: a front camera mounted at 270 with the display at ROTATION_90 gives (270 +
			// 90) % 360 = 0, then 0 after mirroring. A back camera at 90 with ROTATION_0 gives 90.
			if (displayInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (displayInfo.orientation + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
			} else { // back-facing
				result = (displayInfo.orientation - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(result);
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		return camera != null;
	}

	/**
	 * The preview callback, preview and display are cleared before the camera is released.
	 * surfaceHolder must be set whenever camera is, which surfaceCreated ensures.
	 */
	protected void releaseCamera() {
		if (!cameraReleased) {
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.stopPreview();
				try {
					camera.setPreviewDisplay(null);
				} catch (IOException e) {
					Log.e("cameraLog",
							"error while setting null in setPreviewDisplay of camera");
					e.printStackTrace();
				}
				// Removing the callback stops this holder from reopening the camera if its surface
				// is created again.
				surfaceHolder.removeCallback(previewCallback);
				surfaceHolder = null;
				camera.lock();
				camera.release();
				camera = null;
				cameraReleased = true;
			}
		}
	}

	Handler handler;
	/**
	 * Dialed number from the launching intent; on accept it is passed on to
	 * VideoCallFrameActivity.
	 */
	private String number = "";

	/**
	 * End-call button: sends the same reject broadcast as sendRejectIntent, then closes the
	 * screen.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.endcall_button) {
			Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			i.putExtra("from_call", "reject");
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_caller_acitivity);
		handler = new Handler(getMainLooper());
        // Registered here and unregistered in onDestroy, so accept and finish broadcasts are heard
        // even while the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver,new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
		cameraId = CameraSettings.getCameraId(this);
		previewView = (SurfaceView) findViewById(R.id.initialCameraPreview);
		mainLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);

		// The launching intent must carry extras with "number"; without extras, getString is
		// called on null and throws.
		Bundle bundle = getIntent().getExtras();
		number = bundle.getString("number");

		// A null contact name falls back to the raw number in the label.
		String name = ContactUtils.getContactName(this, number);

		if (name == null)
			name = number;

		TextView callingText = new TextView(getApplicationContext());
		callingText.setText("Calling " + name + "...");
		callingText.setTextSize(28);
		callingText.setSingleLine();
		mainLayout.addView(callingText);
		// The camera is not opened here; it opens only once this holder's surface is created.
		SurfaceHolder holder = previewView.getHolder();
		holder.addCallback(previewCallback);

		// These flags show the screen over the lock screen, turn the display on, and keep it on
		// while the call rings.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A refusal that came before this screen was up (404, 486) closes it, as on the voice call screen.
		if (DialerService.callFinished) {
			finish();
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final Window window = getWindow();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		ViewGroup content = (ViewGroup) window.getDecorView().findViewById(
				android.R.id.content);
		View contentChild = content.getChildAt(0);
		// values[0] is the proximity distance. A reading of 0 hides the content and sets
		// fullscreen, and any positive reading shows the content and clears fullscreen.
		if (event.values[0] > 0) {
			params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			contentChild.setVisibility(View.VISIBLE);

		} else {
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			contentChild.setVisibility(View.INVISIBLE);
		}
		window.setAttributes(params);
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	// onSensorChanged hides the screen while the proximity sensor is covered.
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only while resumed and removed in onPause. Devices without a
		// proximity sensor skip it.
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (proximity != null)
			sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
	}
	@Override
	protected void onPause() {
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		super.onPause();
	}
	/**
	 * Used by the preview callback when the camera fails to open; it sends the same broadcast as
	 * the end-call button.
	 */
	static void sendRejectIntent(OutgoingVideoCallerAcitivity activity) {
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra("from_call", "reject");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
	}
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(OutgoingVideoCallerAcitivity.this).unregisterReceiver(callReceiver);
        super.onDestroy();
	}
	/**
	 * Listens on the dialer's local broadcast action. The video_accept value is passed on as
	 * codec_type.
	 */
	private BroadcastReceiver callReceiver = new BroadcastReceiver()
	{
	    @Override
		public void onReceive(Context context, Intent intent)
	    {
	        Bundle bundle = intent.getExtras();

	        if (bundle != null)
	        {
	            String value;

	            if(bundle.containsKey("video_accept"))
	            {
	                value = bundle.getString("video_accept");

	                // The camera is freed before VideoCallFrameActivity starts, since a camera can
	                // be held open by only one client at a time.
	                releaseCamera();

	            	  Intent i = new Intent(getApplicationContext(),VideoCallFrameActivity.class);
					  i.putExtra("number", number);
					  i.putExtra("codec_type", value);
					  startActivity(i);
					  finish();

	            }
	            // call_finish or stop_dialogue closes the screen without starting the video frame.
	            if(bundle.containsKey("call_finish") || bundle.containsKey("stop_dialogue"))
	            {
	                finish();
	            }
	        } }
	};
}
