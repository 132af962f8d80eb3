package com.elvalio.itelmobiledialer.video;

import static com.elvalio.itelmobiledialer.AppHarness.app;
import static com.elvalio.itelmobiledialer.AppHarness.screenTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;
import com.elvalio.itelmobiledialer.ffmpeg.StandInVideoCodec;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.VideoPeer;

/** Video calls through the dialpad, the service and the switch stand-in, whose far party's video is a VideoPeer. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

	private AppHarness h;
	private VideoPeer peer;
	private final List<Intent> started = new ArrayList<Intent>();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		FFMPEGInterface.setInstance(new StandInVideoCodec());
		peer = new VideoPeer();
		peer.setEcho(0);
		h = new AppHarness();
		h.operatorSwitch.videoPort = peer.getAddress().getPort();
		// the callee rings a moment, as a person would, so the "Calling" screen is up for the answer
		h.operatorSwitch.answerDelay = 1500;
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : screens) {
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		h.stop();
		peer.close();
		FFMPEGInterface.setInstance(null);
	}

	static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Runs the main looper, its clock going on, until the condition holds (20 s limit). */
	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the app to start the activity, and starts it from that intent as the system would. */
	private <T extends Activity> T open(Class<T> type) {
		until(type.getSimpleName(), () -> taken(type) != null);
		ActivityController<T> c = Robolectric.buildActivity(type, taken(type)).setup();
		screens.add(c);
		return c.get();
	}

	private Intent taken(Class<?> type) {
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			started.add(next);
		}
		for (Intent i : started) {
			if (type.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	static void surfaceCreated(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			cb.surfaceCreated(holder);
		}
	}

	static Camera camera(VideoCallFrameActivity screen) throws Exception {
		Field f = screen.cameraSettings.getClass().getDeclaredField("camera");
		f.setAccessible(true);
		return (Camera) f.get(screen.cameraSettings);
	}

	/** A video call to the switch's stand-in callee 1000 from the dialpad, until the outgoing screen is shown. */
	private OutgoingVideoCallerAcitivity dialVideo(String number) {
		h.launchRegistered("15550001", "secret1");
		Activity pad = h.showTab(2);
		((EditText) pad.findViewById(R.id.number)).setText(number);
		pad.findViewById(R.id.add_contact).performClick();
		return open(OutgoingVideoCallerAcitivity.class);
	}

	@Test
	public void dialpadVideoCallShowsCallingWithPreviewThenTheInCallScreenWhoseEndHangsUp() {
		OutgoingVideoCallerAcitivity calling = dialVideo("1000");
		assertTrue(screenTexts(calling).toString(), screenTexts(calling).contains("Calling 1000..."));
		surfaceCreated((SurfaceView) calling.findViewById(R.id.initialCameraPreview));
		assertTrue(shadowOf(calling.c).isPreviewing());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		VideoCallFrameActivity inCall = open(VideoCallFrameActivity.class);
		assertTrue(h.operatorSwitch.events.contains("CALL 1000 answered"));
		assertTrue(calling.isFinishing());
		assertEquals("1000", ((TextView) inCall.findViewById(R.id.video_number)).getText().toString());
		assertEquals("0", taken(VideoCallFrameActivity.class).getStringExtra("codec_type"));

		inCall.findViewById(R.id.video_end_button).performClick();
		assertTrue(inCall.isFinishing());
		until("hang-up at the switch", () -> h.operatorSwitch.events.contains("CALL 1000 ended"));
	}

	@Test
	public void inCallScreenSendsTheCameraAndDrawsTheRemoteVideoAndItsControlsFade() throws Exception {
		dialVideo("1000");
		VideoCallFrameActivity inCall = open(VideoCallFrameActivity.class);
		surfaceCreated((SurfaceView) inCall.findViewById(R.id.localPreview));
		Camera camera = camera(inCall);
		byte[] frame = new byte[320 * 240 * 3 / 2];
		java.util.Arrays.fill(frame, 0, 320 * 240, (byte) 200);
		java.util.Arrays.fill(frame, 320 * 240, frame.length, (byte) 128);
		for (int n = 0; n < 3; n++) {
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(50);
		}
		until("the app's video at the far party", () -> peer.getAccessUnits().size() > 0);
		assertEquals(7, peer.getAccessUnits().get(0)[3] & 0x1F);
		until("the echoed video drawn", () -> inCall.player.getPicture() != null);
		int pixel = inCall.player.getPicture().getPixel(160, 120);
		assertTrue(Integer.toHexString(pixel), (pixel & 0xFF) > 150);

		assertEquals(View.VISIBLE, inCall.primaryControls.getVisibility());
		until("controls faded", () -> inCall.primaryControls.getVisibility() == View.INVISIBLE
				&& inCall.secondaryControls.getVisibility() == View.INVISIBLE);
		inCall.findViewById(R.id.remoteVideo).performClick();
		assertEquals(View.VISIBLE, inCall.primaryControls.getVisibility());
		assertEquals(View.VISIBLE, inCall.secondaryControls.getVisibility());
	}

	@Test
	public void incomingVideoCallShowsTheCallerAndAnswerOpensOnlyTheInCallScreen() {
		h.launchRegistered("15550001", "secret1");
		h.operatorSwitch.ring("15550001", "15550002", true);
		IncomingVideoCallAcitivity ringing = open(IncomingVideoCallAcitivity.class);
		assertFalse(ringing.isFinishing());
		assertEquals("15550002", ((TextView) ringing.findViewById(R.id.numtview)).getText().toString());
		assertEquals(ringing.getString(R.string.unknown), ((TextView) ringing.findViewById(R.id.nametview)).getText().toString());
		assertNotNull(ringing.findViewById(R.id.contact_image));

		ringing.findViewById(R.id.video_answer_button).performClick();
		assertTrue(ringing.isFinishing());
		VideoCallFrameActivity inCall = open(VideoCallFrameActivity.class);
		assertEquals("0", taken(VideoCallFrameActivity.class).getStringExtra("codec_type"));
		until("the answer at the switch", () -> h.operatorSwitch.events.contains("INCOMING 15550001 200"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, taken(OutgoingVideoCallerAcitivity.class));
		assertFalse(inCall.isFinishing());
	}

	@Test
	public void declineRejectsTheIncomingVideoCall() {
		h.launchRegistered("15550001", "secret1");
		h.operatorSwitch.ring("15550001", "15550002", true);
		IncomingVideoCallAcitivity ringing = open(IncomingVideoCallAcitivity.class);
		ringing.findViewById(R.id.video_decline_button).performClick();
		assertTrue(ringing.isFinishing());
		until("the refusal at the switch", () -> h.operatorSwitch.events.contains("INCOMING 15550001 486"));
		assertEquals(null, taken(VideoCallFrameActivity.class));
	}

	@Test
	public void withoutACameraTheServiceSaysVideoCallingIsNotSupported() {
		ShadowCamera.clearCameraInfo();
		h.launchRegistered("15550001", "secret1");
		assertFalse(video.VideoSupport.supported);
		assertEquals(app().getString(R.string.video_calling_is_not_supported), ShadowToast.getTextOfLatestToast());
	}
}
