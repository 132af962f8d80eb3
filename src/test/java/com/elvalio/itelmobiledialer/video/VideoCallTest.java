/*
 * Runs video calls end to end under Robolectric. setUp gives the shadow camera a back and a front
 * camera, installs the codec the tests use, and connects the harness's switch to a VideoPeer that
 * echoes video. Some tests dial or ring through the switch and pick up each activity the app
 * starts with open, which builds it from the app's own intent. Others build the in-call screen
 * directly on a loopback video socket with inCallScreen and send it frames. until runs the main
 * looper while also letting real time pass, so switch delays, timers and network threads all
 * progress; each built screen is kept in screens for tearDown.
 */
package com.elvalio.itelmobiledialer.video;

import static com.elvalio.itelmobiledialer.AppHarness.app;
import static com.elvalio.itelmobiledialer.AppHarness.screenTexts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.AppHarness;
import com.elvalio.itelmobiledialer.phonebook.PhoneContacts;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;
import com.elvalio.itelmobiledialer.ffmpeg.StandInVideoCodec;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.video.encoding.FFmpegEncoder;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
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

import app.video.ui.CameraSettings;
import stubs.VideoPeer;

/** Video calls through the dialpad, the service and the switch stand-in, whose far party's video is a VideoPeer. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

	private AppHarness h;
	private VideoPeer peer;
	/**
	 * Every intent the app has started in this test, kept because getNextStartedActivity hands
	 * each intent out only once, while taken may be asked for the same one again later.
	 */
	private final List<Intent> started = new ArrayList<Intent>();
	/**
	 * Each controller built here, so tearDown can destroy screens a test left open.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		// Camera 0 faces back and camera 1 faces front; the tests expect the app to open camera 1
		// first.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// The app encodes and decodes through this codec; tearDown clears it again.
		FFMPEGInterface.setInstance(new StandInVideoCodec());
		peer = new VideoPeer();
		peer.setEcho(1);
		// The peer must exist before the harness so the switch can be handed its address for
		// video.
		h = new AppHarness();
		h.operatorSwitch.videoPeer = peer;
		// the callee rings a moment, as a person would, so the "Calling" screen is up for the answer
		h.operatorSwitch.answerDelay = 1500;
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : screens) {
			// Screens a test has already closed are skipped, since destroying them a second time
			// is not allowed.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		h.stop();
		peer.close();
		// The video socket and peer address are static on SIPProvider, so they are closed and
		// cleared here rather than left for the next test.
		if (SIPProvider.videoSocket != null) {
			SIPProvider.videoSocket.close();
		}
		SIPProvider.videoPeer = null;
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
		// The limit is wall-clock time, not looper time: each round moves the main looper's clock
		// on 50 ms and then sleeps 20 ms of real time. This lets posted work run and lets other
		// threads deliver their results.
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
		// The condition is only true once an intent for this class has been collected, so the
		// second taken call below returns that same intent.
		until(type.getSimpleName(), () -> taken(type) != null);
		// setup takes the activity through create, start and resume with the app's intent, as the
		// system would when starting it.
		ActivityController<T> c = Robolectric.buildActivity(type, taken(type)).setup();
		screens.add(c);
		return c.get();
	}

	private Intent taken(Class<?> type) {
		Intent next;
		// Empties Robolectric's queue of started activities into started; the search then goes
		// through everything started so far, and the first match wins.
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
		// Works on a copy of the callback list, since a callback may add or remove callbacks while
		// it runs. Calling surfaceCreated on each callback is what makes the screens open the
		// camera and start the preview.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			cb.surfaceCreated(holder);
		}
	}

	static Camera camera(VideoCallFrameActivity screen) throws Exception {
		// The camera is held in a private field named camera on the screen's CameraSettings, so it
		// is read by reflection.
		Field f = screen.cameraSettings.getClass().getDeclaredField("camera");
		f.setAccessible(true);
		return (Camera) f.get(screen.cameraSettings);
	}

	/** A video call to the switch's stand-in callee 1000 from the dialpad, until the outgoing screen is shown. */
	private OutgoingVideoCallerAcitivity dialVideo(String number) {
		h.launchRegistered("15550001", "secret1");
		// Tab 2 is the dialpad; the add_contact button on it places the video call in these tests.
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
		// The preview runs only after the surface exists; camera 1, the front one, is the one
		// opened.
		assertTrue(shadowOf(calling.camera).isPreviewing());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		// This screen opens only when the switch answers, after the 1500 ms ring set in setUp.
		VideoCallFrameActivity inCall = open(VideoCallFrameActivity.class);
		assertTrue(h.operatorSwitch.events.contains("CALL 1000 answered"));
		assertTrue(calling.isFinishing());
		assertEquals("1000", ((TextView) inCall.findViewById(R.id.video_number)).getText().toString());
		// Reads the intent the app started the in-call screen with; an outgoing call to 1000
		// passes codec type 1.
		assertEquals("1", taken(VideoCallFrameActivity.class).getStringExtra("codec_type"));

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
		for (int n = 0; n < 3; n++) {
			// Three grey camera frames, 50 ms apart, are given to the screen's preview callback
			// for encoding and sending.
			shadowOf(camera).invokePreviewCallback(greyFrame());
			Thread.sleep(50);
		}
		// the far party takes only the payload type and codec of its answer
		until("the app's video at the far party", () -> peer.getAccessUnits().size() > 0);
		// The low five bits of the fourth byte of the first unit the peer received must equal 7.
		assertEquals(7, peer.getAccessUnits().get(0)[3] & 0x1F);
		until("the echoed video drawn", () -> inCall.player.getPicture() != null);
		int pixel = inCall.player.getPicture().getPixel(160, 120);
		// The echoed frame started as grey with luma 200, so the lowest (blue) channel of the
		// centre pixel should be above 150.
		assertTrue(Integer.toHexString(pixel), (pixel & 0xFF) > 150);

		assertEquals(View.VISIBLE, inCall.primaryControls.getVisibility());
		// The controls hide by themselves after a while; a tap on the remote video brings both
		// control groups back.
		until("controls faded", () -> inCall.primaryControls.getVisibility() == View.INVISIBLE
				&& inCall.secondaryControls.getVisibility() == View.INVISIBLE);
		inCall.findViewById(R.id.remoteVideo).performClick();
		assertEquals(View.VISIBLE, inCall.primaryControls.getVisibility());
		assertEquals(View.VISIBLE, inCall.secondaryControls.getVisibility());
	}

	@Test
	public void incomingVideoCallShowsTheCallerAndAnswerOpensOnlyTheInCallScreenUntilTheCallerHangsUp() throws Exception {
		PhoneContacts.install();
		PhoneContacts.photo(PhoneContacts.add("Ann Video", "15550002"));
		h.launchRegistered("15550001", "secret1");
		String call = h.operatorSwitch.ring("15550001", "15550002", true);
		IncomingVideoCallAcitivity ringing = open(IncomingVideoCallAcitivity.class);
		assertFalse(ringing.isFinishing());
		assertEquals("15550002", ((TextView) ringing.findViewById(R.id.numtview)).getText().toString());
		assertEquals("Ann Video", ((TextView) ringing.findViewById(R.id.nametview)).getText().toString());
		Drawable photo = ((ImageView) ringing.findViewById(R.id.contact_image)).getDrawable();
		// The caller's photo from the contacts must be shown; the test expects red at pixel (4,
		// 4).
		assertEquals(Color.RED, ((BitmapDrawable) photo).getBitmap().getPixel(4, 4));

		ringing.findViewById(R.id.video_answer_button).performClick();
		assertTrue(ringing.isFinishing());
		VideoCallFrameActivity inCall = open(VideoCallFrameActivity.class);
		// An answered incoming call starts the in-call screen with codec type 0.
		assertEquals("0", taken(VideoCallFrameActivity.class).getStringExtra("codec_type"));
		until("the answer at the switch", () -> h.operatorSwitch.events.contains("INCOMING 15550001 200"));
		// An extra second of looper time gives any late second screen a chance to start, before
		// checking that no outgoing screen was started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, taken(OutgoingVideoCallerAcitivity.class));
		assertFalse(inCall.isFinishing());

		h.operatorSwitch.hangUp(call);
		until("the in-call screen closed", () -> inCall.isFinishing());
	}

	@Test
	public void declineRejectsTheIncomingVideoCall() {
		h.launchRegistered("15550001", "secret1");
		h.operatorSwitch.ring("15550001", "15550002", true);
		IncomingVideoCallAcitivity ringing = open(IncomingVideoCallAcitivity.class);
		ringing.findViewById(R.id.video_decline_button).performClick();
		assertTrue(ringing.isFinishing());
		// The switch must see status 486 for the call, where an answer gave 200.
		until("the refusal at the switch", () -> h.operatorSwitch.events.contains("INCOMING 15550001 486"));
		assertEquals(null, taken(VideoCallFrameActivity.class));
	}

	@Test
	public void callerGivingUpWhileItRingsClosesTheIncomingScreen() {
		h.launchRegistered("15550001", "secret1");
		String call = h.operatorSwitch.ring("15550001", "15550002", true);
		IncomingVideoCallAcitivity ringing = open(IncomingVideoCallAcitivity.class);
		h.operatorSwitch.hangUp(call);
		until("the ringing screen closed", () -> ringing.isFinishing());
	}

	@Test
	public void aRefusalBeforeTheCallingScreenIsUpClosesIt() {
		h.operatorSwitch.addCallee("1004", "busy");
		h.launchRegistered("15550001", "secret1");
		Activity pad = h.showTab(2);
		// The first number is unknown to the switch and 1004 is busy; both calls are refused.
		for (String[] refusal : new String[][] { { "7070707", "not found" }, { "1004", "busy" } }) {
			// The collected intents are cleared, so each round opens its own calling screen rather
			// than the one from the round before.
			started.clear();
			((EditText) pad.findViewById(R.id.number)).setText(refusal[0]);
			pad.findViewById(R.id.add_contact).performClick();
			until("the refusal", () -> DialerService.callFinished
					&& h.operatorSwitch.events.contains("CALL " + refusal[0] + " " + refusal[1]));
			// By the time this screen starts the call has already ended, so it must finish as soon
			// as it is up.
			assertTrue(refusal[0], open(OutgoingVideoCallerAcitivity.class).isFinishing());
		}
	}

	@Test
	public void endOnTheCallingScreenCancelsTheCall() {
		h.operatorSwitch.addCallee("1003", "ring");
		OutgoingVideoCallerAcitivity calling = dialVideo("1003");
		until("ringing at the switch", () -> h.operatorSwitch.events.contains("CALL 1003 ringing"));
		calling.findViewById(R.id.endcall_button).performClick();
		assertTrue(calling.isFinishing());
		until("the cancel at the switch", () -> h.operatorSwitch.events.contains("CALL 1003 cancelled"));
	}

	@Test
	public void withoutACameraVideoIsNotSupportedAndTheCallingScreenGivesUp() {
		ShadowCamera.clearCameraInfo();
		h.operatorSwitch.addCallee("1003", "ring");
		OutgoingVideoCallerAcitivity calling = dialVideo("1003");
		// With no camera info left, the app reports video as unsupported and shows a toast, but
		// the call to the switch still goes out.
		assertFalse(video.VideoSupport.supported);
		assertTrue(ShadowToast.showedToast(app().getString(R.string.video_calling_is_not_supported)));
		until("ringing at the switch", () -> h.operatorSwitch.events.contains("CALL 1003 ringing"));
		// The calling screen gives up only when its surface arrives, which then cancels the
		// ringing call.
		surfaceCreated((SurfaceView) calling.findViewById(R.id.initialCameraPreview));
		assertTrue(calling.isFinishing());
		until("the cancel at the switch", () -> h.operatorSwitch.events.contains("CALL 1003 cancelled"));
	}

	/** The in-call screen as the ringing screens start it, its video socket on loopback and the far party the peer. */
	private VideoCallFrameActivity inCallScreen(String codecType) throws Exception {
		// Port 0 takes any free loopback port. The screen uses this static socket and peer address
		// in place of ones set up by a call.
		SIPProvider.videoSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		SIPProvider.videoPeer = peer.getAddress();
		Intent intent = new Intent(app(), VideoCallFrameActivity.class).putExtra("number", "1000")
				.putExtra("codec_type", codecType);
		ActivityController<VideoCallFrameActivity> c = Robolectric.buildActivity(VideoCallFrameActivity.class, intent).setup();
		screens.add(c);
		return c.get();
	}

	static byte[] greyFrame() {
		// A 320x240 frame of 115200 bytes: 76800 luma bytes at 200, then 38400 chroma bytes at
		// 128, which gives a light grey.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, 0, 320 * 240, (byte) 200);
		Arrays.fill(frame, 320 * 240, frame.length, (byte) 128);
		return frame;
	}

	@Test
	public void h263FramesOfTheFarPartyAreReassembledAndDrawn() throws Exception {
		VideoCallFrameActivity inCall = inCallScreen("2");
		StandInVideoCodec far = new StandInVideoCodec();
		far.initencoder(2, 320, 240, 15, 128000);
		byte[] frame = greyFrame();
		byte[] out = new byte[frame.length];
		int n = far.encode(frame, frame.length, out);
		// The encoded frame must be larger than 1400 bytes for the test to pass.
		assertTrue(n > 1400);
		// The peer sends to the port of the app's video socket; 2 is the codec type the screen was
		// opened with.
		peer.sendFrame(new InetSocketAddress(InetAddress.getLoopbackAddress(), SIPProvider.videoSocket.getLocalPort()), 2,
				Arrays.copyOf(out, n));
		until("the frame drawn", () -> inCall.player.getPicture() != null);
		assertTrue((inCall.player.getPicture().getPixel(160, 120) & 0xFF) > 150);
	}

	/** Y of every pixel the given value, U and V 128: a grey of that lightness. */
	static byte[] frame(int width, int height, int luma) {
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, (byte) luma);
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		return frame;
	}

	@Test
	public void h263FramesAfterAFrameWhoseMarkerPacketWasLostAreDrawnWithoutItsFragments() throws Exception {
		// The same steps are run for codec types 0 and 2, each with a new screen and a new socket.
		for (int codec : new int[] { 0, 2 }) {
			VideoCallFrameActivity inCall = inCallScreen("" + codec);
			InetSocketAddress app = new InetSocketAddress(InetAddress.getLoopbackAddress(), SIPProvider.videoSocket.getLocalPort());
			StandInVideoCodec far = new StandInVideoCodec(), small = new StandInVideoCodec();
			far.initencoder(codec, 320, 240, 15, 128000);
			small.initencoder(codec, 160, 120, 15, 128000);
			// 320*240*2 = 153600 bytes, room for what either encoder writes.
			byte[] out = new byte[320 * 240 * 2];
			// A dark frame with luma 30 is drawn first, so a picture already exists before the
			// incomplete frame arrives.
			peer.sendFrame(app, codec, Arrays.copyOf(out, far.encode(frame(320, 240, 30), 320 * 240 * 3 / 2, out)));
			until("the dark frame drawn", () -> inCall.player.getPicture() != null);
			// the start packet of a frame, a whole small one, without the marker packet that would end it
			int n = small.encode(frame(160, 120, 30), 160 * 120 * 3 / 2, out);
			// The payload header is 4 bytes for codec 2, with the encoded data copied from byte 0.
			// For codec 0 it is 2 bytes and the first 2 encoded bytes are skipped. Worked: codec 2
			// gives 12+4+n bytes, codec 0 gives 12+2+n-2 = 12+n.
			int header = codec == 2 ? 4 : 2, from = codec == 2 ? 0 : 2;
			byte[] lost = new byte[12 + header + n - from];
			lost[0] = (byte) 0x80;
			lost[1] = (byte) (codec == 2 ? 34 : 96);
			lost[2] = 0x03;
			lost[3] = (byte) 0xE7;
			lost[12] = 0x04;
			System.arraycopy(out, from, lost, 12 + header, n - from);
			// Sent from a separate socket of its own, not through the peer, so this one packet
			// goes out exactly as built.
			try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
				s.send(new DatagramPacket(lost, lost.length, app));
			}
			peer.sendFrame(app, codec, Arrays.copyOf(out, far.encode(frame(320, 240, 200), 320 * 240 * 3 / 2, out)));
			// All three channels above 150 means the light frame (luma 200) was drawn, not the
			// dark one or the incomplete small frame.
			until("the light grey frame drawn", () -> {
				int pixel = inCall.player.getPicture().getPixel(160, 120);
				return (pixel & 0xFF) > 150 && (pixel >> 8 & 0xFF) > 150 && (pixel >> 16 & 0xFF) > 150;
			});
			// Removes this round's screen from the list and closes its socket, so the next round's
			// inCallScreen binds fresh and tearDown does not see it.
			screens.remove(screens.size() - 1).pause().stop().destroy();
			SIPProvider.videoSocket.close();
		}
	}

	@Test
	public void h264VideoFromACopyOfTheAppIsReassembledAndDrawn() throws Exception {
		VideoCallFrameActivity inCall = inCallScreen("1");
		surfaceCreated((SurfaceView) inCall.findViewById(R.id.localPreview));
		Camera camera = camera(inCall);
		for (int n = 0; n < 3; n++) {
			shadowOf(camera).invokePreviewCallback(greyFrame());
			Thread.sleep(50);
		}
		until("the echoed H.264 drawn", () -> inCall.player.getPicture() != null);
		assertTrue((inCall.player.getPicture().getPixel(160, 120) & 0xFF) > 150);
	}

	@Test
	public void theChosenVideoQualitySetsTheEncodersRates() throws Exception {
		int[] chosen = new int[2];
		FFMPEGInterface.setInstance(new StandInVideoCodec() {
			@Override
			public int initencoder(int codec, int width, int height, int fps, int bitrate) {
				chosen[0] = fps;
				chosen[1] = bitrate;
				return super.initencoder(codec, width, height, fps, bitrate);
			}
		});
		// Quality 3 should give 10 fps at 80000 bit/s and quality 0 should give 20 fps at 320000
		// bit/s; the overridden initencoder records what the encoder asked for.
		AppHarness.prefs().edit().putInt("video_bitrate", 3).commit();
		new FFmpegEncoder(320, 240, app()).close();
		assertArrayEquals(new int[] { 10, 80000 }, chosen);
		AppHarness.prefs().edit().putInt("video_bitrate", 0).commit();
		new FFmpegEncoder(320, 240, app()).close();
		assertArrayEquals(new int[] { 20, 320000 }, chosen);
	}

	static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and position matter to
		// the drag.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void theLocalPreviewIsDraggedButStaysOnTheScreen() throws Exception {
		VideoCallFrameActivity inCall = inCallScreen("2");
		View preview = inCall.findViewById(R.id.localPreview);
		View parent = inCall.findViewById(R.id.localPreviewLayout);
		float x = preview.getX(), y = preview.getY();
		// Pressing at (10, 10) and moving to (-40, 30) moves the preview by -50 in x and +20 in y.
		touch(preview, MotionEvent.ACTION_DOWN, 10, 10);
		touch(preview, MotionEvent.ACTION_MOVE, -40, 30);
		assertEquals(x - 50, preview.getX(), 0.01f);
		assertEquals(y + 20, preview.getY(), 0.01f);
		// A far move is clamped to the parent: x goes to 0 and y to the parent's height minus the
		// preview's height.
		touch(preview, MotionEvent.ACTION_MOVE, -5000, 5000);
		assertEquals(0, preview.getX(), 0.01f);
		assertEquals(parent.getHeight() - preview.getHeight(), preview.getY(), 0.01f);
		touch(preview, MotionEvent.ACTION_UP, -5000, 5000);
	}

	@Test
	public void switchingTheCameraOpensTheOtherAndIsKeptForTheNextCall() throws Exception {
		VideoCallFrameActivity inCall = inCallScreen("2");
		surfaceCreated((SurfaceView) inCall.findViewById(R.id.localPreview));
		// The front camera, id 1, opens first; switching opens the back camera, id 0, and keeps
		// its preview running.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		inCall.findViewById(R.id.video_switch_camera_button).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera(inCall)).isPreviewing());
		// The chosen id is saved in CameraSettings, where the next call reads it.
		assertEquals(0, CameraSettings.getCameraId(inCall));
	}
}
