/*
 * Runs the in-call video screen. It reads the peer number and codec from the intent extras and
 * starts an RTP receiver that feeds a VideoPlayer bound to the remote surface. It starts the
 * camera preview once the local surface exists. A daemon Timer fires after 5 s of no touch; taps
 * and buttons call handleSingleTap to show faded controls and refreshControls to restart the
 * countdown. End and mute send "from_call" broadcasts to the dialer. Both End and the
 * "call_finish" broadcast go through stopVideo, which releases the timer, camera and receiver only
 * once.
 */
package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.util.Timer;
import java.util.TimerTask;

import app.video.ui.CameraSettings;
import app.video.ui.DragTouchListener;
import video.rtp.H263PlusReceiver;
import video.rtp.H263Receiver;
import video.rtp.H264Receiver;
import video.rtp.RtpReceiver;

/**
 * The in-call video screen: the other party's video on the full screen, the own camera in a
 * small preview that can be dragged, and controls that fade after 5 s without a touch and come
 * back on a tap. End hangs up; "call_finish" from the dialer closes the screen.
 */
public class VideoCallFrameActivity extends Activity {
	/** 1 = portrait. */
	public static int orientationMode = 1;
	/** The camera in use, 1 = front. */
	public static int cameraId = 1;
	/** Rotation mode of ColorFormatAndRotationHandler.convertFrame, 0 or 1. */
	public static int rotationMode = 0;

	View primaryControls;
	View secondaryControls;
	Animation primaryFadeOut;
	Animation secondaryFadeOut;
	Animation primaryFadeIn;
	Animation secondaryFadeIn;
	/**
	 * Replaced instead of reused on every refresh, because a cancelled Timer rejects new tasks.
	 */
	Timer hideTimer;
	TimerTask hideTask;
	Handler handler;
	long lastInteractionTime;

	private String number = "";
	private int codecType;
	private SurfaceView remoteView;
	private SurfaceView localView;
	private Button muteButton;
	private boolean muted = false;
	CameraSettings cameraSettings;
	VideoPlayer player;
	RtpReceiver receiver;
	/**
	 * Set by stopVideo. It keeps a surface created after the call ended from starting the camera
	 * again, and it makes stopVideo run its body only once.
	 */
	private boolean stopped = false;

