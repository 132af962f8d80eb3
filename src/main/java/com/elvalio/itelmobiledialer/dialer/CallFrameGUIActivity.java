/*
 * onCreate reads the intent, fills the views and wires every control; the controls' listeners call
 * back into this activity, which turns each action into a local broadcast of one key and value.
 * The two gain bars show SIPProvider's stored gains, offset by one. A local receiver applies the
 * service's status, duration and end messages. A microphone recording started from the record
 * toggle lives only in this activity and is stopped in onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.MultiDirectionSlidingDrawer;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.io.File;

/**
 * In-call screen, started by DialerService.startCallFrame with "from_dialer" ("outgoing" or
 * "incoming") and "number". Its controls go to the service as "from_call" and "send_dtmf"
 * commands; the service's "broadcastfromdialer" messages update it and close it.
 */
public class CallFrameGUIActivity extends Activity {

	ImageView dtmfPadToggle;
	private TextView statusView;
	private TextView durationView;
	private Button acceptButton;
	private TextView orgGainValue;
	private TextView terGainValue;
	/**
	 * Non-null only while a recording runs; startRecording sets it and stopRecording releases and
	 * clears it, so a second stop does nothing.
	 */
	private MediaRecorder recorder;

	/**
	 * Only the first matching key of a broadcast is handled, checked in the order duration,
	 * status, finish, stop_dialogue; a broadcast with none of them or no extras is ignored.
	 */
	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras == null)
				return;
			if (extras.containsKey("display_duration")) {
				durationView.setText(extras.getString("display_duration"));
			} else if (extras.containsKey("display_status")) {
				statusView.setText(extras.getString("display_status"));
			} else if (extras.containsKey("call_finish")) {
				statusView.setText(extras.getString("call_finish"));
				// Shows the final text and closes the screen; onDestroy then unregisters this
				// receiver.
				finish();
			} else if (extras.containsKey("stop_dialogue")) {
				// The incoming call is answered or gone: no accept any more.
				acceptButton.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_frame);

		String from = getIntent().getStringExtra("from_dialer");
		String number = getIntent().getStringExtra("number");
		// Any other from_dialer value, null included, is treated as outgoing.
		boolean incoming = "incoming".equals(from);

		((TextView) findViewById(R.id.callframe_title)).setText(incoming ? R.string.incoming_call_title : R.string.outgoing_call_title);
		((TextView) findViewById(R.id.callframe_number)).setText(number);
		statusView = (TextView) findViewById(R.id.callframe_status);
		durationView = (TextView) findViewById(R.id.callframe_duration);

		acceptButton = (Button) findViewById(R.id.callframe_accept);
		acceptButton.setVisibility(incoming ? View.VISIBLE : View.GONE);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCallCommand("accept");
				// Hidden at once so a second tap cannot send another accept.
				acceptButton.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.callframe_end).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This click does not finish the activity; the screen closes when the call_finish
				// broadcast arrives.
				sendCallCommand("reject");
			}
		});

		((CompoundButton) findViewById(R.id.callframe_mute)).setOnCheckedChangeListener(new CallFrameMuteToggleListener(this));
		((CompoundButton) findViewById(R.id.callframe_speaker)).setOnCheckedChangeListener(new CallFrameSpeakerToggleListener(this));
		((CompoundButton) findViewById(R.id.callframe_bluetooth)).setOnCheckedChangeListener(new CallFrameBluetoothToggleListener(this));
		((CompoundButton) findViewById(R.id.callframe_record)).setOnCheckedChangeListener(new CallFrameRecordToggleListener(this));

		orgGainValue = (TextView) findViewById(R.id.callframe_org_gain_value);
		terGainValue = (TextView) findViewById(R.id.callframe_ter_gain_value);
		SeekBar orgGain = (SeekBar) findViewById(R.id.callframe_org_gain);
		SeekBar terGain = (SeekBar) findViewById(R.id.callframe_ter_gain);
		SIPProvider provider = SIPProvider.getInstance();
		// A bar's progress is its gain minus one, so a stored gain of 3 puts the thumb at 2;
		// setting it before the listeners are attached means no listener writes the gain back
		// here.
		orgGain.setProgress(provider.orgVoiceGain - 1);
		terGain.setProgress(provider.terVoiceGain - 1);
		// The labels are filled directly because no listener runs for this initial progress.
		applyGainToViews(this, orgGain, provider.orgVoiceGain);
		applyGainToViews(this, terGain, provider.terVoiceGain);
		orgGain.setOnSeekBarChangeListener(new CallFrameOrgGainSeekListener(this));
		terGain.setOnSeekBarChangeListener(new CallFrameTerGainSeekListener(this));

		dtmfPadToggle = (ImageView) findViewById(R.id.callframe_dtmfpad_toggle);
		MultiDirectionSlidingDrawer drawer = (MultiDirectionSlidingDrawer) findViewById(R.id.callframe_dtmf_drawer);
		drawer.setOnDrawerOpenListener(new CallFrameDrawerOpenedListener(this));
		drawer.setOnDrawerCloseListener(new CallFrameDrawerClosedListener(this));

		// Registering first means any broadcast from here on reaches the receiver, while the
		// static fields read next cover what happened before.
		LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
		// What the call did before this screen was up: its status, or its end.
		statusView.setText(DialerService.callStatus);
		if (DialerService.callFinished) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops and releases a recording still running when the screen closes, even with the
		// record toggle on.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);
		stopRecording();
		super.onDestroy();
	}

	/**
	 * The DTMF pad's keys (XML onClick) send their digit to the call.
	 */
	public void onDtmfClick(View view) {
		// The button's label is sent as the digit, so each key's text has to be exactly its DTMF
		// character, such as 5, * or #.
		sendCommand("send_dtmf", ((Button) view).getText().toString());
	}

	private void sendCallCommand(String action) {
		sendCommand("from_call", action);
	}

	private void sendCommand(String key, String value) {
		// Each command is one local broadcast on this action carrying one extra, e.g. key
		// from_call with value start_mute.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Mute toggle.
	 */
	static void onMuteToggleChanged(CallFrameGUIActivity activity, boolean isChecked) {
		activity.sendCallCommand(isChecked ? "start_mute" : "stop_mute");
	}

	/**
	 * Speaker toggle.
	 */
	void onSpeakerToggleChanged(boolean isChecked) {
		sendCallCommand(isChecked ? "start_speaker" : "stop_speaker");
	}

	/**
	 * Bluetooth toggle.
	 */
	static void onBluetoothToggleChanged(CallFrameGUIActivity activity, boolean isChecked) {
		activity.sendCallCommand(isChecked ? "start_bluetooth" : "stop_bluetooth");
	}

	/**
	 * Record toggle: records the microphone to a file in the app's files while checked.
	 */
	static void onRecordToggleChanged(CallFrameGUIActivity activity, boolean isChecked) {
		if (isChecked) {
			activity.startRecording();
		} else {
			activity.stopRecording();
		}
	}

	private void startRecording() {
		// Named call_ plus the current time in milliseconds, so each recording gets its own file
		// under getFilesDir().
		File file = new File(getFilesDir(), "call_" + System.currentTimeMillis() + ".3gp");
		recorder = new MediaRecorder();
		try {
			// Set in the order MediaRecorder requires: source, output format, encoder, file, then
			// prepare and start; on any failure the recorder is released and the field left null.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	private void stopRecording() {
		if (recorder != null) {
			try {
				// stop throws a RuntimeException when no valid data was recorded, for instance
				// right after start; it is caught so release still runs.
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Shows the value label of the bar being moved.
	 */
	static void refreshGainViews(CallFrameGUIActivity activity, SeekBar seekBar) {
		// Only makes the label visible; applyGainToViews writes its text.
		activity.gainValueView(seekBar).setVisibility(View.VISIBLE);
	}

	/**
	 * Writes the gain now in use next to its bar.
	 */
	static void applyGainToViews(CallFrameGUIActivity activity, SeekBar seekBar, int gain) {
		activity.gainValueView(seekBar).setText(String.valueOf(gain));
	}

	private TextView gainValueView(SeekBar seekBar) {
		// Any bar whose id is not callframe_org_gain maps to terGainValue.
		return seekBar.getId() == R.id.callframe_org_gain ? orgGainValue : terGainValue;
	}
}