	private final SurfaceHolder.Callback localCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			// The camera can only preview into an existing surface, so it is started from this
			// callback and not from onCreate.
			if (!stopped)
				cameraSettings.start(cameraId, holder);
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing the camera when the preview surface goes away lets the next surfaceCreated
			// start it again.
			cameraSettings.stop();
		}
	};

	private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts carrying a "call_finish" extra close the screen; other dialer
			// broadcasts on this action are ignored.
			if (intent.getStringExtra("call_finish") != null) {
				stopVideo();
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_call_frame);
		handler = new Handler(getMainLooper());
		LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

		Bundle extras = getIntent().getExtras();
		number = extras.getString("number");
		// codec_type arrives as a string holding a VideoFrame type number (0 H.263+, 1 H.264, 2
		// H.263); text that is not a number throws NumberFormatException.
		codecType = Integer.parseInt(extras.getString("codec_type"));

		orientationMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
		cameraId = CameraSettings.getCameraId(this);
		// The saved camera id can point past this device's cameras, for example id 1 on a phone
		// with one camera, so it falls back to camera 0.
		if (cameraId >= Camera.getNumberOfCameras())
			cameraId = 0;

		remoteView = (SurfaceView) findViewById(R.id.remoteVideo);
		localView = (SurfaceView) findViewById(R.id.localPreview);
		RelativeLayout localLayout = (RelativeLayout) findViewById(R.id.localPreviewLayout);
		primaryControls = findViewById(R.id.primaryControls);
		secondaryControls = findViewById(R.id.secondaryControls);
		muteButton = (Button) findViewById(R.id.video_mute_button);
		((TextView) findViewById(R.id.video_number)).setText(number);

		// Puts the small local preview above the full-screen remote SurfaceView, which would
		// otherwise hide it.
		localView.setZOrderMediaOverlay(true);
		localView.setOnTouchListener(new DragTouchListener(this, this, localView, localLayout));
		remoteView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleSingleTap();
				refreshControls();
			}
		});

		primaryFadeOut = new AlphaAnimation(1.0f, 0.0f);
		primaryFadeOut.setDuration(500);
		primaryFadeOut.setAnimationListener(new HideOnFadeEndListener(this));
		secondaryFadeOut = new AlphaAnimation(1.0f, 0.0f);
		secondaryFadeOut.setDuration(500);
		primaryFadeIn = new AlphaAnimation(0.0f, 1.0f);
		primaryFadeIn.setDuration(500);
		primaryFadeIn.setAnimationListener(new RestartIdleTimerListener(this));
		secondaryFadeIn = new AlphaAnimation(0.0f, 1.0f);
		secondaryFadeIn.setDuration(500);

		cameraSettings = new CameraSettings(this);
		localView.getHolder().addCallback(localCallback);

		player = new VideoPlayer(remoteView.getHolder(), codecType, CameraSettings.WIDTH, CameraSettings.HEIGHT);
		// Chooses the RTP depacketizer for the codec; any value other than 2 or 1, including 0,
		// gets the H.263+ receiver.
		if (codecType == VideoFrame.H263)
			receiver = new H263Receiver(player);
		else if (codecType == VideoFrame.H264)
			receiver = new H264Receiver(player);
		else
			receiver = new H263PlusReceiver(player);
		receiver.start();

		lastInteractionTime = System.currentTimeMillis();
		// A daemon timer, so a pending fade task does not keep the process alive.
		hideTimer = new Timer(true);
		hideTask = new ControlsFadeTask(this);
		hideTimer.schedule(hideTask, 5000L);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * A tap shows the controls again when they have faded.
	 */
	public void handleSingleTap() {
		lastInteractionTime = System.currentTimeMillis();
		// Faded controls are made visible first, because the fade-in animation cannot be seen on a
		// hidden view.
		if (primaryControls.getVisibility() != View.VISIBLE) {
			primaryControls.setVisibility(View.VISIBLE);
			secondaryControls.setVisibility(View.VISIBLE);
			primaryControls.startAnimation(primaryFadeIn);
			secondaryControls.startAnimation(secondaryFadeIn);
		}
	}

	/**
	 * Starts the 5 s idle countdown again.
	 */
	public void refreshControls() {
		// A cancelled TimerTask cannot be scheduled again, so both timer and task are cancelled
		// here and new ones are made.
		if (hideTimer != null)
			hideTimer.cancel();
		if (hideTask != null)
			hideTask.cancel();
		hideTimer = new Timer(true);
		hideTask = new IdleHideTask(this);
		hideTimer.schedule(hideTask, 5000L);
	}

	public void onEndClick(View v) {
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		i.putExtra("from_call", "reject");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		stopVideo();
		finish();
	}

	public void onMuteClick(View v) {
		muted = !muted;
		Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// muted has already been flipped, so the extra names the new state: a press while unmuted
		// sends start_mute.
		i.putExtra("from_call", muted ? "start_mute" : "stop_mute");
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		muteButton.setText(muted ? R.string.video_unmute : R.string.video_mute);
		handleSingleTap();
		refreshControls();
	}

	/**
	 * Changes to the next camera and keeps the choice for later calls.
	 */
	public void onSwitchCameraClick(View v) {
		int count = Camera.getNumberOfCameras();
		if (count < 2)
			return;
		cameraSettings.stop();
		// Cycles through the cameras. With 2 cameras, 0 goes to 1 and 1 back to 0, and the choice
		// is saved for later calls.
		cameraId = (cameraId + 1) % count;
		CameraSettings.setCameraId(this, cameraId);
		cameraSettings.start(cameraId, localView.getHolder());
		handleSingleTap();
		refreshControls();
	}

	void stopVideo() {
		// The finish broadcast or End, followed by onDestroy, calls this twice; the flag turns the
		// second call into a no-op.
		if (stopped)
			return;
		stopped = true;
		if (hideTimer != null)
			hideTimer.cancel();
		cameraSettings.stop();
		receiver.stopReceiving();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
		stopVideo();
		super.onDestroy();
	}
}
